/*
 * Exercises the Kiwi web API against the stub server through the shared Replies handler.
 * Asynchronous calls answer with a status in what and the JSON body in obj; their synchronous
 * twins return the body or throw KiwiException. The file also covers board and screenshot uploads,
 * the minimail checker, and image and binary downloads. Tests switch members with login between
 * calls, and several feed a value read from one answer into the next call, so the order of steps
 * inside each test matters.
 */
package jp.draviria.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Message;

import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import jp.draviria.android.sdk.data.Board;
import jp.draviria.android.sdk.util.ConnectionUtils;
import jp.draviria.android.sdk.util.ImageRequest;

import net.arnx.jsonic.JSON;

import org.json.JSONObject;
import org.junit.Test;

/** Web API calls, sync calls, uploads, the minimail checker, downloads and cookies against the stand-in. */
public class KiwiWebApiTest extends KiwiTestBase {

    private static String enc(String url) throws Exception {
        return URLEncoder.encode(url, "utf-8");
    }

    /**
     * Clearing the active network info makes the SDK see no connection. The setting stays for the
     * rest of the test, so it comes after every call that needs the server.
     */
    private void networkOff() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void webApiCalls() throws Exception {
        login("nick");
        // Nick's uuid is kept before switching to mia, so that mia can register respect for nick.
        String nick = kiwi.getUUID();
        login("mia");
        kiwi.respectRegist(r, nick, "well done");
        assertEquals(Kiwi.STATUS_SUCCESS, r.what());
        login("nick");
        // With the stored profile wiped, getPeople has to fetch the member again to restore the
        // uuid and nickname checked below.
        kiwi.clearSharedPrefs();
        kiwi.getPeople(r, null);
        assertEquals(Kiwi.STATUS_SUCCESS, r.what());
        assertEquals(nick, kiwi.getUUID());
        assertEquals("nick", kiwi.getNickName());

        kiwi.getAlert(r, null, "1", null);
        Message m = r.next();
        assertEquals(Kiwi.STATUS_SUCCESS, m.what);
        // The id of the first alert in the list is marked read, and the answer's count is expected
        // to be 1.
        String alertId = new JSONObject((String) m.obj).getJSONArray("list").getJSONObject(0).getString("alert_id");
        kiwi.postAlertReadListRegist(r, Collections.singletonList(alertId));
        assertEquals(1, new JSONObject((String) r.next().obj).getInt("count"));

        kiwi.registScore(r, 7, 120);
        // registScore's answer is still queued, so the first r.what() reads that answer and the
        // following message is the ranking.
        kiwi.getRanking(r, 7, null, null, nick, null, null);
        assertEquals(Kiwi.STATUS_SUCCESS, r.what());
        m = r.next();
        assertEquals(Kiwi.STATUS_SUCCESS, m.what);
        JSONObject ranking = new JSONObject((String) m.obj);
        assertEquals(120, ranking.getJSONObject("info").getInt("score"));
    }

    @Test
    public void webApiStatusCodes() throws Exception {
        login("dave");
        // The stub query parameter picks which failure the server returns, and each failure must
        // map to its own status code.
        kiwi.proxyRequest(r, enc("http://game.example/a?stub=error"));
        assertEquals(Kiwi.STATUS_ERROR, r.what());
        kiwi.proxyRequest(r, enc("http://game.example/a?stub=nojson"));
        assertEquals(Kiwi.STATUS_NOJSON, r.what());
        kiwi.proxyRequest(r, enc("http://game.example/a?stub=maintenance"));
        assertEquals(Kiwi.STATUS_MAINTENANCE, r.what());
        networkOff();
        kiwi.getBoard(r, 1);
        assertEquals(Kiwi.STATUS_NOCONNECTION, r.what());
    }

    @Test
    public void syncCalls() throws Exception {
        login("erin");
        String uuid = kiwi.getUUID();
        // With prefs cleared, the blocking getPeople() has to refill the uuid and user type
        // without any handler.
        kiwi.clearSharedPrefs();
        kiwi.getPeople();
        assertEquals(uuid, kiwi.getUUID());
        assertEquals(Kiwi.USER_JOINED, kiwi.getUserType());
        assertEquals(uuid, kiwi.getMypageInfo(null, null).getString("uuid"));
        Date now = kiwi.getDateTime();
        // The server time must lie within a minute of the device clock.
        assertTrue(Math.abs(now.getTime() - System.currentTimeMillis()) < 60000);
        assertEquals(Kiwi.getDomainWeb(true) + "/coin/book.php", kiwi.getCoinBookUrl());

        // The stub echoes the proxied url and the viewer id the SDK attached, which shows that the
        // session's uuid travels with the request.
        JSONObject got = new JSONObject(kiwi.proxyRequest(enc("http://game.example/api?x=1")));
        assertEquals("http://game.example/api?x=1", got.getString("url"));
        assertEquals(uuid, got.getString("opensocial_viewer_id"));
        UrlEncodedFormEntity form = new UrlEncodedFormEntity(
                Collections.singletonList(new BasicNameValuePair("score", "7")), StandardCharsets.UTF_8);
        // Passing a form entity turns the proxy call into a POST, and its fields come back under
        // params.
        got = new JSONObject(kiwi.proxyRequest(enc("http://game.example/api"), form));
        assertEquals("POST", got.getString("method"));
        assertEquals("7", got.getJSONObject("params").getString("score"));
    }

    /**
     * Fails the test unless the synchronous proxy call throws KiwiException with exactly this
     * status.
     */
    private void assertProxyError(int status, String url) throws Exception {
        try {
            kiwi.proxyRequest(enc(url));
            fail("no KiwiException");
        } catch (KiwiException e) {
            assertEquals(status, e.getStatus());
        }
    }

    @Test
    public void proxyRequestErrors() throws Exception {
        // This check runs before any login, so the missing session is reported as
        // STATUS_NOSESSION.
        assertProxyError(Kiwi.STATUS_NOSESSION, "http://game.example/a");
        login("frank");
        assertProxyError(Kiwi.STATUS_ERROR, "http://game.example/a?stub=error");
        assertProxyError(Kiwi.STATUS_NOJSON, "http://game.example/a?stub=nojson");
        assertProxyError(Kiwi.STATUS_MAINTENANCE, "http://game.example/a?stub=maintenance");
        networkOff();
        assertProxyError(Kiwi.STATUS_NOCONNECTION, "http://game.example/a");
    }

    @Test
    public void registBoardWithAndWithoutImage() throws Exception {
        login("gina");
        // Arbitrary bytes go into a temp file; the stored copy is later compared with them byte
        // for byte.
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        File file = File.createTempFile("board", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), picture);
        kiwi.registBoard(r, null, "with a picture", file);
        Message m = r.next();
        assertEquals(Kiwi.STATUS_SUCCESS, m.what);
        String storageId = new JSONObject((String) m.obj).getString("storage_id");
        kiwi.registBoard(r, null, "plain", null);
        assertEquals(Kiwi.STATUS_SUCCESS, r.what());

        // Board entries come back newest first: the plain post is at index 0 and the post with the
        // picture is at index 1.
        kiwi.getBoard(r, 1);
        Board board = JSON.decode((String) r.next().obj, Board.class);
        assertEquals(2, board.getList().size());
        assertEquals("plain", board.getList().get(0).getComment().getContent());
        assertEquals(storageId, board.getList().get(1).getStorage_id());
        // The stored resource is downloaded by its storage id to show that the upload kept the
        // file intact.
        assertArrayEquals(picture, ConnectionUtils.getBinary(app, Kiwi.getDomainWeb(true) + "/storage/detail.php",
                null, null, new BasicNameValuePair("resource_id", storageId)));

        // the screenshot upload sends the fixed file with read scope 5
        File shot = new File(Environment.getExternalStorageDirectory(), "download/hoge.png");
        shot.getParentFile().mkdirs();
        Files.write(shot.toPath(), picture);
        kiwi.registScreenShot(r, null);
        m = r.next();
        assertEquals(Kiwi.STATUS_SUCCESS, m.what);
        assertEquals("5", new JSONObject((String) m.obj).getString("read_scope"));
    }

    @Test
    public void minimailCheckerReportsChanges() throws Exception {
        login("ivy");
        kiwi.registMinimail(r, null, "hello", "to myself");
        assertEquals(Kiwi.STATUS_SUCCESS, r.what());
        // The first checker message after a new mail carries arg1 1 and obj "1". The checker is
        // stopped right after that message, before the next call's answer is read from r.
        kiwi.startMinimailChecker(r, 1);
        Message m = r.next();
        Kiwi.stopMinimailChecker();
        assertEquals(1, m.arg1);
        assertEquals("1", m.obj);

        // Reading the mailbox clears the unread state, so the next check reports arg1 -1 and obj
        // "0".
        kiwi.getMinimail(r, 1, null);
        assertEquals(Kiwi.STATUS_SUCCESS, r.what());
        kiwi.startMinimailChecker(r, 1);
        m = r.next();
        Kiwi.stopMinimailChecker();
        assertEquals(-1, m.arg1);
        assertEquals("0", m.obj);
    }

    @Test
    public void imageAndBinaryDownloads() throws Exception {
        login("jill");
        String thumbnail = kiwi.getThumbNailUrl();
        // getImage hands back a decoded Bitmap, while getBinary hands back the raw bytes. A
        // resource_id of 0 is expected to end in STATUS_ERROR.
        ImageRequest.getImage(r, app, thumbnail);
        Message m = r.next();
        assertEquals(Kiwi.STATUS_SUCCESS, m.what);
        assertEquals(48, ((Bitmap) m.obj).getWidth());
        ImageRequest.getBinary(r, app, Kiwi.getDomainWeb(true) + "/people/thumbnail.php",
                new BasicNameValuePair("uuid", kiwi.getUUID()));
        m = r.next();
        assertEquals(Kiwi.STATUS_SUCCESS, m.what);
        assertEquals('P', ((byte[]) m.obj)[1]);
        ImageRequest.getBinary(r, app, Kiwi.getDomainWeb(true) + "/storage/detail.php",
                new BasicNameValuePair("resource_id", "0"));
        assertEquals(Kiwi.STATUS_ERROR, r.what());
    }
}
