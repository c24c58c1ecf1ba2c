/*
 * Checks how the custom web view client handles SSL errors and which links it keeps in the web
 * view. An SSL error cancels the load and posts message 37 to the handler it was given. Links to
 * hosts on its list stay in the web view, except the login page, which is stopped there; every
 * other link is opened by another activity.
 */
package jp.draviria.webviewkiwi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KiwiWebViewClientCustomTest {

    @Test
    public void sslErrorsReport37AndLinksOutsideWebviewlistLeaveTheApp() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        WebView wv = new WebView(a);
        final List<Integer> got = new ArrayList<>();
        // Records the `what` of each message the client posts.
        KiwiWebViewClientCustom c = new KiwiWebViewClientCustom(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what);
            }
        });
        final boolean[] cancelled = {false};
        c.onReceivedSslError(wv, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null));
        // The message is posted to the main looper, so it arrives only after this pass.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
        assertEquals(List.of(37), got);

        // webviewlist hosts stay in the web view (login pages are stopped there), others go out
        assertFalse(c.shouldOverrideUrlLoading(wv, "https://sub.portal.example/page"));
        // The login link is handled, so it is not loaded, yet no activity is started for it.
        assertTrue(c.shouldOverrideUrlLoading(wv, "https://devnet.example/x?dmk=login"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(c.shouldOverrideUrlLoading(wv, "https://other.example/page"));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://other.example/page", out.getDataString());
        // a listed host only in the path or query is still a foreign page
        assertTrue(c.shouldOverrideUrlLoading(wv, "https://other.example/portal.example/?to=devnet.example"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(c.shouldOverrideUrlLoading(wv, "mailto:someone@mail.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(a).getNextStartedActivity().getAction());
    }
}
