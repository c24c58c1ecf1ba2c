/*
 * Runs Kiwi's REST methods after logging in through KiwiTestBase, where r collects the answering
 * Messages. ok() takes the next answer, requires STATUS_SUCCESS and parses its body as JSON.
 * restCalls queues several calls and then reads the answers in call order, checking that what one
 * call stores the next returns. restStatusCodes checks how refusals, a bad value, a missing uuid
 * and a missing network map to Kiwi's status constants.
 */
package jp.draviria.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Message;

import java.util.Collections;

import jp.draviria.android.sdk.data.JSONEntity;
import jp.draviria.android.sdk.util.RESTfulAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** OAuth-signed REST calls: the stand-in answers only requests whose signature it verifies. */
public class KiwiRestTest extends KiwiTestBase {

    /**
     * Fails the test on any other status, so each ok() both checks and consumes one answer.
     */
    private JSONObject ok() throws Exception {
        Message m = r.next();
        assertEquals(Kiwi.STATUS_SUCCESS, m.what);
        return new JSONObject((String) m.obj);
    }

    @Test
    public void restCalls() throws Exception {
        login("kate");
        kiwi.postActivity(r, new JSONObject().put("title", "cleared stage 1"));
        kiwi.getActivity(r);
        kiwi.postAppData(r, Collections.singletonMap("level", "3"));
        kiwi.getAppData(r, "level");
        kiwi.deleteAppData(r, "level");
        kiwi.registMinimail(r, null, "title", "body");
        kiwi.postCoin(r, new JSONObject().put("coin", 5));
        // Answers are taken in call order; the first, postActivity's, is only checked for success.
        ok();
        assertTrue(ok().toString().contains("cleared stage 1"));
        ok();
        assertEquals("3", ok().getJSONObject("entry").getJSONObject(kiwi.getUUID()).getString("level"));
        // After deleteAppData the user's entry has no keys left.
        assertEquals(0, ok().getJSONObject("entry").getJSONObject(kiwi.getUUID()).length());
        assertEquals("PRIVATE_MESSAGE", ok().getJSONObject("entry").getString("type"));
        assertEquals(5, ok().getJSONObject("entry").getInt("coin"));

        kiwi.postInspection(r, new JSONObject().put("text", "a nickname"));
        // The textId from postInspection ties the update and the get below to the same record.
        String textId = ok().getJSONObject("entry").getString("textId");
        kiwi.updateInspection(r, new JSONObject().put("text", "another"), textId);
        kiwi.getInspection(r, textId);
        // The update's answer; the get's follows and shows the new text.
        ok();
        assertEquals("another", ok().getJSONObject("entry").getJSONObject("data").getString("text"));

        kiwi.postPayment(r, new JSONObject().put("product_id", "coin100"));
        // The payment_id of the first info element ties putPayment and getPayment to the new
        // payment.
        String paymentId = ok().getJSONArray("info").getJSONObject(0).getString("payment_id");
        kiwi.putPayment(r, paymentId, "2");
        kiwi.getPayment(r, paymentId);
        ok();
        JSONArray info = ok().getJSONArray("info");
        assertEquals("coin100", info.getJSONObject(0).getString("product_id"));
        // putPayment set status "2", and the get returns it.
        assertEquals("2", info.getJSONObject(0).getString("status"));

        // a JSONEntity body goes in UTF-8: Japanese text comes back as posted
        RESTfulAPI.post(r, app, "/rest/activities/@me/@self/@app", new JSONEntity(new JSONObject().put("title", "ステージ1")),
            RESTfulAPI.getParamsWithDefault(kiwi.getUUID()));
        assertEquals("ステージ1", ok().getJSONObject("entry").getString("title"));
    }

    @Test
    public void restStatusCodes() throws Exception {
        login("liam");
        kiwi.postIgnorelist(r, null, kiwi.getUUID());
        // An ignore-list post naming the user's own UUID is answered with STATUS_FORBIDDEN.
        assertEquals(Kiwi.STATUS_FORBIDDEN, r.what());
        kiwi.getInspection(r, "999999");
        // An unknown text id gives STATUS_NOT_FOUND rather than the general error.
        assertEquals(Kiwi.STATUS_NOT_FOUND, r.what());
        // another status (400: the coin is not a number) is an error
        kiwi.postCoin(r, new JSONObject().put("coin", "x"));
        assertEquals(Kiwi.STATUS_ERROR, r.what());
        // without a uuid there is no xoauth_requestor_id: the platform refuses the request
        kiwi.clearSharedPrefs();
        kiwi.getActivity(r);
        assertEquals(Kiwi.STATUS_UNAUTHORIZED, r.what());
        // Once no network is active, the call ends with STATUS_NOCONNECTION.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        kiwi.getGroups(r, null);
        assertEquals(Kiwi.STATUS_NOCONNECTION, r.what());
    }
}
