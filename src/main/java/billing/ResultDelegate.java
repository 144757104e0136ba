/*
 * Passes PayPal's checkout outcome to OplatyHelper.hRefresh as the matching ThreadResponses code.
 * Only a success also carries data: the pay key wrapped as JSON text.
 */
package billing;

import com.paypal.android.MEP.PayPalResultDelegate;

import helpers.RemoteTasks.ThreadResponses;
import helpers.log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands PayPal's checkout result to OplatyHelper.hRefresh; a success carries the pay key as JSON
 * text {"payKey": ...}.
 */
public class ResultDelegate implements PayPalResultDelegate {

	@Override
	public void onPaymentSucceeded(String payKey, String paymentStatus) {
		log.it("paypal succeeded", paymentStatus);
		// The key is sent as JSON text, e.g. {"payKey":"K"}; if put throws, the object's text is
		// sent without it.
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("payKey", payKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		OplatyHelper.hRefresh.sendEmptyMessage(ThreadResponses.PAYPAL_RETURN_CODE_SUCCESS, jobj.toString());
	}

	@Override
	public void onPaymentFailed(String paymentStatus, String errorMessage) {
		log.it("paypal failed", "message", paymentStatus, errorMessage);
		// Failure and cancel send no data, only their codes.
		OplatyHelper.hRefresh.sendEmptyMessage(ThreadResponses.PAYPAL_RETURN_CODE_FAILURE);
	}

	@Override
	public void onPaymentCanceled(String paymentStatus) {
		log.it("paypal canceled", paymentStatus);
		OplatyHelper.hRefresh.sendEmptyMessage(ThreadResponses.PAYPAL_RETURN_CODE_CANCEL);
	}
}
