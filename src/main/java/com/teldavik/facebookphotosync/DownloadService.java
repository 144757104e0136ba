/*
 * Syncs Facebook friends' profile photos into the device address book, running each request from
 * an incoming intent action on the service's worker thread. onHandleIntent sends each action to
 * one task. Those tasks sign in, download the user and friend list, warm the image helper's cache,
 * match contacts to friends by name, and write cached photo bytes into contact Data rows. The
 * matches ("pairs") live in PreferencesHelper, and every task reads or rewrites that store. The
 * two static flags let autoServiceRun wait for a pairing or photo-saving pass that is still
 * running. Most tasks end by broadcasting an INFO_ action so the UI can refresh.
 */
package com.teldavik.facebookphotosync;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import application.App;

import appspecific.UtilsSpecific;

import autoservice.TimeServiceHelper;

import billing.BuyManager;

import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import helpers.RemoteTasks;
import helpers.log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends IntentService {
	
	/**
	 * Actions without INFO_ are requests that onHandleIntent accepts. Each INFO_ action is
	 * broadcast when the matching task finishes, and this one is broadcast when no active Facebook
	 * session exists.
	 */
	public static final String INTENT_INFO_SESSION_NOT_VALID = "intent_session_not_valid";
	
	public static final String INTENT_OPEN_FB_SESSION = "intent_open_fb_session";
	
	public static final String INTENT_DOWNLOAD_USER_DATA = "intent_download_user_data";
	public static final String INTENT_INFO_DOWNLOAD_USER_DATA = "intent_info_download_user_data";
	
	public static final String INTENT_DOWNLOAD_FRIENDS_LIST = "intent_download_friends_list";
	public static final String INTENT_INFO_DOWNLOAD_FRIENDS_LIST = "intent_info_download_friends_list";
	
	public static final String INTENT_DOWNLOAD_FRIENDS_PHOTOS_SMALL = "intent_download_friends_photos_small";
	public static final String INTENT_INFO_DOWNLOAD_FRIENDS_PHOTOS_SMALL = "intent_info_download_friends_photos_small";
	
	public static final String INTENT_DOWNLOAD_FRIENDS_PHOTOS_BIG = "intent_download_friends_photos_big";
	public static final String INTENT_INFO_DOWNLOAD_FRIENDS_PHOTOS_BIG = "intent_info_download_friends_photos_big";
	
	public static final String INTENT_AUTO_CONNECT_PAIRS = "intent_auto_connect_pairs";
	public static final String INTENT_INFO_AUTO_CONNECT_PAIRS = "intent_info_auto_connect_pairs";
	
	public static final String INTENT_SAVE_PHOTOS_TO_CONTACTS = "intent_save_photos_to_contacts";
	public static final String INTENT_INFO_SAVE_PHOTOS_TO_CONTACTS = "intent_info_save_photos_to_contacts";
	
	public static final String INTENT_CHECK_LICENSE = "intent_check_server";
	public static final String INTENT_INFO_CHECK_LICENSE = "intent_info_check_server";
	
	public static final String INTENT_AUTO_SERVICE_RUN = "intent_auto_service_run";
	public static final String INTENT_AUTO_SERVICE_SET = "intent_auto_service_set";
	
	
	
	// *** *** *** variables	
	IDownloadServiceListener callbackHandler = null;
	
	/**
	 * Static, so every service instance in the process sees it. It is true only while
	 * contactsAutoConnect runs, and autoServiceRun polls it before starting its photo work.
	 */
	private static boolean mAutoPairsUpdating = false;
	private static void setAutoPairsUpdating(boolean do_set){
		mAutoPairsUpdating = do_set;
	}
	public static boolean isAutoPairsUpdating(){
		return mAutoPairsUpdating;
	}
	
	/**
	 * True while savePhotos runs, including its retry sleeps. autoServiceRun polls it so that two
	 * passes do not write contact photos at the same time.
	 */
	private static boolean mSavePhotosToContacts = false;
	private static void setSavePhotosToContacts(boolean do_set){
		mSavePhotosToContacts = do_set;
	}
	public static boolean isSavePhotosToContacts(){
		return mSavePhotosToContacts;
	}
	
	
	/**
	 * Shared by both open paths in openFbSession, so the session state changes only reach the
	 * logging in SessionStatusCallback.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	// *** *** *** constructor	
    public DownloadService() {
        // The system creates services through this no-argument constructor, so it must stay
        // public.
        super("DownloadService");
    }
    
    public DownloadService(String name) {
    	super(name);
    }
    
    /**
     * A null listener leaves callbackHandler at its default of null.
     */
    public DownloadService(String name, IDownloadServiceListener callback_handler) {
        super(name);
        
        if(callback_handler != null){
        	callbackHandler = callback_handler;
        }

    }

    /**
     * Starts a login, or resumes one, without waiting for the result; the result only reaches
     * statusCallback.
     */
    private void openFbSession(){
    	log.it("open FB SESSION PLZ");
    	Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
    	Session session = Session.getActiveSession();
	    // With no active session, a new one is created and made active. It is opened interactively
	    // only while it is still in CREATED state, which needs App.getScreenContext() to be an
	    // Activity.
	    if (session == null) {	        
	        if (session == null) {
	            session = new Session(this);
	        }
	        Session.setActiveSession(session);
	        if (session.getState().equals(SessionState.CREATED)) {	            
	        	Session.openActiveSession((Activity) App.getScreenContext(), true, statusCallback);
	        }
	    }
	    else{
			// If a session exists and has a cached token that is not yet opened, it is reopened
			// for read access. A session in any other state is left alone.
			if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED)){
				session.openForRead(new Session.OpenRequest((Activity) App
						.getScreenContext()).setCallback(statusCallback));
			}
		}
    }
    
    /**
     * Loads the signed-in user's profile, saves it, and then runs the license check, all before
     * the completion broadcast.
     */
    private void downloadUserData(){
    	log.it("download user data");
    	Session session = null;
    	try{
    		session = Session.getActiveSession();
    	}
    	catch(Exception ex){}
		   // Without an active session no request is made, and only the session-not-valid
		   // broadcast goes out.
		   if ( session != null ){
			   Request request = Request.newMeRequest( session, new Request.GraphUserCallback() {
		    		@Override
		    	    public void onCompleted(GraphUser user, Response response) {
		    	      // A null user (a failed request) throws inside this try. The exception is
		    	      // printed, and the INFO broadcast below is still sent, so listeners must not
		    	      // assume success.
		    	      try{
		    	    	  log.it("user: " + user.getFirstName() + " + " + user.getLastName());
		    	    	  PreferencesHelper.fbuserSave(user);
		    	    	  licenseCheckOurServer();
		    	      }
		    	      catch(Exception ex){
		    	    	  ex.printStackTrace();
		    	      }
		    	      broadcast(INTENT_INFO_DOWNLOAD_USER_DATA);
		    	      log.it("intent_download_user_data broadcast");
		    	      
		    	    }
		    	});  
			   // Blocks the worker thread until the Graph request finishes, so the next queued
			   // intent waits for this one.
			   request.executeAndWait();
		   }
		   else{
			   // session not valid
			   broadcast(INTENT_INFO_SESSION_NOT_VALID);
		   }
    	

    }
    
    /**
     * Stores the friend list that later steps depend on: the photo loops and name matching read
     * its "id", "first_name" and "last_name" keys.
     */
    private void downloadFriendsList(){  
    	Session session = Session.getActiveSession();
    	if ( session != null ){
    		   Request friendRequest = Request.newMyFriendsRequest( session, new Request.GraphUserListCallback(){
    	            @Override
    	            public void onCompleted(List<GraphUser> users, Response response){
    	            	// When the request fails, users is null and the list saved earlier stays
    	            	// as it was. The INFO broadcast is sent either way.
    	            	if(users != null){
    	            		PreferencesHelper.fbfriendslistSave(users);
    	            		
    	            	}
    	            	broadcast(INTENT_INFO_DOWNLOAD_FRIENDS_LIST);
    	            }
    	        });
    	        Bundle params = new Bundle();
    	        
    	        // Limits the response to these fields. pairsGetAutoConnectPairs builds its name
    	        // keys from first_name and last_name, so removing them here would break matching.
    	        params.putString("fields", "id, first_name, last_name, picture");
    	        friendRequest.setParameters( params );

    	        friendRequest.executeAndWait();
    	}
    	else{
 		   // session not valid
    		broadcast(INTENT_INFO_SESSION_NOT_VALID);
		}
    }
    
    /**
     * Asks the image helper to fetch a 480x480 picture per friend into its cache. No view is
     * attached, so the result is only cached.
     */
    private void downloadFriendsPhotosSmall(){
    	
    	String start = "https://graph.facebook.com/";
    	String end_alternative = "/picture?width=480&height=480";
    	JSONArray j_friends_list = PreferencesHelper.fbfriendslistLoadJArray();
    	if(j_friends_list != null){
    		// A friend entry without "id" is skipped and the loop goes on. An empty or missing
    		// stored list does nothing.
    		for(int i = 0; i < j_friends_list.length(); i++){
    	    	try {
    				String profile_fb_id = j_friends_list.getJSONObject(i).getString("id");
    				String picture_url = start + profile_fb_id + end_alternative;
    				UrlImageViewHelper.loadUrlDrawable(this, picture_url);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}    	
    	    }
    	}
    }
    
    /**
     * Same cache warming as the small variant, but the URL comes from UtilsSpecific with the
     * FB_IMAGE_BIG size. savePhotos later looks up that same URL in the cache.
     */
    private void downloadFriendsPhotosBig(){
    	JSONArray j_friends_list = PreferencesHelper.fbfriendslistLoadJArray();
    	if(j_friends_list != null){
    		for(int i = 0; i < j_friends_list.length(); i++){
    	    	try{
    	    		String profile_id = j_friends_list.getJSONObject(i).getString("id");
    	        	String url = UtilsSpecific.getFBImageUrl(UtilsSpecific.FB_IMAGE_BIG, profile_id);
    	        	UrlImageViewHelper.loadUrlDrawable(this, url);
    	    	}
    	    	catch(JSONException e){
    	    		e.printStackTrace();
    	    	}
    	    	
    	    }
    	}
    }
    
    
    /**
     * Rebuilds the saved pair list from name matches and always clears the flag and broadcasts,
     * even if matching or saving throws.
     */
    private void contactsAutoConnect(){
    	log.it("auto pairing");
    	setAutoPairsUpdating(true);
    	JSONArray j_pairs;
    	
    	try{
    		// On an exception here, pairsSaveAll is skipped and the stored pairs stay unchanged.
    		j_pairs = pairsGetAutoConnectPairs();
        	log.it("auto pairing size: " + ((j_pairs == null) ? "null": String.valueOf(j_pairs.length())));
        	// save all pairs
        	PreferencesHelper.pairsSaveAll(j_pairs);	
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
    	
    	setAutoPairsUpdating(false);
    	
    	broadcast(INTENT_INFO_AUTO_CONNECT_PAIRS);
    	log.it("auto pairing end");
    }
    
    /**
     * These two wrappers use the application context. Pass true to drop contacts that already
     * appear as the local side of a saved pair.
     */
    public static JSONArray getLocalContactsWithoutPaired(){
    	return getLocalContactsOption(true, App.getInstance());
    }
    
    public static JSONArray getLocalContacts(){
    	return getLocalContactsOption(false, App.getInstance());
    }
    
    /**
     * Returns visible contacts that have a phone number, sorted by display name. Each one is a
     * JSONObject with keys pairs_local_name, pairs_local_photo_id (string) and
     * pairs_local_profile_id (int contact id), the same shape stored as pairs_object_local.
     */
    public static JSONArray getLocalContactsOption(boolean without_paired, Context context){
    	JSONArray contactsList = new JSONArray();
        Cursor curs = null;
        try{
			// Run query
			Uri uri = ContactsContract.Contacts.CONTENT_URI;
			
			String[] projection = new String[] {
			    Phone.DISPLAY_NAME,
			    Phone._ID,
			    Phone.PHOTO_ID,
			    ContactsContract.Contacts.HAS_PHONE_NUMBER
			};
			
			// The "=?" placeholder is bound to "1" from selectionArgs. The visible-group test is
			// written literally into the clause.
			String selection = Phone.HAS_PHONE_NUMBER + "=?"
					+ " AND "
					+ Phone.IN_VISIBLE_GROUP + " = '1'"
					+ " AND "
					+ Phone.HAS_PHONE_NUMBER + " NOT NULL";
			
			String[] selectionArgs = {"1"};
			
			String sortOrder = Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			curs = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
	
			// let's get list of existing remotes - pairs remote data
			JSONArray pairs = PreferencesHelper.pairsGetAll();
			// Collects the contact ids already paired so without_paired can test each row. A pair
			// without the nested local id throws, which ends the whole method with whatever was
			// collected so far (nothing yet at this point).
			ArrayList<Integer> arrayConnectedIds = new ArrayList<Integer>();
			for(int i = 0; i < pairs.length(); i++){
				int local_id = pairs.getJSONObject(i).getJSONObject("pairs_object_local").getInt("pairs_local_profile_id");
				arrayConnectedIds.add(local_id);
			}
			
			// loop records
			while (curs.moveToNext()) { 
				String hasPhone = curs.getString(curs.getColumnIndex(Phone.HAS_PHONE_NUMBER));
			    String curr_display_name = curs.getString(curs.getColumnIndex(Phone.DISPLAY_NAME));
			    JSONObject jobj = new JSONObject();
			    try{
			    	// A JSON failure on one row drops only that contact. Any other exception, such
			    	// as a non-numeric id, leaves the loop and returns the contacts gathered
			    	// before it.
			    	int contact_id = Integer.valueOf(curs.getString(curs.getColumnIndex(BaseColumns._ID)));
			    	jobj.put("pairs_local_name", curr_display_name);
				    jobj.put("pairs_local_photo_id", curs.getString(curs.getColumnIndex(Phone.PHOTO_ID)));
				    jobj.put("pairs_local_profile_id", contact_id);
				    
				    // check, if we should add this in result JSONArray
				    if(without_paired){
				    	// do not add already paired data
				    	if(arrayConnectedIds.contains(contact_id)){
				    		// already paired - ignore
				    	}
				    	else{
				    		// do add (this is not paired yet)
				    		contactsList.put(jobj);
				    	}
				    }
				    else{
				    	//just add
				    	contactsList.put(jobj);
				    }
			    }
			    catch(JSONException jse){
					jse.printStackTrace();
			    }
			}
        }
        catch(Exception ex){
        	ex.printStackTrace();
        }
        finally {
        	// If the query threw before curs was assigned, close() fails on null. That is caught
        	// here, so an empty array is still returned.
        	try {
				curs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
		
    	return contactsList;
    }
        
    
    /**
     * Pairs each local contact with the first friend whose "first last" name equals the contact's
     * display name, ignoring case only. For example, contact "Anna Nowak" matches friend
     * first_name "ANNA", last_name "nowak". The new pairs are added to the stored list and the
     * combined list is returned.
     */
    private JSONArray pairsGetAutoConnectPairs(){
    	JSONArray j_local_contacts = getLocalContacts();
    	JSONArray j_remote_friends = PreferencesHelper.fbfriendslistLoadJArray();
    	final JSONArray j_pairs = new JSONArray();
    	try{
    		for(int i = 0; i < j_local_contacts.length(); i++){
        		JSONObject j_local = j_local_contacts.getJSONObject(i);
        		String name_local = j_local.getString("pairs_local_name").toLowerCase();
        		// The break keeps at most one friend per contact. One friend can still be paired
        		// with several contacts that share the same name.
        		for(int j = 0; j < j_remote_friends.length(); j++){
        			JSONObject j_remote_friend = j_remote_friends.getJSONObject(j);
        			String name_remote = (String.valueOf(j_remote_friend.getString("first_name")) + " " + j_remote_friend.getString("last_name")).toLowerCase();
        					
        			if(name_local.equals(name_remote)){
        				JSONObject j_pair = new JSONObject();
            			j_pair.put("pairs_object_local", j_local);
            			j_pair.put("pairs_object_remote", j_remote_friend);
            			j_pairs.put(j_pair);
            			break;
        			}
            		
        		}
        	}
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
    	
    	// check if there we have some pairs - do append them to exiting pairs only if they do not exist
    	JSONArray j_existing_pairs = PreferencesHelper.pairsGetAll();
    	JSONArray j_pairs_to_add = new JSONArray();
    	
    	for(int i = 0; i < j_pairs.length(); i++){
			try {
				JSONObject j_pair = j_pairs.getJSONObject(i);
				// Duplicates are decided by PreferencesHelper.pairsPairExist against the stored
				// list. Pairs already present, including any the user edited, are kept as stored
				// and not replaced.
				if( ! PreferencesHelper.pairsPairExist(j_pair, j_existing_pairs)){
					// pair does not exist in configuration
    				j_pairs_to_add.put(j_pair);
				}
				else{
					// do nothing
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    		
    	}
    	
    	for(int i = 0; i < j_pairs_to_add.length(); i++){
    		try{
    			j_existing_pairs.put(j_pairs_to_add.getJSONObject(i));
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
    	}
    	return j_existing_pairs;
    }
    
    
    /**
     * Decomposes accented letters into base letter plus combining mark and then removes the marks.
     * "ł" has no decomposition, so it is mapped to "l" by hand first; for example "żółć" becomes
     * "zolc". Only the lowercase form is mapped.
     */
    public static String removeDiactrics(String str) {
    	return Normalizer.normalize(str, Normalizer.Form.NFD)
    	        .replaceAll("\u0142", "l")
    	        .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}
    

    /**
     * Contact id to photo URL for photos not yet in the helper's disk cache.
     * photoGetPhotoFromCache adds entries, and the retry loop in savePhotos removes them.
     */
    public HashMap<Long, String> hashPhotos = new HashMap<Long, String>();
    
    /**
     * Writes each paired friend's large photo into the paired contact, then refreshes the stored
     * local halves and broadcasts. Photos missing from the cache are queued and retried for a
     * bounded time.
     */
    public void savePhotos(){
    	log.it("auto photo saving");
    	
    	setSavePhotosToContacts(true);
    	
    	
        ContentResolver contentResolver = getContentResolver();
        
        JSONArray j_pairs = PreferencesHelper.pairsGetAll();
        
        
        
        // fetch new photos if they exist and store them in the cache	        
        hashPhotos.clear();
        
        for(int i = 0; i < j_pairs.length(); i++){
        	try{
        		JSONObject j_pair = j_pairs.getJSONObject(i);
        		JSONObject j_local = j_pair.getJSONObject("pairs_object_local");
        		JSONObject j_remote = j_pair.getJSONObject("pairs_object_remote");
        		
        		String photo_url = UtilsSpecific.getFBImageUrl(UtilsSpecific.FB_IMAGE_BIG, j_remote.getString("id"));
        		
        		// A locked pair keeps whatever photo the contact already has. It only gets the
        		// friend's photo when the contact has none.
        		boolean is_locked = j_pair.optBoolean("pairs_bitmap_locked", false);
        		
        		// Read with getInt, so contact ids are treated as fitting in an int, as
        		// getLocalContactsOption stores them.
        		long personId = j_local.getInt("pairs_local_profile_id");
        		
        		// local photo is locked - find out if there is photo present in contacts
        		if(is_locked){
        			Uri person = ContentUris.withAppendedId(
                            ContactsContract.Contacts.CONTENT_URI, personId);
                    InputStream picture_input_stream = ContactsContract.Contacts.openContactPhotoInputStream(
                    		contentResolver, person);
                    
                    // The stream is opened only to test whether a photo exists, so it is closed
                    // right away.
                    if(picture_input_stream !=null){
                    	// ok no need to do anything, locked image exists
                    	try{
                    		picture_input_stream.close();
                    	}
                    	catch(IOException e){}
                    }
                    else{
                    	// locked but not present
                    	photoGetPhotoFromCache(photo_url,personId,contentResolver);
                    }
        		}
        		else{
        			// do the photo download
        			photoGetPhotoFromCache(photo_url,personId,contentResolver);
        		}
        	}
        	catch(JSONException jsons){
        		// skip to next
        	}        		
        }
        
        // retry the queued downloads until they reach the cache or the attempts run out
        
        int counter = 60;
        // The loop walks this copy while photoGetPhotoFromCache changes hashPhotos, so no map is
        // changed during its own iteration.
        HashMap<Long,String> tempHashPhotos = new HashMap<Long,String>(hashPhotos);
        
        // There are at most 60 passes, and each sleeps 500 ms per pending photo. With 3 pending
        // the sleep is 1500 ms, so a pass that still leaves one photo pending waits 500 ms next
        // time.
        while(tempHashPhotos.size() > 0 && counter > 0){
        	counter--;
        	try {
				int time_to_sleep = tempHashPhotos.size() * 500;
				log.it("sleep for: " + time_to_sleep);
				log.it("hashPhotos: " + tempHashPhotos.size());
				Thread.sleep(time_to_sleep);
				
				// check if some photos are already there
            	 Set<Long> set = tempHashPhotos.keySet();
				 for (Long personId : set) {
					 String cache_url = tempHashPhotos.get(personId);
					 // remove used photo from main hashmap
					 hashPhotos.remove(personId);
					 photoGetPhotoFromCache(cache_url,personId,contentResolver);
				 }
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	catch(Exception ex){
        		ex.printStackTrace();
        	}        	
        	try{
        		// The next pass works on whatever is still pending after this pass.
        		tempHashPhotos = new HashMap<Long,String>(hashPhotos);    
        	}
        	catch(Exception ex){
        		ex.printStackTrace();
        	}
        	
        }
        
        
        // force setting new objects
        rebuildPairsObjects();
        
        setSavePhotosToContacts(false);
        
        broadcast(INTENT_INFO_SAVE_PHOTOS_TO_CONTACTS);
    }
    
    
    /**
     * On a cache hit the bytes go straight into the contact. On a miss the contact is queued in
     * hashPhotos and the image helper is asked to fetch the URL, with 5 * 60 * 1000 ms (five
     * minutes) as its third argument.
     */
    public void photoGetPhotoFromCache(String cache_url,long personId, ContentResolver contentResolver){
    	byte[] byts = getCachedBitmapMy(cache_url);
    	if(byts == null){
    		try{
    			hashPhotos.put(personId, cache_url);
    			UrlImageViewHelper.loadUrlDrawable(this, cache_url, 5 * 60 * 1000);
    		}
    		catch(Exception ex){
    			ex.printStackTrace();
    		}
    	}
    	else{
    		setContactPhoto(byts, personId, contentResolver);
    	}
    }
    
    /**
     * Looks for the file the image helper stores for this URL in the app's private files
     * directory. It returns null when the file is missing or cannot be read.
     */
    public byte[] getCachedBitmapMy(String url){
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	String key = getFilenameForUrl(url);
    	String path = getFileStreamPath(key).getAbsolutePath();
    	
    	File file = new File(path);
        if (file != null && file.exists())
        {
			try {
				return readFile(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
            
        }
        return null;
    }
    
    
    /**
     * Reads the whole file into memory. The long-to-int check throws for files of 2 GB or more,
     * because the cast would otherwise give a wrong array length.
     */
    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }
    
    
    /**
     * The name must match the helper's own cache naming or lookups never hit. A URL whose hashCode
     * is -42 maps to "-42.urlimage"; the sign is kept.
     */
    public static String getFilenameForUrl(String url) {
        int code = url.hashCode();
        return code + ".urlimage";
    }    
    	   
       
    
    
    /**
     * Stores the image as the super-primary photo of the contact's raw contact. It updates that
     * raw contact's existing photo Data row, or inserts one if there is none. Null bytes are only
     * logged.
     */
    public void setContactPhoto(byte[] photo, long personId, ContentResolver contentResolver){
    	    	
    	if(photo != null){
    		Cursor rawCur = contentResolver.query(
                    RawContacts.CONTENT_URI,
                    new String[] {
                    		RawContacts._ID
                    },
                    RawContacts.CONTACT_ID + "=?",
                    new String[] {
                        String.valueOf(personId)
                    },
                    null
                );
    		long rawContactId = -1;
    		// When the contact joins several raw contacts, the loop keeps the last id returned. If
    		// there are none, rawContactId stays -1.
    		for(boolean hasRaw = rawCur.moveToFirst(); hasRaw; hasRaw = rawCur.moveToNext()) {
          		rawContactId = rawCur.getLong(rawCur.getColumnIndex(RawContacts._ID));
            }
            rawCur.close();
            
            
            ContentValues values = new ContentValues();
            int photoRow = -1;
            String where = ContactsContract.Data.RAW_CONTACT_ID +
            " = " + rawContactId + " AND " + Photo.MIMETYPE + "=='" +
                   Photo.CONTENT_ITEM_TYPE + "'";
            Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,null, where, null, null);
            int idIdx = cursor.getColumnIndexOrThrow(Photo._ID);
            if(cursor!=null && !cursor.isClosed()&& cursor.moveToFirst())
                    photoRow = cursor.getInt(idIdx);
            cursor.close();

            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
             values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
            values.put(Photo.PHOTO, photo);
            values.put(ContactsContract.CommonDataKinds.Photo.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            // photoRow stays -1 when no photo row exists for that raw contact, so a new Data row
            // is inserted instead of updated.
            if (photoRow >= 0) { 
                contentResolver.update(ContactsContract.Data.CONTENT_URI, values,ContactsContract.Data._ID + " = " + photoRow , null);
            } else {
            	contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            }
    	}
    	else{
    		// bytes == NIL
    		log.it("byts null for: " + personId);
    	}
        
    }
    
    
    /**
     * Replaces the local side of each stored pair with the contact's current row, looked up by
     * contact id. Pairs whose contact is no longer listed keep their old local data and are still
     * saved.
     */
    public static void rebuildPairsObjects(){
    	JSONArray j_local_contacts_all = getLocalContacts();
    	ArrayList<Integer> arr_local_ids = new ArrayList<Integer>();
    	for(int i = 0; i < j_local_contacts_all.length(); i++){
    		try {
				int person_id = j_local_contacts_all.getJSONObject(i).getInt("pairs_local_profile_id");
				arr_local_ids.add(person_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    	}
    	
    	
    	// get all pairs - set new local data that we have currently
    	JSONArray j_pairs = PreferencesHelper.pairsGetAll();
    	
    	for(int i = 0; i < j_pairs.length(); i++){
    		
    		try {
    			JSONObject j_pair = j_pairs.getJSONObject(i);
    			int local_person_id = j_pair.getJSONObject("pairs_object_local").getInt("pairs_local_profile_id");
    			
    			
    			if(arr_local_ids.contains(local_person_id)){
    				// indexOf finds the first matching position, and arr_local_ids is in the same
    				// order as j_local_contacts_all, so the index selects the right contact
    				// object.
    				int pos_in_local_contacts = arr_local_ids.indexOf(local_person_id);
    				JSONObject j_new_local_person = j_local_contacts_all.getJSONObject(pos_in_local_contacts);
    				// we have such JSONObject value - replace it in data
    				j_pair.put("pairs_object_local", j_new_local_person);
    				j_pairs.put(i, j_pair);
    			}
    			else{
    				JSONObject j_old_local = j_pair.getJSONObject("pairs_object_local");
    			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    	}
    	// configuration changed check
        PreferencesHelper.pairsSaveAll(j_pairs);
    }
    
    
    /**
     * A missing "bundle_auto_service_run_days" extra reads as the sentinel -13 and clears the
     * alarm. Any other value re-arms it through TimeServiceHelper, and the value itself is only
     * logged here.
     */
    public void autoServiceSet(Bundle bundle){
    	
    	int run_days = bundle.getInt("bundle_auto_service_run_days", -13); // -13 means: not set
    	if(run_days == -13){
    		// turned off, -13 is not available as an interval setting
    		log.it("turn off service");
    		TimeServiceHelper.clearAutoAlarmService();
	        
	    	
    	}
    	else{
    		// set new value in interval days
    		log.it("set service for each: " + String.valueOf(run_days));
    		
    		TimeServiceHelper.alarmUpdateStartService();
	        
	        
    	}
    	
    }
    
    /**
     * Scheduled sync: it checks connectivity, waits for a pairing pass, warms the photo cache,
     * waits for any running photo save, and then calls savePhotos itself.
     */
    public void autoServiceRun(){
    	log.it("auto service RUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUN");
    	
    	// When offline, or not on Wi-Fi while Wi-Fi-only is set, the helper records a connection
    	// error and nothing else runs. The next-interval alarm below is skipped too.
    	if( ! RemoteTasks.isOnline(PreferencesHelper.autoIsWifiOnly())){
    		TimeServiceHelper.alarmUpdateConnectionError();
    		return;
    	}
    	
    	// wait for main auto pairs success
    	int counter = 10;
    	// The post-decrement allows at most 10 two-second sleeps, so about 20 s, before going on
    	// even if pairing still runs.
    	while(isAutoPairsUpdating() && counter-- > 0){
    		log.it("auto service auto pairing sleeping, counter", counter);
    		try{
    			Thread.sleep(2000);
    		}
    		catch(Exception ex){}
    	}
    	
    	// force download photos first
    	log.it("auto service download photos for pairs");
    	JSONArray j_pairs = PreferencesHelper.pairsGetAll();
        
        
        for(int i = 0; i < j_pairs.length(); i++){
        	try{
        		JSONObject j_pair = j_pairs.getJSONObject(i);
        		JSONObject j_local = j_pair.getJSONObject("pairs_object_local");
        		JSONObject j_remote = j_pair.getJSONObject("pairs_object_remote");
        		
        		String photo_url = UtilsSpecific.getFBImageUrl(UtilsSpecific.FB_IMAGE_BIG, j_remote.getString("id"));
        		
        		boolean is_locked = j_pair.optBoolean("pairs_bitmap_locked", false);
        		
        		long personId = j_local.getInt("pairs_local_profile_id");
        		
        		// Only queues cache downloads (600000 ms as the helper's third argument).
        		// savePhotos later reads the finished files from the cache.
        		UrlImageViewHelper.loadUrlDrawable(this, photo_url, 600000L);
        		
        	}
        	catch(JSONException jsons){
        		// skip to next
        	}        		
        }
    	
    	// wait 10s
    	try{
    		log.it("auto service wait 10s - for uivh :P");
        	// A fixed pause to give the queued downloads time to land before savePhotos checks the
        	// cache.
        	Thread.sleep(10000);
    	}
    	catch(Exception ex){}
    	
    	
    	// wait for savePhotos finish
    	counter = 10;
    	while(isSavePhotosToContacts() && counter-- > 0){
    		log.it("auto service wait 2s if savePhotos is running", counter);
    		try{
    			Thread.sleep(2000);
    		}
    		catch(Exception ex){}
    	}
    	
    	log.it("auto service save photos");
    	savePhotos();	
    	
    	// The next run is scheduled only when auto mode is still on. With it off, this run is the
    	// last one.
    	if(PreferencesHelper.autoIsOn()){
    		TimeServiceHelper.alarmUpdateNextInterval();
    	}
    	
    }
    
    /**
     * Asks the license server once per Facebook profile id. A profile already marked as checked,
     * or a missing stored user or id, makes no request and sends no broadcast.
     */
    public void licenseCheckOurServer(){
    	    	
    	final GraphUser user = PreferencesHelper.fbuserLoad();
		
		if(user != null){
		
			final String profile_id = user.getId();
			if( ! TextUtils.isEmpty(profile_id)){
				boolean is_this_profile_verified = BuyManager.hasProfileBeenChecked(profile_id);
				if( ! is_this_profile_verified){
					// download data from server
					String server_output = RemoteTasks.getResponseCheckLicence();
					try {
						
						final JSONObject jo = new JSONObject(server_output);
						final boolean bought = jo.getBoolean("paid");
						log.it("response: " + String.valueOf(bought));
						// set new global bought
						if(bought == true){
							BuyManager.setGameBought(bought);
						}
						// flag this profile has been checked
						BuyManager.profileCheckedOnServer(profile_id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// The screen context is cast to DriverActivity. If it is some other type, the
					// exception is swallowed and only the broadcast below informs listeners.
					if(App.getScreenContext() != null){
						try{
							((DriverActivity)App.getScreenContext()).updateUiOnBuyItemUpdate();
							
						}
						catch(Exception ex){}
					}
					log.it("broadcast intent");
				 	broadcast(INTENT_INFO_CHECK_LICENSE);
				}
			}
		}
    }

    
    /// *** IN/EXTERNAL BROADCAST ***
	 
	 public void broadcast(String intent_action){
		 Intent intent = new Intent(intent_action);
		 sendBroadcast(intent);
	 }
	 
	 public static void broadcastStatic(String intent_action){
		 Intent intent = new Intent(intent_action);
		 try{
			 App.getInstance().sendBroadcast(intent);
		 }
		 catch(Exception ex){
			 ex.printStackTrace();
		 }
	 }
	 
	 
	 @Override
	 protected void onHandleIntent(Intent intent){
		 if(intent == null || intent.getAction()==null){
			 log.it("intent or action == null, abort download service");
			 return;
		 }
		 final String returned_intent_action = intent.getAction();
		 
		 log.it("download service name: " + returned_intent_action);
		 
		 if(INTENT_DOWNLOAD_USER_DATA.equals(returned_intent_action)){
			 downloadUserData();
		 }
		 else if(INTENT_DOWNLOAD_FRIENDS_LIST.equals(returned_intent_action)){
			 downloadFriendsList();
		 }
		 else if(INTENT_DOWNLOAD_FRIENDS_PHOTOS_SMALL.equals(returned_intent_action)){
			 downloadFriendsPhotosSmall();
		 }
		 else if(INTENT_DOWNLOAD_FRIENDS_PHOTOS_BIG.equals(returned_intent_action)){
			 downloadFriendsPhotosBig();
		 }
		 else if(INTENT_AUTO_CONNECT_PAIRS.equals(returned_intent_action)){
			 contactsAutoConnect();
		 }
		 else if(INTENT_SAVE_PHOTOS_TO_CONTACTS.equals(returned_intent_action)){
			 savePhotos();
		 }
		 else if(INTENT_AUTO_SERVICE_RUN.equals(returned_intent_action)){
			 autoServiceRun();
		 }
		 else if(INTENT_AUTO_SERVICE_SET.equals(returned_intent_action)){
			 // getExtras() is null when the intent has no extras, and autoServiceSet reads from it
			 // directly, so senders of this action must attach a bundle.
			 autoServiceSet(intent.getExtras());
		 }
		 else if(INTENT_OPEN_FB_SESSION.equals(returned_intent_action)){
			 openFbSession();
		 }
		 else if(INTENT_CHECK_LICENSE.equals(returned_intent_action)){
			 licenseCheckOurServer();
		 }

	 }
	    
	    @Override
        public void onDestroy() {
        	super.onDestroy();	
        }
	 
	 
	 public interface IDownloadServiceListener {
		 	// when download data about user
		    public void onUserData(boolean success);
		    // when download list of friends
		    public void onFriendsListDownloaded(boolean success, int how_many);
		    // when finished downloading photos
		    public void onFriendsPhotosDownload(boolean success, int how_many);
	 }	 
	 
	 /**
	  * Only logs the session state. Work that needs an open session must be started by a later
	  * intent.
	  */
	 private class SessionStatusCallback implements  Session.StatusCallback{
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				log.it("sessin status callback CALL");
	        	if(session.isOpened()){
	        		log.it("session OPENED");
	        	}
	        	else if(session.isClosed()){
	        		log.it("session CLOSED");
	        	}
	        	else{
	        		log.it("session ELSE: " + session.toString());
	        	}
				
			}

		}	
}
