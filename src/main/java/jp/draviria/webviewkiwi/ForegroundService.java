/*
 * Bound from the app's own process: binding creates the service, and onCreate raises it to the
 * foreground with an ongoing notification. When the last client unbinds, onDestroy drops the
 * notification. LocalBinder hands the service object itself to the client.
 */
package jp.draviria.webviewkiwi;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Keeps the game's process in the foreground while MainActivity holds it bound
 * (myplugin_StartForeground binds it, myplugin_EndForeground unbinds it).
 */
public class ForegroundService extends Service {
	static final int NOTIFICATION_ID = 1;

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Works only for clients in the same process, which receive the service object directly.
	 */
	public class LocalBinder extends Binder {
		public ForegroundService getService() {
			return ForegroundService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	private Notification buildNotification() {
		PendingIntent contentIntent =
				PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
		// The title is the app's label and the small icon is the drawable named ic_notify_small,
		// looked up at run time; ongoing keeps the notification from being swiped away, and
		// tapping it opens MainActivity.
		return new NotificationCompat.Builder(this)
				.setContentIntent(contentIntent)
				.setContentTitle(getString(getApplicationInfo().labelRes))
				.setSmallIcon(getResources().getIdentifier("ic_notify_small", "drawable", getPackageName()))
				.setOngoing(true)
				.build();
	}
}
