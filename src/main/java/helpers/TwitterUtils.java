/*
 * Shares a fixed message and the app icon through the Twitter app by means of an intent bound to
 * its package. If the intent cannot be started, it shows a dialog offering to open that package's
 * Play Store page.
 */
package helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ShareCompat;

import application.App;

import com.teldavik.facebookphotosync.R;

import java.io.File;

import org.holoeverywhere.app.AlertDialog;

public class TwitterUtils {
	public static final String SHARE_TWITTER_MSG = "Incredible app, which will fill your contact list images with photos from FB";
	public static final String SHARE_ICON_NAME = "share_icon.png";
	
	public static void sendTwit() {
		addTwitterCommentLite();
	}
	
	/**
	 * setPackage limits the intent to the Twitter app. If it is not installed, startActivity
	 * throws, and the catch shows the install dialog.
	 */
	public static void addTwitterCommentLite() {
		String app_package = "com.twitter.android";
		final Intent shareIntent = ShareCompat.IntentBuilder.from((Activity) App.getScreenContext())
		  .setType("text/plain")
		  .setText(SHARE_TWITTER_MSG)
		  .getIntent().setPackage(app_package);
		SocialShareHelper.saveResourceImageToStorage(SHARE_ICON_NAME, R.drawable.share_icon);
		shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), SHARE_ICON_NAME)));
		try {
			App.getScreenContext().startActivity(shareIntent);
		}
		catch (Exception e) {
			e.printStackTrace();
			brakZainstalowanejAplikacji("Twitter", app_package);
		}
	}
	/**
	 * The dialog can only be closed with its buttons. "Play Store" closes it and opens the store
	 * page for app_package. An exception from show is ignored.
	 */
	public static void brakZainstalowanejAplikacji( String app_name, final String app_package) {
		AlertDialog.Builder builder = new AlertDialog.Builder(App.getScreenContext());
    final AlertDialog alert = builder.create();
    alert.setCanceledOnTouchOutside(false);
    alert.setCancelable(false);
    alert.setTitle("Info");
    alert.setMessage("You have to install " + app_name + " on your phone");
    alert.setButton("Play Store", new DialogInterface.OnClickListener() {
  		@Override
		public void onClick(DialogInterface dialog, int which) {
			alert.dismiss();
			przejdzDoAplikacjiPlayStore(app_package);
		}
		});
    alert.setButton2("Cancel", new DialogInterface.OnClickListener() {
	  	@Override
			public void onClick(DialogInterface dialog, int which) {
	  		
				alert.dismiss();
			}
			});

		try {
			alert.show();
		}
		catch (Exception e) {
		}
	}

	public static void przejdzDoAplikacjiPlayStore( String app_package ) {
		try {
			App.getScreenContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_package)));
		}
		catch (Exception e) {

		}
	}
}
