/*
 * Hosts the SDK's web pages in a KiwiWebViewLayout and routes incoming intents to them. onCreate
 * sets the window features, builds the layout around a Handler, and passes the launch intent to
 * checkIntent. checkIntent sends kiwi-scheme links to billing, to a decoded /webview/ target or to
 * the start page. Other links open in the webview or an external browser according to the
 * webviewlist resource, and plain text is shown as HTML. Handler messages from the web view close
 * the activity with a result code, open billing, or show the timeout dialog. onNewIntent routes
 * later intents the same way.
 */
package jp.draviria.android.sdk.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.net.URLDecoder;
import java.util.Locale;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.android.sdk.util.ContextUtils;

/**
 * webview for open top page when the application opened.
 */
public class BrowserActivity extends Activity {

    /** Dialog key of webview timeout. */
    private static final int DIALOG_WEBVIEW_TIMEOUT = 1;

    /** for webview. */
    protected KiwiWebView kwebview = null;
    /** 色 */
    protected final int color = Color.rgb(0xB4, 0xD4, 0x00); // kiwi green

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run before setContentView because requestWindowFeature has to be called before
        // any content is set.
        init();

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // messages 1 to 4 close the activity with that result
                if (msg.what == Kiwi.BROWSER_RESULT_LOGIN_OK
                    || msg.what == Kiwi.BROWSER_RESULT_LOGIN_NG
                    || msg.what == Kiwi.BROWSER_RESULT_CLOSE
                    || msg.what == Kiwi.BROWSER_RESULT_LOGIN_OK_USERTYPE_CHANGED) {
                    close(msg.what);
                } else if (msg.what == Kiwi.BROWSER_STATUS_BILLING_REQUESTED) {
                    // billing requested
                    openBillingDialog();
                } else if (msg.what == Kiwi.BROWSER_STATUS_LOAD_TIMEOUT) {
                    // page load timed out
                    showDialog(BrowserActivity.DIALOG_WEBVIEW_TIMEOUT);
                }
            }
        };
        KiwiWebViewLayout kwvl = new KiwiWebViewLayout(this, handler, true, true, true);

        setContentView(kwvl);
        // The cast assumes the layout's web view is a KiwiWebView; getWebView and loadUrl all work
        // through this field.
        kwebview = (KiwiWebView) kwvl.getWebView();

        if (savedInstanceState != null) {
            // Restoring needs kwebview, which exists only after the layout is set, so this step
            // comes after setContentView.
            kwebview.restoreState(savedInstanceState);
        }

        // setUp uses getWebView, which returns kwebview; called any earlier, it would find null
        // and install no chrome client.
        setUp();

        checkIntent(getIntent());
    }

    /**
     * check the intent and overrule.
     * @param intent check the intent
     */
    private void checkIntent(Intent intent) {
        if (intent != null) {
            Uri url = intent.getData();
            if (url != null) {
                // The prefix test accepts any scheme starting with "kiwi", not only "kiwi" itself.
                if (url.getScheme() != null && url.getScheme().startsWith("kiwi")) {
                    if ("billing".equals(url.getHost())) {
                        openBillingDialog();
                    } else {
                        String path = url.getPath();
                        Kiwi.debug(path);
                        if (path != null && path.startsWith("/webview/")) {
                            try {
                                // substring(9) drops the nine characters of "/webview/", and the
                                // rest is URL-decoded. For example, the path "/webview/abc" yields
                                // "abc".
                                String to = URLDecoder.decode(path.substring(9), "utf-8");
                                if (isWebviewTarget(to)) {
                                    loadUrl(to);
                                } else {
                                    // A target that is not http or https on one of the listed
                                    // domains is replaced by the my-page URL rather than loaded.
                                    loadUrl(Kiwi.getMyPageURL());
                                }
                            } catch (Exception e) {
                                // A decode or load failure is only logged, and the webview keeps
                                // whatever it was showing.
                                Kiwi.error(e);
                            }
                        } else {
                            Kiwi k = new Kiwi(this.getApplicationContext());
                            loadUrl(k.getStartPageURL());
                        }
                    }
                } else {
                    // webview か外部ブラウザかを判定
                    String[] webviewDomainList =
                        getResources()
                            .getStringArray(
                                ContextUtils.getResArray(this.getApplicationContext(),
                                    "webviewlist"));

                    // true means the link leaves the app. The browser intent gets
                    // FLAG_ACTIVITY_NEW_TASK so it opens in its own task.
                    boolean browserFlg = Kiwi.checkWebviewOrBrowser(url.toString(), webviewDomainList);
                    if (browserFlg) {
                        Intent i = new Intent(Intent.ACTION_VIEW, url);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } else {
                        loadUrl(url.toString());
                    }
                }
            } else {
                // テキストを受信した場合
                String extra = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (extra != null) {
                    // Text from EXTRA_TEXT is rendered as HTML with no base URL, so relative links
                    // in it have nothing to resolve against.
                    getWebView().loadDataWithBaseURL(
                        null, extra, "text/html", "iso-8859-1", null);
                }
            }
        }
    }

    /**
     * check that the url is a web page on one of the sdk domains.
     * @param to url
     * @return true if the url may be opened in the webview
     */
    private static boolean isWebviewTarget(String to) {
        // A relative string such as "/a" has no scheme or host and is rejected by the next check.
        Uri target = Uri.parse(to);
        String scheme = target.getScheme();
        String host = target.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        // Lowercasing with Locale.US keeps the comparison independent of the device language.
        scheme = scheme.toLowerCase(Locale.US);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return isDomainOrSubdomain(host, "sdk-vendor.example")
            || isDomainOrSubdomain(host, "partner-site.example");
    }

    /**
     * check whether the host is the domain or one of its subdomains.
     * @param host host
     * @param domain domain
     * @return true if the host belongs to the domain
     */
    private static boolean isDomainOrSubdomain(String host, String domain) {
        // Requiring the leading dot means "shop.d.example" matches the domain "d.example", but
        // "xd.example" does not.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkIntent(intent);
    }

    /**
     * enable cookies and the progress indicator.
     */
    protected void init() {
        // The cookie sync manager is created and cookies are enabled before any page loads, so
        // session cookies are kept for the web view.
        CookieSyncManager.createInstance(getApplication());
        CookieManager.getInstance().setAcceptCookie(true);
        // The indeterminate progress indicator requested here is the one Wcc turns on and off as
        // pages load.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarVisibility(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * close the activity with the given result.
     * @param result result
     */
    protected void close(int result) {
        // The handler's message code becomes the activity result that the caller receives.
        setResult(result);
        finish();
    }

    /**
     * create an instance of chrome client.
     */
    protected void setUp() {
        if (getWebView() != null) {
            getWebView().setWebChromeClient(new Wcc());
        }
    }

    /**
     * get an instance of webview.
     * @return webview instance
     */
    protected WebView getWebView() {
        return kwebview;
    }

    /**
     * 課金ダイアログを表示します.
     */
    private void openBillingDialog() {
        Kiwi k = new Kiwi(getApplicationContext());
        // A new Kiwi is built from the application context on each call, so billing does not
        // depend on this activity's lifetime.
        k.openKiwiAppForBilling(BrowserActivity.this, null);
    }

    /**
     * load the url in the webview.
     * @param url url
     */
    public void loadUrl(String url) {
        if (getWebView() != null) {
            getWebView().loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * ChromeClient.
     */
    private class Wcc extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The indicator shows for every progress value below 100 and hides once the page is
            // fully loaded.
            if (progress == 100) {
                setProgressBarIndeterminateVisibility(false);
            } else {
                setProgressBarIndeterminateVisibility(true);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            setTitle(title);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Kiwi.debug(message);
            // The alert is confirmed without showing a dialog, so the page's script continues at
            // once and the message only reaches the debug log.
            result.confirm();
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super means the activity starts no back action of its
        // own. The web view's own key handling decides between going back and closing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Only the timeout id builds a dialog; any other id returns null. Its button just
        // dismisses, and the page stays as it was.
        if (id == DIALOG_WEBVIEW_TIMEOUT) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                .setMessage(getString(ContextUtils.getResString(getApplicationContext(), "webview_timeout")))
                .setCancelable(false)
                .setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            dialog = builder.create();
        }
        return dialog;
    }
}
