/*
 * Runs one HTTP request on the supplied client and hands the UTF-8 body of a 200 response to a
 * RewardHttpResponseHandler. Any other status or error goes to the handler's failure path. Cookies
 * persist across requests through one encrypted shared-preferences entry holding JSON shaped like
 * {host: ["name=value", ...]}. The constructor reads that entry into the client's cookie store for
 * the request's host, and a successful run writes the store back under the same host. The client's
 * connection manager is shut down when run finishes, on every path.
 */
package jp.valdelix.sdk.reward.request;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.CookieStore;
import ch.boye.httpclientandroidlib.client.HttpResponseException;
import ch.boye.httpclientandroidlib.client.ResponseHandler;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.cookie.Cookie;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.cookie.BasicClientCookie;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.util.List;

import jp.valdelix.sdk.reward.core.RewardNetwork;
import jp.valdelix.sdk.reward.util.EncryptionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardHttpRequest implements Runnable {
    private DefaultHttpClient httpClient;
    private HttpUriRequest request;
    private RewardHttpResponseHandler responseHandler;
    /**
     * Static, so the preference key is computed once per class load and shared by loadCookie and
     * setCookieStore.
     */
    private static String cookieKey = EncryptionUtils.encryptAES128(
            "cookie0519", "cookie");

    public RewardHttpRequest(DefaultHttpClient client, HttpUriRequest uriRequest,
            RewardHttpResponseHandler responseHandler) {
        this.httpClient = client;
        this.request = uriRequest;
        this.responseHandler = responseHandler;
        // Cookies are restored at construction time, before run, so they are already in the store
        // when the request executes.
        loadCookie(httpClient, request.getURI().getHost());
        RewardNetwork.debug("### request=" + uriRequest.getURI().toString());
        // The loop logs the names of every cookie now in the store, including any already present
        // before loadCookie.
        CookieStore cookieStore = httpClient.getCookieStore();
        List<Cookie> cookies = cookieStore.getCookies();
        for(int i = 0; i < cookies.size(); i++) {
            Cookie c = cookies.get(i);
            RewardNetwork.debug("### cookie=" + c.getName());
        }
    }

    @Override
    public void run() {
        try {
            String response = httpClient.execute(request,
                    new ResponseHandler<String>() {
                        public String handleResponse(HttpResponse response)
                                throws ClientProtocolException, IOException {
                            try {
                                // A null response or a non-200 status becomes an
                                // HttpResponseException, which httpClient.execute propagates out
                                // of run.
                                if (response == null) {
                                    throw new HttpResponseException(HttpStatus.SC_INTERNAL_SERVER_ERROR,
                                            "response is null");
                                }
                                StatusLine status = response.getStatusLine();
                                // Only exactly 200 counts as success; for example, 204 or 302
                                // reaching this handler goes to the failure path with its status
                                // code and reason phrase.
                                if (status.getStatusCode() == HttpStatus.SC_OK) {
                                    return EntityUtils.toString(
                                            response.getEntity(), "UTF-8");
                                }
                                else {
                                    throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
                                }
                            } catch(HttpResponseException e){
                            	throw e;
                            } catch(Exception e){
                            	e.printStackTrace();
                            	throw new HttpResponseException(HttpStatus.SC_INTERNAL_SERVER_ERROR, "response is null");
                            }
                        }
                    });
            // Cookies are saved only after a successful response; a failed request leaves the
            // stored cookies unchanged.
            setCookieStore();
            responseHandler.sendSuccessMessage(response);
        }
        catch (Exception e) {
            e.printStackTrace();
            // The failure carries no body, so the JSON handler reports it with a null JSON body.
            responseHandler.sendFailureMessage(e, null);
        } finally {
        	httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Reads the stored map, replaces this host's entry, and writes the whole map back, so other
     * hosts' cookies survive a save.
     */
    private synchronized void setCookieStore() {
        CookieStore cookieStore = httpClient.getCookieStore();
        if (cookieStore != null) {
            List<Cookie> cookies = cookieStore.getCookies();
            JSONArray jsonArray = new JSONArray();
            if (!cookies.isEmpty()) {
                for (int i = 0; i < cookies.size(); i++) {
                    Cookie cookie = cookies.get(i);
                    // Only name and value are kept; the domain, path and expiry are dropped, and
                    // loadCookie rebuilds them with this host and "/".
                    String s = cookie.getName() + "=" + cookie.getValue();
                    RewardNetwork.debug(cookie.getName());
                    jsonArray.put(s);
                }
            }
            JSONObject json = new JSONObject();
            try {
                // When nothing is stored yet, or decryption returns null, json stays the empty
                // object and the map starts with only this host.
                String encCookieString = RewardNetwork.getInstance().getSharedPrefs(cookieKey);
                String cookieString = (encCookieString != null) ? EncryptionUtils.decryptAES128("cookie0519", encCookieString) : null;
                if (cookieString != null) {
                    // If the stored text fails to parse, the JSONException skips the put below.
                    // json stays the empty object from above and is still written back.
                    json = new JSONObject(cookieString);
                }
                // Every cookie in the client's store, whatever its domain, is filed under this
                // request's host, replacing that host's previous list.
                json.put(request.getURI().getHost(), jsonArray);
            } catch(JSONException e) {
                e.printStackTrace();
            }

            if(json != null) {
                RewardNetwork.getInstance().putSharedPrefs(cookieKey,
                        EncryptionUtils.encryptAES128("cookie0519", json.toString()));
            }
        }
    }

    /**
     * Errors of any kind, such as a bad decryption or malformed JSON, are caught and logged, so
     * the request just proceeds without restored cookies.
     */
    private synchronized void loadCookie(DefaultHttpClient client, String host) {
        try {
            CookieStore cookieStore = client.getCookieStore();
            String encCookieString = RewardNetwork.getInstance().getSharedPrefs(cookieKey);
            String cookieString = null;
            if (encCookieString != null) {
                cookieString = EncryptionUtils.decryptAES128("cookie0519", encCookieString);
            }
            if (cookieString != null) {
                JSONObject json = new JSONObject(cookieString);
                // isNull covers both an absent host key and an explicit JSON null, so a host seen
                // for the first time loads nothing.
                if(!json.isNull(host)) {
                    JSONArray list = json.getJSONArray(host);
                    for(int i = 0; i < list.length(); i++) {
                        // Each entry may hold several pairs separated by ";"; setCookieStore
                        // writes one "name=value" per entry.
                        String[] cookies = list.getString(i).split(";");
                        for(int m = 0; m < cookies.length; m++) {
                            // The split limit of 2 keeps any later "=" in the value; for example
                            // "sid=a=b" gives key "sid" and value "a=b". A part with no "=" is
                            // skipped.
                            String[] cookie = cookies[m].split("=", 2);
                            if (cookie.length < 2) {
                                continue;
                            }
                            String key = cookie[0].trim();
                            String value = cookie[1].trim();
                            BasicClientCookie newCookie = new BasicClientCookie(key, value);
                            // Restored cookies are scoped to the host with path "/", so they match
                            // any path on that host.
                            newCookie.setDomain(host);
                            newCookie.setPath("/");
                            cookieStore.addCookie(newCookie);
                        }
                    }
                }
                // Sets the store back on httpClient, the same instance client refers to when
                // called from the constructor.
                httpClient.setCookieStore(cookieStore);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
