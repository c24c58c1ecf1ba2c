/*
 * Tests device registration for push messages and the notification that a pushed message raises,
 * against the stub server with alice logged in by a direct POST to the login URL. Answers land in
 * a queue through a main-looper handler. Services started by broadcasts are run by hand through
 * runStartedService. registDevice is called repeatedly to show that it only does what the stored
 * GCMRegistrar state leaves undone.
 */
package jp.draviria.android.sdk.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gcm.GCMRegistrar;

import java.net.URLEncoder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.android.sdk.KiwiBase;
import jp.draviria.android.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KiwiPushNotificationTest {

	private Application app;
	private Kiwi kiwi;
	/**
	 * Copies of received messages, in arrival order. They are copied because the looper recycles
	 * the original after handleMessage.
	 */
	private final LinkedBlockingQueue<Message> answers = new LinkedBlockingQueue<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			answers.add(Message.obtain(msg));
		}
	};

	@Before
	public void setUp() throws Exception {
		stubserver.StubServer.start();
		app = RuntimeEnvironment.getApplication();
		kiwi = new Kiwi(app);
		// Logs in without a Kiwi callback, so no handler message exists before a test starts.
		ConnectionUtils.post(app, KiwiBase.URL_LOGIN, null, null,
				new BasicNameValuePair("username", "alice"), new BasicNameValuePair("password", "alice-pass"));
	}

	/**
	 * True when the devices array in the mypage answer contains the id as a quoted JSON string.
	 * The quotes stop one id from matching inside a longer one.
	 */
	private boolean serverKeeps(String regId) throws Exception {
		return kiwi.getMypageInfo(null, null).getJSONArray("devices").toString().contains("\"" + regId + "\"");
	}

	/** Delivers the pending broadcasts and runs the service they started, as the system would. */
	private void runStartedService() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Skips started services until it reaches one for GCMIntentService. If none is found,
		// started is null and the assertion below fails.
		while ((started = shadowOf(app).getNextStartedService()) != null
				&& !GCMIntentService.class.getName().equals(started.getComponent().getClassName())) {
		}
		assertNotNull(started);
		IntentService service = Robolectric.buildService(GCMIntentService.class, started).create().get();
		service.onStartCommand(started, 0, 1);
		// The IntentService works on its own looper, read by reflection. That looper has to be
		// idled for onHandleIntent to run before onDestroy.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		service.onDestroy();
	}

	private Message answer() throws InterruptedException {
		// Tries up to 200 times, 50 ms apart (about 10 seconds), and idles the main looper on each
		// try so queued answers get delivered.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!answers.isEmpty()) return answers.poll();
			Thread.sleep(50);
		}
		fail("no answer from the server");
		return null;
	}

	@Test
	public void registDevicePostsTheIdThenRetriesOnlyTheServerRegistration() throws Exception {
		kiwi.registDevice(android.R.drawable.ic_dialog_info, new Intent(Intent.ACTION_VIEW), handler);
		runStartedService();
		assertEquals(0, answer().what);
		String regId = GCMRegistrar.getRegistrationId(app);
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		assertTrue(serverKeeps(regId));

		// registered with the push service and the server: nothing to do
		kiwi.registDevice(android.R.drawable.ic_dialog_info, new Intent(Intent.ACTION_VIEW), handler);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(answers.isEmpty());

		// registered with the push service only: the id is posted again, without a new registration
		GCMRegistrar.setRegisteredOnServer(app, false);
		kiwi.registDevice(android.R.drawable.ic_dialog_info, new Intent(Intent.ACTION_VIEW), handler);
		assertEquals(0, answer().what);
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		assertEquals(regId, GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void pushedMessageShowsNotificationOpeningWebViewDeepLink() throws Exception {
		kiwi.registDevice(android.R.drawable.ic_dialog_info, new Intent(Intent.ACTION_VIEW), handler);
		shadowOf(Looper.getMainLooper()).idle();
		// Drains the registration service's start, so the service run below is the one started by
		// the receive broadcast.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", "{\"message\":\"Hello\",\"target\":\"mypage\"}"));
		runStartedService();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the id R.string.app_name, and clearNotification must
		// remove it under the same id.
		Notification n = shadowOf(nm).getNotification(R.string.app_name);
		assertEquals("Hello", n.tickerText.toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// The tap intent wraps the target page in the app's own scheme, with the mypage URL
		// encoded after /webview/. checkIntent then opens that URL directly.
		assertEquals(Uri.parse("kiwi" + Kiwi.getAppDir() + "://sdk.example/webview/"
				+ URLEncoder.encode(Kiwi.getMyPageURL(), "utf-8")), open.getData());
		kiwi.checkIntent(open);
		assertEquals(Uri.parse(Kiwi.getMyPageURL()), shadowOf(app).getNextStartedActivity().getData());

		Kiwi.clearNotification();
		assertNull(shadowOf(nm).getNotification(R.string.app_name));
	}
}
