/*
 * Stand-in for PayPal MEP's result delegate interface (not served by any registry). Own code written
 * from its implementer (billing.ResultDelegate); PayPal.checkout reports its answer through it.
 */
package com.paypal.android.MEP;

public interface PayPalResultDelegate {

	void onPaymentSucceeded(String payKey, String paymentStatus);

	void onPaymentFailed(String paymentStatus, String errorMessage);

	void onPaymentCanceled(String paymentStatus);
}
