/*
 * Steers page loads for the SDK web views and reports their progress as Handler messages.
 * shouldOverrideUrlLoading sends mailto, billing, ext-app and external-domain links out of the
 * page, fills in the udid, and turns login, JSON or close URLs into a session start. onPageStarted
 * repeats the login check and arms a timeout Runnable on the handler, which onPageFinished
 * removes. isClosing, doCheckTimeout and timeoutChecker are shared between these callbacks, so
 * they rely on the WebView calling start before finish. HTTP auth is answered from saved
 * credentials or a dialog, SSL errors cancel the load, and form resubmissions are always sent
 * again.
 */
package jp.draviria.android.sdk.view;

import android.app.Activity;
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
import jp.draviria.android.sdk.util.ConnectionUtils;
import jp.draviria.android.sdk.util.ContextUtils;

/**
 * override of webviewclient.
 */
public class KiwiWebViewClient extends WebViewClient {
    /**
     * close flag
     */
    private boolean isClosing = false;

    /**
     * target handler
     */
    private Handler handler;

    /**
     * timeout handler
     */
    private long timeoutMillis = -1;
    private boolean doCheckTimeout = false;
    private Runnable timeoutChecker = null;

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling means a page with a certificate error is not shown; the user gets no prompt
        // to continue.
        handler.cancel();
    }

    /**
     * Constructor.
     * @param handler handler
     */
    public KiwiWebViewClient(Handler handler) {
        // The handler may be null; messages are then skipped and no timeout is armed.
        this.handler = handler;
    }

    /**
     * Message handling.
     * @param status status
     */
    private void handleMessage(int status) {
        if (handler != null) {
            Message msg = Message.obtain(handler, status);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The flag is cleared first, so a checker that is already running sees false and does not
        // report a timeout.
        doCheckTimeout = false;
        if (timeoutChecker != null) {
            try {
                this.handler.removeCallbacks(timeoutChecker);
            } catch (Exception e) {
                Kiwi.debug("", e);
            }
            timeoutChecker = null;
        }

        // page load finished
        handleMessage(Kiwi.BROWSER_STATUS_ON_PAGE_FINISHED);

        super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = false;
        // isClosing is set below only for a login, JSON or close URL; it is cleared here so the
        // next onPageStarted does not skip its own check.
        isClosing = false;

        // Cookies are synced for the target before any branch decides where the URL goes.
        ConnectionUtils.syncCookie(url);

        try {
            if (url.startsWith("mailto:")) {
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                view.getContext().startActivity(i);
                handled = true;
            } else if (url.startsWith("kiwi://billing")) {
                // billing requested
                handleMessage(Kiwi.BROWSER_STATUS_BILLING_REQUESTED);
                handled = true;
            } else {
                if (url.startsWith("kiwi://ext-app:80/")) {
                    String extUrl = null;
                    try {
                        extUrl = URLDecoder.decode(url.substring(url.lastIndexOf('/') + 1), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    if (extUrl != null) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(i);
                        // The method returns right away, so the udid and domain checks never see
                        // an ext-app URL. If decoding failed, the URL falls through to those
                        // checks.
                        return true;
                    }
                }
                if (url.indexOf("udid=on") != -1) {
                    // getでudidを送信するもの
                    Kiwi k = new Kiwi(view.getContext());
                    // replaceAll swaps every "udid=on" for the device's udid. The rewritten URL is
                    // loaded in place of the original, which is reported as handled.
                    view.loadUrl(url.replaceAll("udid=on", "udid=" + k.getUdid()));
                    handled = true;
                } else {
                    // webview か外部ブラウザかを判定
                    String[] webviewDomainList =
                        view.getResources()
                            .getStringArray(
                                ContextUtils.getResArray(view.getContext(), "webviewlist"));

                    boolean browserFlg = Kiwi.checkWebviewOrBrowser(url, webviewDomainList);
                    if (browserFlg) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(i);
                        handled = true;
                    } else if (url.indexOf("dmk=login") != -1
                        || url.indexOf("format=json") != -1
                        || url.indexOf("command=close") != -1) {
                        // ログイン認証の処理
                        isClosing = true;
                        Kiwi k = new Kiwi(view.getContext());
                        k.startSessionIfLogout(this.handler);
                        view.stopLoading();
                        handled = true;
                    }
                }
            }
        } catch (ActivityNotFoundException e) {
            Kiwi.debug(null, e);
            Kiwi.openActivityNotFoundDialog((Activity) view.getContext());
            return true;
        }
        // false lets the WebView load the URL itself. This happens for webview-domain links that
        // are none of the special cases.
        return handled;
    }

    @Override
    public void onReceivedError(
        WebView view, int errorCode, String description, String failingUrl) {
        // The page error is passed on as BROWSER_STATUS_ON_RECEIVED_ERROR; the armed timeout is
        // not removed here.
        super.onReceivedError(view, errorCode, description, failingUrl);
        // page load failed
        handleMessage(Kiwi.BROWSER_STATUS_ON_RECEIVED_ERROR);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // page load started
        handleMessage(Kiwi.BROWSER_STATUS_ON_PAGE_STARTED);
        ConnectionUtils.syncCookie(url);

        // The timeout is read once from the loadUrlTimeout resource; -1 only marks it as not yet
        // read. A value of 0 or less turns the timeout check off.
        if (timeoutMillis < 0) {
            timeoutMillis = view.getResources().getInteger(
                ContextUtils.getResInteger(view.getContext(), "loadUrlTimeout"));
        }

        // The login check is skipped for the start that followed a login URL already handled in
        // shouldOverrideUrlLoading, and the timeout is armed as usual.
        if (isClosing) {
            isClosing = false;
        } else if (url.indexOf("dmk=login") != -1
            || url.indexOf("format=json") != -1
            || url.indexOf("command=close") != -1) {
            // ログイン認証の処理
            Kiwi k = new Kiwi(view.getContext());
            k.startSessionIfLogout(this.handler);
            view.stopLoading();

            // no timeout check for this page
            return;
        }

        // without a handler (setHandler not called) there is nothing to post the check to
        if (timeoutMillis > 0 && !doCheckTimeout && handler != null) {
            // Any earlier checker is removed first so that only one timeout is pending per client.
            if (timeoutChecker != null) {
                try {
                    this.handler.removeCallbacks(timeoutChecker);
                } catch (Exception e) {
                    Kiwi.debug("", e);
                }
                timeoutChecker = null;
            }
            doCheckTimeout = true;
            timeoutChecker = new Runnable() {
                @Override
                public void run() {
                    // The flag is still true only if no onPageFinished came after this page
                    // started.
                    if (doCheckTimeout) {
                        // page load timed out
                        handleMessage(Kiwi.BROWSER_STATUS_LOAD_TIMEOUT);
                        view.stopLoading();
                        doCheckTimeout = false;
                    }
                }
            };
            // For example, a loadUrlTimeout of 30000 reports BROWSER_STATUS_LOAD_TIMEOUT and stops
            // loading 30 seconds after the start, unless the page finishes first.
            handler.postDelayed(timeoutChecker, timeoutMillis);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(
        WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        String userName = null;
        String userPass = null;
        // Credentials are reused only when the auth handler allows it and the view has a stored
        // pair for this host and realm.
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
            // ダイアログ出して
            showHttpAuthDialog(view, handler, host, realm, "BASIC", null, null);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // The form data is always sent again without asking the user.
        resend.sendToTarget();
    }

    /**
     * DialogAuth.
     * @param view webview
     * @param handler handler
     * @param host host
     * @param realm realm
     * @param title title
     * @param name name
     * @param pass pass
     */
    private void showHttpAuthDialog(
        final WebView view, final HttpAuthHandler handler, final String host,
        final String realm, String title, String name, String pass) {
        Context ctx = view.getContext();

        final TextView labelAccount = new TextView(ctx);
        labelAccount.setText("account:");

        final TextView labelPassword = new TextView(ctx);
        labelPassword.setText("password:");

        final EditText account = new EditText(ctx);
        account.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.FILL_PARENT));
        if (name != null) {
            account.setText(name);
        }

        final EditText password = new EditText(ctx);
        password.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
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

                if (strAccount == null || strAccount.length() <= 0
                    || strPassword == null || strPassword.length() <= 0) {
                    // 情報が足りない場合はキャンセルする (ダイアログは閉じるので、要求を残さない)
                    handler.cancel();
                } else {
                    // Storing the pair lets the next request for this host and realm proceed at
                    // once through the saved-credentials path above.
                    view.setHttpAuthUsernamePassword(host, realm, strAccount, strPassword);
                    handler.proceed(strAccount, strPassword);
                }

            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The auth request is cancelled before the dialog closes, so it is never left
                // waiting for an answer.
                handler.cancel();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
