/*
 * Turns a result from any thread into a call of onSuccess or onFailure, which subclasses override.
 * The sender calls sendSuccessMessage or sendFailureMessage, which wrap the result in a Message.
 * sendMessage either posts that Message to the Handler made at construction or, when there is
 * none, dispatches it at once. handleMessage then unpacks it by its what code.
 */
package jp.valdelix.sdk.reward.request;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the outcome of a RewardHttpRequest on the thread that made the handler (through a
 * Handler on its looper; directly when that thread has none). Message 0 carries the body of a
 * success, message 1 an Object[] {error, body}.
 */
public class RewardHttpResponseHandler {
    protected static final int SUCCESS_MESSAGE = 0;
    protected static final int FAILURE_MESSAGE = 1;

    /**
     * Null when the object was built on a thread without a Looper. In that case the callbacks run
     * on whichever thread sends the result.
     */
    private Handler handler;

    public RewardHttpResponseHandler() {
        if (Looper.myLooper() != null) {
            // new Handler() binds to the current thread's looper, which is why it is made only
            // after checking that one exists.
            handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    RewardHttpResponseHandler.this.handleMessage(message);
                }
            };
        }
    }

    protected void onSuccess(String response) {
    }

    protected void onFailure(Throwable e, String response) {
    }

    protected void sendSuccessMessage(String responseBody) {
        sendMessage(obtainMessage(SUCCESS_MESSAGE, responseBody));
    }

    protected void sendFailureMessage(Throwable e, String responseBody) {
        sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] {e, responseBody}));
    }

    protected void handleMessage(Message message) {
        switch (message.what) {
        case SUCCESS_MESSAGE:
            onSuccess((String) message.obj);
            break;
        case FAILURE_MESSAGE:
            // Index 0 holds the Throwable and index 1 the body, in the order sendFailureMessage
            // packs them.
            Object[] response = (Object[]) message.obj;
            onFailure((Throwable) response[0], (String) response[1]);
            break;
        default:
            break;
        }
    }

    protected void sendMessage(Message message) {
        if (handler != null) {
            handler.sendMessage(message);
        } else {
            handleMessage(message);
        }
    }

    protected Message obtainMessage(int what, Object response) {
        // A null handler is allowed here: the Message simply has no target, and sendMessage never
        // posts it in that case.
        return Message.obtain(handler, what, response);
    }
}
