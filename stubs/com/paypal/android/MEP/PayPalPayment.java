/*
 * Stand-in for com.paypal.android.MEP.PayPalPayment (not served by any registry). Own code written
 * from its callers (billing.OplatyHelper, billing.Oplaty): the amount, description and custom id of
 * one payment, handed to PayPal.checkout.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment {

	private BigDecimal subtotal;
	private String description;
	private String customID;

	public void setSubtotal(BigDecimal subtotal) {
		this.subtotal = subtotal;
	}

	public BigDecimal getSubtotal() {
		return subtotal;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setCustomID(String customID) {
		this.customID = customID;
	}

	public String getCustomID() {
		return customID;
	}
}
