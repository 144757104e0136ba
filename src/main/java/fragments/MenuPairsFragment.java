/*
 * Shows the stored contact pairs in a list and drives saving their photos into phone contacts.
 * RetrievePairs reads the pairs from PreferencesHelper off the UI thread. This runs 400 ms after
 * onStart, and again when processIntent receives either action named by getIntentToProccess. The
 * save menu item is enabled only while DownloadService reports no save in progress and at least
 * one pair exists. Tapping it saves at once when BuyManager reports a purchase. Otherwise a dialog
 * offers a Facebook post (logging in first if needed, then publishing, then saving) or the
 * purchase flow.
 */
package fragments;

import adapters.PairsAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import billing.BuyManager;
import billing.OplatyHelper;

import com.teldavik.facebookphotosync.DownloadService;
import com.teldavik.facebookphotosync.DriverActivity;
import com.teldavik.facebookphotosync.PreferencesHelper;
import com.teldavik.facebookphotosync.R;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;

import helpers.Overlord;
import helpers.SocialShareHelper;
import helpers.log;

import java.util.ArrayList;
import java.util.Arrays;

import org.holoeverywhere.app.AlertDialog;
import org.json.JSONArray;
import org.json.JSONObject;

public class MenuPairsFragment extends BaseFragment {
	/**
	 * Static, so it is shared by every instance. It records whether a publish that returned an
	 * empty post id has already been retried once.
	 */
	static boolean fbSecondPostAttempt = false;
	PairsAdapter adapter;
	ListView list;
	/**
	 * Assigned in onPrepareOptionsMenu and null before that. savePhotosToContacts and the
	 * RetrievePairs result both dereference it, so they rely on the menu having been prepared.
	 */
	MenuItem menuSave;
	public static final boolean MOCK_SAVE_BUTTON = false; 
	SimpleFacebook simpleFacebook;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.menu_fragment_pairs, container, false);
		list = (ListView) v.findViewById(R.id.pairs_list); 
		adapter = new PairsAdapter(getActivity());
		list.setAdapter(adapter);
		
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false leaves the long click unconsumed, so the list's own long-click
				// handling still runs after the adapter marks the row.
				adapter.setLongClicked(position);
				return false;
            }

		});
		 
		// Without this the fragment gets no options-menu callbacks, so onPrepareOptionsMenu would
		// never inflate the save item.
		setHasOptionsMenu(true);
		
		return v;
	}
	
	 @Override  
	    public void onViewCreated(View view, Bundle savedInstanceState) {

	    }
	 
	 @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { 
	        super.onCreateOptionsMenu(menu, inflater);
	    }
	
	 
	 @Override
	    public void onPrepareOptionsMenu(Menu menu) {
	       // The menu is cleared and re-inflated on every preparation so items are not duplicated
	       // and the click listener is attached to the current item.
	       menu.clear();
	       getActivity().getMenuInflater().inflate(R.menu.menu_pairs, menu);
	       menuSave = menu.findItem(R.id.action_save);
	       menuSave.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	   		
	   		@Override
	   		public boolean onMenuItemClick(MenuItem item) {
	   			saveButtonClicked();
	   			return false;
	   		}
	   	});
	       // For example, during a running save, or with an empty adapter, the item is disabled.
	       menuSave.setEnabled(!DownloadService.isSavePhotosToContacts() && adapter.getCount() > 0);
	     }
	 
	 /*
	  * If the user has bought the app, save:
	  *		Start service to save photos from facebook to contacts
	  *  else show the free options
	  */
	 public void saveButtonClicked() {
		 if(BuyManager.isGameBought()) {
			 savePhotosToContacts();
		 } else {
			 showFreeOptions();
		 }
	 }
	 
	 public void showFreeOptions() {
		 try  {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
	        
	        // set title
			alertDialogBuilder.setTitle(R.string.pairs_save_free_title);
	 
	        // set dialog message
			alertDialogBuilder
	            .setMessage(R.string.pairs_save_free_message)
	            .setCancelable(false)
	            .setPositiveButton(R.string.pairs_save_free_btn_confirm,new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog,int id) {
	        		dialog.cancel();
	        		// The post flow ends in savePhotosToContacts once a non-empty post id comes
	        		// back, so a free user can save by posting.
	        		postFacebookPostFlow();
	            }
	            })
	            .setNegativeButton(R.string.pairs_save_free_btn_cancel,new DialogInterface.OnClickListener() {
	    	 
	        		public void onClick(DialogInterface dialog,int id) {
	        			dialog.cancel();
	        			try {
	        				// Failures in the purchase flow are only printed, and the dialog is
	        				// already cancelled.
	        				OplatyHelper.getInstance().buttonOpenGoogleVersionThreeOneItemApp();
	        			} catch (Exception e) {
	        				e.printStackTrace();
	        			}
	        		}
	            });
	 
	            // create alert dialog
	            AlertDialog alertDialog = alertDialogBuilder.setCancelable(true).create();
	 
	            // show it
	            alertDialog.show();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	 }
	 
	 public void postFacebookPostFlow() {
		 // When not logged in, the post waits for onLogin. That path also starts the
		 // DownloadService user-data download, which the already-logged-in branch does not.
		 if (!DriverActivity.mSimpleFacebook.isLogin()) {
			 SocialShareHelper.initSimpleFacebookShare();
	        	DriverActivity.mSimpleFacebook.login(new SimpleFacebook.OnLoginListener() {

					@Override
					public void onFail(String reason) {
						log.it(reason);
					}

					@Override
					public void onException(Throwable throwable) {
						log.it("Bad thing happened: " + throwable.getMessage());
					}

					@Override
					public void onThinking() {
						log.it("In progress");
					}

					@Override
					public void onLogin() {
						log.it("Logged in");
						postFeed();
						Intent msgIntent = new Intent(getActivity(), DownloadService.class);
						msgIntent.setAction("intent_download_user_data");
						getActivity().startService(msgIntent);
					}

					@Override
					public void onNotAcceptingPermissions() {
						log.it("User didn't accept read permissions");
					}

				});
	        } else {
	        	SocialShareHelper.initSimpleFacebookShare();
	        	postFeed();
	        }
	 }
	 
	 public void postFeed() {
		Overlord.showToast(R.string.pairs_save_fb_post_start);
	    // construct the feed
	    final Feed feed = new Feed.Builder()
	        .setMessage("Best free tool to sync friends profile pictures with phone contacts - you have to check it out :)")
	        .setName("PhotoSync for Facebook")
	        .setCaption("Get friends photos in few clicks")
	        .setDescription("PhotoSync for Facebook makes the life much easier by alowing you to download, match with contacts and save friends' photos with just a few clicks. It's auto matching feature is near perfect.")
	        .setPicture("https://scontent-a-ams.xx.fbcdn.net/hphotos-frc1/402524_266332006761420_209117931_n.jpg")
	        .setLink("https://play.google.com/store/apps/details?id=com.teldavik.facebookphotosync")
	        .build();

	    // publish the feed
	    DriverActivity.mSimpleFacebook.publish(feed, new SimpleFacebook.OnPublishListener() {

			@Override
			public void onFail(String reason) {
				log.it(reason);
			}

			@Override
			public void onException(Throwable throwable) {
				log.it("Bad thing happened", throwable.toString());
			}

			@Override
			public void onThinking() {
				log.it("In progress");
			}

			@Override
			public void onComplete(String postId) {
				log.it("Published successfully. The new post id = " + postId);
				// An empty post id counts as a failed publish.
				if (!TextUtils.isEmpty(postId)) {
					savePhotosToContacts();
				} else {
					if (fbSecondPostAttempt) {
						Overlord.showToast(R.string.pairs_save_fb_post_fail);
						// Resetting the flag gives the next save attempt its own single retry.
						fbSecondPostAttempt = false;
					} else {
						fbSecondPostAttempt = true;
						// Passing this reuses the same listener, so the retry's result comes back
						// here with the flag set. For example, empty, then empty again, shows the
						// failure toast; empty, then an id, saves.
						DriverActivity.mSimpleFacebook.publish(feed, this);
					}
				}
			}

		});
	
	 
	 }
	 
	 public void savePhotosToContacts() {
		 // While auto pairing is updating no save starts, and save stays enabled for a later tap.
		 if (!DownloadService.isAutoPairsUpdating()) {
			 // Disabled so a second tap cannot start a parallel save. It is enabled again by a
			 // later RetrievePairs result once DownloadService no longer reports a save in
			 // progress.
			 menuSave.setEnabled(false);
			 Overlord.showToast("Saving photos to your contacts..");
			 Intent msgIntent = new Intent(getActivity(), DownloadService.class);
			 msgIntent.setAction("intent_save_photos_to_contacts");
			 getActivity().startService(msgIntent);
		 } else {
			 Overlord.showToast("Auto connect is still running, please save again when it is done.");
		 }
		 
	 }

	 public void refreshData() {
		RetrievePairs retrievePairs = new RetrievePairs();
		retrievePairs.execute();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Posting on the list runs the load on the UI thread after the delay. onCreateView must
		// have run first, since list is used here.
		list.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				refreshData();
			}
		}, 400);
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void processIntent(String action) {
		log.it("process intent pairs: "+action);
		if ("intent_info_auto_connect_pairs".equals(action)) {
			refreshData();
		} else if ("intent_info_save_photos_to_contacts".equals(action)) {
			// After a save finishes, the menu is refreshed as well, so the save item's enabled
			// state is recalculated.
			refreshData();
			refreshOptionsMenu();
		}
	}
 
	/**
	 * Loads all pairs in doInBackground and hands them to the adapter on the UI thread. It also
	 * recomputes whether saving is allowed.
	 */
	private class RetrievePairs extends AsyncTask<String, Void, JSONArray> {
		
        protected void onPreExecute() {

        }
		
		@Override
       protected JSONArray doInBackground(String... arg0) {
			return PreferencesHelper.pairsGetAll();
        }
		
		@Override
       protected void onProgressUpdate(Void... values) {
 
        }
		
		@Override
       protected void onPostExecute(final JSONArray arrayPairs) {
			list.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						adapter.setContent(arrayPairs);
						adapter.notifyDataSetChanged();
						// Same rule as in onPrepareOptionsMenu, but checked against the freshly
						// read array. A null result disables saving.
						menuSave.setEnabled(!DownloadService.isSavePhotosToContacts() && arrayPairs != null && arrayPairs.length() > 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
       }
	}	
	
	/**
	 * Fills the adapter with 100 empty JSON objects, so the save item always ends up enabled.
	 */
	public void mockData() {
		JSONArray jarray = new JSONArray();
		for (int i = 0; i < 100; i++) {
			try {
				JSONObject jobj = new JSONObject(); 
				jarray.put(jobj);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		adapter.setContent(jarray);
		menuSave.setEnabled(jarray.length() > 0);
	}
	

	@Override
	public ArrayList<String> getIntentToProccess() {
		// Returns a new list on each call. It names exactly the actions handled in processIntent.
		return new ArrayList<String>(Arrays.asList("intent_info_auto_connect_pairs",
				"intent_info_save_photos_to_contacts"));
	}
	
	 
}
