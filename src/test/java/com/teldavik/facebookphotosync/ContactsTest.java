/*
 * Robolectric tests of the Pairs and Connect screens of DriverActivity, driven through Host. Each
 * test starts logged in with the friends list already downloaded, then works the menus, lists and
 * search boxes, or runs DownloadService actions directly. Stored pairs are read from
 * PreferencesHelper and compared as "contact friend locked" strings built by pairs(). Host.settle
 * after a click lets background work and posted UI updates finish before asserting.
 */
package com.teldavik.facebookphotosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract.Contacts;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import billing.BuyManager;


import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Connect, Auto connect, Pairs and Save photos on the contacts and Graph stand-ins, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	DriverActivity activity;
	ListView list;

	@Before
	public void startApp() throws Exception {
		// The order matters: sign-in permissions are set before the login click, and the friends
		// download runs after it, so the Connect friends list has data.
		activity = Host.launch();
		Host.signIn("basic_info");
		activity.findViewById(R.id.login_login).performClick();
		Host.run(DownloadService.INTENT_DOWNLOAD_FRIENDS_LIST);
	}

	@Test
	public void connectPairsThePickedContactAndFriendAndALongPressShowsTheFriendsPicture() throws Exception {
		RoboMenu menu = open(2);
		ListView friends = (ListView) activity.findViewById(R.id.connect_list_right);
		assertEquals(Arrays.asList("Anna Kowalska", "john smith", "Lucy Brown", "Tom Jones"), names());
		// The first contact has no photo, so its icon comes from the pairs_no_photo resource.
		assertEquals(R.drawable.pairs_no_photo, shadowOf(icon(0, R.id.connect_left_icon).getDrawable()).getCreatedFromResId());
		// Row 2 shows that contact's own 4-pixel-wide photo.
		assertEquals(4, width(icon(2, R.id.connect_left_icon)));

		((RoboMenuItem) menu.findItem(R.id.action_search)).click();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_search_box_layout_id).getVisibility());
		// Both boxes match without regard to case: upper-case text on the contacts side and
		// lower-case on the friends side each leave one row.
		search("SMI", "smi");
		assertEquals(Arrays.asList("john smith"), names());
		assertEquals(1, friends.getAdapter().getCount());
		MenuItem add = menu.findItem(R.id.action_add);
		// Add stays disabled with only a contact picked and is enabled once a friend is picked
		// too.
		list.performItemClick(null, 0, 0);
		assertFalse(add.isEnabled());
		friends.performItemClick(null, 0, 0);
		assertTrue(add.isEnabled());
		((RoboMenuItem) add).click();
		Host.settle();
		// Contact 2 is paired with friend 100003, unlocked by default.
		assertEquals(Arrays.asList("2 100003 false"), pairs());
		search("", "");
		// With the search cleared, the newly paired contact no longer appears among the contacts.
		assertEquals(Arrays.asList("Anna Kowalska", "Lucy Brown", "Tom Jones"), names());

		friends.getOnItemLongClickListener().onItemLongClick(friends, null, 5, 5);
		Host.settle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The dialog shows the friend's big picture, which is 100 wide.
		assertEquals(100, width((ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()));
	}

	@Test
	public void aSearchWithoutMatchEmptiesAListAndAnEmptyOneShowsItAllAgain() {
		open(2);
		// Each box filters only its own list: no match empties the contacts, and the friends list
		// is left untouched.
		search("zzz", "");
		assertEquals(0, list.getAdapter().getCount());
		search("", "zzz");
		// Emptying the contacts box brings back all four contacts while the other box still
		// filters the friends to none.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(0, ((ListView) activity.findViewById(R.id.connect_list_right)).getAdapter().getCount());
	}

	@Test
	public void autoConnectFromTheMenuPairsByNameAndUpdatesTheListAndTheMenu() throws Exception {
		MenuItem auto = open(2).findItem(R.id.action_auto_connect);
		((RoboMenuItem) auto).click();
		// The entry stays disabled while the run is in progress and is enabled again once settle
		// lets it finish.
		assertFalse(auto.isEnabled());
		Host.settle();
		// Three contacts are paired by name, so only one unpaired contact stays in the list.
		assertEquals(Arrays.asList("1 100002 false", "2 100003 false", "5 100006 false"), pairs());
		assertEquals(Arrays.asList("Tom Jones"), names());
		assertTrue(auto.isEnabled());
		assertEquals("Auto pairs discovery finished!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoConnectMatchesFullNamesInAnyCaseAndKeepsThePairsThatWereThere() throws Exception {
		PreferencesHelper.pairsSaveAll(new JSONArray().put(pair(1, "100007").put("pairs_bitmap_locked", true))
				.put(pair(5, "100006").put("pairs_bitmap_locked", true)));
		activity.openFragment(2);
		activity.getSupportFragmentManager().executePendingTransactions();
		Intent done = new Intent(DownloadService.INTENT_INFO_AUTO_CONNECT_PAIRS);
		for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(done)) {
			// The finished broadcast reaches the receivers before the options menu exists; the
			// test fails if handling it throws.
			receiver.onReceive(activity, done); // before the options menu is built
		}
		Host.run(DownloadService.INTENT_AUTO_CONNECT_PAIRS);
		// Maria Garcia has no number, Peter Novak is not visible, Tom Jones has no friend of his name
		assertEquals(Arrays.asList("1 100007 true", "5 100006 true", "1 100002 false", "2 100003 false"), pairs());
	}

	@Test
	public void aPairIsItsContactAndFriendAndItsContactLeavesTheConnectList() throws Exception {
		PreferencesHelper.pairsAddPair(pair(2, "100003"));
		// A duplicate contact and friend pair is ignored, so the lock on this second copy is never
		// stored.
		PreferencesHelper.pairsAddPair(pair(2, "100003").put("pairs_bitmap_locked", true));
		PreferencesHelper.pairsAddPair(pair(2, "100007"));
		assertEquals(Arrays.asList("2 100003 false", "2 100007 false"), pairs());
		// Contact 2 has two pairs but leaves the unpaired list only once: four contacts, three
		// without a pair.
		assertEquals(3, DownloadService.getLocalContactsWithoutPaired().length());
		assertEquals(4, DownloadService.getLocalContacts().length());
	}

	@Test
	public void aLongPressLocksAPairAndTheRemoveIconRemovesOnlyAnUnlockedOne() throws Exception {
		Host.run(DownloadService.INTENT_AUTO_CONNECT_PAIRS);
		open(1);
		// After auto connect, row 2 is contact 5 with friend 100006; a long press locks it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		activity.openFragment(0);
		open(1);
		// Reopening the screen shows the lock as the row's selected state, so it was stored and
		// not only drawn.
		assertTrue(list.getAdapter().getView(2, null, list).findViewById(R.id.rowParent).isSelected());
		remove(2);
		assertEquals("Contact is locked!", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("1 100002 false", "2 100003 false", "5 100006 true"), pairs());

		// A second long press unlocks the pair, so the next remove succeeds; removing row 0 then
		// takes contact 1's pair.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		remove(2);
		remove(0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(Arrays.asList("2 100003 false"), pairs());
	}

	@Test
	public void savePhotosBoughtPutsTheFriendsPicturesIntoTheContactsAndShowsThem() throws Exception {
		Host.run(DownloadService.INTENT_AUTO_CONNECT_PAIRS);
		// Marked as bought, Save runs at once with no free-save dialog in between.
		BuyManager.setGameBought(true);
		MenuItem save = open(1).findItem(R.id.action_save);
		((RoboMenuItem) save).click();
		assertFalse(save.isEnabled());
		Host.settle();
		// Contacts 1, 2 and 5 get their friends' 100-wide pictures; contact 6 has no pair and
		// keeps no photo.
		assertEquals(Arrays.asList(100, 100, 100, -1), photoWidths(1, 2, 5, 6));
		// Saving writes the new photo's id into the pair's local object.
		assertTrue(PreferencesHelper.pairsGetAll().getJSONObject(0).getJSONObject("pairs_object_local").has("pairs_local_photo_id"));
		assertEquals(100, width(icon(0, R.id.pairs_iconTelefon)));
		assertTrue(menu().findItem(R.id.action_save).isEnabled());
		assertEquals("Friends photos has been updated succesfully!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLockedPairKeepsItsContactsPhotoAndGetsOneWhenItHasNone() throws Exception {
		PreferencesHelper.pairsSaveAll(new JSONArray().put(pair(2, "100003").put("pairs_bitmap_locked", true))
				.put(pair(5, "100006").put("pairs_bitmap_locked", true)));
		Host.run(DownloadService.INTENT_SAVE_PHOTOS_TO_CONTACTS);
		// Locked contact 2 had no photo and gets its friend's, while locked contact 5 keeps its
		// own 4-wide photo.
		assertEquals(Arrays.asList(100, 4), photoWidths(2, 5));
		assertEquals(Arrays.asList("2 100003 true", "5 100006 true"), pairs());
	}

	/** Opens a menu entry (1 Pairs, 2 Connect); list is its (left) list. */
	RoboMenu open(int entry) {
		activity.openFragment(entry);
		Host.settle();
		list = (ListView) activity.findViewById(entry == 1 ? R.id.pairs_list : R.id.connect_list_left);
		return menu();
	}

	RoboMenu menu() {
		return Host.optionsMenu(activity);
	}

	/** Types into both search boxes (Robolectric filters at once). */
	void search(String contactsText, String friendsText) {
		((EditText) activity.findViewById(R.id.connect_search_box_left)).setText(contactsText);
		((EditText) activity.findViewById(R.id.connect_search_box_right)).setText(friendsText);
	}

	List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with no recycled view, so the text read is what the adapter
			// produces now.
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.connect_left_text)).getText().toString());
		}
		return names;
	}

	ImageView icon(int row, int id) {
		return (ImageView) list.getAdapter().getView(row, null, list).findViewById(id);
	}

	void remove(int row) {
		list.getAdapter().getView(row, null, list).findViewById(R.id.pairs_cancelPair).performClick();
	}

	static int width(ImageView image) {
		// Assumes the drawable is a BitmapDrawable; a resource drawable would throw
		// ClassCastException here.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	/** The widths of the contacts' photos (the friends' pictures are 100 wide, Lucy Brown's own 4), -1 for none. */
	List<Integer> photoWidths(long... contacts) throws Exception {
		List<Integer> widths = new ArrayList<Integer>();
		for (long contact : contacts) {
			InputStream photo = Contacts.openContactPhotoInputStream(activity.getContentResolver(),
					ContentUris.withAppendedId(Contacts.CONTENT_URI, contact));
			// A contact without a photo gives a null stream and is recorded as -1.
			widths.add(photo == null ? -1 : BitmapFactory.decodeStream(photo).getWidth());
		}
		return widths;
	}

	/** The stored pairs as "contact friend locked". */
	static List<String> pairs() throws Exception {
		JSONArray pairs = PreferencesHelper.pairsGetAll();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < pairs.length(); i++) {
			JSONObject pair = pairs.getJSONObject(i);
			shown.add(pair.getJSONObject("pairs_object_local").getInt("pairs_local_profile_id") + " "
					+ pair.getJSONObject("pairs_object_remote").getString("id") + " " + pair.optBoolean("pairs_bitmap_locked"));
		}
		return shown;
	}

	static JSONObject pair(int contact, String friend) throws Exception {
		// Builds the smallest pair the code reads: the contact id locally and the friend id
		// remotely, with no names and no lock.
		return new JSONObject().put("pairs_object_local", new JSONObject().put("pairs_local_profile_id", contact))
				.put("pairs_object_remote", new JSONObject().put("id", friend));
	}
}
