/*
 * Controls navigation in a WebView. shouldOverrideUrlLoading leaves http and https pages to the
 * view and sends any other scheme to whichever app handles it. onPageFinished and onReceivedError
 * log the event and forward it to the listener given through setmWebViewListener. The listener is
 * optional; without one, only the debug log records page events.
 */
package jp.valdelix.sdk.reward.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.valdelix.sdk.reward.core.RewardNetwork;

/**
 * The list screen's WebViewClient: pages load in the view and are reported to the listener; links
 * that are not http(s) (a store page of a listed app) are handed to the activity as ACTION_VIEW.
 */
public class RewardWebViewClient extends WebViewClient {
	
	private Activity mActivity;
	private RewardNetwork.WebViewListener mWebViewListener;
	
	public RewardWebViewClient(Activity activity) {
		mActivity = activity;
	}
	
	public void setmWebViewListener(RewardNetwork.WebViewListener listener) {
		mWebViewListener = listener;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("http:") || url.startsWith("https:")) {
			// Returning false lets the WebView load the page itself.
			return false;
		}
		try {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			RewardNetwork.debug("### no activity for " + url);
		}
		return true;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		RewardNetwork.debug("### onPageFinished ### " + url);
		if (mWebViewListener != null) {
			mWebViewListener.OnPageFinished(url);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// super runs first, then the listener gets the code, the description and the failing URL
		// unchanged.
		super.onReceivedError(view, errorCode, description, failingUrl);
		RewardNetwork.debug("### onReceivedError ### " + errorCode + " " + failingUrl);
		if (mWebViewListener != null) {
			mWebViewListener.OnPageFailed(errorCode, description, failingUrl);
		}
	}
}
