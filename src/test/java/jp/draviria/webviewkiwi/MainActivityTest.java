/*
 * Exercises the game activity's plug-in calls for device state, files, the foreground service,
 * in-app billing, the in-game web view and the reward SDK. Calls that touch the UI post their work
 * to the main thread, so the tests run the looper before checking. Billing goes through a test
 * `IabHelper` whose static owned-purchase list is filled with `grantForTest` and read when billing
 * starts. The in-game web view reports page events to Unity, queues messages that the page pushes
 * through its JavaScript interface, and is torn down when closed.
 */
package jp.draviria.webviewkiwi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import jp.valdelix.sdk.reward.core.RewardNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity a;

	@Before
	public void start() {
		// The static sent-message list would otherwise keep the previous test's messages.
		UnityPlayer.sentMessages.clear();
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> sent() {
		List<String> s = new ArrayList<String>();
		for (UnityPlayer.SentMessage m : UnityPlayer.sentMessages) s.add(m.toString());
		return s;
	}

	@Test
	public void deviceCalls() throws Exception {
		// The clip is set on the main thread, so it is visible only after an idle pass.
		a.myplugin_copyToClipboard("coupon-42");
		idle();
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("coupon-42", cm.getPrimaryClip().getItemAt(0).getText().toString());

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.lowMemory = true;
		mi.availMem = 1234L;
		// Low-memory state and free memory are read from the shadowed memory info.
		shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		assertTrue(a.myplugin_IsLowMemory());
		assertEquals(1234L, a.myplugin_AvailMemorySize());
		assertTrue(a.myplugin_onUpdate());

		File f = new File(a.getFilesDir(), "save.dat");
		// Only the first 3 of the 6 bytes are written.
		assertTrue(a.FileSaveSafely(f.getPath(), "abcdef".getBytes(), 3));
		assertEquals(3, f.length());
		new File(a.getCacheDir(), "c.tmp").createNewFile();
		a.ClearCache();
		// Files in the cache directory are deleted.
		assertEquals(0, a.getCacheDir().listFiles().length);

		a.myplugin_startProgressDialog("Title", "Loading");
		idle();
		// The dialog is shown on the main thread; the stop call below hides it without an idle
		// pass.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		a.myplugin_stopProgressDialog();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void deviceCallBranches() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Wi-Fi connected gives 2, mobile still connecting gives 1, no network gives 0.
		assertEquals(2, a.myplugin_getConnectionStatus());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
		assertEquals(1, a.myplugin_getConnectionStatus());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, a.myplugin_getConnectionStatus());

		// no such folder: nothing saved; a folder in the cache stays
		assertFalse(a.FileSaveSafely(new File(a.getFilesDir(), "no/such.dat").getPath(), new byte[1], 1));
		File dir = new File(a.getCacheDir(), "sub");
		dir.mkdir();
		a.ClearCache();
		// Cache clearing removes files only, so subdirectories remain.
		assertTrue(dir.isDirectory());
	}

	@Test
	public void foregroundService() {
		ServiceController<ForegroundService> sc = Robolectric.buildService(ForegroundService.class).create();
		// Creating the service already places it in the foreground with a notification.
		assertNotNull(shadowOf(sc.get()).getLastForegroundNotification());
		ComponentName name = new ComponentName(a, ForegroundService.class);
		// Registers the service's binder so that binding to it from the activity connects.
		shadowOf(a.getApplication()).setComponentNameAndServiceForBindService(name, sc.get().onBind(null));

		a.myplugin_StartForeground();
		idle();
		// Starting both binds to the service and starts it.
		assertEquals(1, shadowOf(a.getApplication()).getBoundServiceConnections().size());
		assertEquals(name, shadowOf(a.getApplication()).getNextStartedService().getComponent());
		a.myplugin_EndForeground();
		// The second end call unbinds nothing more, so one connection is unbound in total.
		a.myplugin_EndForeground();
		assertEquals(1, shadowOf(a.getApplication()).getUnboundServiceConnections().size());
		sc.destroy();
		// Destroying the service ends its foreground state.
		assertTrue(shadowOf(sc.get()).isForegroundStopped());
	}

	@Test
	public void billingEndsUnpaid() throws Exception {
		assertTrue(a.InitBilling("PUBLIC-KEY"));
		assertFalse(a.IsBillingBusy());
		assertEquals(0, a.GetPurchaseListNum());
		// The test helper ends the purchase as cancelled by the user, so the flow is not busy and
		// there is no receipt or signature.
		a.StartPurchase("gem100", "session-1");
		assertFalse(a.IsBillingBusy());
		assertEquals(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, a.GetBillingErrorCode());
		assertNull(a.GetReceipt());
		assertNull(a.GetSignature());
		a.StartConsume();
		a.StartConsumeList();
		idle();
		// Consuming with nothing bought ends without leaving billing busy.
		assertFalse(a.IsBillingBusy());
		// the purchase flow's result goes to the helper, not to the plug-in API's requests
		a.kiwi_OpenWebViewForResult("https://portal.example/page", 10001, "Obj", "OnResult", null);
		// The page request is registered asynchronously, so the loop waits up to about 1 s for its
		// id.
		for (int i = 0; i < 100 && !a.kiwi_IsRequestExist("10001"); i++) {
			idle();
			Thread.sleep(10);
		}
		a.onActivityResult(10001, -1, null);
		// Request code 10001 goes to the billing helper while billing is set up, so Unity hears
		// nothing.
		assertTrue(sent().isEmpty());
		a.TermBilling();
		assertEquals(MainActivity.NOT_INITIALIZED, a.GetBillingErrorCode());
		assertFalse(a.IsBillingBusy());
		// with billing ended, results go on to the plug-in API
		a.onActivityResult(10001, -1, null);
		// The same result now reaches the waiting page request and is sent to Unity.
		assertEquals("[Obj.OnResult(10001)]", sent().toString());
	}

	private static Purchase purchase(String token, String payload) throws Exception {
		// The signature is "sig-" plus the token, so each purchase can be identified by its
		// signature.
		return new Purchase("inapp", "{\"productId\":\"gem100\",\"purchaseToken\":\"" + token
				+ "\",\"developerPayload\":\"" + payload + "\"}", "sig-" + token);
	}

	@Test
	public void billingRules() throws Exception {
		// no key: refused, and setup never starts
		assertFalse(a.InitBilling(""));
		assertFalse(a.IsBillingBusy());

		// an owned purchase shows in the inventory until consumed
		IabHelper.grantForTest(purchase("t1", "session-1"));
		// Setup loads the owned purchases, here the one just granted.
		assertTrue(a.InitBilling("PUBLIC-KEY"));
		assertEquals(1, a.GetPurchaseListNum());
		assertEquals("sig-t1", a.GetSignatureFromList(0));
		assertNull(a.GetReceiptFromList(1));
		// Indexes outside the list, in either direction, give null.
		assertNull(a.GetReceiptFromList(-1));

		// a purchase whose payload is not the one sent fails verification
		a.StartPurchase("gem100", "session-2");
		// 1003 is the code when the payload differs from the one sent.
		assertEquals(1003, a.GetBillingErrorCode());
		assertNull(a.GetReceipt());
		// a receipt of the user's own making was never bought: the store's code shows
		a.StartConsumeWithParam("{\"productId\":\"gem100\",\"purchaseToken\":\"made-up\"}", "s");
		idle();
		assertEquals(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, a.GetBillingErrorCode());
		// the matching payload gives the receipt, which StartConsume then consumes
		a.StartPurchase("gem100", "session-1");
		// The purchase made with session-1 is found owned, so its receipt holding token t1 is
		// returned.
		assertTrue(a.GetReceipt().contains("\"t1\""));
		a.StartConsume();
		idle();
		a.ClearPurchaseList();
		assertEquals(0, a.GetPurchaseListNum());
		a.TermBilling();
		assertTrue(a.InitBilling("PUBLIC-KEY"));
		// After starting again the inventory is empty, which shows that t1 was consumed.
		assertEquals(0, a.GetPurchaseListNum());

		// a receipt handed back: bad JSON consumes nothing, a receipt without token fails
		a.StartConsumeWithParam("not json", "s");
		idle();
		// Unparseable JSON leaves no receipt.
		assertNull(a.GetReceipt());
		a.StartConsumeWithParam("{\"productId\":\"gem100\"}", "s");
		idle();
		// 1007 is reported for a receipt without a purchase token.
		assertEquals(1007, a.GetBillingErrorCode());

		// a list consume keeps the purchases that failed for another try
		IabHelper.grantForTest(purchase("", "session-3"));
		a.TermBilling();
		assertTrue(a.InitBilling("PUBLIC-KEY"));
		a.StartConsumeList();
		// The empty token fails with 1007, and the purchase stays in the list.
		assertEquals(1007, a.GetBillingErrorCode());
		assertEquals(1, a.GetPurchaseListNum());
		java.lang.reflect.Field owned = IabHelper.class.getDeclaredField("sOwned");
		owned.setAccessible(true);
		((java.util.List<?>) owned.get(null)).clear();
	}

	private KiwiWebViewLayoutCustom layout() {
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		// Searches from the last child down for a web view layout that still has children; null
		// means no in-game web view is open.
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			View v = content.getChildAt(i);
			if (v instanceof KiwiWebViewLayoutCustom && ((ViewGroup) v).getChildCount() > 0) {
				return (KiwiWebViewLayoutCustom) v;
			}
		}
		return null;
	}

	private static void push(WebView wv, String message) throws Exception {
		Object js = shadowOf(wv).getJavascriptInterface("UnityInterface");
		// The page's JavaScript bridge is reached by reflection and called as script on the page
		// would call it.
		Method m = js.getClass().getMethod("pushMessage", String.class);
		m.setAccessible(true);
		m.invoke(js, message);
	}

	@Test
	public void inGameWebView() throws Exception {
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		int views = content.getChildCount();
		// The flags are back, forward and refresh, in that order, as the visibility checks below
		// show.
		a.myplugin_SetButtonVisibility(false, true, false);
		a.myplugin_OpenWebView("https://portal.example/game/index.html", "Web", "OnWebEvent");
		idle();
		KiwiWebViewLayoutCustom l = layout();
		WebView wv = l.getWebView();
		assertEquals("https://portal.example/game/index.html", shadowOf(wv).getLastLoadedUrl());
		assertEquals(View.GONE, l.findViewById(jp.obririx.tokimekirestaurant.R.id.navbar_back).getVisibility());
		assertEquals(View.VISIBLE, l.findViewById(jp.obririx.tokimekirestaurant.R.id.navbar_forward).getVisibility());
		assertEquals(View.GONE, l.findViewById(jp.obririx.tokimekirestaurant.R.id.navbar_refresh).getVisibility());

		// the page loads, as the web engine would report it
		shadowOf(wv).getWebViewClient().onPageStarted(wv, "https://portal.example/game/index.html", null);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://portal.example/game/index.html");
		idle();
		// Page started and page finished reach Unity as events 31 and 32.
		assertEquals("[Web.OnWebEvent(31), Web.OnWebEvent(32)]", sent().toString());

		push(wv, "SCORE:10");
		assertEquals("SCORE:10", a.myplugin_PollWebViewMessage());
		// Each pushed message is polled once, and the queue is then empty.
		assertNull(a.myplugin_PollWebViewMessage());

		a.myplugin_CloseWebViewFromOutside();
		idle();
		// Closing sends event 3, the third message after 31 and 32.
		assertEquals("Web.OnWebEvent(3)", sent().get(2));
		assertNull(layout());
		// closing takes the layout (and the progress bar) off the screen and destroys the WebView
		assertEquals(views, content.getChildCount());
		assertTrue(shadowOf(wv).wasDestroyCalled());
		push(wv, "LATE");
		// Messages pushed after the close are no longer queued.
		assertNull(a.myplugin_PollWebViewMessage());
	}

	@Test
	public void webViewNavigation() throws Exception {
		a.myplugin_OpenWebView("https://portal.example/game/index.html", "Web", "OnWebEvent");
		idle();
		WebView wv = layout().getWebView();
		a.myplugin_locationhref("shop/item.html");
		// A relative path is resolved against the current page's folder.
		assertEquals("https://portal.example/game/shop/item.html", shadowOf(wv).getLastLoadedUrl());
		a.myplugin_locationhref("https://devnet.example/x.html");
		assertEquals("https://devnet.example/x.html", shadowOf(wv).getLastLoadedUrl());
		a.myplugin_LoadUrl("https://portal.example/game/a/b.html");
		// HREF[...] navigates, relative to the current page, and the message keeps what precedes it
		// the bridge calls on its own thread: the WebView is driven from the UI thread
		Executors.newSingleThreadExecutor().submit(() -> { push(wv, "GO:HREF:[c.html]"); return null; }).get();
		// The push ran on another thread, so the load it requested waits on the main looper until
		// the idle pass below.
		assertEquals("https://portal.example/game/a/b.html", shadowOf(wv).getLastLoadedUrl());
		idle();
		// c.html is resolved against a/b.html, the page loaded last.
		assertEquals("https://portal.example/game/a/c.html", shadowOf(wv).getLastLoadedUrl());
		// The HREF[...] part is cut off the message before it is queued.
		assertEquals("GO:HREF", a.myplugin_PollWebViewMessage());

		// closed by the game, then opened again: a new layout with the bridge on
		a.myplugin_CloseWebView();
		// Closing from the game removes the layout at once, with no idle pass needed.
		assertNull(layout());
		a.myplugin_OpenWebView("https://portal.example/game/index.html", "Web", "OnWebEvent");
		idle();
		push(layout().getWebView(), "AGAIN");
		assertEquals("AGAIN", a.myplugin_PollWebViewMessage());
	}

	@Test
	public void rewardNetworkInit() {
		a.RewardNetwork_Init(true);
		// true selects the SANDBOX environment and false selects RELEASE.
		assertEquals(RewardNetwork.Environment.SANDBOX, RewardNetwork.getEnvironment());
		a.RewardNetwork_Init(false);
		assertEquals(RewardNetwork.Environment.RELEASE, RewardNetwork.getEnvironment());
		assertEquals("YOUR_APP_ID", RewardNetwork.getAppliId());
	}
}
