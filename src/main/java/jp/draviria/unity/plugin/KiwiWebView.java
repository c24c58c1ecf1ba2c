/*
 * Configures a JavaScript-enabled WebView and turns navigation commands into history moves or a
 * request to close the host. Constructors call setUp while handler is still null, so a later
 * setHandler call must run setUp again to give the KiwiWebViewClient a handler. Close requests go
 * out as a Kiwi.BROWSER_STATUS_CLOSING message and are dropped when no handler is set. The
 * no-argument commands obey the back-key flag set by KiwiWebViewLayout; the Handler-taking
 * variants report completion to the caller's own handler instead.
 */
package jp.draviria.unity.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.draviria.android.sdk.Kiwi;

public class KiwiWebView extends WebView {
    private Handler handler;
    /**
     * Mirrors whether the navigation bar's back button is visible; KiwiWebViewLayout keeps it in
     * sync.
     */
    private boolean isBackKeyEnabled;

    public KiwiWebView(Context context) {
        super(context);
        isBackKeyEnabled = true;
        setUp();
    }

    public KiwiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isBackKeyEnabled = true;
        setUp();
    }

    public KiwiWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        isBackKeyEnabled = true;
        setUp();
    }

    public void setHandler(Handler _handler) {
        handler = _handler;
        // Rebuilds the web view client so it captures the new handler; without this, status
        // messages would still go to the old or null handler.
        setUp();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            // Consumes back through back() yet returns false, so the key also reaches the
            // activity, which ignores it.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * At the first history entry back turns into a close request; when disabled, back does nothing
     * at all.
     */
    public void back() {
        if (isBackKeyEnabled) { // 「戻る」ボタンが表示されていれば動作
            if (canGoBack()) {
                goBack();
            } else {
                close();
            }
        }
    }

    public void forward() {
        if (canGoForward()) {
            goForward();
        }
    }

    public void refresh() {
        reload();
    }

    public void close() {
        send(handler, Kiwi.BROWSER_STATUS_CLOSING);
    }

    /**
     * Ignores the back-key flag. After a history move it sends an empty message with what 1; with
     * no history it sends the closing status instead, so the caller hears exactly one of the two.
     */
    public void back(Handler _handler) {
        if (canGoBack()) {
            goBack();
            _handler.sendEmptyMessage(1);
        } else {
            close(_handler);
        }
    }

    public void forward(Handler _handler) {
        if (canGoForward()) {
            goForward();
        }
        // Sent even when there is no forward history, so the caller always gets a reply.
        _handler.sendEmptyMessage(1);
    }

    public void refresh(Handler _handler) {
        reload();
        _handler.sendEmptyMessage(1);
    }

    public void close(Handler _handler) {
        send(_handler, Kiwi.BROWSER_STATUS_CLOSING);
    }

    @SuppressLint("SetJavaScriptEnabled")
	public void setUp() {
        setScrollbarFadingEnabled(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setVerticalScrollbarOverlay(true);
        // A new client is created on every call, so the latest handler replaces the previous one.
        setWebViewClient(new KiwiWebViewClient(handler));
        WebSettings ws = getSettings();
        ws.setDatabaseEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        ws.setPluginState(WebSettings.PluginState.ON);
    }

    public void setBackKeyEnabled(boolean isBackKeyEnabled) {
        this.isBackKeyEnabled = isBackKeyEnabled;
    }

    /**
     * A null handler drops the message, so close has no effect until setHandler has been called.
     */
    private static void send(Handler handler, int what) {
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, what));
        }
    }

}
