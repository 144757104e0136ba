/*
 * Stand-in for the older Google Play billing sample's BillingService (not served by any registry).
 * Own code written from its caller (billing.OplatyHelper starts it): it does no billing, so it stops
 * itself at once.
 */
package billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BillingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
