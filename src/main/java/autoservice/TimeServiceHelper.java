package autoservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import application.App;

import com.teldavik.facebookphotosync.DownloadService;
import com.teldavik.facebookphotosync.PreferencesHelper;

import helpers.log;

/**
 * Alarms that start DownloadService's automatic run: one after the interval from the settings and
 * one retry after a connection error, each under its own request code.
 */
public class TimeServiceHelper {

	private static final int REQUEST_CODE_INTERVAL = 7001;
	private static final int REQUEST_CODE_CONNECTION_ERROR = 7002;

	private static final long ONE_DAY_MS = AlarmManager.INTERVAL_DAY;
	private static final long CONNECTION_ERROR_RETRY_MS = AlarmManager.INTERVAL_HOUR;

	/**
	 * Sets the next run after the interval the settings hold.
	 */
	public static void alarmUpdateStartService() {
		// the setting is a list position: 0 means 1 day
		int days = PreferencesHelper.autoGetInterval() + 1;
		log.it("auto service alarm in days", days);
		setAlarm(REQUEST_CODE_INTERVAL, days * ONE_DAY_MS);
	}

	public static void alarmUpdateNextInterval() {
		alarmUpdateStartService();
	}

	/**
	 * Retries the run later, without replacing the interval alarm.
	 */
	public static void alarmUpdateConnectionError() {
		log.it("auto service connection error, retry in ms", CONNECTION_ERROR_RETRY_MS);
		setAlarm(REQUEST_CODE_CONNECTION_ERROR, CONNECTION_ERROR_RETRY_MS);
	}

	public static void clearAutoAlarmService() {
		AlarmManager am = getAlarmManager();
		am.cancel(getPendingIntent(REQUEST_CODE_INTERVAL));
		am.cancel(getPendingIntent(REQUEST_CODE_CONNECTION_ERROR));
		log.it("auto service alarms cleared");
	}

	private static void setAlarm(int requestCode, long delayMs) {
		getAlarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs,
				getPendingIntent(requestCode));
	}

	private static AlarmManager getAlarmManager() {
		return (AlarmManager) App.getInstance().getSystemService(Context.ALARM_SERVICE);
	}

	private static PendingIntent getPendingIntent(int requestCode) {
		Intent intent = new Intent(App.getInstance(), DownloadService.class);
		intent.setAction(DownloadService.INTENT_AUTO_SERVICE_RUN);
		return PendingIntent.getService(App.getInstance(), requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
