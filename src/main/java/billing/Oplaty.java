package billing;

import android.content.Context;

import com.paypal.android.MEP.PayPalPayment;

import helpers.RemoteTasks;
import helpers.RemoteTasks.ThreadResponses;
import helpers.log;

import java.math.BigDecimal;

/**
 * State of the payment flow shared with OplatyHelper, the one item for sale, and the threads that
 * report a purchase to the app's server.
 */
public class Oplaty {

	public static boolean pp_initialized_success = false;
	public static boolean pp_returned_from_voyage = false;
	public static boolean pp_sentIntent = false;
	public static ThreadResponses pp_returned_code = ThreadResponses.PAYPAL_RETURN_CODE_CANCEL;

	// Bought item's info sent to the server, set by OplatyHelper.serverSetBoughtItemInfo
	public static String KWOTA_ZAKUPU = "0.99";
	public static String SERVER_INFO_A = "";
	public static String SERVER_INFO_B = "";

	public static final String ITEM_ID = "unlock_account";
	public static final String ITEM_DESCRIPTION = "PhotoSync unlock";

	public static PayPalPayment exampleSimplePayment(Context context) {
		PayPalPayment payment = new PayPalPayment();
		payment.setSubtotal(new BigDecimal(KWOTA_ZAKUPU));
		payment.setDescription(ITEM_DESCRIPTION);
		payment.setCustomID(ITEM_ID);
		return payment;
	}

	public static Thread getThreadPostNewUserPaypal() {
		return getThreadPostNewUser("paypal");
	}

	public static Thread getThreadPostNewUserGoogleCheckout() {
		return getThreadPostNewUser("google");
	}

	private static Thread getThreadPostNewUser(final String method) {
		return new Thread() {
			public void run() {
				String response = RemoteTasks.getResponseNewPurchase(method);
				log.it("server purchase answer (" + method + ")", response);
			}
		};
	}
}
