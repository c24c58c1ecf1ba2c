package jp.draviria.webviewkiwi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.unity.plugin.KiwiWebViewClient;

public class KiwiWebViewClientCustom extends KiwiWebViewClient {

	public KiwiWebViewClientCustom(Handler handler) {
		super(handler);
	}

	// 証明書エラー：読み込みを中止してSSLエラーを通知
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		Log.d("KiwiWebViewClientCustom", error.toString());
		// Cancelling makes the WebView stop the load instead of proceeding past the bad
		// certificate.
		handler.cancel();
		this.handleMessage(37);
	}

	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url){
		Log.d(this.toString(), "shouldOverrideUrlLoading:" + view + "," + url);
		
        try {
		    // urlが「mailto:」で始まる時
		    if(url.startsWith("mailto:")) {
		        // Intentを生成してActivityを起動
		        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
		        view.getContext().startActivity(i);
		        return true;
		    }
		    // 自社定義のkiwiスキーム
		    else if (url.startsWith("kiwi://ext-app:80/")) {
		    	String extUrl = null;
		    	try {
		    		extUrl = URLDecoder.decode(url.substring(url.lastIndexOf('/') + 1), "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
		    	// extUrl stays null only if decoding threw; the link then falls through to the
		    	// domain check below.
		    	if (extUrl != null) {
		    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
		            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            view.getContext().startActivity(i);
		    		return true;
		    	}
		    }
		    
	        Context context = view.getContext();
	      
		    int id = view.getResources().getIdentifier("webviewlist", "array", context.getPackageName());
		    String[] webviewDomainList = context.getResources().getStringArray(id);
	        
		    boolean browserFlg = Kiwi.checkWebviewOrBrowser(url, webviewDomainList);
	        
		    //	ブラウザ判定：URL のホストがリストのドメイン（またはそのサブドメイン）でなければ外部ブラウザで開く
		    if (browserFlg) {
		        // Intentを生成してActivityを起動
		        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(i);
		        return true;
		    }

	        return super.shouldOverrideUrlLoading(view, url);
        }
        catch(ActivityNotFoundException e) {
        	Log.d(this.toString(), "", e);
        }
    	// Returning true here too keeps the WebView from loading a URL that no app could open.
    	return true;
    }
}
