package com.teldavik.facebookphotosync;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: the Facebook SDK opens its connections in chunked streaming mode, which Android's
 * HttpURLConnection ignores for a GET but the JVM's (the one Robolectric runs on) refuses. The same
 * connection, without it.
 */
@Implements(com.facebook.Request.class)
public class ShadowFacebookRequest {

	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("User-Agent", "FBAndroidSDK.3.23.1");
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return connection;
	}
}
