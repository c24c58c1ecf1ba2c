/*
 * Turns a URL and a parameter list into an HTTP request and runs it on a background thread. get
 * builds the full address with ConnectionUtils.makeURL, and post form-encodes the parameters as
 * its body. Both hand the request to send, which makes a new DefaultHttpClient for each call and
 * sets it up from RewardNetwork and ConnectionUtils. Every outcome, including a failure before any
 * thread starts, reaches the caller only through the RewardHttpResponseHandler.
 */
package jp.valdelix.sdk.reward.request;

import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;

import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.reward.core.RewardNetwork;
import jp.valdelix.sdk.reward.util.ConnectionUtils;

/**
 * Sends each request on its own thread (a RewardHttpRequest) with the SDK's timeouts and user
 * agent; the handler hears the outcome on the caller's thread.
 */
public class RewardHttpClient {

    public void get(String url, List<BasicNameValuePair> params, RewardHttpResponseHandler responseHandler) {
        // The parameters go into the address built by ConnectionUtils.makeURL, so the GET carries
        // no body.
        send(new HttpGet(ConnectionUtils.makeURL(url, false, params).toString()), responseHandler);
    }

    public void post(String url, List<BasicNameValuePair> params, RewardHttpResponseHandler responseHandler) {
        HttpPost post = new HttpPost(url);
        try {
            // A null list posts an empty form instead of throwing. The UrlEncodedFormEntity
            // constructor can still throw for an unsupported encoding.
            post.setEntity(new UrlEncodedFormEntity(params != null ? params : new ArrayList<BasicNameValuePair>(), "UTF-8"));
        } catch (Exception e) {
            // This failure is reported on the caller's thread with a null body, and returning here
            // skips send, so no thread is started.
            responseHandler.sendFailureMessage(e, null);
            return;
        }
        send(post, responseHandler);
    }

    private void send(HttpUriRequest request, RewardHttpResponseHandler responseHandler) {
        // A fresh client per request, so the timeouts and user agent set below apply to this
        // request alone.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams httpParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, RewardNetwork.getConnectionTimeout());
        HttpConnectionParams.setSoTimeout(httpParams, RewardNetwork.getSocketTimeout());
        HttpProtocolParams.setUserAgent(httpParams, ConnectionUtils.getUserAgent());
        // The thread is neither kept nor joined, so nothing here can wait for the request or
        // cancel it.
        new Thread(new RewardHttpRequest(client, request, responseHandler)).start();
    }
}
