/*
 * Drives the portal browser screen and its web view client with Robolectric. One test presses the
 * nav bar's close button and checks the result code. It then reaches the web view's message
 * handler and checks that a late close message is dropped once its activity is gone. The other
 * test feeds URLs and page events straight to the client and checks which ones stay in the web
 * view, which ones start other activities, when the 30-second timeout dialog appears, and how SSL
 * and HTTP auth prompts end.
 */
package jp.draviria.unity.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    BrowserActivity open(String url) {
        // `setup()` runs create, start and resume, so the web view has already loaded the intent's
        // data URL.
        return Robolectric.buildActivity(BrowserActivity.class,
            new Intent(app, BrowserActivity.class).setData(Uri.parse(url))).setup().get();
    }

    @Test
    public void closeButtonEndsTheScreenWithItsResult() throws Exception {
        BrowserActivity a = open("https://portal.example/top");
        assertEquals("https://portal.example/top", shadowOf(a.kwebview).getLastLoadedUrl());
        View close = ((KiwiWebViewLayout) a.kwebview.getParent()).getNavBar()
            .findViewById(a.getResources().getIdentifier("navbar_close", "id", a.getPackageName()));
        // A down and an up event make a click, and the idle pass then runs what the click posted.
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // The screen ends with 36 as its result code.
        assertEquals(36, shadowOf(a).getResultCode());
        // a close message after the screen is gone (its weak reference cleared) is dropped
        Field hf = KiwiWebView.class.getDeclaredField("handler");
        hf.setAccessible(true);
        // Reflection reaches the web view's handler and the weak reference it holds to the
        // activity.
        Handler h = (Handler) hf.get(a.kwebview);
        Field af = h.getClass().getDeclaredField("activity");
        af.setAccessible(true);
        ((WeakReference<?>) af.get(h)).clear();
        // Passes if no exception is thrown: with the reference cleared, the message finds no
        // activity to finish.
        h.handleMessage(Message.obtain(h, 36));
    }

    @Test
    public void clientRoutesLinksAndShowsTheTimeoutDialog() throws Exception {
        BrowserActivity a = open("https://portal.example/top");
        KiwiWebViewClient c = (KiwiWebViewClient) shadowOf(a.kwebview).getWebViewClient();
        // A page on the same host loads inside the web view, so the client returns false.
        assertFalse(c.shouldOverrideUrlLoading(a.kwebview, "https://portal.example/page"));
        assertTrue(c.shouldOverrideUrlLoading(a.kwebview, "mailto:someone@mail.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
        // The kiwi ext-app scheme carries a URL-encoded target that is decoded and opened by
        // another activity.
        assertTrue(c.shouldOverrideUrlLoading(a.kwebview, "kiwi://ext-app:80/" + URLEncoder.encode("https://other.example/", "UTF-8")));
        assertEquals("https://other.example/", shadowOf(app).getNextStartedActivity().getDataString());
        // A trailing "%2" can't be percent-decoded, so the link is not handled and is left to the
        // web view.
        assertFalse(c.shouldOverrideUrlLoading(a.kwebview, "kiwi://ext-app:80/100%25%2"));
        // A `command=close` query is taken by the client rather than loaded.
        assertTrue(c.shouldOverrideUrlLoading(a.kwebview, "https://portal.example/x?command=close"));

        // a page still loading after 30 s: the timeout dialog; a finished one: none
        c.onPageStarted(a.kwebview, "https://portal.example/a", null);
        c.onPageFinished(a.kwebview, "https://portal.example/a");
        // Idling 31 s moves the looper's clock past the timeout; since the page has finished, no
        // dialog may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        c.onPageStarted(a.kwebview, "https://portal.example/b", null);
        // Exactly 30 s after a start with no finish is enough for the timeout dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(a.getResources().getIdentifier("webview_timeout", "string", a.getPackageName())),
            shadowOf(d).getMessage().toString());
        // SSL errors cancel the load
        final boolean[] cancelled = {false};
        c.onReceivedSslError(a.kwebview, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null));
        assertTrue(cancelled[0]);
        // HTTP auth: OK with an empty field cancels the request
        cancelled[0] = false;
        c.onReceivedHttpAuthRequest(a.kwebview, new HttpAuthHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, "portal.example", "members");
        // The dialog's user name and password fields are left empty before OK is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
        // Cancelling the auth request leaves the screen open.
        assertFalse(a.isFinishing());
    }
}
