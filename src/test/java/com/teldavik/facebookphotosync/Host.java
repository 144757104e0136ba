package com.teldavik.facebookphotosync;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import contacts.ContactsStandIn;
import graph.GraphStandIn;
import licence.LicenceStandIn;

import java.util.Arrays;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
	 * Starts the Facebook and licence stand-ins (once) and registers the contacts stand-in. The
	 * Facebook SDK's session statics are cleared: a new app is a new process.
	 */
	public static void start() throws Exception {
		Session.setActiveSession(null);
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		GraphStandIn.start(GraphStandIn.DEFAULT_PORT);
		LicenceStandIn.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		// background work ends before the looper is idled, so its results are there to see
		ShadowPausedAsyncTask.overrideExecutor(NOW);
		com.facebook.Settings.setExecutor(NOW);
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
