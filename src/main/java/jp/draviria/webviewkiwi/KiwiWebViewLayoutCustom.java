/*
 * Builds a full-size vertical layout that puts a custom web view above a navigation bar obtained
 * from Kiwi.getNavBar, with the web view taking all height the bar leaves free. Every constructor
 * funnels into the six-argument one. Visibility setters find buttons in the bar by resource name.
 * Hiding or showing the back button also switches the web view's back-key handling. On each
 * measure pass the layout compares its offered height with the usable screen height to guess
 * whether the soft keyboard is open, and hides the bar while it is.
 */
package jp.draviria.webviewkiwi;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.android.sdk.util.ContextUtils;

/**
 * <p>WebView with navigation bar (Back, Forward and Refresh button)</p>
 */
public class KiwiWebViewLayoutCustom extends LinearLayout {

    KiwiWebViewCustom kwv;
    View nav;
    boolean isIMEon = false;
    boolean isBackEnabled = true;

    private Rect rect = new Rect();

    public KiwiWebViewLayoutCustom(final Context _context, final AttributeSet _attributeSet, final Handler _handler, boolean isBackVisible, boolean isForwardVisible, boolean isRefreshVisible)
    {
        super(_context, _attributeSet);

        // The attributes are read with no namespace, and any value present replaces the flag
        // passed in, so the arguments act only as defaults.
        if (_attributeSet != null) {
            isBackVisible = _attributeSet.getAttributeBooleanValue(null, "nabvar_back", isBackVisible);
            isForwardVisible = _attributeSet.getAttributeBooleanValue(null, "nabvar_forward", isForwardVisible);
            isRefreshVisible = _attributeSet.getAttributeBooleanValue(null, "nabvar_refresh", isRefreshVisible);
        }

        kwv = new KiwiWebViewCustom(_context);
        kwv.setHandler(_handler);
        nav = Kiwi.getNavBar(_context, kwv, isBackVisible, isForwardVisible, isRefreshVisible);

        this.setBackgroundColor(Color.BLACK);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.setWeightSum(1.0f);
        this.setGravity(Gravity.FILL_VERTICAL);
        this.setOrientation(LinearLayout.VERTICAL);

        // Weight 1.0 against the weight sum of 1.0 lets the web view claim whatever height the
        // wrap-content bar below it does not use.
        this.addView(kwv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
        this.addView(nav, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Runs after the bar exists so the web view's back key starts out matching the back
        // button's initial visibility.
        setBackEnabled();
    }


    /**
     * <p>Kiwi web view layout</p>
     */
    public KiwiWebViewLayoutCustom(final Context _context, final AttributeSet _attributeSet)
    {
        this(_context, _attributeSet, null, true, true, true);
    }


    /**
     * <p>Kiwi web view layout</p>
     */
    public KiwiWebViewLayoutCustom(final Context _context, final Handler _handler) {
        this(_context, _handler, true, true, true);
    }


    /**
     * <p>Kiwi web view layout</p>
     * @param isBackVisible visibility of the back button
     * @param isForwardVisible visibility of the forward button
     * @param isRefreshVisible visibility of the refresh button
     */
    public KiwiWebViewLayoutCustom(final Context _context, final Handler _handler, boolean isBackVisible, boolean isForwardVisible, boolean isRefreshVisible)
    {
        this(_context, null, _handler, isBackVisible, isForwardVisible, isRefreshVisible);
    }

    /**
     * <p>Set handler to handle events from the kiwi web view</p>
     */
    public void setWebViewHandler(final Handler _handler)
    {
        if( kwv != null )
            kwv.setHandler(_handler);
    }

    /**
     * <p>Set back button visibility</p>
     */
    public void setBackButtonVisibility(boolean _show)
    {
        setButtonVisibility(ContextUtils.getResId(getContext(), "navbar_back"), _show);
        // Re-syncs the back key so a hidden back button also disables back navigation through the
        // key.
        setBackEnabled();
    }

    /**
     * <p>Set forward button visibility</p>
     */
    public void setForwardButtonVisibility(boolean _show)
    {
        setButtonVisibility(ContextUtils.getResId(getContext(), "navbar_forward"), _show);
    }

    /**
     * <p>Set refresh button visibility</p>
     */
    public void setRefreshButtonVisibility(boolean _show)
    {
        setButtonVisibility(ContextUtils.getResId(getContext(), "navbar_refresh"), _show);
    }

    private void setButtonVisibility(int _id, boolean _show)
    {
        View button;
        // When the bar is missing or has no view with that id, the call does nothing.
        if( nav != null && (button = nav.findViewById(_id)) != null ) {
            button.setVisibility(_show ? VISIBLE : GONE);
            nav.invalidate();
        }
    }

    private int getButtonVisibility(int _id)
    {
        // Without a bar this reports GONE, which leaves the back key disabled.
        return nav != null ? nav.findViewById(_id).getVisibility() : GONE;
    }

    private void setBackEnabled() {
        kwv.setBackKeyEnabled(
            getButtonVisibility(ContextUtils.getResId(getContext(), "navbar_back")) == VISIBLE);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The context must be an Activity, since the window and window manager are reached through
        // it.
        Activity activity = (Activity) getContext();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // The top of the visible frame is taken as the status bar height.
        int statusBarHeight = rect.top;
        int screenHeight = getScreenHeight();
        // the soft keyboard is assumed to be shown when the view takes less than 75% of the usable height
        float ratio = (float)heightSize / (screenHeight - statusBarHeight);
        isIMEon = (ratio < 0.75f);

        if(isIMEon){
            nav.setVisibility(GONE);
        }else {
            nav.setVisibility(VISIBLE);
        }

        // Bar visibility is set before the parent measures, so a hidden bar takes no room in this
        // same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int getScreenHeight() {

        // Display.getSize is only called on API 13 and later; older versions fall back to the
        // deprecated getHeight.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ?
                getScreenHeightApiLevelOver13() :
                getScreenHeightApiLevelUnder13();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private int getScreenHeightApiLevelOver13() {
        Activity activity = (Activity) getContext();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    @SuppressWarnings("deprecation")
    private int getScreenHeightApiLevelUnder13() {
        Activity activity = (Activity) getContext();
        return activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    public WebView getWebView()
    {
        // Hands out the inner custom web view so callers can load pages and configure it directly.
        return kwv;
    }

    public View getNavBar()
    {
        return nav;
    }
}
