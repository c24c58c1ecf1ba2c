/*
 * Drives BrowserActivity together with its WebView client and layout under Robolectric. It covers
 * the navigation bar buttons, routing of clicked links, the session check that closes the screen
 * with a result, the page-load timeout dialog, HTTP auth prompts, and deep links delivered through
 * new intents. Every test starts with cookies cleared, so it begins logged out. Tests that need a
 * session start the stub server and log in, either through Kiwi or by copying the server's
 * Set-Cookie headers into the WebView cookie store.
 */
package jp.draviria.android.sdk.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.time.Duration;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.android.sdk.R;
import jp.draviria.android.sdk.util.ConnectionUtils;
import jp.draviria.unity.plugin.KiwiUnityPlayerActivity;
import jp.draviria.webviewkiwi.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loggedOut() {
        // Cleared before each test, so no session cookie from an earlier test changes the session
        // check's answer.
        ConnectionUtils.clearCookie();
    }

    /** Runs the main looper until the condition holds (session answers come from another thread). */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Stops as soon as the condition holds, or after 200 rounds of 50 ms (about 10 seconds).
        // It never fails by itself; the caller's next assertion reports a timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static void waitFinished(Activity a) throws InterruptedException {
        // isFinishing turns true once the session check's answer makes the activity finish.
        await(a::isFinishing);
    }

    static void touch(View v, int action) {
        // Only the action matters to these tests, so the position and both times are 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    ActivityController<BrowserActivity> open(String url) {
        // A null url gives the intent no data, for tests that don't depend on the first page.
        Intent i = new Intent(app, BrowserActivity.class).setData(url == null ? null : Uri.parse(url));
        return Robolectric.buildActivity(BrowserActivity.class, i).setup();
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    KiwiWebViewClient client(BrowserActivity a) {
        // The client is read back from the shadow WebView, so tests call its callbacks directly
        // instead of loading pages.
        return (KiwiWebViewClient) shadowOf(a.kwebview).getWebViewClient();
    }

    @Test
    public void openMyPageShowsPageWithNavBarAndCloseEndsWithSessionResult() throws Exception {
        stubserver.StubServer.start();
        Kiwi kiwi = new Kiwi(app);
        final Integer[] login = {null};
        // The callback only records the status, and await polls until it is set before the page is
        // opened.
        kiwi.auth(new android.os.Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(android.os.Message m) { login[0] = m.what; }
        }, "alice", "alice-pass");
        await(() -> login[0] != null);
        assertEquals(0, kiwi.openMyPage());
        Intent started = nextStarted();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());

        // Building the activity from the captured intent launches it the way openMyPage asked.
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
        KiwiWebView wv = a.kwebview;
        assertEquals(Kiwi.getMyPageURL(), shadowOf(wv).getLastLoadedUrl());
        View nav = ((KiwiWebViewLayout) wv.getParent()).getNavBar();
        assertEquals(View.VISIBLE, nav.getVisibility());
        ImageView close = nav.findViewById(R.id.navbar_close);
        // Pressing swaps the close icon to its selected drawable and releasing swaps it back.
        // After the release, the screen is expected to finish.
        touch(close, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.ic_tab_game_selected, shadowOf(close.getDrawable()).getCreatedFromResId());
        touch(close, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.ic_tab_game_unselected, shadowOf(close.getDrawable()).getCreatedFromResId());
        // logged in: the session check answers 1, which closes the screen with that result
        waitFinished(a);
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void navBarButtonsDriveTheWebViewAndHiddenBackDisablesTheBackKey() {
        BrowserActivity a = open(null).get();
        // Built directly with its constructor flags; this combination gives a nav bar whose
        // forward button is gone.
        KiwiWebViewLayout l = new KiwiWebViewLayout(a, null, true, false, true);
        KiwiWebView wv = (KiwiWebView) l.getWebView();
        View nav = l.getNavBar();
        assertEquals(View.GONE, nav.findViewById(R.id.navbar_forward).getVisibility());
        int[][] buttons = {
            {R.id.navbar_back, R.drawable.ic_tab_prev_selected, R.drawable.ic_tab_prev_unselected},
            {R.id.navbar_refresh, R.drawable.ic_tab_reload_selected, R.drawable.ic_tab_reload_unselected}};
        // canGoBack is set so that the back button and the back key both have a page to return to.
        shadowOf(wv).setCanGoBack(true);
        for (int[] b : buttons) {
            ImageView v = nav.findViewById(b[0]);
            touch(v, MotionEvent.ACTION_DOWN);
            assertEquals(b[1], shadowOf(v.getDrawable()).getCreatedFromResId());
            touch(v, MotionEvent.ACTION_UP);
            assertEquals(b[2], shadowOf(v.getDrawable()).getCreatedFromResId());
        }
        // Each press-and-release pair produced exactly one WebView call.
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        // the back key that goes back is taken: the screen doesn't get it too
        assertTrue(wv.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, shadowOf(wv).getGoBackInvocations());
        // With the back button hidden, the key no longer goes back, and the count stays at 2.
        l.setBackButtonVisibility(false);
        wv.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, shadowOf(wv).getGoBackInvocations());
        // this layout has no handler: a page start (with its timeout check) still goes through
        shadowOf(wv).getWebViewClient().onPageStarted(wv, "https://portal.example/a", null);
    }

    @Test
    public void linksAreRoutedByKindAndLoginLinksEndTheScreen() throws Exception {
        stubserver.StubServer.start();
        BrowserActivity a = open("https://portal.example/top").get();
        KiwiWebViewClient c = client(a);
        KiwiWebView wv = a.kwebview;
        // A link on the page's own host stays in the WebView; false lets the WebView load it.
        assertFalse(c.shouldOverrideUrlLoading(wv, "https://portal.example/page"));

        // Every other kind of link is taken by the client (true) and handed on. mailto goes out as
        // ACTION_SENDTO, the ext-app form launches its decoded target, and a foreign host goes out
        // as ACTION_VIEW.
        assertTrue(c.shouldOverrideUrlLoading(wv, "mailto:someone@mail.example"));
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
        assertTrue(c.shouldOverrideUrlLoading(wv, "kiwi://ext-app:80/" + URLEncoder.encode("https://other.example/p?a=1", "UTF-8")));
        assertEquals("https://other.example/p?a=1", nextStarted().getDataString());
        assertTrue(c.shouldOverrideUrlLoading(wv, "https://other.example/q"));
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        // udid=on is replaced by the device's udid, and the page is loaded again in place.
        assertTrue(c.shouldOverrideUrlLoading(wv, "https://portal.example/p?udid=on"));
        assertEquals("https://portal.example/p?udid=" + new Kiwi(app).getUdid(), shadowOf(wv).getLastLoadedUrl());

        // billing (34) opens the companion app; with no activity to open a link, the not-found dialog
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
            new ComponentName("jp.draviria.android.kiwiapp", "jp.draviria.android.kiwiapp.BillingActivity"));
        // From here on, launches that no activity resolves fail. The companion's BillingActivity
        // was registered just before, so billing still opens.
        shadowOf(app).checkActivities(true);
        assertTrue(c.shouldOverrideUrlLoading(wv, "kiwi://billing"));
        // The billing launch goes through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("jp.draviria.android.kiwiapp.BillingActivity", nextStarted().getComponent().getClassName());
        assertTrue(c.shouldOverrideUrlLoading(wv, "https://other.example/r"));
        assertEquals(app.getString(R.string.activity_not_found_title),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // not logged in: the session check answers 2, which closes the screen with that result
        assertTrue(c.shouldOverrideUrlLoading(wv, "https://portal.example/auth?dmk=login"));
        waitFinished(a);
        assertEquals(2, shadowOf(a).getResultCode());
    }

    @Test
    public void startPageLoginInTheWebViewReachesTheSdkCalls() throws Exception {
        stubserver.StubServer.start();
        // sentMessages is static, so it is cleared to keep messages from earlier tests out of the
        // await below.
        UnityPlayer.sentMessages.clear();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the stand-in's login page as the WebView met it: only the WebView holds the session cookie
        URLConnection login = new URL(Kiwi.getDomainAuth() + "/auth/login.php?username=bob&password=bob-pass").openConnection();
        for (int i = 1; login.getHeaderFieldKey(i) != null; i++) {
            if (login.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                CookieManager.getInstance().setCookie("https://portal.example/", login.getHeaderField(i));
            }
        }
        // Launches the start page for result from the Unity activity, then waits for that launch
        // to be recorded.
        m.kiwi_OpenStartPageForResult(7, "Obj", "OnPage", null);
        await(() -> shadowOf(m).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(m).getNextStartedActivityForResult().intent;
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
        // the login page's return to the portal (dmk=login)
        assertTrue(client(a).shouldOverrideUrlLoading(a.kwebview, Kiwi.getDomainWeb(true) + "/people/?cr=0&format=json&dmk=login"));
        waitFinished(a);
        assertEquals(1, shadowOf(a).getResultCode());
        m.kiwi_WebAPI(KiwiUnityPlayerActivity.METHOD_GET, KiwiUnityPlayerActivity.DOMAIN_HTTPSAPP, "/base/mypage.php",
            null, null, "m", "Obj", "OnResp", null, false);
        // The response is fetched under the key "m" once a message has been sent back to the
        // object.
        await(() -> !UnityPlayer.sentMessages.isEmpty());
        assertTrue(String.valueOf(m.kiwi_GetResponseData("m", true)).contains("\"nickname\":\"bob\""));
        // a logout clears both, or the next page would bring the session back
        Kiwi.removeAllCookie();
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void slowPageShowsTheTimeoutDialogAndLoginPageSkipsTheCheck() throws Exception {
        stubserver.StubServer.start();
        BrowserActivity a = open("https://portal.example/top").get();
        KiwiWebViewClient c = client(a);
        c.onPageStarted(a.kwebview, "https://portal.example/a", null);
        // The page finishes after 29 seconds, beating the timeout, so 5 more seconds still bring
        // no dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        c.onPageFinished(a.kwebview, "https://portal.example/a");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        c.onPageStarted(a.kwebview, "https://portal.example/b", null);
        // A page left unfinished for 30 seconds brings up the timeout dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.webview_timeout), shadowOf(d).getMessage().toString());
        d.dismiss();

        BrowserActivity b = open("https://portal.example/top").get();
        // A format=json page skips the timeout check and goes straight to the session check, which
        // answers 2 while logged out.
        client(b).onPageStarted(b.kwebview, "https://portal.example/x?format=json", null);
        waitFinished(b);
        assertEquals(2, shadowOf(b).getResultCode());
    }

    @Test
    public void httpAuthAsksForMissingCredentialsAndProceedsWithThem() {
        BrowserActivity a = open(null).get();
        final String[] got = new String[1];
        // Records what the client did with the request: the credentials it proceeded with, or
        // cancel.
        HttpAuthHandler h = new HttpAuthHandler() {
            @Override public boolean useHttpAuthUsernamePassword() { return true; }
            @Override public void proceed(String u, String p) { got[0] = u + ":" + p; }
            @Override public void cancel() { got[0] = "cancel"; }
        };
        for (String pass : new String[] {"", "pass"}) {
            // The same handler is used in both rounds. The user and password fields sit at child 1
            // and child 3 of the dialog's layout.
            client(a).onReceivedHttpAuthRequest(a.kwebview, h, "portal.example", "realm");
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            LinearLayout form = (LinearLayout) shadowOf(d).getView();
            ((EditText) form.getChildAt(1)).setText("user");
            ((EditText) form.getChildAt(3)).setText(pass);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // an empty field cancels the request (the dialog closes)
            assertEquals(pass.isEmpty() ? "cancel" : "user:pass", got[0]);
        }
        assertEquals("user:pass", got[0]);
    }

    @Test
    public void deepLinksAreLoadedOrHandedOn() throws Exception {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
            new ComponentName("jp.draviria.android.kiwiapp", "jp.draviria.android.kiwiapp.BillingActivity"));
        // the app's own scheme, as its push notifications build it, handed on by KiwiBase.checkIntent
        String kiwi = "kiwi" + Kiwi.getAppDir() + "://";
        // Kiwi hands the billing deep link to BrowserActivity. On creation, that screen starts the
        // companion's BillingActivity with app_id 1001.
        new Kiwi(app).checkIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(kiwi + "billing")));
        ActivityController<BrowserActivity> ac = Robolectric.buildActivity(BrowserActivity.class, nextStarted()).setup();
        Intent billing = nextStarted();
        assertEquals("jp.draviria.android.kiwiapp.BillingActivity", billing.getComponent().getClassName());
        assertEquals(1001, billing.getIntExtra("jp.draviria.android.kiwiapp.app_id", 0));
        BrowserActivity a = ac.get();
        // Each pair is a deep link given to the running screen through newIntent, plus the URL the
        // WebView should then load. A listed webview target loads as is, an unlisted one falls
        // back to the mypage, other app-scheme paths go to the start page, and the devnet host
        // loads directly.
        String[][] cases = {
            {kiwi + "x/webview/" + URLEncoder.encode("https://www.sdk-vendor.example/p", "UTF-8"), "https://www.sdk-vendor.example/p"},
            {kiwi + "x/webview/" + URLEncoder.encode("https://evil.example/p", "UTF-8"), Kiwi.getMyPageURL()},
            {kiwi + "x/other", new Kiwi(app).getStartPageURL()},
            {"https://devnet.example/in", "https://devnet.example/in"}};
        for (String[] c : cases) {
            ac.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(c[0])));
            assertEquals(c[1], shadowOf(a.kwebview).getLastLoadedUrl());
        }
        // A host outside the lists leaves the screen through an outside launch instead of loading.
        ac.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/out")));
        assertEquals("https://other.example/out", nextStarted().getDataString());
        // ACTION_SEND text is shown as page data through loadDataWithBaseURL.
        ac.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "<p>hi</p>"));
        assertEquals("<p>hi</p>", shadowOf(a.kwebview).getLastLoadDataWithBaseURL().data);
    }
}
