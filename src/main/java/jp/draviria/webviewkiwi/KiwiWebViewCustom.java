/*
 * A KiwiWebView whose back action does nothing while the first-page flag is set, which it is by
 * default until SetFirst(false). Close requests post Kiwi.BROWSER_STATUS_CLOSING to the handler
 * given in setHandler, keeping a copy of that handler while still passing it to the parent.
 */
package jp.draviria.webviewkiwi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.android.sdk.view.KiwiWebView;

public class KiwiWebViewCustom extends KiwiWebView {

	private Handler mHandler;
	private boolean mIsFirst = true;
	
	public KiwiWebViewCustom(Context context) {
		super(context);
	}

	public KiwiWebViewCustom(Context context, AttributeSet attrs ) {
		super(context, attrs);
	}

	public KiwiWebViewCustom(Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs , defStyle);
	}

	@Override
	public void setHandler ( Handler _handler ) {
		mHandler = _handler;
		super.setHandler(_handler);
	}
	
	/* override back press. */
	@Override
	public void back() {
		// While mIsFirst is true, back presses are dropped rather than passed to the parent.
		if ( !mIsFirst ) {
			super.back();
		}
	}
	
	/* override close demand. */
	@Override
	public void close() {
		// Sends the closing message instead of the parent's close; nothing happens when no handler is set.
		send ( mHandler, Kiwi.BROWSER_STATUS_CLOSING );
	}
	
	private static void send ( Handler handler, int what ) {
		if (handler != null) {
			// Message.obtain takes a pooled message with the handler as its target; the message is
			// handled later on the handler's thread.
			handler.sendMessage(Message.obtain(handler, what) );
		}
	}
	
	public void SetFirst ( boolean enable ) {
		mIsFirst = enable;
	}
}
