package helpers;

import android.util.Log;

/**
 * Debug logging under one tag: a message alone, or labels with their values.
 */
public class log {

	public static final String TAG = "PhotoSync";

	public static void it(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void it(String label, Object value) {
		Log.d(TAG, label + ": " + String.valueOf(value));
	}

	public static void it(String label1, String label2, Object value1, Object value2) {
		Log.d(TAG, label1 + ": " + String.valueOf(value1) + ", " + label2 + ": " + String.valueOf(value2));
	}
}
