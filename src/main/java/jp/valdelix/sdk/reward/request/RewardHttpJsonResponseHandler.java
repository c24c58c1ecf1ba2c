/*
 * Parses raw response bodies into JSONObject before posting SUCCESS or FAILURE messages, then
 * unpacks those messages in handleMessage and calls the abstract JSON callbacks. The send methods
 * and handleMessage must agree on the message payload: a JSONObject for success, and an Object[]
 * of {Throwable, JSONObject or null} for failure.
 */
package jp.valdelix.sdk.reward.request;

import android.os.Message;

import jp.valdelix.sdk.reward.core.RewardNetwork;
import jp.valdelix.sdk.reward.exception.RewardNetworkException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RewardHttpJsonResponseHandler extends
        RewardHttpResponseHandler {
    /**
     * The String hooks do nothing here; subclasses get results only through the JSONObject
     * overloads.
     */
    protected void onSuccess(String response) {

    }

    protected void onFailure(Throwable e, String response) {

    }

    protected abstract void onSuccess(JSONObject response);

    protected abstract void onFailure(Throwable e, JSONObject response);

    /**
     * Logs the raw body on a parse failure, then rethrows so the caller can turn it into a failure
     * message.
     */
    private JSONObject getJsonObject(String response) throws JSONException {
        try {
            return new JSONObject(response);
        }
        catch (JSONException e) {
            e.printStackTrace();
            RewardNetwork.debug("### json parse error. response=" + response + "###");
            throw e;
        }
    }

    @Override
    protected void handleMessage(Message message) {
        switch(message.what){
        case SUCCESS_MESSAGE:
            onSuccess((JSONObject)message.obj);
            break;
        case FAILURE_MESSAGE:
           // The payload is the two-element array built in sendFailureMessage; the second element
           // is null when the body could not be parsed.
           Object[] response = (Object[])message.obj;
           onFailure((Throwable)response[0], (JSONObject)response[1]);
           break;
        default:
            // An unknown what value is still reported as a failure, with no body, so the subclass
            // always gets a callback.
            onFailure(new RewardNetworkException("unknown message code"),
                    (JSONObject) null);
        
        }
    }

    @Override
    protected void sendSuccessMessage(String responseBody) {
        // Parsing happens before posting, so a 200 body that isn't JSON reaches the subclass as
        // onFailure with the JSONException. That body is then parsed again in sendFailureMessage,
        // fails again, and is sent with a null JSON body.
        try {
            JSONObject jsonResponse = getJsonObject(responseBody);
            sendMessage(obtainMessage(SUCCESS_MESSAGE, jsonResponse));
        }
        catch (Exception e) {
            sendFailureMessage(e, responseBody);
        }
    }

    /**
     * RewardHttpRequest passes a null body after transport or status errors. Parsing that null
     * fails, so the catch below delivers the original error with a null body.
     */
    protected void sendFailureMessage(Throwable e, String responseBody) {
        try {
            JSONObject jsonResponse = getJsonObject(responseBody);
            sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] {e,
                    jsonResponse}));
        }
        catch (Exception ex) {
            // body is missing or not JSON: report the original error without a body
            sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] {e, null}));
        }
    }
}
