package jp.draviria.unity.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;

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
        return Robolectric.buildActivity(BrowserActivity.class,
            new Intent(app, BrowserActivity.class).setData(Uri.parse(url))).setup().get();
    }

    @Test
    public void closeButtonEndsTheScreenWithItsResult() {
        BrowserActivity a = open("https://portal.example/top");
        assertEquals("https://portal.example/top", shadowOf(a.kwebview).getLastLoadedUrl());
        View close = ((KiwiWebViewLayout) a.kwebview.getParent()).getNavBar()
            .findViewById(a.getResources().getIdentifier("navbar_close", "id", a.getPackageName()));
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(36, shadowOf(a).getResultCode());
    }

    @Test
    public void clientRoutesLinksAndShowsTheTimeoutDialog() throws Exception {
        BrowserActivity a = open("https://portal.example/top");
        KiwiWebViewClient c = (KiwiWebViewClient) shadowOf(a.kwebview).getWebViewClient();
        assertFalse(c.shouldOverrideUrlLoading(a.kwebview, "https://portal.example/page"));
        assertTrue(c.shouldOverrideUrlLoading(a.kwebview, "mailto:someone@mail.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(c.shouldOverrideUrlLoading(a.kwebview, "kiwi://ext-app:80/" + URLEncoder.encode("https://other.example/", "UTF-8")));
        assertEquals("https://other.example/", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(c.shouldOverrideUrlLoading(a.kwebview, "https://portal.example/x?command=close"));

        // a page still loading after 30 s: the timeout dialog; a finished one: none
        c.onPageStarted(a.kwebview, "https://portal.example/a", null);
        c.onPageFinished(a.kwebview, "https://portal.example/a");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        c.onPageStarted(a.kwebview, "https://portal.example/b", null);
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
        assertFalse(a.isFinishing());
    }
}
