/*
 * Robolectric tests of RewardNetwork against a stub server that is started before each test. They
 * cover initialize and its UDID, startSession through an app token URL, cookie storage, error
 * codes, the app-list WebView screen, the install flag and clearData. Every asynchronous SDK call
 * goes through await, which hands the call a Result handler and idles the main looper until a
 * callback arrives. The Listener's event list and the SDK's stored state are static, so each test
 * begins with init and clears what it inspects.
 */
package jp.valdelix.sdk.reward.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import ch.boye.httpclientandroidlib.client.HttpResponseException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.reward.core.RewardNetwork.AppliListType;
import jp.valdelix.sdk.reward.core.RewardNetwork.HttpMethod;
import jp.valdelix.sdk.reward.exception.RewardNetworkException;
import jp.valdelix.sdk.reward.udid.Udid;
import jp.valdelix.sdk.reward.udid.UdidProvider;
import jp.valdelix.sdk.reward.util.ConnectionUtils;
import jp.valdelix.sdk.reward.util.EncryptionUtils;
import jp.valdelix.sdk.reward.view.RewardWebViewActivity;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RewardNetworkTest {
    private static final String APP = "YOUR_APP_ID";
    private static final String TOKEN_URL = "https://app-server.example/token.php";
    private static final String HOST = "sandbox.reward-sdk.example";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before anything touches the network, so every test finds the server up.
        stubserver.StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initializeMakesAUdidAndReportsTheInstall() throws Exception {
        // On success the handler value is the UDID string, 36 characters long.
        String udid = (String) init(APP).value;
        assertEquals(36, udid.length());
        assertEquals(udid, Udid.getUdid(app, APP));
        assertEquals("1", RewardNetwork.getInitializeFlg());
        assertEquals("0", RewardNetwork.getCampaignFlg());
        // A second initialize hands back the stored UDID instead of making a new one.
        assertEquals(udid, init(APP).value);
    }

    @Test
    public void initializeCopiesTheUdidThatAnotherAppOfTheNetworkStored() throws Exception {
        // Registers app 2001's provider with a database of its own, so the UDID set next is
        // visible only through that provider.
        providerOfAnotherApp("2001");
        Udid.setUdid(app, "2001", "udid-of-2001");
        assertEquals("udid-of-2001", init(APP).value);
        assertEquals("udid-of-2001", Udid.getUdid(app, APP));
        // the copy can't be saved under the next app: initialize fails and goes no further
        RewardNetwork.getInstance().delSharedPrefs(EncryptionUtils.encryptAES128("initializeFlg0519", "InitializeFlg"));
        // This provider finds no rows and its insert gives null, so copying the UDID into it
        // cannot succeed.
        ShadowContentResolver.registerProviderInternal(Udid.AUTHORITY + "2002", new UdidProvider() {
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(new String[] {Udid.UDID}); }
            public Uri insert(Uri u, ContentValues v) { return null; }
        });
        Result failed = init("2002");
        assertTrue(failed.error instanceof RewardNetworkException);
        assertNull(failed.value);
        // After the failure the flag stays unset.
        assertNull(RewardNetwork.getInitializeFlg());
    }

    @Test
    public void startSessionGetsATokenThenLogsInThenFindsItselfLoggedIn() {
        init(APP);
        // The POST fetches a token and logs in; the handler value is true.
        assertEquals(true, session(TOKEN_URL, HttpMethod.POST, "user_id").value);
        // the token URL refuses GET: only the session kept by cookie lets this one through
        assertEquals(true, session(TOKEN_URL, HttpMethod.GET, "user_id").value);
    }

    @Test
    public void aStoredCookieIsRestoredWholeAndAnEntryWithoutEqualsSignIsSkipped() throws Exception {
        init(APP);
        session(TOKEN_URL, HttpMethod.POST, "user_id");
        // Both the preference key and its JSON value are stored encrypted with the same
        // "cookie0519" argument.
        String key = EncryptionUtils.encryptAES128("cookie0519", "cookie");
        JSONObject stored = new JSONObject(EncryptionUtils.decryptAES128("cookie0519", RewardNetwork.getInstance().getSharedPrefs(key)));
        // Rebuilds the host's cookie list as an entry without '=', an entry whose value ends in
        // '=', and the original session cookie last so the login still holds.
        stored.put(HOST, new JSONArray().put("no-pair").put("pad=YWI=").put(stored.getJSONArray(HOST).getString(0)));
        RewardNetwork.getInstance().putSharedPrefs(key, EncryptionUtils.encryptAES128("cookie0519", stored.toString()));
        assertEquals(true, session(TOKEN_URL, HttpMethod.POST, "user_id").value);
        // The padded entry is written back with its trailing '=' intact, so only the first '='
        // splits name from value.
        assertTrue(EncryptionUtils.decryptAES128("cookie0519", RewardNetwork.getInstance().getSharedPrefs(key)).contains("\"pad=YWI=\""));
    }

    @Test
    public void startSessionFailures() {
        init(APP);
        // A GET with no session cookie yet is refused by the token URL; expected code 1006.
        assertCode(1006, session(TOKEN_URL, HttpMethod.GET, "user_id"));
        // A parameter named other than user_id gives 1001.
        assertCode(1001, session(TOKEN_URL, HttpMethod.POST, "name"));
        // An unknown server path surfaces as the HTTP client's HttpResponseException, not as a
        // RewardNetworkException.
        assertTrue(session("https://app-server.example/none.php", HttpMethod.POST, "user_id").error instanceof HttpResponseException);
        RewardNetwork.setAppliId("2002");
        // Under app id 2002 the session is refused with 1002; the id is put back right after.
        assertCode(1002, session(TOKEN_URL, HttpMethod.POST, "user_id"));
        RewardNetwork.setAppliId(APP);
        // clearData's own answer is not awaited here; the next session then fails with 1005.
        RewardNetwork.clearData(new Result());
        assertCode(1005, session(TOKEN_URL, HttpMethod.POST, "user_id"));
    }

    @Test
    public void anAppTheNetworkDoesNotKnowIsNotInitializedAndItsListIsRefused() throws Exception {
        providerOfAnotherApp("9999");
        // The network does not know app 9999, so initialize fails with 1009 and sets no flag.
        assertCode(1009, init("9999"));
        assertNull(RewardNetwork.getInitializeFlg());
        RewardNetwork.setSessionParameters(TOKEN_URL, HttpMethod.POST, new ArrayList<BasicNameValuePair>());
        try {
            // With no initialize done, openAppListView throws at once instead of calling a
            // handler.
            RewardNetwork.openAppListView();
            fail();
        } catch (RewardNetworkException e) {
            assertEquals(1010, e.getErrorCodeValue());
            assertEquals("Call initialize first.", e.getMessage());
        }
    }

    @Test
    public void openAppListViewReportsInstalledAppsThenOpensTheListScreen() throws Exception {
        init(APP);
        session(TOKEN_URL, HttpMethod.POST, "user_id");
        RewardNetwork.setWebViewListener(new Listener());
        // events is static and shared with other tests, so it is emptied before this one records.
        Listener.events.clear();
        for (String pkg : new String[] {"jp.example.puzzle", "jp.example.farm"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            // Installs two packages in the shadow package manager so the report has apps to list.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Campaign 5, in_company 0, NOT_INSTALLED, offset 0, limit 10; the expected URL further
        // down shows NOT_INSTALLED sent as type=2.
        RewardNetwork.openAppListView(5, 0, AppliListType.NOT_INSTALLED, 0, 10);
        Intent intent = null;
        // The screen starts only after a background report, so this polls for up to 10 s, idling
        // the main looper every 5 ms.
        for (long end = System.currentTimeMillis() + 10000; intent == null && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("1", await(h -> RewardNetwork.getAllInstallFlg(0, h)).value);
        // Only the list screen was started.
        assertNull(shadowOf(app).getNextStartedActivity());

        // setup() takes the activity through create, start and resume, which loads the list URL.
        ActivityController<RewardWebViewActivity> screen = Robolectric.buildActivity(RewardWebViewActivity.class, intent).setup();
        String url = "https://" + HOST + "/reward/app/index.php?campaign_id=5&in_company=0&type=2&offset=0&limit=10";
        ShadowWebView web = shadowOf(webView(screen));
        assertEquals(url, web.getLastLoadedUrl());
        assertEquals("US", web.getLastAdditionalHttpHeaders().get("X-Valdelix-Region"));
        assertEquals(ConnectionUtils.getUserAgent(), webView(screen).getSettings().getUserAgentString());
        // The session cookie is handed to the WebView's CookieManager for the host.
        assertTrue(CookieManager.getInstance().getCookie("https://" + HOST + "/").contains("RWSESSID="));
        // Pausing stores the extras that the next screen takes back.
        screen.pause();

        // a screen started without extras takes them back from what onPause stored
        screen = Robolectric.buildActivity(RewardWebViewActivity.class, new Intent(app, RewardWebViewActivity.class)).setup();
        web = shadowOf(webView(screen));
        assertEquals(url, web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(webView(screen), url);
        web.getWebViewClient().onReceivedError(webView(screen), -2, "host lookup", url);
        // The close event is recorded before either page callback, and errors log only their code.
        assertEquals(List.of("closed", "finished " + url, "failed -2"), Listener.events);
        // A market URL is taken over and started as an activity with that URL as its data.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView(screen), "market://details?id=jp.example.farm"));
        assertEquals("market://details?id=jp.example.farm", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void getAllInstallFlgTellsWhetherEveryListedAppIsInstalled() {
        init(APP);
        RewardNetwork.setSessionParameters(TOKEN_URL, HttpMethod.POST, List.of(new BasicNameValuePair("user_id", "7")));
        // getAllInstallFlg answers "1" for 1 and "0" for null.
        assertEquals("1", await(h -> RewardNetwork.getAllInstallFlg(1, h)).value);
        assertEquals("0", await(h -> RewardNetwork.getAllInstallFlg(null, h)).value);
    }

    @Test
    public void clearDataForgetsTheUdidAndTheFlags() throws Exception {
        String udid = (String) init(APP).value;
        // clearData answers true; afterwards the stored UDID reads as an empty string.
        assertEquals(true, await(RewardNetwork::clearData).value);
        assertEquals("", Udid.getUdid(app, APP));
        assertNull(RewardNetwork.getInitializeFlg());
        assertNull(RewardNetwork.getCampaignFlg());
        // With the old UDID gone, initialize makes a new one.
        assertNotEquals(udid, init(APP).value);
    }

    /**
     * Records WebView callbacks in order into a static list, shared by every instance.
     */
    static class Listener implements RewardNetwork.WebViewListener {
        static final List<String> events = new ArrayList<String>();

        public void OnClosed() {
            events.add("closed");
        }

        public void OnPageFinished(String url) {
            events.add("finished " + url);
        }

        public void OnPageFailed(int errorCode, String description, String failingUrl) {
            events.add("failed " + errorCode);
        }
    }

    static class Result extends RewardNetworkHandler {
        /**
         * done is volatile so the polling loop in await sees it set by a callback on another
         * thread.
         */
        volatile boolean done;
        Object value;
        Throwable error;

        public void onSuccess(Object response) {
            value = response;
            done = true;
        }

        public void onFailure(Throwable e) {
            error = e;
            done = true;
        }
    }

    /**
     * Lets a lambda or method reference that throws checked exceptions serve as the call.
     */
    interface Call {
        void run(RewardNetworkHandler handler) throws Exception;
    }

    /**
     * Idles the main looper every 5 ms for up to 10 s so callbacks posted there run; exceptions
     * from the call fail the test, and so does a timeout, with "no answer".
     */
    private static Result await(Call call) {
        Result result = new Result();
        try {
            call.run(result);
            for (long end = System.currentTimeMillis() + 10000; !result.done && System.currentTimeMillis() < end; Thread.sleep(5)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertTrue("no answer", result.done);
        return result;
    }

    private Result init(String appliId) {
        return await(h -> RewardNetwork.initialize(app, appliId, RewardNetwork.Environment.SANDBOX, h));
    }

    private static Result session(String url, HttpMethod method, String param) {
        // Sends one parameter named param with value "7".
        RewardNetwork.setSessionParameters(url, method, List.of(new BasicNameValuePair(param, "7")));
        return await(RewardNetwork::startSession);
    }

    private static void assertCode(int code, Result result) {
        // A null error or one of another type throws here instead, which also fails the test.
        assertEquals(code, ((RewardNetworkException) result.error).getErrorCodeValue());
    }

    private static WebView webView(ActivityController<RewardWebViewActivity> screen) {
        // The screen's content view is the WebView itself.
        return (WebView) shadowOf(screen.get()).getContentView();
    }

    /** Another app's UDID provider, with its own database. */
    private void providerOfAnotherApp(String appliId) {
        ProviderInfo info = new ProviderInfo();
        info.authority = Udid.AUTHORITY + appliId;
        UdidProvider provider = new UdidProvider();
        // Prefixes each database file name with appliId so this provider's data stays apart from
        // the app's own provider.
        provider.attachInfo(new ContextWrapper(app) {
            @Override
            public File getDatabasePath(String name) {
                return super.getDatabasePath(appliId + name);
            }
        }, info);
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
    }
}
