/*
 * A full-height vertical LinearLayout that stacks a KiwiWebView above a navigation bar built by
 * Kiwi.getNavBar. The web view has weight 1 and the bar wraps its content, so the page takes
 * whatever height the bar leaves. Each pass through onMeasure compares the offered height with the
 * usable screen height and hides the bar when the area has shrunk a lot, taken as the soft
 * keyboard being up. Whether the web view reacts to the back key follows the back button's
 * visibility, via setBackEnabled, after construction and after each call to
 * setBackButtonVisibility.
 */
package jp.draviria.android.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.android.sdk.util.ContextUtils;

/**
 * キウイ用WebViewとナビゲーションバーをまとめたクラス
 *
 */
public class KiwiWebViewLayout extends LinearLayout {
	boolean isIMEon = false;
	KiwiWebView kwv;
	View nav;
	boolean isBackEnabled = true;
	/**
	 * Reused by every onMeasure call as the out-parameter of getWindowVisibleDisplayFrame, so
	 * measuring allocates no new Rect.
	 */
	private Rect rect = new Rect();

	public KiwiWebViewLayout(Context _context, Handler _handler, boolean back, boolean forward, boolean refresh) {
		this(_context, null, _handler, back, forward, refresh);
	}

	public KiwiWebViewLayout(Context _context, Handler _handler) {
		this(_context, _handler, true, true, true);
	}

	public KiwiWebViewLayout(Context _context, AttributeSet _attributeSet) {
		this(_context, _attributeSet, null, true, true, true);
	}

	public KiwiWebViewLayout(Context _context, AttributeSet _attributeSet, Handler _handler, boolean back, boolean forward, boolean refresh) {
		super(_context, _attributeSet);

		// XML attributes are read with a null namespace and override the constructor's flags,
		// keeping each flag's passed value as the default when its attribute is absent.
		if (_attributeSet != null)
		{
			back = _attributeSet.getAttributeBooleanValue(null, "nabvar_back", back);
			forward = _attributeSet.getAttributeBooleanValue(null, "nabvar_forward", forward);
			refresh = _attributeSet.getAttributeBooleanValue(null, "nabvar_refresh", refresh);
		}

		// The web view is created here whether or not a handler is given; with the AttributeSet
		// constructor the handler is null until setWebViewHandler supplies one.
		kwv = new KiwiWebView(_context);
		kwv.setHandler(_handler);
		nav = Kiwi.getNavBar(_context, kwv, back, forward, refresh);

		setBackgroundColor(Color.BLACK);
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setWeightSum(1f);
		setGravity(android.view.Gravity.FILL_VERTICAL);
		setOrientation(LinearLayout.VERTICAL);

		// Weight 1 against the weight sum of 1 lets the web view take all height the bar does not
		// use.
		addView(kwv, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));

		addView(nav, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// Runs last because it looks up the back button inside nav, which only exists once
		// getNavBar has returned.
		setBackEnabled();
	}

	public void setWebViewHandler(Handler _handler) {
		if (kwv != null) {
			kwv.setHandler(_handler);
		}
	}

	/**
	 * ナビゲーションバーのバックボタンの表示・非表示を切り替える
	 */
	public void setBackButtonVisibility(boolean _show) {
		// Button ids are looked up by resource name at run time, so a navbar layout without that
		// id leaves the button untouched.
		setButtonVisibility(ContextUtils.getResId(getContext(), "navbar_back"), _show);
		// Re-syncs the web view's back-key handling so a hidden back button also stops the back
		// key.
		setBackEnabled();
	}

	/**
	 * ナビゲーションバーのフォワードボタンの表示・非表示を切り替える
	 */
	public void setForwardButtonVisibility(boolean _show) {
		setButtonVisibility(ContextUtils.getResId(getContext(), "navbar_forward"), _show);
	}

	/**
	 * ナビゲーションバーのリフレッシュボタンの表示・非表示を切り替える
	 */
	public void setRefreshButtonVisibility(boolean _show) {
		setButtonVisibility(ContextUtils.getResId(getContext(), "navbar_refresh"), _show);
	}

	private void setButtonVisibility(int _id, boolean _show) {
		if (nav != null) {
			View button = nav.findViewById(_id);
			if (button != null) {
				// GONE rather than INVISIBLE, so the remaining buttons close up the space.
				button.setVisibility(_show ? View.VISIBLE : View.GONE);
				nav.invalidate();
			}
		}
	}

	private int getButtonVisibility(int _id) {
		if (nav != null) {
			View button = nav.findViewById(_id);
			return button.getVisibility();
		} else {
			return View.GONE;
		}
	}

	/**
	 * The back key is enabled only when the back button is VISIBLE; INVISIBLE and GONE both
	 * disable it.
	 */
	private void setBackEnabled() {
		kwv.setBackKeyEnabled(getButtonVisibility(ContextUtils.getResId(getContext(), "navbar_back")) == View.VISIBLE);
	}

	@Override
	protected void onMeasure(int wMeasureSpec,
			int hMeasureSpec) {
		int viewHeight = MeasureSpec.getSize(hMeasureSpec);

		Activity activity = (Activity) getContext();

		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int statusBarHeight = rect.top;
		int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();

		// Offered height as a fraction of screen height minus the status bar. For example, a 1280
		// px screen with a 50 px status bar gives 1230; an offered 700 px gives about 0.57 and the
		// bar is hidden, while 1180 px gives about 0.96 and it is shown.
		float rate = ((float) viewHeight) / (screenHeight - statusBarHeight);

		// 表示領域が大きく縮んでいればIMEが表示中とみなし、ナビゲーションバーを隠す
		if (rate < 0.75) {
			isIMEon = true;
		} else {
			isIMEon = false;
		}

		if (isIMEon) {
			nav.setVisibility(GONE);
		} else {
			nav.setVisibility(VISIBLE);
		}

		// The bar's visibility is set before the parent measures, so this same pass already lays
		// out without it.
		super.onMeasure(wMeasureSpec, hMeasureSpec);
	}

	public WebView getWebView() {
		return kwv;
	}

	public View getNavBar() {
		return nav;
	}
}
