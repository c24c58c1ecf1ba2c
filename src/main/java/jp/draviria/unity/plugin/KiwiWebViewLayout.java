/*
 * Builds the browser screen as a vertical LinearLayout: a KiwiWebView taking all free space above
 * a navigation bar inflated from the app's navbar layout. The bar's back, forward, refresh and
 * close images call the matching KiwiWebView methods on touch release, and resources are resolved
 * by name at runtime through the static getRes helpers. The web view's back-key flag is kept equal
 * to the back button's visibility, so a hidden back button also disables the hardware back key. On
 * each measure pass the layout compares its height with the screen to guess whether the soft
 * keyboard is open, and hides the bar while it is.
 */
package jp.draviria.unity.plugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class KiwiWebViewLayout extends LinearLayout {
    /**
     * Created by this layout itself, never inflated from XML.
     */
    KiwiWebView kwv;
    View nav;

    /**
     * Recomputed on every measure pass; true while the keyboard is judged to be showing.
     */
    boolean isIMEon = false;
    boolean isBackEnabled = true;

    /**
     * Reused on each measure pass so onMeasure does not allocate.
     */
    private Rect rect = new Rect();

    public KiwiWebViewLayout(Context _context, Handler _handler) {
        this(_context, _handler, true, true, true);
    }

    public KiwiWebViewLayout(Context _context, AttributeSet _attributeSet) {
        // XML inflation passes no handler, so the web view sends no status until setWebViewHandler
        // is called.
        this(_context, _attributeSet, null, true, true, true);
    }

    public KiwiWebViewLayout(Context _context, Handler _handler,
                             boolean back, boolean forward, boolean refresh) {
        this(_context, null, _handler, back, forward, refresh);
    }

    public KiwiWebViewLayout(Context _context, AttributeSet _attributeSet,
                             Handler _handler, boolean back, boolean forward, boolean refresh) {
        super(_context, _attributeSet);

        // Attributes are read with a null namespace under the names nabvar_back, nabvar_forward
        // and nabvar_refresh; when an attribute is missing, the argument value is kept.
        if (_attributeSet != null) {
            back =
                    _attributeSet
                            .getAttributeBooleanValue(null, "nabvar_back", back);
            forward =
                    _attributeSet.getAttributeBooleanValue(null,
                            "nabvar_forward", forward);
            refresh =
                    _attributeSet.getAttributeBooleanValue(null,
                            "nabvar_refresh", refresh);
        }

        kwv = new KiwiWebView(_context);
        // Called after the view exists so its client is rebuilt with this handler.
        kwv.setHandler(_handler);

        nav = getNavBar(_context, kwv, back, forward, refresh);

        setBackgroundColor(Color.BLACK);

        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        // With weight sum 1 and the web view's weight 1, the web view gets all height left after
        // the bar's wrap_content height.
        setWeightSum(1.0F);
        setGravity(Gravity.FILL_VERTICAL);
        setOrientation(LinearLayout.VERTICAL);

        this.addView(kwv, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT, 1.0F));
        this.addView(nav, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // Must run after nav is built, because it reads the back button's visibility from it.
        setBackEnabled();
    }

    public void setWebViewHandler(Handler _handler) {
        if (kwv != null) {
            kwv.setHandler(_handler);
        }
    }

    public void setBackButtonVisibility(boolean _show) {
        setButtonVisibility(getResId(getContext(), "navbar_back"), _show);
        // Only back needs a resync, since forward and refresh have no matching key flag.
        setBackEnabled();
    }

    public void setForwardButtonVisibility(boolean _show) {
        setButtonVisibility(getResId(getContext(), "navbar_forward"), _show);
    }

    public void setRefreshButtonVisibility(boolean _show) {
        setButtonVisibility(getResId(getContext(), "navbar_refresh"), _show);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden button gives its space to the others; an id not
     * found in the bar changes nothing.
     */
    private void setButtonVisibility(int _id, boolean _show) {
        if (nav != null) {
            View button = nav.findViewById(_id);
            if (button != null) {
                button.setVisibility(_show ? View.VISIBLE : View.GONE);
                nav.invalidate();
            }
        }
    }

    private int getButtonVisibility(int _id) {
        // Reported as GONE when there is no bar, which turns the back key off.
        int ret = View.GONE;
        if (nav != null) {
            View button = nav.findViewById(_id);
            ret = button.getVisibility();
        }

        return ret;
    }

    private void setBackEnabled() {
        kwv
                .setBackKeyEnabled(getButtonVisibility(getResId(getContext(),
                        "navbar_back")) == View.VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Requires the context to be an Activity; any other context makes this cast fail.
        Activity activity = (Activity) this.getContext();

        // IME検知のために必要 高さ情報を取得
        activity.getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        int screenHeight =
                activity.getWindowManager().getDefaultDisplay().getHeight();

        // The keyboard is assumed open when the view uses under 3/4 of the height below the status
        // bar. For example, with a 1920 screen and a 72 status bar there are 1848 pixels, the
        // cutoff is 1386, a height of 1000 hides the bar and 1800 shows it.
        isIMEon = (float) viewHeight / (screenHeight - statusBarHeight) < 3.0 / 4.0;

        if (isIMEon) {
            nav.setVisibility(View.GONE);
        } else {
            nav.setVisibility(View.VISIBLE);
        }
        // Visibility is set before measuring so this same pass already counts the bar in or out.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public WebView getWebView() {
        return kwv;
    }

    public View getNavBar() {
        return nav;
    }

    /**
     * The navbar layout must contain navbar_back, navbar_forward, navbar_refresh and navbar_close,
     * and each must be an ImageView because the listeners cast to it.
     */
    public static View getNavBar(final Context _context, final KiwiWebView kwebview,
                                 boolean back, boolean forward, boolean refresh) {
        View navbar = View.inflate(_context,
                getResLayout(_context, "navbar"), null);

        navbar.setBackgroundColor(Color.BLACK);

        View bck = navbar.findViewById(getResId(_context, "navbar_back"));
        View fwd = navbar.findViewById(getResId(_context, "navbar_forward"));
        View rfr = navbar.findViewById(getResId(_context, "navbar_refresh"));
        View cls = navbar.findViewById(getResId(_context, "navbar_close"));

        bck.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press shows a dark gray background and the selected image; release restores
                // black and the unselected image, then runs the action.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(Color.DKGRAY);
                    ((ImageView) v).setImageResource(getResDrawable(_context, "ic_tab_prev_selected"));
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.BLACK);
                    ((ImageView) v).setImageResource(getResDrawable(_context, "ic_tab_prev_unselected"));
                    kwebview.back();
                }

                // Returning true consumes every touch event, so click listeners on these views
                // never fire.
                return true;
            }
        });

        // Hidden after the listener is attached, so showing the button later needs no rewiring.
        if (!back) {
            bck.setVisibility(View.GONE);
        }

        fwd.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(Color.DKGRAY);
                    ((ImageView) v).setImageResource(getResDrawable(_context, "ic_tab_next_selected"));
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.BLACK);
                    ((ImageView) v).setImageResource(getResDrawable(_context, "ic_tab_next_unselected"));
                    // Does nothing when there is no forward history.
                    kwebview.forward();
                }

                return true;
            }
        });

        if (!forward) {
            fwd.setVisibility(View.GONE);
        }

        rfr.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(Color.DKGRAY);
                    ((ImageView) v).setImageResource(getResDrawable(_context, "ic_tab_reload_selected"));
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.BLACK);
                    ((ImageView) v).setImageResource(getResDrawable(_context, "ic_tab_reload_unselected"));
                    kwebview.refresh();
                }

                return true;
            }
        });

        if (!refresh) {
            rfr.setVisibility(View.GONE);
        }

        // The close button has no visibility flag and is always shown.
        cls.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(Color.DKGRAY);
                    ((ImageView) v).setImageResource(getResDrawable(_context, "ic_tab_game_selected"));
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.BLACK);
                    ((ImageView) v).setImageResource(getResDrawable(_context, "ic_tab_game_unselected"));
                    // Sends the closing status through the web view's handler, or does nothing if
                    // no handler is set.
                    kwebview.close();
                }

                return true;
            }
        });

        return navbar;
    }

    /**
     * Looks names up in the running app's package; Resources.getIdentifier returns 0 when no
     * resource has that name.
     */
    public static int getResId(Context _context, String _name) {
        return _context.getResources().getIdentifier(_name, "id",
                _context.getPackageName());
    }

    public static int getResDrawable(Context _context, String _name) {
        return _context.getResources().getIdentifier(_name,
                "drawable", _context.getPackageName());
    }

    public static int getResLayout(Context _context, String _name) {
        return _context.getResources().getIdentifier(_name,
                "layout", _context.getPackageName());
    }

}
