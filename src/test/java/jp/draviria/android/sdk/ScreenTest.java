/*
 * Covers the Kiwi methods that act on the screen and on intents rather than on the web API. These
 * are screenshots from a View or from a GL surface, routing of incoming deep links to the browser
 * screen, a WebView or outside apps, and the boot-notify, billing and start pages with their
 * dialogs. No server is started. Each test builds its own Kiwi on the application context and
 * reads launches from the shadow application's started-activity queue, so each launch must be
 * taken off with nextStarted() before the next one is checked.
 */
package jp.draviria.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.draviria.android.sdk.view.BrowserActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void takeScreenShotSavesTheViewOrGlViewportAsScaledPng() throws Exception {
        Kiwi kiwi = new Kiwi(app);
        View v = new View(app);
        v.setBackgroundColor(Color.RED);
        v.layout(0, 0, 40, 20);
        // A scale of 0.5 halves the laid-out 40x20 view to 20x10, and pixel (5,5) still lies
        // inside the red background.
        File f = kiwi.takeScreenShot(new File(app.getCacheDir(), "v.png").getPath(), v, 0.5f);
        BufferedImage img = ImageIO.read(f);
        assertEquals(20, img.getWidth());
        assertEquals(10, img.getHeight());
        assertEquals(Color.RED, img.getRGB(5, 5));

        // a 2x2 viewport whose bottom GL row is blue and top row green: saved upright, not scaled
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> {
            if (m.getName().equals("glGetIntegerv")) {
                System.arraycopy(new int[] {0, 0, 2, 2}, 0, (int[]) a[1], 0, 4);
            } else if (m.getName().equals("glReadPixels")) {
                ((ByteBuffer) a[6]).put(new byte[] {0, 0, -1, -1, 0, 0, -1, -1, 0, -1, 0, -1, 0, -1, 0, -1});
            }
            return null;
        });
        img = ImageIO.read(kiwi.takeScreenShot(new File(app.getCacheDir(), "gl.png").getPath(), gl, 1f));
        assertEquals(Color.GREEN, img.getRGB(0, 0));
        assertEquals(Color.BLUE, img.getRGB(1, 1));
    }

    /**
     * Pops the oldest unread launch, or returns null when none is left.
     */
    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    Bundle check(Kiwi kiwi, String url, WebView wv) {
        // Wraps the URL in an ACTION_VIEW intent. With a null WebView, the links below are
        // expected to start BrowserActivity; with a WebView, they are expected to load in it.
        return kiwi.checkIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), wv);
    }

    @Test
    public void checkIntentRoutesDeepLinks() throws Exception {
        Kiwi kiwi = new Kiwi(app);
        String service = "https://portal.example/news?id=1";
        // Each pair holds the incoming URL and the data BrowserActivity should receive. The
        // webview form arrives URL-encoded and must be decoded back to the service URL.
        String[][] toBrowser = {
            {"kiwi://billing", "kiwi://billing"},
            {"kiwi://open/webview/" + URLEncoder.encode(service, "UTF-8"), service},
            {"https://devnet.example/in", "https://devnet.example/in"}};
        for (String[] c : toBrowser) {
            assertNull(check(kiwi, c[0], null));
            Intent i = nextStarted();
            assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(c[1], i.getDataString());
        }
        WebView wv = new WebView(app);
        // Given a WebView, the same link loads in place and no activity starts.
        check(kiwi, "kiwi://open/webview/" + URLEncoder.encode(service, "UTF-8"), wv);
        assertEquals(service, shadowOf(wv).getLastLoadedUrl());
        // not a service URL: nothing opens
        check(kiwi, "kiwi://open/webview/" + URLEncoder.encode("https://evil.example/", "UTF-8"), wv);
        assertNull(nextStarted());
        assertEquals(service, shadowOf(wv).getLastLoadedUrl());
        // other URLs: in the browser screen when in webviewlist, else outside
        check(kiwi, "https://other.example/", null);
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        // a listed host only in the query is not the URL's host: outside too
        check(kiwi, "https://other.example/?r=portal.example", null);
        // An intent with no component goes to whatever outside app handles the URL, not to
        // BrowserActivity.
        assertNull(nextStarted().getComponent());

        // the companion app hands back its bundle for this app only
        Bundle data = new Bundle();
        data.putString("k", "v");
        Intent fromApp = new Intent(Intent.ACTION_VIEW, Uri.parse("kiwi://x/kiwiapp"))
            .putExtra("jp.draviria.android.kiwiapp.app_id", 1001).putExtra("jp.draviria.android.kiwiapp.app_data", data);
        // The bundle comes back only when app_id is 1001; the same intent with 1002 yields null.
        assertEquals("v", kiwi.checkIntent(fromApp).getString("k"));
        assertNull(kiwi.checkIntent(fromApp.putExtra("jp.draviria.android.kiwiapp.app_id", 1002)));
    }

    @Test
    public void bootNotifyOpensOnceAndMissingAppsGetDialogs() {
        Kiwi kiwi = new Kiwi(app);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The first call returns 0 and launches the notify page. The for-result call also returns
        // 0 but launches nothing, because the page has already been shown.
        assertEquals(0, kiwi.openBootNotifyPage());
        assertTrue(nextStarted().getDataString().contains("/ad/run.php?rturl="));
        assertEquals(0, kiwi.openBootNotifyPageForResult(a, 7));
        assertNull(nextStarted());

        // nothing installed to open it: the not-found dialog, and the page stays un-notified
        app.getSharedPreferences("kiwi", 0).edit().clear().commit();
        // With checkActivities(true), a launch that no activity resolves fails, and the method
        // then returns 3.
        shadowOf(app).checkActivities(true);
        assertEquals(3, kiwi.openBootNotifyPageForResult(a, 7));
        assertEquals(app.getString(R.string.activity_not_found_title),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // no companion app: the install dialog, whose button opens the store page
        kiwi.openKiwiAppForBilling(a, null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.billing_kiwiapp_not_installed), shadowOf(d).getMessage().toString());
        // Turned off again so the store link can launch even though nothing resolves it.
        shadowOf(app).checkActivities(false);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click is handled through the main looper, which must run before the launch appears
        // in the queue.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.billing_kiwiapp_url), nextStarted().getDataString());

        // offline: the pages don't open (6)
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(6, kiwi.openStartPageForResult(a, 1, null, null));
        assertEquals(6, kiwi.openMyPage());
    }
}
