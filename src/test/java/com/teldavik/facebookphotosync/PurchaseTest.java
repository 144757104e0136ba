/*
 * Exercises the unlock purchase through the app's billing classes and checks the bought state in
 * BuyManager and the left menu. Each test begins as a new process: Host.start resets the
 * libraries' statics, the licence request log is cleared and a Google account named EMAIL is
 * added. IabHelper.givePurchaseForTest decides what the next purchase or inventory query returns;
 * with none given, the purchase is logged as a user cancel. Some steps run on other threads, so
 * awaitPayPal and awaitLogged poll with short sleeps. Outcomes are read from the "PhotoSync" log
 * tag, LicenceStandIn.requests and the visibility of the buy button and thanks image.
 */
package com.teldavik.facebookphotosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import billing.BuyManager;
import billing.IabHelper;
import billing.Oplaty;
import billing.OplatyHelper;
import billing.Purchase;

import com.paypal.android.MEP.PayPal;

import licence.LicenceStandIn;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The buy button, the purchase dialogs, the bought state, PayPal and the older checkout. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	static final String EMAIL = "alex.tester@example.com";
	/**
	 * The payload matches the account added in newProcess, so this purchase passes the app's
	 * verification, unlike one carrying another address.
	 */
	static final Purchase OWN = new Purchase("unlock_account", EMAIL);

	DriverActivity activity;

	@Before
	public void newProcess() throws Exception {
		Host.start();
		// requests is static and outlives a test, so it is emptied before each one.
		LicenceStandIn.requests.clear();
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(EMAIL, "com.google"));
	}

	@Test
	public void unpaidPurchaseFromTheBuyButtonLeavesTheAppUnbought() throws Exception {
		startApp();
		activity.findViewById(R.id.left_menu_buy_button).performClick();
		idle();
		assertNotNull(logged("Error purchasing: IabResult: User canceled."));
		assertBought(false);
	}

	@Test
	public void purchaseFromTheBuyButtonSetsTheAppBoughtAndTheServersRefusalKeepsIt() throws Exception {
		startApp();
		// Given before the click, so the purchase flow started by the button returns OWN.
		IabHelper.givePurchaseForTest(OWN);
		activity.findViewById(R.id.left_menu_buy_button).performClick();
		idle();
		assertBought(true);
		// The server answers not paid, yet the app stays bought, as the second check confirms; the
		// answer is logged from another thread, hence awaitLogged.
		assertEquals("server purchase answer (google): {\"paid\": false}", awaitLogged("server purchase answer"));
		assertTrue(LicenceStandIn.requests.contains("/purchase?method=google&amount=0.99&info_a=unlock_account&info_b=+&fb_id="));
		assertBought(true);
	}

	@Test
	public void purchaseWithAnotherUsersPayloadIsRefusedAtStartAndFromThePairsDialog() throws Exception {
		// Given before start-up, so the inventory check at launch already meets the foreign
		// payload and refuses it.
		IabHelper.givePurchaseForTest(new Purchase("unlock_account", "someone.else@example.com"));
		startApp();
		assertBought(false);
		activity.openFragment(1);
		Host.settle();
		// Save on the pairs screen asks to buy; in this dialog the negative button starts the
		// purchase.
		saveMenuItemClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertNotNull(logged("Error purchasing. Authenticity verification failed."));
		assertBought(false);
	}

	@Test
	public void purchaseFromTheSettingsDialogUnlocksTheSwitchAndSavePhotos() throws Exception {
		startApp();
		activity.openFragment(3);
		Host.settle();
		View autoSync = activity.findViewById(R.id.settings_switch);
		autoSync.performClick();
		// Given after the offer dialog opens but before its positive button starts the purchase.
		IabHelper.givePurchaseForTest(OWN);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertBought(true);
		// Now bought, the same switch click turns the automatic sync on and starts its service.
		autoSync.performClick();
		assertTrue(PreferencesHelper.autoIsOn());
		assertEquals("intent_auto_service_set", nextService().getAction());

		activity.openFragment(1);
		Host.settle();
		saveMenuItemClick();
		// Bought, Save starts the photo saving service instead of offering a purchase.
		assertEquals("intent_save_photos_to_contacts", nextService().getAction());
		awaitLogged("server purchase answer");
	}

	@Test
	public void boughtFromTheInventoryAtStartIsKeptAcrossARestart() throws Exception {
		IabHelper.givePurchaseForTest(OWN);
		ActivityController<DriverActivity> first = startApp();
		assertBought(true);
		awaitLogged("server purchase answer");

		// the store no longer reports it and the process is new: only the kept flag can say bought
		IabHelper.givePurchaseForTest(null);
		// The first activity is destroyed before the next start so the two do not overlap.
		first.pause().stop().destroy();
		Host.start();
		startApp();
		assertBought(true);
		// billing is not set up in a bought app, yet the Facebook login's result is handed to it
		activity.findViewById(R.id.login_login).performClick();
		// The login button starts the Facebook login for a result; a canceled result is handed
		// back to the activity.
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertBought(true);
	}

	@Test
	public void refusedLicenceAtLoginLeavesTheAppUnbought() throws Exception {
		Host.signIn("basic_info");
		startApp();
		activity.findViewById(R.id.login_login).performClick();
		Host.settle();
		// The licence check is asked for fb_id 100001 after the login, and its answer leaves the
		// app unbought.
		assertTrue(LicenceStandIn.requests.contains("/licence?fb_id=100001"));
		assertBought(false);
	}

	@Test
	public void payPalAndTheOlderCheckoutRunThroughTheirStandInsUnpaid() throws Exception {
		// Only created: with pp_initialized_success still false after Host.start, opening PayPal
		// shows a dialog titled Info.
		ActivityController<DriverActivity> controller = Robolectric.buildActivity(DriverActivity.class).create();
		OplatyHelper.getInstance().buttonOpenPaypal("0.99", "PhotoSync unlock");
		assertEquals("Info", shadowOf(ShadowDialog.getLatestDialog()).getTitle());

		// The rest of the lifecycle, then the wait for PayPal to report it is set up.
		activity = controller.start().resume().visible().get();
		Host.settle();
		awaitPayPal();
		OplatyHelper.getInstance().buttonOpenPaypal("0.99", "PhotoSync unlock");
		idle();
		Intent checkout = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PayPal.ACTION_CHECKOUT, checkout.getAction());
		// The account name is sent as the checkout's customID.
		assertEquals(EMAIL, checkout.getStringExtra("customID"));
		assertNotNull(logged("paypal cancel"));

		// The older Google checkout cannot run here and logs so, leaving the app unbought.
		OplatyHelper.getInstance().buttonOpenGoogle("0.99", "unlock_account");
		assertNotNull(logged("Can't purchase on this device"));
		assertBought(false);
	}

	ActivityController<DriverActivity> startApp() throws Exception {
		// Read before the activity exists, because start-up can set it, as an inventory purchase
		// does; awaitPayPal runs only if it was false.
		boolean boughtBefore = BuyManager.isGameBought();
		ActivityController<DriverActivity> controller = Robolectric.buildActivity(DriverActivity.class).setup();
		activity = controller.get();
		Host.settle();
		if (!boughtBefore) {
			awaitPayPal();
		}
		return controller;
	}

	/** OplatyHelper's PayPal thread reports INITIALIZE_SUCCESS to a Handler on the main looper. */
	static void awaitPayPal() throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 seconds; each round idles the main looper so the
		// Handler's message is delivered.
		for (int i = 0; i < 500 && !Oplaty.pp_initialized_success; i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(Oplaty.pp_initialized_success);
	}

	/** Oplaty's thread reports the purchase to the licence stand-in and logs its answer. */
	static String awaitLogged(String text) throws InterruptedException {
		// Same bound, without idling, since the message is logged from another thread.
		for (int i = 0; i < 500 && logged(text) == null; i++) {
			Thread.sleep(10);
		}
		return logged(text);
	}

	/**
	 * The first message under tag PhotoSync containing text, or null if none does.
	 */
	static String logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhotoSync")) {
			if (item.msg.contains(text)) {
				return item.msg;
			}
		}
		return null;
	}

	static void idle() {
		// Runs the main looper's tasks that are due now; unlike Host.settle it does not start
		// services.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void saveMenuItemClick() {
		MenuItem save = Host.optionsMenu(activity).findItem(R.id.action_save);
		// Calls the listener set on the Save item straight from its field, as no window delivers
		// the click.
		ReflectionHelpers.<MenuItem.OnMenuItemClickListener>getField(save, "menuItemClickListener").onMenuItemClick(save);
	}

	Intent nextService() {
		// Takes the next started service off Robolectric's queue, so each call sees a later one.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	void assertBought(boolean bought) {
		// Idles first so visibility changes posted to the main looper have been applied.
		idle();
		assertEquals(bought, BuyManager.isGameBought());
		assertEquals(bought ? View.GONE : View.VISIBLE, activity.findViewById(R.id.left_menu_buy_button).getVisibility());
		assertEquals(bought ? View.VISIBLE : View.GONE, activity.findViewById(R.id.left_menu_image_thanks).getVisibility());
	}
}
