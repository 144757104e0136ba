package application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import helpers.SocialShareHelper;
import helpers.TwitterUtils;

/**
 * The application object. The activity on screen registers itself with setContext, and helpers
 * that show dialogs or start activities read it back with getScreenContext (null when none is on
 * screen).
 */
public class App extends Application {

	private static App instance = null;
	private static Context screenContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static App getInstance() {
		return instance;
	}

	public static Context getScreenContext() {
		return screenContext;
	}

	public static void setContext(Context context) {
		screenContext = context;
	}

	/**
	 * Opens this app's page in the store.
	 */
	public static void showAppInMarket() {
		TwitterUtils.przejdzDoAplikacjiPlayStore(getInstance().getPackageName());
	}

	/**
	 * Opens the app's web site in the browser.
	 */
	public static void showSite() {
		try {
			getScreenContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SocialShareHelper.SHARE_SITE_LINK)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
