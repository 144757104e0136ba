/*
 * Stand-in for com.sromku.simple.fb.SimpleFacebook (Simple Facebook, not served by any registry;
 * own code written from its callers, not the original). It hands the real work on to the Facebook
 * SDK 3.23.1: login opens a com.facebook.Session for read with the configured application id,
 * read permissions and default audience; logout closes the active session and clears its token;
 * publish asks for the publish permission when the session lacks it and then POSTs the feed to
 * "me/feed"; onActivityResult passes a result on to the active session.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.sromku.simple.fb.entities.Feed;

public class SimpleFacebook {
	private static SimpleFacebook mInstance;
	private static SimpleFacebookConfiguration mConfiguration;

	private Activity mActivity;

	private SimpleFacebook() {
	}

	/**
	 * The one instance, now working for the given activity (login and permission requests start
	 * from it).
	 */
	public static SimpleFacebook getInstance(Activity activity) {
		if (mInstance == null) {
			mInstance = new SimpleFacebook();
		}
		mInstance.mActivity = activity;
		return mInstance;
	}

	/**
	 * Replaces the configuration used by the next login and publish.
	 */
	public static void setConfiguration(SimpleFacebookConfiguration configuration) {
		mConfiguration = configuration;
	}

	/**
	 * Opens a new active session for read. A session already opened is reported as a login at
	 * once. With a token in the SDK's cache the session opens without any UI; without one the SDK
	 * starts its login activity and the result comes back through onActivityResult.
	 */
	public void login(final OnLoginListener onLoginListener) {
		try {
			Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {
				onLoginListener.onLogin();
				return;
			}
			session = new Session.Builder(mActivity).setApplicationId(mConfiguration.getAppId()).build();
			Session.setActiveSession(session);
			Session.OpenRequest request = new Session.OpenRequest(mActivity);
			request.setPermissions(mConfiguration.getReadPermissions());
			request.setDefaultAudience(mConfiguration.getDefaultAudience());
			request.setCallback(new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (state.isOpened()) {
						// reported once: later token updates (new permissions) are not logins
						session.removeCallback(this);
						onLoginListener.onLogin();
					} else if (exception != null) {
						session.removeCallback(this);
						if (exception instanceof FacebookOperationCanceledException) {
							onLoginListener.onNotAcceptingPermissions();
						} else {
							onLoginListener.onException(exception);
						}
					} else if (state.isClosed()) {
						session.removeCallback(this);
						onLoginListener.onFail("Login failed, session state: " + state);
					} else {
						onLoginListener.onThinking();
					}
				}
			});
			session.openForRead(request);
		} catch (Exception e) {
			onLoginListener.onException(e);
		}
	}

	/**
	 * Closes the active session and clears its token from the SDK's cache. With no active session
	 * a session is made just to clear a token a former run left in the cache.
	 */
	public void logout(OnLogoutListener onLogoutListener) {
		try {
			Session session = Session.getActiveSession();
			if (session == null) {
				String appId = mConfiguration != null ? mConfiguration.getAppId() : null;
				session = new Session.Builder(mActivity).setApplicationId(appId).build();
			}
			session.closeAndClearTokenInformation();
			onLogoutListener.onLogout();
		} catch (Exception e) {
			onLogoutListener.onException(e);
		}
	}

	/**
	 * True while the active session is opened.
	 */
	public boolean isLogin() {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}

	/**
	 * Posts the feed to the user's wall, first asking for the publish permission when the active
	 * session lacks it.
	 */
	public void publish(final Feed feed, final OnPublishListener onPublishListener) {
		try {
			Session session = Session.getActiveSession();
			if (session == null || !session.isOpened()) {
				onPublishListener.onFail("Not logged in, nothing was published");
				return;
			}
			final String publishPermission = Permissions.PUBLISH_ACTION.getValue();
			if (session.isPermissionGranted(publishPermission)) {
				postFeed(session, feed, onPublishListener);
				return;
			}
			onPublishListener.onThinking();
			Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(mActivity, publishPermission);
			if (mConfiguration != null) {
				request.setDefaultAudience(mConfiguration.getDefaultAudience());
			}
			request.setCallback(new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					session.removeCallback(this);
					if (state.isOpened() && session.isPermissionGranted(publishPermission)) {
						postFeed(session, feed, onPublishListener);
					} else if (exception != null && !(exception instanceof FacebookOperationCanceledException)) {
						onPublishListener.onException(exception);
					} else {
						onPublishListener.onFail("The publish permission was not granted");
					}
				}
			});
			session.requestNewPublishPermissions(request);
		} catch (Exception e) {
			onPublishListener.onException(e);
		}
	}

	private void postFeed(Session session, Feed feed, final OnPublishListener onPublishListener) {
		try {
			Bundle parameters = feed.getBundle();
			Request request = new Request(session, "me/feed", parameters, HttpMethod.POST, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
					if (error != null) {
						String message = error.getErrorMessage();
						onPublishListener.onFail(message != null ? message : error.toString());
						return;
					}
					GraphObject graphObject = response.getGraphObject();
					Object postId = graphObject != null ? graphObject.getProperty("id") : null;
					onPublishListener.onComplete(postId != null ? postId.toString() : null);
				}
			});
			request.executeAsync();
		} catch (Exception e) {
			onPublishListener.onException(e);
		}
	}

	/**
	 * Hands an activity result (e.g. from the SDK's login activity) to the active session.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	public interface OnLoginListener {
		void onFail(String reason);

		void onException(Throwable throwable);

		void onThinking();

		void onLogin();

		void onNotAcceptingPermissions();
	}

	public interface OnLogoutListener {
		void onFail(String reason);

		void onException(Throwable throwable);

		void onThinking();

		void onLogout();
	}

	public interface OnPublishListener {
		void onFail(String reason);

		void onException(Throwable throwable);

		void onThinking();

		void onComplete(String postId);
	}
}
