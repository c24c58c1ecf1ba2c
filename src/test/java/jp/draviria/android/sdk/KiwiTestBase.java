/*
 * Gives each Robolectric test a running stub server, a fresh Kiwi on the application context with
 * cookies cleared, and one shared Replies handler. Tests pass r as the callback to SDK calls, then
 * read each answer in call order with r.next() or r.what(), which pump the main looper until a
 * message lands. login and logout wrap the auth call and the logout endpoint, so subclasses can
 * switch members partway through a test.
 */
package jp.draviria.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import jp.draviria.android.sdk.util.ConnectionUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stand-in server, a Kiwi on the app context with no cookies, and a Handler that keeps what it receives. */
@RunWith(RobolectricTestRunner.class)
public abstract class KiwiTestBase {

    protected Context app;
    protected Kiwi kiwi;
    /**
     * One handler serves the whole test, and its answers are read back in the order the calls were
     * made. A call whose answer is left unread shifts every later r.what() by one.
     */
    protected final Replies r = new Replies();

    @Before
    public void setUpKiwi() throws Exception {
        stubserver.StubServer.start();
        app = RuntimeEnvironment.getApplication();
        kiwi = new Kiwi(app);
        // Runs after Kiwi is built so that no session from an earlier test carries over.
        Kiwi.removeAllCookie();
    }

    /** Logs a member in (the stand-in takes "{name}-pass" as the password). */
    protected void login(String name) {
        kiwi.auth(r, name, name + "-pass");
        assertEquals(Kiwi.STATUS_SUCCESS, r.what());
    }

    /** Ends the session at the platform; keepLogin keeps the persistent login that a re-login uses. */
    protected void logout(boolean keepLogin) throws Exception {
        ConnectionUtils.get(app, Kiwi.getDomainAuth() + "/auth/logout.php", null, null,
                new BasicNameValuePair("keep_login", keepLogin ? "1" : "0"));
    }

    /** A Handler on the main looper; next() runs the looper until one more message arrives. */
    public static class Replies extends Handler {
        private final List<Message> got = new ArrayList<>();
        /**
         * Index of the next unread message. got only grows, so answers that were already read stay
         * in the list.
         */
        private int taken;

        public Replies() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // The message is copied because the looper recycles the original once handleMessage
            // returns.
            got.add(Message.obtain(msg));
        }

        public Message next() {
            // Gives up after 20 seconds. Answers come from background threads, so the loop idles
            // the main looper to deliver queued posts and sleeps 5 ms between checks.
            long end = System.currentTimeMillis() + 20000;
            while (got.size() <= taken) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > end) {
                    fail("no reply");
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            return got.get(taken++);
        }

        public int what() {
            return next().what;
        }
    }
}
