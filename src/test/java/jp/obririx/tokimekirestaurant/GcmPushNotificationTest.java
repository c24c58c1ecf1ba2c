/*
 * Robolectric tests for the path a push takes: a broadcast with the receive action, a started
 * GcmIntentService and a posted notification. The first test delivers the broadcast and idles the
 * main looper so the receiver runs. It then finds the service start among the queued ones, runs
 * the service by hand and checks the wake lock and the notification's title, text, icon and tap
 * target. The second test calls the service directly, so no receiver or wake lock is involved.
 */
package jp.obririx.tokimekirestaurant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import jp.draviria.webviewkiwi.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmPushNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Creates the service and calls onHandleIntent on the test thread, so any notification is
     * already posted when this returns.
     */
    private void handle(Intent intent) {
        Robolectric.buildService(GcmIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private static Intent push() {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("jp.obririx.tokimekirestaurant");
    }

    @Test
    public void pushReachesGcmIntentServiceAndShowsNotification() {
        app.sendBroadcast(push().putExtra("title", "Lunch").putExtra("message", "The soup is ready"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Takes queued service starts until one names GcmIntentService; the empty body only
        // advances the loop, and running out leaves null for the next assertion.
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !GcmIntentService.class.getName().equals(started.getComponent().getClassName())) {
        }
        assertNotNull(started);
        // The lock is held from the receiver's start of the service until the service finishes
        // handling, and then it is released.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        handle(started);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A push notification is posted under id 0.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Lunch", shadowOf(n).getContentTitle());
        assertEquals("The soup is ready", shadowOf(n).getContentText());
        // The icon is matched by looking up the drawable named ic_notify_small at run time.
        assertEquals(app.getResources().getIdentifier("ic_notify_small", "drawable", app.getPackageName()), n.icon);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void notificationNeedsTitleAndMessageAndLocalOnesShowToo() {
        handle(push().putExtra("title", "Lunch"));
        handle(push().putExtra("message", "The soup is ready"));
        // A title and a message together are still dropped when message_type is deleted_messages.
        handle(push().putExtra("title", "Gone").putExtra("message", "x").putExtra("message_type", "deleted_messages"));
        assertEquals(0, shadowOf(nm).size());

        // An intent with no action counts as local, and its notification id comes from the "type"
        // extra, here 7.
        handle(new Intent().putExtra("title", "Dinner").putExtra("message", "Open soon").putExtra("type", 7));
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Dinner", shadowOf(shadowOf(nm).getNotification(7)).getContentTitle());
        // a second notification leaves the first one's tap working
        handle(new Intent().putExtra("title", "Tea").putExtra("message", "At three").putExtra("type", 8));
        // The second notification uses id 8, so the first PendingIntent must still be live after
        // it.
        assertFalse(shadowOf(shadowOf(nm).getNotification(7).contentIntent).isCanceled());
    }
}
