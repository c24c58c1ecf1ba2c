package jp.draviria.android.sdk.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.android.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /** Runs the main looper until the activity finishes (the session check answers from another thread). */
    static void waitFinished(Activity a) throws InterruptedException {
        for (int i = 0; i < 200 && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void openMyPageShowsPageWithNavBarAndClosesWithSessionResult() throws Exception {
        stubserver.StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(0, new Kiwi(app).openMyPage());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());

        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
        KiwiWebView wv = a.kwebview;
        assertEquals(Kiwi.getMyPageURL(), shadowOf(wv).getLastLoadedUrl());
        View nav = ((KiwiWebViewLayout) wv.getParent()).getNavBar();
        ImageView close = nav.findViewById(R.id.navbar_close);
        touch(close, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.ic_tab_game_selected, shadowOf(close.getDrawable()).getCreatedFromResId());
        touch(close, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.ic_tab_game_unselected, shadowOf(close.getDrawable()).getCreatedFromResId());
        waitFinished(a);
        assertTrue(a.isFinishing());
        System.out.println("RESULT " + shadowOf(a).getResultCode());
    }
}
