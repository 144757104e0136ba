/*
 * Stand-in for com.paypal.android.MEP.PayPal (not served by any registry). Own code written from its
 * caller (billing.OplatyHelper), not the original library. A billing stand-in: it initialises at once,
 * and a checkout answers unpaid (canceled) unless a test's own call to setNextCheckoutPayKey set a
 * pay key for the next checkout. Nothing here talks to PayPal.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {

	/** The action of the Intent checkout returns; the caller starts it for a result. */
	public static final String ACTION_CHECKOUT = "com.paypal.android.MEP.CHECKOUT";

	private static volatile PayPal instance;
	private static String nextCheckoutPayKey;

	private final String appId;
	private final int server;
	private String language;
	private int feesPayer;
	private boolean shippingEnabled;
	private boolean dynamicAmountCalculationEnabled;
	private volatile boolean initialized;

	private PayPal(String appId, int server) {
		this.appId = appId;
		this.server = server;
	}

	/** null until initWithAppID. */
	public static PayPal getInstance() {
		return instance;
	}

	public static PayPal initWithAppID(Context context, String appId, int server) {
		PayPal pp = new PayPal(appId, server);
		pp.initialized = true;
		instance = pp;
		return pp;
	}

	/** Test-only: the next checkout reports a completed payment with this pay key (once); null clears it. */
	public static synchronized void setNextCheckoutPayKey(String payKey) {
		nextCheckoutPayKey = payKey;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setFeesPayer(int feesPayer) {
		this.feesPayer = feesPayer;
	}

	public void setShippingEnabled(boolean shippingEnabled) {
		this.shippingEnabled = shippingEnabled;
	}

	public void setDynamicAmountCalculationEnabled(boolean enabled) {
		this.dynamicAmountCalculationEnabled = enabled;
	}

	public boolean isLibraryInitialized() {
		return initialized;
	}

	/**
	 * Answers the delegate at once (canceled, unless a test set a pay key) and returns the checkout
	 * Intent carrying the payment and the settings.
	 */
	public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
		Intent intent = new Intent(ACTION_CHECKOUT);
		intent.putExtra("appId", appId);
		intent.putExtra("server", server);
		intent.putExtra("language", language);
		intent.putExtra("feesPayer", feesPayer);
		intent.putExtra("shippingEnabled", shippingEnabled);
		intent.putExtra("dynamicAmountCalculationEnabled", dynamicAmountCalculationEnabled);
		intent.putExtra("subtotal", String.valueOf(payment.getSubtotal()));
		intent.putExtra("description", payment.getDescription());
		intent.putExtra("customID", payment.getCustomID());

		String payKey;
		synchronized (PayPal.class) {
			payKey = nextCheckoutPayKey;
			nextCheckoutPayKey = null;
		}
		if (payKey != null) {
			delegate.onPaymentSucceeded(payKey, "COMPLETED");
		} else {
			delegate.onPaymentCanceled("CANCELED");
		}
		return intent;
	}
}
