package helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import application.App;

import billing.Oplaty;

import com.facebook.model.GraphUser;
import com.teldavik.facebookphotosync.PreferencesHelper;
import com.teldavik.facebookphotosync.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Network state and the calls to the app's licence server, whose base address is the string
 * resource server_url.
 */
public class RemoteTasks {

	private static final int TIMEOUT_MS = 10000;

	public enum ThreadResponses {
		OPEN_PAYPAL(1),
		INITIALIZE_FAILURE(2),
		INITIALIZE_SUCCESS(3),
		PAYPAL_INITIALIZING(4),
		PAYPAL_RETURN_CODE_SUCCESS(5),
		PAYPAL_RETURN_CODE_CANCEL(6),
		PAYPAL_RETURN_CODE_FAILURE(7),
		GC_SUCCESS(8),
		GC_FAILURE(9);

		private final int code;

		ThreadResponses(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * True when the active network is connected and, if wifiOnly, is Wi-Fi.
	 */
	public static boolean isOnline(boolean wifiOnly) {
		ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return false;
		}
		return !wifiOnly || info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Asks the server whether the saved Facebook user has paid. Returns its JSON text
	 * ({"paid": true|false}), or "" on any failure.
	 */
	public static String getResponseCheckLicence() {
		try {
			String query = "licence?fb_id=" + encode(getSavedFbId());
			return get(query);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Sends the bought item's info (Oplaty's fields) with the payment method. Returns the server's
	 * answer, or "" on any failure.
	 */
	public static String getResponseNewPurchase(String method) {
		try {
			String query = "purchase?method=" + encode(method)
					+ "&amount=" + encode(Oplaty.KWOTA_ZAKUPU)
					+ "&info_a=" + encode(Oplaty.SERVER_INFO_A)
					+ "&info_b=" + encode(Oplaty.SERVER_INFO_B)
					+ "&fb_id=" + encode(getSavedFbId());
			return get(query);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String getSavedFbId() {
		GraphUser user = PreferencesHelper.fbuserLoad();
		return user == null ? "" : user.getId();
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	private static String get(String query) throws IOException {
		URL url = new URL(App.getInstance().getString(R.string.server_url) + query);
		log.it("remote get", query.substring(0, query.indexOf('?')));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				body.append(line);
			}
			reader.close();
			return body.toString();
		} finally {
			connection.disconnect();
		}
	}
}
