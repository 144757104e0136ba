/*
 * Stand-in for the Google Play in-app billing sample's Purchase (not served by any registry).
 * Own code written from its caller (billing.OplatyHelper): a bought item and the developer payload
 * sent with it. Only a test's own call hands one to the IabHelper stand-in.
 */
package billing;

public class Purchase {

	private final String sku;
	private final String developerPayload;

	public Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase(sku: " + sku + ")";
	}
}
