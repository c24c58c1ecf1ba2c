/*
 * A WebView set up for SDK pages that turns the back key into history navigation or a close
 * notice. Every constructor calls setUp, which configures the scroll bars, installs a
 * KiwiWebViewClient bound to the current handler, and enables JavaScript, DOM storage and
 * databases. setHandler stores a new Handler and calls setUp again so that the client posts to it.
 * When back finds no history, close sends BROWSER_STATUS_CLOSING and asks Kiwi to start a session
 * if logged out, both through that same handler.
 */
package jp.draviria.android.sdk.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.android.sdk.util.ConnectionUtils;

/**
 * webview for supported Kiwi.
 */
public class KiwiWebView extends WebView {

    /** targetHandler. */
    private Handler handler;
    /** 戻るキー有効フラグ */
    private boolean isBackKeyEnabled = true;
    /** 戻るキーで履歴を戻ったかどうか */
    private boolean wentBack = false;

    /**
     * Constructor.
     * @param context context
     */
    public KiwiWebView(Context context) {
        super(context);
        setUp();
    }

    /**
     * Constructor.
     * @param context context
     * @param attrs layout descripted attribute
     */
    public KiwiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    /**
     * Constructor.
     * @param context context
     * @param attrs layout descripted attribute
     * @param defStyle style of the context
     */
    public KiwiWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp();
    }

    /**
     * _handler.
     * @param _handler handler of kiwiwebview
     */
    public void setHandler(Handler _handler) {
        this.handler = _handler;
        // setUp runs again because the client created by the constructors captured a null handler;
        // the new client takes this one.
        setUp();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Reset before each press so that a true left over from an earlier press cannot mark
            // this one as handled.
            wentBack = false;
            back();
            if (wentBack) {
                // 履歴を戻ったときは処理済みとし、Activity には渡さない
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        // Reached when back is disabled or when it led to close. The key is then reported as
        // unhandled and goes on to the activity.
        return false;
    }

    /**
     * back key.
     */
    public void back() {
        // While back is disabled the press does nothing: no history step and no close.
        if (isBackKeyEnabled) {
            if (canGoBack()) {
                goBack();
                wentBack = true;
            } else {
                close();
            }
        }
    }

    /**
     * forward key.
     */
    public void forward() {
        if (canGoForward()) {
            goForward();
        }
    }

    /**
     * refresh key.
     */
    public void refresh() {
        reload();
    }

    /**
     * close the webview.
     */
    public void close() {
        // notify the handler that the webview is closing
        send(this.handler, Kiwi.BROWSER_STATUS_CLOSING);

        Kiwi k = new Kiwi(this.getContext());
        // The same handler gets the closing notice and any messages from the session start, so a
        // view without a handler does neither silently.
        k.startSessionIfLogout(this.handler);
    }

    /**
     * setting of the webview.
     */
    public void setUp() {
        setScrollbarFadingEnabled(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setVerticalScrollbarOverlay(true);
        // Each call builds a new client, so the handler it posts to is whatever this.handler holds
        // at the time of the call.
        setWebViewClient(new KiwiWebViewClient(this.handler));

        WebSettings ws = getSettings();
        // データベース使用可能にする
        ws.setDatabaseEnabled(true);
        // DOMストレージ使用可能にする
        ws.setDomStorageEnabled(true);
        // JavaScript使用可能にする
        ws.setJavaScriptEnabled(true);
        // JavaScriptからの新規Window展開可能にする
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        ws.setPluginsEnabled(true);
        ws.setUserAgentString(ConnectionUtils.getUserAgent());
    }

    /**
     * 戻るキー有効フラグをセットします.
     * @param isBackKeyEnabled 戻るキーを有効にする場合は true
     */
    public void setBackKeyEnabled(boolean isBackKeyEnabled) {
        this.isBackKeyEnabled = isBackKeyEnabled;
    }

    /**
     * send message.
     * @param handler handler
     * @param what what
     */
    private static void send(Handler handler, int what) {
        // With no handler set, the notice is dropped instead of failing.
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, what));
        }
    }

}
