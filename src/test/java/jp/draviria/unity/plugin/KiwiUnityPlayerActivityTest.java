/*
 * Exercises the Unity plug-in API of the game activity, with the stub server answering requests.
 * Asynchronous calls return their request id at once; once the answer is in, one message naming
 * the caller's object, method and id is sent to Unity, and the game reads the answer by polling
 * ids and then asking for each one's status and data. Blocking calls return the body, or null with
 * the error left in the last error code and message. Each request id moves from reply to fetched
 * and then back to creatable once its data is taken. The tests also cover the user state after
 * sign-in, pages opened for a result, deep links and cookies kept across runs.
 */
package jp.draviria.unity.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.android.sdk.view.BrowserActivity;
import jp.draviria.webviewkiwi.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class KiwiUnityPlayerActivityTest {
	/**
	 * The GET method code the plug-in API takes.
	 */
	private static final int GET = KiwiUnityPlayerActivity.METHOD_GET;
	private ActivityController<MainActivity> ac;
	private MainActivity a;

	@Before
	public void start() {
		// The sent-message list is static and so would carry over from one test into the next.
		UnityPlayer.sentMessages.clear();
		ac = Robolectric.buildActivity(MainActivity.class).setup();
		a = ac.get();
	}

	private static List<String> sent() {
		List<String> s = new ArrayList<String>();
		for (UnityPlayer.SentMessage m : UnityPlayer.sentMessages) s.add(m.toString());
		return s;
	}

	/** Runs the main looper until n messages in all have been sent to Unity. */
	private static void awaitSent(int n) throws InterruptedException {
		// Waits up to 500 × 20 ms, about 10 s; `n` counts every message sent during the test, not
		// only the new ones.
		for (int i = 0; i < 500 && UnityPlayer.sentMessages.size() < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(n, UnityPlayer.sentMessages.size());
	}

	private String answer(String requestId, int n) throws InterruptedException {
		awaitSent(n);
		// Reads the status while keeping the request, then the data with `true`, which takes the
		// request away; the result looks like "0 {...}".
		return a.kiwi_GetResponseStatus(requestId, false) + " " + String.valueOf(a.kiwi_GetResponseData(requestId, true)).trim();
	}

	@Test
	public void webApiAnswerReachesUnity() throws Exception {
		stubserver.StubServer.start();
		// The request id comes back at once, before any answer; the options array holds key and
		// value pairs, here a connect timeout of 3000.
		assertEquals("w1", a.kiwi_WebAPI(GET, KiwiUnityPlayerActivity.DOMAIN_HTTPSAPP, "/base/dateTime.php",
				null, null, "w1", "Obj", "OnResp", new String[] {"ctimeout", "3000"}, false));
		awaitSent(1);
		assertEquals("[Obj.OnResp(w1)]", sent().toString());
		assertEquals("w1", a.kiwi_PollResponse());
		// Status 0 with the stub server's date/time body.
		assertTrue(answer("w1", 1).matches("0 .*\"date_time\".*"));
		// the domain flag's app bit puts the app directory before the path
		a.kiwi_WebAPI(GET, KiwiUnityPlayerActivity.DOMAIN_HTTPAPP, "/none", null, null, "w2", "Obj", "OnResp", null, false);
		assertTrue(answer("w2", 2).matches("3 .*no such endpoint: /tokimeki/none\".*"));
		a.kiwi_WebAPI(GET, KiwiUnityPlayerActivity.DOMAIN_HTTPS, "/none", null, null, "w3", "Obj", "OnResp", null, false);
		// The plain HTTPS domain adds no app directory, so the path reaches the server as given.
		assertTrue(answer("w3", 3).matches("3 .*no such endpoint: /none\".*"));
	}

	@Test
	public void signedInRequests() throws Exception {
		stubserver.StubServer.start();
		// Signing in through the SDK also sets the UUID the plug-in reports; the loop waits up to
		// about 10 s for it.
		new Kiwi(a).auth(new Handler(Looper.getMainLooper()), "alice", "alice-pass");
		for (int i = 0; i < 500 && a.kiwi_GetUUID() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		String uuid = a.kiwi_GetUUID();
		// 10 once signed in, against 11 with no UUID in `appAndUser`.
		assertEquals(10, a.kiwi_GetAppStatus());
		assertEquals("21", a.kiwi_GetUserType(null, null, null, null, true));
		assertEquals(1, a.kiwi_GetCurrentUserType());

		// REST: signed, the acting user added
		a.kiwi_RESTfulAPI(GET, "/rest/people/@me/@self", null, null, "r1", "Obj", "OnResp", null, false);
		String rest = answer("r1", 1);
		// The reply must contain the signed-in user's UUID.
		assertTrue(rest, rest.matches("0 .*" + uuid + ".*"));
		// proxy: blocking GET, and a POST whose odd last key is left out
		String got = a.kiwi_ProxyRequest(GET, "http://game.example/api?x=1", null, null, null, null, new String[] {"stimeout", "5000"}, true);
		// The blocking call returns the body directly and sends Unity no message, so the next
		// answer is the second message.
		assertTrue(got, got.contains("http://game.example/api?x=1"));
		a.kiwi_ProxyRequest(KiwiUnityPlayerActivity.METHOD_POST, "http://game.example/api", new String[] {"item", "7", "extra"},
				"p1", "Obj", "OnResp", null, false);
		String posted = answer("p1", 2);
		// Parameters are read in pairs, so "item" becomes 7 and the unpaired "extra" never reaches
		// the server.
		assertTrue(posted, posted.matches("0 .*\"item\":\"7\".*") && !posted.contains("extra"));

		// The DAU report is sent asynchronously, so the loop below asks the stub server up to 20
		// times whether it arrived.
		a.kiwi_ReportDAU();
		String dau = "";
		for (int i = 0; i < 20 && !dau.contains("\"reported\":true"); i++) {
			a.kiwi_WebAPI(GET, KiwiUnityPlayerActivity.DOMAIN_HTTP, "/dau.php", null, null, "d", "Obj", "OnResp", null, false);
			// Each check is one more message to Unity: the REST and POST answers make two, so
			// check i is message 3 + i.
			dau = answer("d", 3 + i);
		}
		assertTrue(dau, dau.contains("\"reported\":true"));
	}

	@Test
	public void requestErrorsAndQueue() throws Exception {
		// a method the call doesn't offer: the error comes back as the response
		assertEquals("r1", a.kiwi_WebAPI(7, 0, "/x", null, null, "r1", "Obj", "OnResp", null, false));
		awaitSent(1);
		assertEquals("[Obj.OnResp(r1)]", sent().toString());
		assertEquals("r1", a.kiwi_PollResponse());
		assertEquals(KiwiUnityPlayerActivity.REQUEST_STATUS_REPLY, a.kiwi_GetRequestStatus("r1"));
		assertEquals(KiwiUnityPlayerActivity.STATUS_UNSUPPORTED_METHOD, a.kiwi_GetResponseStatus("r1", false));
		// Reading the status without removal moves the request from reply to fetched.
		assertEquals(KiwiUnityPlayerActivity.REQUEST_STATUS_FETCHED, a.kiwi_GetRequestStatus("r1"));
		// The error's data names the call and the method number it was given.
		assertEquals("kiwi_WebAPI:7", a.kiwi_GetResponseData("r1", true));
		assertFalse(a.kiwi_IsRequestExist("r1"));
		// Once its data is taken with removal, the id is free to use again and every lookup
		// reports not found.
		assertEquals(KiwiUnityPlayerActivity.REQUEST_STATUS_CREATABLE, a.kiwi_GetRequestStatus("r1"));
		assertEquals(KiwiUnityPlayerActivity.STATUS_REQUEST_NOTFOUND, a.kiwi_GetResponseStatus("r1", false));
		assertEquals("", a.kiwi_GetResponseData("r1", false));

		// blocking: the error at once
		assertNull(a.kiwi_WebAPI(GET, 0, "/x", null, null, null, null, null, null, true));
		assertEquals(KiwiUnityPlayerActivity.STATUS_UNSUPPORTED_FEATURE, a.kiwi_GetLastErrorCode());
		assertNull(a.kiwi_ProxyRequest(KiwiUnityPlayerActivity.METHOD_PUT, "http://a/", null, null, null, null, null, true));
		assertEquals(KiwiUnityPlayerActivity.STATUS_UNSUPPORTED_METHOD, a.kiwi_GetLastErrorCode());
		// The message names the call and the method number, as in the asynchronous case.
		assertEquals("kiwi_ProxyRequest:2", a.kiwi_GetLastErrorMessage());

		// an answered id may be sent again; removing drops every queued copy and the request
		a.kiwi_RESTfulAPI(9, "/people", null, null, "r2", "Obj", "OnResp", null, false);
		// the same id at once, before the first one's worker has run, is refused
		assertNull(a.kiwi_RESTfulAPI(9, "/people", null, null, "r2", "Obj", "OnResp", null, false));
		assertEquals(KiwiUnityPlayerActivity.STATUS_SAME_REQUEST_EXISTS, a.kiwi_GetLastErrorCode());
		// Method 9 is unsupported too, so the first r2 is answered with an error, and after that
		// the id may be reused.
		awaitSent(2);
		a.kiwi_RESTfulAPI(9, "/people", null, null, "r2", "Obj", "OnResp", null, false);
		awaitSent(3);
		a.kiwi_RESTfulAPI(9, "/people", null, null, "r3", "Obj", "OnResp", null, false);
		awaitSent(4);
		a.kiwi_RemoveResponseData("r2");
		// Both queued copies of r2 are gone, so the next poll skips straight to r3.
		assertFalse(a.kiwi_IsRequestExist("r2"));
		assertEquals("r3", a.kiwi_PollResponse());
		a.kiwi_RemoveAllResponseData();
		assertFalse(a.kiwi_IsRequestExist("r3"));
		// nothing queued: no response
		assertNull(a.kiwi_PollResponse());
		// Polling an empty queue is not an error, and the last error code is reset to 0.
		assertEquals(0, a.kiwi_GetLastErrorCode());
	}

	@Test
	public void appAndUser() throws Exception {
		// The app id the plug-in reports, asserted here as 1001.
		assertEquals(1001, a.kiwi_GetAppId());
		assertNull(a.kiwi_GetUUID());
		assertEquals(11, a.kiwi_GetAppStatus());
		// no UUID yet: user type 11, blocking and as a response
		assertEquals("11", a.kiwi_GetUserType(null, null, null, null, true));
		// The asynchronous form returns its id and answers with the same user type as its data.
		assertEquals("u1", a.kiwi_GetUserType("u1", "Obj", "OnType", new String[] {"stimeout", "3000"}, false));
		awaitSent(1);
		assertEquals("[Obj.OnType(u1)]", sent().toString());
		assertEquals("11", a.kiwi_GetResponseData("u1", true));
	}

	@Test
	public void pagesAndResults() throws Exception {
		ShadowActivity sa = shadowOf(a);
		// 0 means the browser screen was started with the URL as its data.
		assertEquals(0, a.kiwi_OpenWebView("https://portal.example/event"));
		Intent i = sa.getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("https://portal.example/event", i.getDataString());
		assertEquals(0, a.kiwi_OpenStartPage());
		assertNotNull(sa.getNextStartedActivity());
		while (sa.getNextStartedActivityForResult() != null);

		// the page's result comes back through onActivityResult; until then the id is taken
		assertEquals("5", a.kiwi_OpenStartPageForResult(5, "Obj", "OnPage", null));
		// The page for a result is started asynchronously, so the loop waits up to about 10 s for
		// it.
		for (int n = 0; n < 500 && sa.peekNextStartedActivityForResult() == null; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(5, sa.getNextStartedActivityForResult().requestCode);
		// The id is still taken while the page is open, and the error message names it.
		assertNull(a.kiwi_OpenStartPageForResult(5, "Obj", "OnPage", null));
		assertEquals(KiwiUnityPlayerActivity.STATUS_SAME_REQUEST_EXISTS, a.kiwi_GetLastErrorCode());
		assertEquals("5", a.kiwi_GetLastErrorMessage());
		a.onActivityResult(5, Activity.RESULT_OK, null);
		assertEquals("[Obj.OnPage(5)]", sent().toString());
		// The result code is the data; `RESULT_OK` is -1.
		assertEquals("-1", a.kiwi_GetResponseData("5", true));

		a.kiwi_OpenKiwiAppForBilling();
		shadowOf(Looper.getMainLooper()).idle();
		Intent billing = sa.getNextStartedActivity();
		// The billing call starts an activity by its class name; the idle pass runs the posted
		// launch.
		assertEquals("jp.draviria.android.kiwiapp.BillingActivity", billing.getComponent().getClassName());

		// offline: the page can't open, and the launch status is the response
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network the call returns 6 and starts nothing.
		assertEquals(6, a.kiwi_OpenWebView("https://portal.example/event"));
		a.kiwi_OpenWebViewForResult("https://portal.example/event", 6, "Obj", "OnPage", null);
		awaitSent(2);
		// The launch failure is delivered as the request's answer, with 6 as its status.
		assertEquals(6, a.kiwi_GetResponseStatus("6", true));
	}

	@Test
	public void cookiesAndDeepLinks() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("kiwi_cookie", Context.MODE_PRIVATE);
		String cookie = "[{\"name\":\"sid\",\"value\":\"abc\",\"domain\":\".portal.example\",\"path\":\"\\/\",\"secure\":false,\"version\":0}]";
		// A saved cookie list, stored before the activity is created so it is restored at startup.
		prefs.edit().putString("cookies", cookie).commit();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/campaign"));
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, link).setup();
		// A view intent for an https URL passes the same URL on to the activity it starts.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("https://portal.example/campaign", opened.getDataString());

		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kiwi://app/webview/https%3A%2F%2Fportal.example%2Fnews")));
		opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("https://portal.example/news", opened.getDataString());

		// the restored store is saved again when finishing, not on a mere pause
		prefs.edit().clear().commit();
		c.pause().resume();
		// Pausing alone writes nothing back to the preferences.
		assertNull(prefs.getString("cookies", null));
		c.get().finish();
		c.pause();
		// A pause while finishing saves the store, and it still holds the restored cookie.
		assertTrue(prefs.getString("cookies", "").contains("\"abc\""));
	}
}
