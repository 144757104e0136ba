/*
 * Handler that sends a ThreadResponses value as the message object, with its code as what.
 * Non-empty JSON text goes in the data bundle under FIELD_JOBJ.
 */
package helpers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

public class HandlerAgent extends Handler {

	public static final String FIELD_JOBJ = "jobj";

	public void sendEmptyMessage(RemoteTasks.ThreadResponses tresponse) {
		sendEmptyMessage(tresponse, (String)null);
	}

	/**
	 * The String parameter is not read; only the JSON object's text is sent.
	 */
	public void sendEmptyMessage(RemoteTasks.ThreadResponses tresponse, JSONObject jobj, String trash) {
		sendEmptyMessage(tresponse, jobj.toString());
	}

	public void sendEmptyMessage(RemoteTasks.ThreadResponses tresponse, String jobj) {
		Message msg = Message.obtain();
		msg.obj = tresponse;
		msg.what = tresponse.getCode();

		// Null or empty text leaves the message without a data bundle, so receivers find no
		// FIELD_JOBJ entry.
		if (jobj != null && jobj.length() > 0) {
			Bundle bun = new Bundle();
			bun.putString(FIELD_JOBJ, jobj);
			msg.setData(bun);
		}

		sendMessage(msg);
	}
}
