/*
 * Stand-in for the Google Play in-app billing sample's IabHelper (not served by any registry).
 * Own code written from its caller (billing.OplatyHelper), not the original sample. A billing
 * stand-in that talks to no store: setup succeeds, the inventory holds no purchase and a purchase
 * flow answers unpaid (user canceled), unless a test's own call to givePurchaseForTest gave it a
 * purchase. Every operation answers at once.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private static volatile Purchase purchaseForTest;

	private Context context;
	private String base64PublicKey;
	private boolean debugLogging;
	private boolean setupDone;
	private String asyncOperation;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
		this.base64PublicKey = base64PublicKey;
	}

	/** Test-only: the inventory and every later purchase flow report this purchase; null takes it back. */
	public static void givePurchaseForTest(Purchase purchase) {
		purchaseForTest = purchase;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		setupDone = true;
		logDebug("Setup done.");
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		flagStartAsync("refresh inventory");
		Inventory inventory = new Inventory();
		Purchase given = purchaseForTest;
		if (given != null) {
			inventory.addPurchase(given);
		}
		flagEndAsync();
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		flagStartAsync("launchPurchaseFlow");
		logDebug("Purchase flow for " + sku + " (request " + requestCode + ")");
		Purchase given = purchaseForTest;
		if (given != null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), given);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		}
	}

	/** The purchase flow answers at once, so no activity result is ever pending here. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void flagEndAsync() {
		logDebug("Ending async operation: " + asyncOperation);
		asyncOperation = null;
	}

	public void dispose() {
		logDebug("Disposing.");
		setupDone = false;
		asyncOperation = null;
		context = null;
		base64PublicKey = null;
	}

	private void flagStartAsync(String operation) {
		asyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	private void logDebug(String msg) {
		if (debugLogging) {
			Log.d(TAG, msg);
		}
	}
}
