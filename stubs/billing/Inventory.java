/*
 * Stand-in for the Google Play in-app billing sample's Inventory (not served by any registry).
 * Own code written from its caller (billing.OplatyHelper): the purchases the IabHelper stand-in
 * reports, by sku.
 */
package billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	/** The purchase of this sku, or null when it was not bought. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
