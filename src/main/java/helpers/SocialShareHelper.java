/*
 * Shares the app on Facebook, Twitter or via any app that accepts a send intent, and reads the
 * user's Facebook friends list. Results from Facebook reach callers through one listener
 * interface, which is told by an integer type code what kind of event or data it received. Every
 * screen action casts App.getScreenContext() to an Activity, so it needs an Activity in the
 * foreground. Facebook posting depends on an open active session: showShareFacebook opens one and
 * then calls publishStory, which first checks publish permissions. The other share paths first
 * write a bundled icon to external storage so other apps can read it by file URI.
 */
package helpers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import application.App;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.teldavik.facebookphotosync.R;
import com.sromku.simple.fb.Permissions;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.LinearLayout;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialShareHelper {
	private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String FACEBOOK_APP_NAMESPACE = "YOUR_FACEBOOK_APP_NAMESPACE";
	public static final String SHARE_SITE_LINK = "http://www.appmaker.example/";
	public static final String SHARE_LONG_MSG = "PhotoSync sync your friends photos from facebook with contacts in you phone - briliant!\n" + SHARE_SITE_LINK ;
	public static final int REAUTH_ACTIVITY_CODE = 10052;
	public static final int SESION_VALID_CODE = 64206;
	
	/**
	 * One callback for every Facebook result here. The int says which event it is; for the session
	 * types the JSON argument is always null.
	 */
	public static interface IFacebookApiCall {
		public static final int TYPE_USER_DATA = 0;
		public static final int TYPE_FRIENDS_LIST = 1;
		public static final int TYPE_FRIENDS_PHOTOS = 2;
		public static final int TYPE_SESSION_OPENED = 3;
		public static final int TYPE_SESSION_CLOSED = 4;
		public void onCompleted(JSONObject obj, int type);
	}
	
  /**
   * Builds a SimpleFacebook configuration that asks only for basic info. initSimpleFacebookShare
   * builds the same configuration with publish permission added, so the configuration in effect is
   * whichever one was set last.
   */
  public static void initSimpleFacebook() {
  	Permissions[] permissions = new Permissions[] {
  			Permissions.BASIC_INFO
  	};
  	SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
      .setAppId(FACEBOOK_APP_ID)
      .setNamespace(FACEBOOK_APP_NAMESPACE)
      .setPermissions(permissions)
      .setDefaultAudience(SessionDefaultAudience.FRIENDS)
      .build();
  	SimpleFacebook.setConfiguration(configuration);
  }
  
  public static void initSimpleFacebookShare() {
  	Permissions[] permissions = new Permissions[] {
  			Permissions.BASIC_INFO,
  			Permissions.PUBLISH_ACTION
  	};
  	SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
      .setAppId(FACEBOOK_APP_ID)
      .setNamespace(FACEBOOK_APP_NAMESPACE)
      .setPermissions(permissions)
      .setDefaultAudience(SessionDefaultAudience.FRIENDS)
      .build();
  	SimpleFacebook.setConfiguration(configuration);
  }

	/**
	 * Login UI is allowed (second argument true). Any session state that is not open, including a
	 * failed login, reaches the listener as TYPE_SESSION_CLOSED.
	 */
	public static void showLoginFb(final IFacebookApiCall fbListener) {
		log.it("showLoginFb()");
  	Session.openActiveSession((Activity) App.getScreenContext(), true, new Session.StatusCallback() {
  	  @Override
  	  public void call(Session session, SessionState state, Exception exception) {
  	    // report the session state to the listener
  	    if (session.isOpened()) {
  	    	log.it("session opened");
  	    	fbListener.onCompleted(null, IFacebookApiCall.TYPE_SESSION_OPENED);
  	    } else {
  	    	fbListener.onCompleted(null, IFacebookApiCall.TYPE_SESSION_CLOSED);
  	    	log.it("session IS NOT opened");
  	    }
  	  }
  	});
	}
	
  /**
   * If there is no open session or the request fails, the listener gets null with
   * TYPE_FRIENDS_LIST, so callers must handle a null result for that type.
   */
  public static void getFriends(final IFacebookApiCall fbListener) {
    // Only an open active session can make the request; otherwise the listener is called at once
    // with null.
    final Session session = Session.getActiveSession();
    if (session != null && session.getState().isOpened()) {
	    Request friendRequest = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
	      @Override
	      public void onCompleted(List<GraphUser> users, Response response) {
	        // The raw Graph JSON is forwarded instead of the parsed users list; a failed request gives null.
	        JSONObject innerJsonObject = response.getGraphObject() == null ? null : response.getGraphObject().getInnerJSONObject();
	    		fbListener.onCompleted(innerJsonObject, IFacebookApiCall.TYPE_FRIENDS_LIST);
	      }

	    });

	    Bundle params = new Bundle();
	    // Limits each friend entry in the Graph response to these four fields.
	    params.putString("fields", "id, first_name, last_name, picture");
	    friendRequest.setParameters(params);

	    // The request runs in the background, so getFriends returns before the listener is called.
	    friendRequest.executeAsync();
    }
    else {
    	fbListener.onCompleted(null, IFacebookApiCall.TYPE_FRIENDS_LIST);
    }
  }
  
	/**
	 * Shows a dialog with three share buttons. Each button starts its share path and then closes
	 * the dialog. Any exception while building the dialog, such as a screen context that is not an
	 * Activity, is printed and no dialog appears.
	 */
	public static void showShareOptions() {
		 try {
			final Dialog shareOptionsDialog = new Dialog(App.getScreenContext());
			shareOptionsDialog.setTitle("Share method:");
			LayoutInflater inflater = ((Activity) App.getScreenContext()).getLayoutInflater();
			LinearLayout shareLayout = (LinearLayout) inflater.inflate(R.layout.title_share_layout, null);
			Button btnFb = (Button) shareLayout.findViewById(R.id.share_fb);
			Button btnTwitter = (Button) shareLayout.findViewById(R.id.share_twitter);
			Button btnOthers = (Button) shareLayout.findViewById(R.id.share_others);
			
			View.OnClickListener shareButtonsListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.share_fb:
							showShareFacebook();
							shareOptionsDialog.dismiss();
							break;
						case R.id.share_twitter:
							showShareTwitter();
							shareOptionsDialog.dismiss();
							break;
						case R.id.share_others:
							showGenericShareIntentList();
							shareOptionsDialog.dismiss();
							break;
						default:
							shareOptionsDialog.dismiss(); // NO BUTTON CLICK
							
					}
				}
			};
			btnFb.setOnClickListener(shareButtonsListener);
			btnTwitter.setOnClickListener(shareButtonsListener);
			btnOthers.setOnClickListener(shareButtonsListener);
			// Back cancels the dialog, but a touch outside it does not.
			shareOptionsDialog.setCancelable(true);
			shareOptionsDialog.setCanceledOnTouchOutside(false);
			shareOptionsDialog.setContentView(shareLayout);
			shareOptionsDialog.show();
		 }
		 catch (Exception e) {
				e.printStackTrace();
		 }
	}
	
  /**
   * publishStory posts only when the session holds both of these permissions.
   */
  private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", "publish_stream");
  /**
   * Set to true when publishStory has to ask for more permissions before it can post.
   */
  private static boolean pendingPublishReauthorization = false;

  /**
   * Posts a fixed story to the user's feed. If a permission in PERMISSIONS is missing, it asks for
   * it with REAUTH_ACTIVITY_CODE and returns without posting, so the post happens only on a later
   * call once the permissions are held.
   */
  private static void publishStory() {
    log.it("publishStory");
    Session session = Session.getActiveSession();

    if (session != null){
    	Toast.makeText(App.getInstance(), "Publishing on facebook in progress..", Toast.LENGTH_SHORT).show();
      // Check for publish permissions    
      List<String> permissions = session.getPermissions();
      // For example, permissions [basic_info, publish_actions] lack publish_stream, so this branch
      // runs and nothing is posted yet.
      if (!isSubsetOf(PERMISSIONS, permissions)) {
        pendingPublishReauthorization = true;
        Session.NewPermissionsRequest newPermissionsRequest = new Session
            .NewPermissionsRequest((Activity) App.getScreenContext(), PERMISSIONS)
        		.setRequestCode(REAUTH_ACTIVITY_CODE);
        session.requestNewPublishPermissions(newPermissionsRequest);
        return;
      }

      Bundle postParams = new Bundle();
      postParams.putString("name", "The Lost Hatch – Save The World");
      postParams.putString("caption", "New approach to realtime game, which you can easily mix with other games.");
      postParams.putString("description", SHARE_LONG_MSG);
      postParams.putString("link", SHARE_SITE_LINK );
      postParams.putString("picture", "http://www.gamesite.example/ico/512.png");

      Request.Callback callback= new Request.Callback() {
        public void onCompleted(Response response) {

          // Success means only that the response held a Graph object with an "id". A missing Graph
          // object raises an exception that the second catch handles, so the user sees the failure
          // message.
          boolean validId = false;
          try {
           
            JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
          	String postId = graphResponse.getString("id");
          	validId = true;
          }
          catch (JSONException e) {
            log.it("JSON error "+ e.getMessage());
          }
          catch (Exception e) {
          	e.printStackTrace();
          }
          
          response.getError();
         
          if (validId) {
          	Toast.makeText(App.getInstance(), "Successfully posted on Facebook!", Toast.LENGTH_SHORT).show();
          } else {
          	Toast.makeText(App.getInstance(), "Posting on Facebook failed.", Toast.LENGTH_SHORT).show();
          }
          
        }
      };

      // An authenticated POST to the user's feed, run by RequestAsyncTask off the calling thread.
      Request request = new Request(session, "me/feed", postParams,
          HttpMethod.POST, callback);

      RequestAsyncTask task = new RequestAsyncTask(request);
      task.execute();
    }

  }

  /**
   * Returns true when every element of subset is in superset, so an empty subset gives true. For
   * example, subset [a, b] and superset [b, c] stop at "a" and give false.
   */
  private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
    for (String string : subset) {
      if (!superset.contains(string)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Opens the session with login UI allowed and publishes only from the callback once it is open.
   */
  public static void showShareFacebook() {
  	Session.openActiveSession((Activity) App.getScreenContext(), true, new Session.StatusCallback() {
  	  @Override
  	  public void call(Session session, SessionState state, Exception exception) {
  	    // publish only once the session is open
  	    if (session.isOpened()) {
  	    	publishStory();
  	    }
  	  }
  	});
  	
  }
  
	/**
	 * Exceptions from the Twitter path are printed, and nothing else is shown to the user here.
	 */
	public static void showShareTwitter() {
		try {
			TwitterUtils.sendTwit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Opens the system chooser for a send intent that carries the subject, the app link as text
	 * and the icon PNG as a stream.
	 */
	public static void showGenericShareIntentList() {
		String strSubject ="PhotoSync for Facebook";

		Intent intent = new Intent(
				android.content.Intent.ACTION_SEND);

		// Share an image with the link as text.
		intent.setType("image/png");

		// save icon image to external storage so that any app is able to read
		// it
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, strSubject);
		// The icon must be on external storage before its file URI goes into the intent, so that
		// the receiving app can read it.
		saveResourceImageToStorage(TwitterUtils.SHARE_ICON_NAME,
				R.drawable.share_icon);
		intent.putExtra(
				android.content.Intent.EXTRA_STREAM,
				Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
						TwitterUtils.SHARE_ICON_NAME)));

		intent.putExtra(android.content.Intent.EXTRA_TEXT, SHARE_SITE_LINK);

		App.getScreenContext().startActivity(Intent.createChooser(intent, "Share app with"));

	}

	/**
	 * Decodes a drawable resource and writes it as a PNG under the external storage root. An
	 * existing file with that name is left as it is, so later changes to the resource are not
	 * written. On a write error the stack trace is printed and the file may be missing.
	 */
	public static void saveResourceImageToStorage(String filename, int resourceId) {
		App app = App.getInstance();
		if (app == null) {
			log.it("NULL APP INSTANCE");
		}
		Bitmap bm = BitmapFactory.decodeResource(App.getInstance().getResources(), resourceId);
		String extStorageDirectory = Environment
				.getExternalStorageDirectory().toString();
		File file = new File(extStorageDirectory, filename);
		if (file.exists()) {
			// already exists
		} else {
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(file);
				// PNG is lossless, so the quality value 100 has no effect on the output.
				bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				outStream.flush();
				outStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				try {
					outStream.close();
				} catch (IOException closing) {
				}
			}
		}
	}

}
