/*
 * Shows web content in a full-screen activity and closes or warns when the page layer reports a
 * status. onCreate must run init before setContentView, builds a KiwiWebViewLayout around a
 * WebViewHandler, then loads the URI carried by the launching intent. The handler is passed down
 * to KiwiWebView and its KiwiWebViewClient, which post status messages back to it. WebViewHandler
 * turns a closing status into a finished activity and a load timeout into a modal dialog. Later
 * intents delivered to a running instance load their URI into the same view through onNewIntent.
 */
package jp.draviria.unity.plugin;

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

import java.lang.ref.WeakReference;

import jp.draviria.android.sdk.Kiwi;

public class BrowserActivity extends Activity {
    private final static int DIALOG_WEBVIEW_TIMEOUT = 1;
    /**
     * Set once in onCreate from the layout; every other method reaches it through getWebView,
     * which subclasses may override.
     */
    protected KiwiWebView kwebview = null;

    protected final int color = Color.rgb(180, 212, 0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because init requests a window feature and Android
        // rejects feature requests once content has been added.
        init();

        // The handler binds to the main thread's looper here, so status callbacks always run on
        // the UI thread.
        Handler handler = new WebViewHandler(this);
        KiwiWebViewLayout kwvl = new KiwiWebViewLayout(this, handler, true, true,
                true);
        setContentView(kwvl);
        kwebview = (KiwiWebView) kwvl.getWebView();
        // Restores back/forward history after a configuration change; a fresh start skips this and
        // relies on the intent URI alone.
        if (savedInstanceState != null) {
            kwebview.restoreState(savedInstanceState);
        }
        setUp();

        checkIntent(getIntent());
    }

    /**
     * Loads nothing when the intent is null or has no data URI, leaving the view blank.
     */
    private void checkIntent(Intent intent) {
        if (intent != null) {
            Uri url = intent.getData();
            if (url != null) {
                loadUrl(url.toString());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        checkIntent(intent);
    }

    /**
     * Enables cookies process-wide through CookieSyncManager and CookieManager before any page
     * loads.
     */
    protected void init() {
        CookieSyncManager.createInstance(getApplication());
        CookieManager.getInstance().setAcceptCookie(true);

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
     * The result code is whatever status value the caller passes; WebViewHandler passes
     * Kiwi.BROWSER_STATUS_CLOSING.
     */
    protected void close(int result) {
        setResult(result);

        finish();
    }

    /**
     * Replaces any chrome client on the view with Wcc, which drives the title and the progress
     * spinner.
     */
    protected void setUp() {

        if (getWebView() != null) {
            getWebView().setWebChromeClient(new Wcc());
        }

    }

    protected WebView getWebView() {
        return kwebview;
    }

    /**
     * Silently does nothing if the view has not been created yet.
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
     * Returning false for back without calling the superclass skips the default back handling that
     * would finish the activity. KiwiWebView gets the key first when it has focus and runs its own
     * history or close logic.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // ハードウェアの「戻る」ボタン操作を無視
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    };

    /**
     * Only DIALOG_WEBVIEW_TIMEOUT builds a dialog; any other id returns null. The message is
     * looked up by resource name at runtime, and the button only dismisses, so the activity stays
     * open after a timeout.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alertDialog = null;

        switch (id) {
            case DIALOG_WEBVIEW_TIMEOUT:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(getResources().getIdentifier("webview_timeout", "string", getPackageName())))
                        .setCancelable(false)
                        .setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();
                            }
                        });

                alertDialog = builder.create();
                break;
        }

        return alertDialog;
    }

    /**
     * Holds the activity weakly so queued messages cannot keep a destroyed activity alive;
     * messages arriving after it is collected are dropped.
     */
    private static class WebViewHandler extends Handler {
        private WeakReference<BrowserActivity> activity = null;

        public WebViewHandler(BrowserActivity activity) {
            super();
            this.activity = new WeakReference<BrowserActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.activity.get() == null) {
                return;
            }

            // Only the closing and timeout statuses act; page-started, page-finished and error
            // statuses are ignored here.
            if (msg.what == Kiwi.BROWSER_STATUS_CLOSING) {
                this.activity.get().close(msg.what);
            } else if (msg.what == Kiwi.BROWSER_STATUS_LOAD_TIMEOUT) {
                this.activity.get().showDialog(DIALOG_WEBVIEW_TIMEOUT);
            }
        }

    }

    private class Wcc extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Spinner stays visible for any value below 100, so it shows from the first progress
            // report until the page completes.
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
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            // Confirms every JavaScript alert at once and returns true, so no alert is shown and
            // the script continues immediately.
            result.confirm();

            return true;
        }
    }

}
