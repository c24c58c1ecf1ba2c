/*
 * Checks Kiwi's login states with KiwiTestBase's login and logout helpers, reading each answer's
 * code through r.what(). The tests cover a wrong password and a real login, session renewal from
 * the persistent login, and its loss through removeAllCookie. They also cover a trial user and a
 * web API call that logs in again once after its session has ended.
 */
package jp.draviria.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Sessions and login against the platform stand-in. */
public class KiwiSessionTest extends KiwiTestBase {

    @Test
    public void authThenSessionChecksAndRenewal() throws Exception {
        kiwi.isLogin(r);
        assertEquals(Kiwi.BROWSER_RESULT_LOGIN_NG, r.what());
        kiwi.auth(r, "alice", "wrong");
        // A wrong password answers with STATUS_ERROR, not LOGIN_NG.
        assertEquals(Kiwi.STATUS_ERROR, r.what());

        login("alice");
        assertNotNull(kiwi.getUUID());
        assertEquals("alice", kiwi.getNickName());
        kiwi.isLogin(r);
        assertEquals(Kiwi.BROWSER_RESULT_LOGIN_OK, r.what());
        kiwi.startSessionIfLogout(r);
        assertEquals(Kiwi.BROWSER_RESULT_LOGIN_OK, r.what());

        // the session ends; the persistent login lets startSession open a new one
        logout(true);
        kiwi.isLogin(r);
        assertEquals(Kiwi.BROWSER_RESULT_LOGIN_NG, r.what());
        kiwi.startSessionIfLogout(r);
        assertEquals(Kiwi.BROWSER_RESULT_LOGIN_OK, r.what());
        // startSessionStatus returns its status directly instead of answering through r.
        assertEquals(Kiwi.STATUS_SUCCESS, kiwi.startSessionStatus(0, null, null));

        Kiwi.removeAllCookie();
        kiwi.startSession(r);
        assertEquals(Kiwi.BROWSER_RESULT_LOGIN_NG, r.what());
        // Without cookies the persistent login is gone, so startSession and startSessionStatus
        // both report failure.
        assertEquals(Kiwi.STATUS_ERROR, kiwi.startSessionStatus(0, null, null));
    }

    @Test
    public void trialUser() {
        kiwi.authTrial(r, "");
        // An empty nickname is refused as a parameter error.
        assertEquals(Kiwi.STATUS_PARAMETER_ERROR, r.what());
        kiwi.authTrial(r, "tester");
        assertEquals(Kiwi.BROWSER_RESULT_LOGIN_OK, r.what());
        assertEquals("tester", kiwi.getNickName());
        assertEquals(Kiwi.USER_TRIAL, kiwi.getUserType());
        // A trial login still stores a UUID for the app.
        assertEquals(Kiwi.APP_HAS_UUID, kiwi.getAppStatus());
    }

    @Test
    public void webApiReloginAndSingleRetry() throws Exception {
        login("bob");
        logout(true);
        kiwi.getMypageInfo(r);
        assertEquals(Kiwi.STATUS_SUCCESS, r.what());
        kiwi.isLogin(r);
        // getMypageInfo succeeded after the session ended, and isLogin shows that a session was
        // opened again along the way.
        assertEquals(Kiwi.BROWSER_RESULT_LOGIN_OK, r.what());

        // no persistent login: the re-login fails and the call reports 2
        logout(false);
        kiwi.getMypageInfo(r);
        assertEquals(Kiwi.STATUS_NOSESSION, r.what());
    }
}
