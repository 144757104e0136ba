/*
 * Persists the Facebook user, the friends list, pairs and automatic-service settings as JSON
 * strings in one private SharedPreferences file, each under its own key. Every method reopens that
 * file through App.getInstance(), so App must be set up before any call, and every write uses
 * commit(), which blocks until the data is written. Loaders parse the strings back: the user and
 * the friends list come back null when missing or malformed, pairs come back as an empty array,
 * and settings come back as an empty object when missing and null when malformed. Pairs count as
 * equal when both the local profile id and the remote id match, and pairsAddPair uses this to skip
 * duplicates.
 */
package com.teldavik.facebookphotosync;

import android.content.Context;
import android.content.SharedPreferences;

import application.App;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import helpers.log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreferencesHelper {

	/**
	 * Name of the single preferences file; the key constants below all address entries inside it.
	 */
	public static final String SHARED_PREF_NAME = "shared_pref_name_fb";

	public static final String SHARED_FB_USER = "shared_fb_user";
	public static final String SHARED_FB_FRIENDS_LIST = "shared_fb_friends_list";
	public static final String SHARED_PAIRS 				= "shared_pairs";
	public static final String SHARED_AUTOMATIC_SERVICE     = "shared_automatic_service";

	/**
	 * Stores the GraphUser's backing JSON object as a string, replacing any user saved before; a
	 * null graphUser throws NullPointerException.
	 */
	public static void fbuserSave(GraphUser graphUser){
		JSONObject jsonObj = graphUser.getInnerJSONObject();
		String jsonString = jsonObj.toString();
		SharedPreferences mySharedPreferences = App.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString(SHARED_FB_USER, jsonString);
		editor.commit();
		log.it("fb user saved");
	}

	/**
	 * Returns null when nothing is stored, because new JSONObject(null) throws and the catch sets
	 * user to null. It also returns null when the stored string is not valid JSON.
	 */
	public static GraphUser fbuserLoad(){
		SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		GraphUser user;
		try {
			String jsonString = sharedPreferences.getString(SHARED_FB_USER, null);
			JSONObject jsonObj = new JSONObject(jsonString);
			// GraphObject.Factory.create wraps the parsed JSON in a GraphUser, which reverses
			// fbuserSave.
			user = GraphObject.Factory.create(jsonObj, GraphUser.class);
			log.it("fb user loaded");
		} catch (Exception e) {
			user = null;
			log.it("fb user object null");
		}
		return user;
	}

	public static void fbUserClear(){
		SharedPreferences mySharedPreferences = App.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.remove(SHARED_FB_USER);
		editor.commit();
		log.it("fb user cleared");
	}

	/**
	 * Saves the users' JSON objects in list order as one array string. An empty list stores [],
	 * and a null list throws.
	 */
	public static void fbfriendslistSave(List<GraphUser> users){
		JSONArray jusers = new JSONArray();
		for (int i = 0; i < users.size(); i++) {
			jusers.put(users.get(i).getInnerJSONObject());
		}
		String jsonString = jusers.toString();
		SharedPreferences mySharedPreferences = App.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString(SHARED_FB_FRIENDS_LIST, jsonString);
		editor.commit();
		log.it("saved fb friends list");
	}

	/**
	 * Rebuilds one GraphUser per array element, in stored order. Returns null when nothing was
	 * saved, when the string is not a JSON array, or when any element is not an object, since one
	 * failure aborts the whole load.
	 */
	public static List<GraphUser> fbfriendslistLoad(){
        SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		JSONArray jArray;
		try {
			String jsonString = sharedPreferences.getString(SHARED_FB_FRIENDS_LIST, null);
			jArray = new JSONArray(jsonString);
			List<GraphUser> list = new ArrayList<GraphUser>();
			for (int i=0; i<jArray.length();i++){
				 GraphUser user =GraphObject.Factory.create(jArray.getJSONObject(i), GraphUser.class);
				 list.add(user);
			}
			log.it("loaded fb friends list");
			return list;
		} catch (Exception e) {
			try {
				e.printStackTrace();
				return null;
			} catch (Exception e1) {
				
			}
		}
		return null;
	}
	
	/**
	 * Returns the same stored array as fbfriendslistLoad, as raw JSON without wrapping; it is null
	 * when the entry is missing or cannot be parsed.
	 */
	public static JSONArray fbfriendslistLoadJArray(){
		SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		JSONArray jArray = null;
		try {
			String jsonString = sharedPreferences.getString(SHARED_FB_FRIENDS_LIST, null);
			jArray = new JSONArray(jsonString);
			return jArray;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jArray;
	}
	
	public static void fbfriendslistClear(){
		SharedPreferences mySharedPreferences = App.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.remove(SHARED_FB_FRIENDS_LIST);
		editor.commit();
		log.it("fb friends list cleared");
	}

	/**
	 * A missing key defaults to [], and the finally block replaces a failed parse with an empty
	 * array. Callers therefore get a non-null array and can call length() directly.
	 */
	public static JSONArray pairsGetAll() {
		JSONArray jArray = null;
		SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		try {
			String jsonString = sharedPreferences.getString(SHARED_PAIRS, "[]");
			jArray = new JSONArray(jsonString);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (jArray==null) jArray=new JSONArray();
		}
		return jArray;
	}

	/**
	 * Overwrites the whole stored list with jPairs, so callers that add or remove a pair must
	 * load, edit and save the complete array.
	 */
	public static void pairsSaveAll(JSONArray jPairs) {
		String jsonString = jPairs.toString();
		SharedPreferences mySharedPreferences = App.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString(SHARED_PAIRS, jsonString);
		editor.commit();
		log.it("saved pairs list");
	}

	/**
	 * The list is read twice, once inside pairsPairExist and again here, and is then rewritten
	 * with the pair appended. A duplicate is dropped without error, and the log line runs either
	 * way.
	 */
	public static void pairsAddPair(JSONObject jPair) {

        if(!pairsPairExist(jPair)){
            JSONArray jpairs = pairsGetAll();
            jpairs.put(jPair);

            pairsSaveAll(jpairs);
        }

        log.it("one pair added");
	}

    /**
     * A pair holds pairs_object_local.pairs_local_profile_id as an int and pairs_object_remote.id
     * as a string, and both must match a saved entry. For a new pair with local 5 and remote
     * "123", a saved 5/"123" returns true, while 5/"124" does not. A missing field throws inside
     * the try, which only skips that entry, so a jPair that lacks these fields is never reported
     * as existing.
     */
    public static boolean pairsPairExist(JSONObject jPair){
        JSONArray jpairs = pairsGetAll();
        for (int i = 0; i < jpairs.length(); i++) {
            try {
                JSONObject jSavedPair = jpairs.getJSONObject(i);

                int pair_local_id = jPair.getJSONObject("pairs_object_local").getInt("pairs_local_profile_id");
                String pair_remote_id = jPair.getJSONObject("pairs_object_remote").getString("id");
                int obj_local_id = jSavedPair.getJSONObject("pairs_object_local").getInt("pairs_local_profile_id");
                String obj_remote_id = jSavedPair.getJSONObject("pairs_object_remote").getString("id");

                log.it("exist_id", "new_id", obj_local_id, pair_local_id);
                log.it("exist_id, new_id: "+obj_remote_id+", "+pair_remote_id);
                if (pair_local_id == obj_local_id && pair_remote_id.equals(obj_remote_id)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Runs the same comparison against an array the caller supplies, so the stored list is not
     * read and parsed again for each check.
     */
    public static boolean pairsPairExist(JSONObject jPair, JSONArray jpairs){
        for (int i = 0; i < jpairs.length(); i++) {
            try {
                JSONObject jSavedPair = jpairs.getJSONObject(i);

                int pair_local_id = jPair.getJSONObject("pairs_object_local").getInt("pairs_local_profile_id");
                String pair_remote_id = jPair.getJSONObject("pairs_object_remote").getString("id");
                int obj_local_id = jSavedPair.getJSONObject("pairs_object_local").getInt("pairs_local_profile_id");
                String obj_remote_id = jSavedPair.getJSONObject("pairs_object_remote").getString("id");

                if (pair_local_id == obj_local_id && pair_remote_id.equals(obj_remote_id)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

	/**
	 * Returns an empty object when nothing is saved, and null when the stored string cannot be
	 * parsed.
	 */
	public static JSONObject autoGetSettings() {
		JSONObject jobj = null;
		SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		try {
			String jsonString = sharedPreferences.getString(SHARED_AUTOMATIC_SERVICE, "{}");
			jobj = new JSONObject(jsonString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jobj;
	}

	public static void autoSaveSettings(JSONObject jobj) {
		String jsonString = jobj.toString();
		SharedPreferences mySharedPreferences = App.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString(SHARED_AUTOMATIC_SERVICE, jsonString);
		editor.commit();
		log.it("saved automatic service settings");
	}

	/**
	 * optBoolean yields false when the key is absent, so empty settings mean off, and the catch
	 * covers a null settings object. For example, {"automatic_service_is_on":true} gives true and
	 * {} gives false.
	 */
	public static boolean autoIsOn() {
		JSONObject object = autoGetSettings();
		boolean isOn = false;
		try {
			isOn = object.optBoolean("automatic_service_is_on");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isOn;
	}

	/**
	 * Unlike the other getters, this one defaults to true. The default holds when the key is
	 * absent, when the settings are unreadable, or when the value cannot be read as a boolean,
	 * because getBoolean throws and the catch keeps it. For example, {} gives true and
	 * {"automatic_service_wifi_only":false} gives false.
	 */
	public static boolean autoIsWifiOnly() {
		boolean isWifiOnly=true;
		JSONObject jobj = autoGetSettings();
		try {
			if(jobj.has("automatic_service_wifi_only")){
				isWifiOnly =jobj.getBoolean("automatic_service_wifi_only");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isWifiOnly;
	}
	
	/**
	 * Returns 0 when the key is missing, when the value is not numeric, or when the settings are
	 * unreadable.
	 */
	public static int autoGetInterval() {
		int interval=0;
		JSONObject object = autoGetSettings();
		try {
			interval = object.optInt("automatic_service_interval", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return interval;
	}



}
