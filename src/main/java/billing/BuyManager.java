package billing;

import android.content.Context;
import android.content.SharedPreferences;

import application.App;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.teldavik.facebookphotosync.PreferencesHelper;

import helpers.log;

import java.lang.reflect.Modifier;
import java.util.HashMap;

import model.FbCheckedProfiles;

/**
 * The purchase flag and the profiles already checked with the licence server, both kept in the
 * app's preference file.
 */
public class BuyManager {

	public static final String SHARED_BOUGHT = "shared_bought";
	public static final String SHARED_CHECKED_PROFILES = "shared_checked_profiles";

	// FbCheckedProfiles keeps its data in a static field, which Gson skips unless told otherwise;
	// final fields (its static TYPE) stay out
	private static final Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.FINAL).create();

	private static SharedPreferences getPreferences() {
		return App.getInstance().getSharedPreferences(PreferencesHelper.SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isGameBought() {
		return getPreferences().getBoolean(SHARED_BOUGHT, false);
	}

	public static void setGameBought(boolean bought) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(SHARED_BOUGHT, bought);
		editor.commit();
		log.it("game bought", bought);
	}

	public static boolean hasProfileBeenChecked(String profileId) {
		loadCheckedProfiles();
		Boolean checked = FbCheckedProfiles.checkedProfilesHash.get(profileId);
		return checked != null && checked.booleanValue();
	}

	public static void profileCheckedOnServer(String profileId) {
		loadCheckedProfiles();
		FbCheckedProfiles.checkedProfilesHash.put(profileId, Boolean.TRUE);
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(SHARED_CHECKED_PROFILES, gson.toJson(new FbCheckedProfiles(), FbCheckedProfiles.TYPE));
		editor.commit();
		log.it("profile checked on server", profileId);
	}

	/**
	 * Reads the stored profiles into FbCheckedProfiles.checkedProfilesHash (Gson sets the static
	 * field while it reads).
	 */
	private static void loadCheckedProfiles() {
		String json = getPreferences().getString(SHARED_CHECKED_PROFILES, null);
		if (json == null) {
			FbCheckedProfiles.checkedProfilesHash = new HashMap<String, Boolean>();
			return;
		}
		try {
			gson.fromJson(json, FbCheckedProfiles.TYPE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
