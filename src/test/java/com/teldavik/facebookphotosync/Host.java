package com.teldavik.facebookphotosync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Window;

import billing.IabHelper;
import billing.Oplaty;
import billing.OplatyHelper;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.koushikdutta.urlimageviewhelper.DrawableCache;
import com.koushikdutta.urlimageviewhelper.LruBitmapCache;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.paypal.android.MEP.PayPal;

import contacts.ContactsStandIn;

import graph.GraphStandIn;

import helpers.GraphicEngine;

import licence.LicenceStandIn;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, for the start and the tests: the stand-ins of stubs/ running, and what a device
 * would do with the app's requests: DownloadService run from the intents the app sent, background
 * work and the main looper carried through.
 */
public final class Host {

	private static final Executor NOW = new Executor() {
		@Override
		public void execute(Runnable command) {
			command.run();
		}
	};

	private Host() {
	}

	/**
	 * Starts the Facebook and licence stand-ins (once) and registers the contacts stand-in. A new app
	 * is a new process: the statics of the libraries and stand-ins that outlive a test start afresh.
	 */
	public static void start() throws Exception {
		Session.setActiveSession(null);
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		((Hashtable<?, ?>) ReflectionHelpers.getField(DrawableCache.getInstance(), "mTable")).clear();
		LruBitmapCache pictures = ReflectionHelpers.getStaticField(UrlImageViewHelper.class, "mDeadCache");
		if (pictures != null) {
			pictures.evictAll();
		}
		IabHelper.givePurchaseForTest(null);
		PayPal.setNextCheckoutPayKey(null);
		ReflectionHelpers.setStaticField(PayPal.class, "instance", null);
		ReflectionHelpers.setStaticField(OplatyHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(OplatyHelper.class, "mHelper", null);
		Oplaty.pp_initialized_success = false;
		Oplaty.pp_sentIntent = false;
		ReflectionHelpers.setStaticField(GraphicEngine.class, "ge", null);

		GraphStandIn.start(GraphStandIn.DEFAULT_PORT);
		LicenceStandIn.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		// background work ends before the looper is idled, so its results are there to see
		ShadowPausedAsyncTask.overrideExecutor(NOW);
		com.facebook.Settings.setExecutor(NOW);
	}

	/** The app launched as a device launches it, after start(). */
	public static DriverActivity launch() throws Exception {
		start();
		DriverActivity activity = Robolectric.buildActivity(DriverActivity.class).setup().get();
		settle();
		return activity;
	}

	/** Signed in with Facebook: an access token in the SDK's own token cache. */
	public static void signIn(String... permissions) {
		Bundle token = new Bundle();
		TokenCachingStrategy.putToken(token, "stand-in-token");
		TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600000L);
		TokenCachingStrategy.putLastRefreshMilliseconds(token, System.currentTimeMillis());
		TokenCachingStrategy.putSource(token, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
		TokenCachingStrategy.putPermissions(token, Arrays.asList(permissions));
		new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
	}

	/** Starts DownloadService with each action in turn, as the app does, and settles. */
	public static void run(String... actions) {
		for (String action : actions) {
			RuntimeEnvironment.getApplication().startService(
					new Intent(RuntimeEnvironment.getApplication(), DownloadService.class).setAction(action));
			settle();
		}
	}

	/** The screen's options menu, as the window builds it. */
	public static RoboMenu optionsMenu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/**
	 * Runs the main looper's tasks, delayed ones too, and each DownloadService the app started, until
	 * nothing is left to do.
	 */
	public static void settle() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int round = 0; round < 50; round++) {
			main.runToEndOfTasks();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent == null) {
				if (main.getNextScheduledTaskTime().isZero()) {
					return;
				}
			} else if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);
			}
		}
		throw new AssertionError("the app does not settle");
	}
}
