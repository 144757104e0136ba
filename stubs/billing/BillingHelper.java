/*
 * Stand-in for the older Google Play billing sample's BillingHelper (not served by any registry).
 * Own code written from its caller (billing.OplatyHelper): this stand-in supports no billing, and a
 * purchase request only records an unpaid purchase.
 */
package billing;

import android.content.Context;

public class BillingHelper {

	public enum PurchaseState {
		PURCHASED, CANCELED
	}

	/** The state of the latest purchase request. */
	public static class LatestPurchase {
		public final PurchaseState purchaseState;
		public final String productId;

		LatestPurchase(PurchaseState purchaseState, String productId) {
			this.purchaseState = purchaseState;
			this.productId = productId;
		}

		public boolean isPurchased() {
			return purchaseState == PurchaseState.PURCHASED;
		}
	}

	/** Never null; unpurchased until a purchase is reported, which this stand-in never does. */
	public static volatile LatestPurchase latestPurchase = new LatestPurchase(PurchaseState.CANCELED, null);

	public static boolean isBillingSupported() {
		return false;
	}

	public static void requestPurchase(Context context, String productId) {
		latestPurchase = new LatestPurchase(PurchaseState.CANCELED, productId);
	}
}
