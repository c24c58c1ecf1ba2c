package jp.draviria.unity.plugin;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.draviria.android.sdk.Kiwi;

public class KiwiWebViewClient extends WebViewClient {
    private static final String TAG = "kiwi";
    private Handler handler = null;
    /**
     * Set when shouldOverrideUrlLoading has already stopped a marker URL, so the next
     * onPageStarted skips its own marker check once and clears the flag.
     */
    private boolean isClosing = false;
    /**
     * 30 * 1000 ms, so a load must finish within 30 seconds before a timeout status is sent.
     */
    private long timeoutMillis = 30 * 1000;

    /**
     * True only while a timer is pending for a load that has not finished; the runnable checks it
     * so a late run does nothing.
     */
    private boolean doCheckTimeout = false;
    private Runnable timeoutChecker = null;

    public KiwiWebViewClient(Handler handler) {
        this.handler = handler;
    }

    /**
     * The status becomes the message's what field; with no handler the status is dropped.
     */
    protected void handleMessage(int status) {
        if (handler != null) {
            Message msg = Message.obtain(handler, status);

            handler.sendMessage(msg);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Cleared before removing the runnable, so even a run already dequeued sees false and
        // reports no timeout.
        doCheckTimeout = false;

        if (timeoutChecker != null) {
            try {
                handler.removeCallbacks(timeoutChecker);
            } catch (Exception e) {
                Log.d(TAG, "", e);
            }
            timeoutChecker = null;
        }

        // The finished status is sent only after the timer is gone, so a receiver never sees a
        // timeout after page-finished for the same load.
        handleMessage(Kiwi.BROWSER_STATUS_ON_PAGE_FINISHED);
        super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        isClosing = false;

        // true means this client handled the URL and the WebView must not load it; false lets the
        // WebView load it normally.
        boolean result = true;
        try {
            if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri
                        .parse(url));
                view.getContext().startActivity(intent);
            } else {
                // Only text after the last slash is decoded and opened, so the target's own
                // slashes must be percent-encoded; for example a final segment of a%20b becomes a
                // b. If decoding fails, extUrl stays null and the URL falls through to the marker
                // check below.
                if (url.startsWith("kiwi://ext-app:80/")) {
                    String extUrl = null;
                    try {
                        extUrl =
                                URLDecoder.decode(
                                        url.substring(url.lastIndexOf('/') + 1),
                                        "UTF-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        //NOP
                    }

                    if (extUrl != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(extUrl));
                        // Needed because the WebView's context need not be an activity, and
                        // starting an activity from another context needs a new task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(intent);
                        return result;
                    }
                }

                if (url.indexOf("dmk=login") != -1
                        || url.indexOf("format=json") != -1
                        || url.indexOf("command=close") != -1) {

                    // The load is stopped and true is returned, so the marked URL is never shown.
                    isClosing = true;

                    view.stopLoading();
                } else {
                    result = false;
                }
            }
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "", e);
        }

        return result;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        Log.d("KiwiWebViewClient", "error : " + errorCode + "description : "
                + description + " Url : " + failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
        handleMessage(Kiwi.BROWSER_STATUS_ON_RECEIVED_ERROR);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                   SslError error) {
        Log.d("KiwiWebViewClient", error.toString());
        // Cancelling refuses the certificate, so the page never loads; the error status goes
        // through the field handler, not this SslErrorHandler parameter of the same name.
        handler.cancel();

        handleMessage(Kiwi.BROWSER_STATUS_ON_RECEIVED_ERROR);
    }

    @Override
    public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        handleMessage(Kiwi.BROWSER_STATUS_ON_PAGE_STARTED);

        // A negative timeout is reset to 30 seconds; a timeout of zero disables the timer in the
        // check below.
        if (timeoutMillis < 0) {
            timeoutMillis = 30 * 1000;
        }

        // A marker URL reaching here without isClosing is stopped and gets no timer.
        if (isClosing) {
            isClosing = false;
        } else if (url.indexOf("dmk=login") != -1
                || url.indexOf("format=json") != -1
                || url.indexOf("command=close") != -1) {

            view.stopLoading();

            return;
        }

        // A timer already pending for this load keeps its deadline, so redirects during one load
        // do not restart the 30 seconds.
        if (timeoutMillis <= 0 || doCheckTimeout || handler == null) {
            return;
        }

        if (timeoutChecker != null) {
            try {
                handler.removeCallbacks(timeoutChecker);
            } catch (Exception e) {
                Log.d(TAG, "", e);
            }
            timeoutChecker = null;
        }

        // The flag is set before posting so the runnable sees true unless onPageFinished clears it
        // first.
        doCheckTimeout = true;
        timeoutChecker = new Runnable() {
            @Override
            public void run() {
                // On timeout the status is sent before stopping, and the flag is cleared so the
                // next page start can arm a new timer.
                if (doCheckTimeout) {
                    handleMessage(Kiwi.BROWSER_STATUS_LOAD_TIMEOUT);
                    view.stopLoading();
                    doCheckTimeout = false;
                }
            }
        };
        handler.postDelayed(timeoutChecker, timeoutMillis);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view,
                                          HttpAuthHandler handler, String host, String realm) {

        String userName = null;
        String userPass = null;

        // Saved credentials are used only when the WebView allows it and a username/password pair
        // of length 2 is stored for this host and realm.
        if (handler.useHttpAuthUsernamePassword() && view != null) {
            String[] haup = view.getHttpAuthUsernamePassword(host, realm);
            if (haup != null && haup.length == 2) {
                userName = haup[0];
                userPass = haup[1];
            }
        }

        if (userName != null && userPass != null) {
            handler.proceed(userName, userPass);
        } else {
            // With no usable saved pair, the user is asked; the dialog's title is BASIC and its
            // account field starts empty.
            showHttpAuthDialog(view, handler, host, realm, "BASIC", null, null);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend,
                                   Message resend) {
        // Resends the form data on every resubmission without asking the user.
        resend.sendToTarget();
    }

    /**
     * The dialog cannot be cancelled by touch or back, so one of its two buttons always answers
     * the HttpAuthHandler.
     */
    private void showHttpAuthDialog(final WebView view,
                                    final HttpAuthHandler handler, final String host,
                                    final String realm, String title,
                                    String name, String pass) {

        final Context ctx = view.getContext();

        TextView labelAccount = new TextView(ctx);
        labelAccount.setText("account:");

        TextView labelPassword = new TextView(ctx);
        labelPassword.setText("password:");

        final EditText account = new EditText(ctx);
        account.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        if (name != null) {
            account.setText(name);
        }

        final EditText password = new EditText(ctx);
        password.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(labelAccount);
        layout.addView(account);
        layout.addView(labelPassword);
        layout.addView(password);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setView(layout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String strAccount = account.getText().toString();
                String strPassword = password.getText().toString();
                // Both fields must be non-empty; otherwise OK cancels the challenge just like
                // CANCEL.
                if (strAccount != null && strAccount.length() > 0 && strPassword != null && strPassword.length() > 0) {
                    // Saved first, so the next challenge for this host and realm is answered in
                    // onReceivedHttpAuthRequest without a dialog.
                    view.setHttpAuthUsernamePassword(host, realm, strAccount, strPassword);
                    handler.proceed(strAccount, strPassword);
                } else {
                    handler.cancel();
                }
            }
        });
        builder.setNegativeButton("CANCEL",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
