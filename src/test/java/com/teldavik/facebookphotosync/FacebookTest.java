/*
 * Robolectric tests of log in and out, the user and friends downloads, the picture cache, the
 * session, sharing and the free save, run against GraphStandIn and LicenceStandIn. logIn sets the
 * granted permissions before clicking the login button, then settles. Some tests run
 * DownloadService actions through Host.run instead of the screens; GraphStandIn.stop makes later
 * Graph calls fail, to test the failure paths.
 */
package com.teldavik.facebookphotosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;

import appspecific.UtilsSpecific;

import billing.BuyManager;

import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import graph.GraphStandIn;

import helpers.SocialShareHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import licence.LicenceStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in and out, the user and friends downloads, sharing and pictures against the Graph stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	DriverActivity activity;

	@Before
	public void startApp() throws Exception {
		activity = Host.launch();
	}

	void logIn(String... permissions) {
		Host.signIn(permissions);
		activity.findViewById(R.id.login_login).performClick();
		Host.settle();
	}

	int licenceRequests() {
		int count = 0;
		// Counts licence requests for profile 100001 over an array copy of the recorded requests.
		for (String request : LicenceStandIn.requests.toArray(new String[0])) {
			count += request.contains("licence?fb_id=100001") ? 1 : 0;
		}
		return count;
	}

	@Test
	public void logInShowsTheUserAndLogOutClearsIt() {
		logIn("basic_info");
		assertEquals("Alex Tester", DriverActivityTest.text(activity.findViewById(R.id.login_profile_name)));
		assertFalse(activity.findViewById(R.id.login_login).isEnabled());
		assertTrue(activity.findViewById(R.id.login_logout).isEnabled());

		activity.findViewById(R.id.login_logout).performClick();
		Host.settle();
		assertEquals("not logged", DriverActivityTest.text(activity.findViewById(R.id.login_profile_name)));
		assertTrue(activity.findViewById(R.id.login_login).isEnabled());
		assertFalse(DriverActivity.mSimpleFacebook.isLogin());
	}

	@Test
	public void theLicenceIsAskedOncePerProfileAndItsRefusalLeavesTheAppUnbought() {
		int before = licenceRequests();
		logIn("basic_info");
		Host.run(DownloadService.INTENT_CHECK_LICENSE);
		// Logging in and then running the check adds only one request in all, so a profile already
		// checked is not asked again.
		assertEquals(before + 1, licenceRequests());
		assertTrue(BuyManager.hasProfileBeenChecked("100001"));
		// The server's refusal marks the profile as checked and leaves the purchase flag false.
		assertFalse(BuyManager.isGameBought());
	}

	@Test
	public void anInvalidSessionLeadsBackToLogIn() {
		// No sign-in was made, so the download has no valid session and starts the Facebook
		// LoginActivity.
		Host.run(DownloadService.INTENT_DOWNLOAD_USER_DATA);
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
	}

	@Test
	public void connectShowsTheFriendsReplacedOnEachDownloadAndKeptWhenOneFails() throws Exception {
		logIn("basic_info");
		PreferencesHelper.fbfriendslistSave(Arrays.asList(GraphObject.Factory.create(
				new JSONObject("{\"id\":\"1\",\"first_name\":\"Old\",\"last_name\":\"Friend\"}"), GraphUser.class)));
		activity.openFragment(2);
		Host.settle();
		ListView friends = (ListView) activity.findViewById(R.id.connect_list_right);
		// The one saved friend is replaced by the six downloaded ones.
		assertEquals(6, friends.getAdapter().getCount());
		assertEquals("Anna", ((JSONObject) friends.getAdapter().getItem(0)).getString("first_name"));

		GraphStandIn.stop();
		Host.run(DownloadService.INTENT_DOWNLOAD_FRIENDS_LIST);
		// With the Graph service stopped, the failed download leaves the six stored friends in
		// place.
		assertEquals(6, PreferencesHelper.fbfriendslistLoadJArray().length());
		final List<Integer> failed = new ArrayList<Integer>();
		// The callback records the call's type when the result is null and -1 otherwise, so one
		// type in the list means one failed call.
		SocialShareHelper.getFriends((result, type) -> failed.add(result == null ? type : -1));
		Host.settle();
		assertEquals(Arrays.asList(SocialShareHelper.IFacebookApiCall.TYPE_FRIENDS_LIST), failed);
	}

	@Test
	public void thePhotoActionsFillTheImageCache() {
		logIn("basic_info");
		Host.run(DownloadService.INTENT_DOWNLOAD_FRIENDS_LIST);
		Host.run(DownloadService.INTENT_DOWNLOAD_FRIENDS_PHOTOS_SMALL);
		Host.run(DownloadService.INTENT_DOWNLOAD_FRIENDS_PHOTOS_BIG);
		// The big picture of friend 100007 was written to the image cache under the file name
		// derived from its URL.
		assertTrue(activity.getFileStreamPath(UrlImageViewHelper.getFilenameForUrl(
				"https://graph.facebook.com/100007/picture?width=480&height=480")).length() > 0);
		assertTrue(activity.getFileStreamPath(UrlImageViewHelper.getFilenameForUrl(
				UtilsSpecific.getFBImageUrl(UtilsSpecific.FB_IMAGE_BIG, "100003"))).length() > 0);
	}

	@Test
	public void theOpenSessionActionOpensTheCachedSession() {
		Host.signIn("basic_info");
		Host.run(DownloadService.INTENT_OPEN_FB_SESSION);
		// Running the action a second time still leaves the active session open.
		Host.run(DownloadService.INTENT_OPEN_FB_SESSION);
		assertTrue(Session.getActiveSession().isOpened());
	}

	@Test
	public void theFreeSaveLogsInPostsOnFacebookThenSavesThePhotos() throws Exception {
		Host.signIn("basic_info", "publish_actions");
		JSONObject pair = new JSONObject("{\"pairs_object_local\":{\"pairs_local_profile_id\":1,"
				+ "\"pairs_local_name\":\"Anna Kowalska\"},\"pairs_object_remote\":{\"id\":\"100002\","
				+ "\"first_name\":\"Anna\",\"last_name\":\"Kowalska\"}}");
		PreferencesHelper.pairsSaveAll(new JSONArray().put(pair));
		activity.openFragment(1);
		Host.settle();
		((RoboMenuItem) Host.optionsMenu(activity).findItem(R.id.action_save)).click();
		((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();

		// The free save posted on Facebook, saved the logged-in user 100001, and wrote a photo to
		// contact 1.
		assertEquals("PhotoSync for Facebook", GraphStandIn.getLastPost().get("name"));
		assertEquals("100001", PreferencesHelper.fbuserLoad().getId());
		assertNotNull(ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(),
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
	}

	@Test
	public void shareOnFacebookPostsTheSiteLink() {
		Host.signIn("basic_info", "publish_actions", "publish_stream");
		activity.openFragment(3);
		Host.settle();
		activity.findViewById(R.id.settings_share).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.share_fb).performClick();
		Host.settle();
		// Sharing posts the site link and reports success in a toast.
		assertEquals(SocialShareHelper.SHARE_SITE_LINK, GraphStandIn.getLastPost().get("link"));
		assertEquals("Successfully posted on Facebook!", ShadowToast.getTextOfLatestToast());

		GraphStandIn.stop();
		// After the Graph service stops, the same share reports failure.
		SocialShareHelper.showShareFacebook();
		Host.settle();
		assertEquals("Posting on Facebook failed.", ShadowToast.getTextOfLatestToast());
	}
}
