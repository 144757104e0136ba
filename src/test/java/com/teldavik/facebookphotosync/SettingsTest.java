/*
 * Tests the Settings screen, opened with openFragment(3), and the automatic sync it schedules
 * through AlarmManager and DownloadService. Each test launches the app via Host.launch, then seeds
 * state through PreferencesHelper or BuyManager and clicks the controls with performClick.
 * Outcomes are read from started activities and services, the shadow AlarmManager's scheduled
 * alarms and the contacts provider. Alarm times are checked within a window, since the alarm is
 * set at an unknown moment between a recorded time and the check. Runs of DownloadService go
 * through Host.settle, which hands each started DownloadService intent to onHandleIntent until
 * nothing is left.
 */
package com.teldavik.facebookphotosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import autoservice.TimeServiceHelper;
import billing.BuyManager;
import fragments.MenuSettingsFragment;
import helpers.SocialShareHelper;
import helpers.TwitterUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The Settings screen's controls and the automatic sync's alarm and run. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Milliseconds in a day, 86,400,000.
	 */
	static final long DAY = AlarmManager.INTERVAL_DAY;
	/**
	 * One pair joining a local contact with profile id 1 to a remote Facebook user with id 100002;
	 * contact 1 is where the automatic run's photo is looked for.
	 */
	static final String PAIR = "{\"pairs_object_local\":{\"pairs_local_profile_id\":1,\"pairs_local_name\":\"Anna Kowalska\"},"
			+ "\"pairs_object_remote\":{\"id\":\"100002\",\"first_name\":\"Anna\",\"last_name\":\"Kowalska\"}}";

	DriverActivity activity;

	@Before
	public void startApp() throws Exception {
		activity = Host.launch();
	}

	@Test
	public void savePairsThenLoadPairsGivesBackWhatWasSaved() throws Exception {
		PreferencesHelper.pairsSaveAll(new JSONArray("[" + PAIR + "]"));
		openSettings();
		// Save writes the pairs to a file, the stored pairs are then emptied, and Load must bring
		// back the same JSON text.
		click(R.id.settings_save_pairs);
		PreferencesHelper.pairsSaveAll(new JSONArray());
		click(R.id.settings_load_pairs);
		assertEquals("[" + PAIR + "]", PreferencesHelper.pairsGetAll().toString());
	}

	@Test
	public void loadPairsLeavesThePairsWhenTheFileIsMissingOrUnreadable() throws Exception {
		PreferencesHelper.pairsSaveAll(new JSONArray("[" + PAIR + "]"));
		String stored = PreferencesHelper.pairsGetAll().toString();
		openSettings();
		// No file has been written in this test, so Load leaves the stored pairs unchanged.
		click(R.id.settings_load_pairs);
		assertEquals(stored, PreferencesHelper.pairsGetAll().toString());
		// Text that is not JSON in the file Load reads must also leave the pairs as they were.
		FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), MenuSettingsFragment.PAIRS_FILE_NAME));
		writer.write("no pairs here");
		writer.close();
		click(R.id.settings_load_pairs);
		assertEquals(stored, PreferencesHelper.pairsGetAll().toString());
	}

	@Test
	public void shareHandsTheTextAndIconToTwitterAndTheLinkAndIconToTheChooser() {
		openSettings();
		shareWith(R.id.share_twitter);
		Intent twitter = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.twitter.android", twitter.getPackage());
		assertEquals(Intent.ACTION_SEND, twitter.getAction());
		assertEquals(TwitterUtils.SHARE_TWITTER_MSG, twitter.getStringExtra(Intent.EXTRA_TEXT));
		// The icon goes along as a stream, together with the share text.
		assertIcon((Uri) twitter.getParcelableExtra(Intent.EXTRA_STREAM));

		shareWith(R.id.share_others);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Other apps are offered through a chooser wrapping an image/png send intent with the site
		// link as text.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		assertEquals(SocialShareHelper.SHARE_SITE_LINK, send.getStringExtra(Intent.EXTRA_TEXT));
		assertIcon((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareOnTwitterWithoutTheTwitterAppOffersItsStorePage() {
		// the store app is installed, the Twitter app is not
		ComponentName storeApp = new ComponentName("com.android.vending", "com.android.vending.Store");
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		// Registers the store app with a market VIEW filter so a market link can resolve.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(storeApp);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(storeApp, market);
		// With activity checking on, starting an intent nothing resolves fails, as the Twitter app
		// intent does here, and the app falls back to offering the store page.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		openSettings();
		shareWith(R.id.share_twitter);
		org.holoeverywhere.app.AlertDialog offer = (org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		// Accepting the offer closes the dialog and opens the Twitter app's market page.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertFalse(offer.isShowing());
		assertEquals("market://details?id=com.twitter.android", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void visitUsOpensTheSiteAndRateUsTheAppsStorePage() {
		openSettings();
		click(R.id.settings_visit_us);
		Intent site = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(SocialShareHelper.SHARE_SITE_LINK, site.getDataString());
		click(R.id.settings_rate_us);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Rate us opens this app's own market page.
		assertEquals("market://details?id=com.teldavik.facebookphotosync", store.getDataString());
	}

	@Test
	public void syncSwitchBoughtSetsTheAlarmOfTheChosenIntervalAndTheSettingsComeBack() throws Exception {
		// Set directly, so the switch skips the purchase offer.
		BuyManager.setGameBought(true);
		openSettings();
		// Taken before the click, as the lower bound of the alarm window.
		long since = System.currentTimeMillis();
		click(R.id.settings_switch);
		// Peeked, not taken, so Host.settle still runs this service and sets the alarm.
		Intent set = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(DownloadService.INTENT_AUTO_SERVICE_SET, set.getAction());
		assertEquals(1, set.getIntExtra("bundle_auto_service_run_days", 0));
		Host.settle();
		// interval position 0 is 1 day
		assertEquals("1 day", text(R.id.settings_switch_download_period_chooser));
		assertAlarmIn(since, DAY);

		click(R.id.settings_switch_download_period_chooser);
		org.holoeverywhere.app.AlertDialog intervals = (org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = intervals.getListView();
		// The chooser offers 1 to 30 days; position 29 reads "30".
		assertEquals(30, list.getAdapter().getCount());
		assertEquals("30", list.getAdapter().getItem(29).toString());
		// Position 6 is 7 days, one more than the position, as position 0 is 1 day.
		list.performItemClick(list.getAdapter().getView(6, null, list), 6, 6);
		Host.settle();
		assertEquals("7 days", text(R.id.settings_switch_download_period_chooser));
		// Still exactly one alarm, moved to 7 days after the moment since.
		assertAlarmIn(since, 7 * DAY);

		// Leaving and reopening rebuilds the screen from saved settings, which must show the
		// switch on and 7 days.
		activity.openFragment(0);
		openSettings();
		assertTrue(((Checkable) activity.findViewById(R.id.settings_switch)).isChecked());
		assertEquals("7 days", text(R.id.settings_switch_download_period_chooser));
	}

	@Test
	public void syncSwitchNotBoughtShowsThePurchaseDialogAndStaysOff() {
		openSettings();
		// Unbought, the switch stays off and a dialog titled settings_free_title appears, with no
		// service started and the setting still off.
		click(R.id.settings_switch);
		assertFalse(((Checkable) activity.findViewById(R.id.settings_switch)).isChecked());
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		assertEquals(activity.getString(R.string.settings_free_title), ((TextView) offer.findViewById(R.id.alertTitle)).getText().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertFalse(PreferencesHelper.autoIsOn());
	}

	@Test
	public void wifiOnlyChangeKeepsTheOtherSettings() throws Exception {
		BuyManager.setGameBought(true);
		// The extra key kept must survive the wifi-only click, so the save merges into the stored
		// settings rather than writing only its own keys.
		PreferencesHelper.autoSaveSettings(new JSONObject("{\"automatic_service_is_on\":true,\"automatic_service_interval\":4,\"kept\":1}"));
		openSettings();
		click(R.id.settings_switch_only_wifi_checked_text_view);
		JSONObject saved = PreferencesHelper.autoGetSettings();
		assertFalse(saved.getBoolean("automatic_service_wifi_only"));
		assertTrue(saved.getBoolean("automatic_service_is_on"));
		assertEquals(4, saved.getInt("automatic_service_interval"));
		assertEquals(1, saved.getInt("kept"));
	}

	@Test
	public void syncTurnedOffClearsTheAlarms() throws Exception {
		BuyManager.setGameBought(true);
		PreferencesHelper.autoSaveSettings(new JSONObject("{\"automatic_service_is_on\":true}"));
		// Both the run alarm and the connection error alarm are set, so turning the sync off must
		// clear each of them.
		TimeServiceHelper.alarmUpdateStartService();
		TimeServiceHelper.alarmUpdateConnectionError();
		openSettings();
		click(R.id.settings_switch);
		Host.settle();
		assertFalse(PreferencesHelper.autoIsOn());
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void automaticRunSavesThePairsPhotosAndSetsTheNextAlarmOrTheRetryWhenOffline() throws Exception {
		PreferencesHelper.pairsSaveAll(new JSONArray("[" + PAIR + "]"));
		// Interval 1 is a chooser position, so one run later the next alarm is 2 days away, per
		// the position plus one rule.
		PreferencesHelper.autoSaveSettings(new JSONObject("{\"automatic_service_is_on\":true,\"automatic_service_interval\":1,\"automatic_service_wifi_only\":true}"));
		// Schedules the alarm runTheAlarm fires.
		TimeServiceHelper.alarmUpdateStartService();
		network(ConnectivityManager.TYPE_WIFI);
		long since = System.currentTimeMillis();
		runTheAlarm();
		// After the run, contact 1, the pair's local profile, has a photo in the contacts
		// provider.
		assertNotNull(ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(),
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
		assertAlarmIn(since, 2 * DAY);

		// not on Wi-Fi while Wi-Fi only: the retry alarm
		network(ConnectivityManager.TYPE_MOBILE);
		since = System.currentTimeMillis();
		runTheAlarm();
		assertAlarm(alarms().get(0), since, AlarmManager.INTERVAL_HOUR);
	}

	void openSettings() {
		// Index 3 is the Settings screen; settling lets its fragment and views be built before
		// clicks.
		activity.openFragment(3);
		Host.settle();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void shareWith(int button) {
		click(R.id.settings_share);
		// Each share choice is a button in this dialog, which must close once one is picked.
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		share.findViewById(button).performClick();
		assertFalse(share.isShowing());
	}

	static void assertIcon(Uri stream) {
		// The icon is a share_icon.png in external storage, written with some content before
		// sharing.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "share_icon.png").getPath(), stream.getPath());
		assertTrue(new File(stream.getPath()).length() > 0);
	}

	/**
	 * Alarms the shadow AlarmManager has scheduled and not cancelled.
	 */
	static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** The only alarm: DownloadService's automatic run, the delay after a moment from "since" to now. */
	static void assertAlarmIn(long since, long delay) {
		assertEquals(1, alarms().size());
		assertAlarm(alarms().get(0), since, delay);
	}

	static void assertAlarm(ScheduledAlarm alarm, long since, long delay) {
		// The trigger must fall between since plus delay and now plus delay; e.g. since 1,000 ms,
		// delay DAY, and now 1,500 ms allow 86,401,000 to 86,401,500. The alarm's PendingIntent
		// must also start DownloadService with the automatic run action.
		assertTrue(since + delay <= alarm.getTriggerAtMs() && alarm.getTriggerAtMs() <= System.currentTimeMillis() + delay);
		Intent run = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(DownloadService.INTENT_AUTO_SERVICE_RUN, run.getAction());
		assertEquals(DownloadService.class.getName(), run.getComponent().getClassName());
	}

	/** The AlarmManager fires the interval alarm; the service it starts runs as a device would run it. */
	void runTheAlarm() {
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Fires the most recently listed alarm, whose PendingIntent starts DownloadService for
		// Host.settle to run.
		shadowOf(alarmManager).fireAlarm(alarms().get(alarms().size() - 1));
		Host.settle();
	}

	static void network(int type) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected network of the given type becomes the active network the app checks.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}
}
