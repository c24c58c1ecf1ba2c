/*
 * Full-screen activity that shows a reward page in a JavaScript-enabled WebView. onCreate reads
 * the URL, query values, listener and saved cookies from the launching intent, then fills missing
 * values from encrypted shared preferences. It then builds the request URL and loads it with a
 * region header. onPause writes current values back to those preferences, with the listener
 * Java-serialized and escaped to text, then tells the listener the page closed; onResume restores
 * blank fields. Preference keys and values are both encrypted strings, so each secret used to
 * write must match the one used to read.
 */
package jp.valdelix.sdk.reward.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.valdelix.sdk.reward.core.RewardNetwork;
import jp.valdelix.sdk.reward.util.ConnectionUtils;
import jp.valdelix.sdk.reward.util.EncryptionUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardWebViewActivity extends Activity {
	
	/**
	 * Delimiters for escaped bytes in the text form that serialize produces, for example [0A].
	 */
	private static final char OPEN_BRACKET  = '[';
    private static final char CLOSE_BRACKET = ']';
	private RewardNetwork.WebViewListener mWebViewListener;
	private SharedPreferences sharedPrefs;
	private String url = null;
	private String campaignId = null;
	private String inCompany = null;
	private String type = null;
	private String offset = null;
	private String limit = null;
	private String userAgent = null;
	/**
	 * Preference keys are computed when the activity instance is created; onPause writes under
	 * these same strings and restoreField reads under them.
	 */
	private String userAgentKey = EncryptionUtils.encryptAES128("userAgent0519", "userAgent");
	private String urlKey = EncryptionUtils.encryptAES128("url0519", "url");
	private String campaignIdKey = EncryptionUtils.encryptAES128("campaignId0519", "campaignId");
	private String inCompanyKey = EncryptionUtils.encryptAES128("inCompany0519", "inCompany");
	private String typeKey = EncryptionUtils.encryptAES128("type0519", "type");
	private String offsetKey = EncryptionUtils.encryptAES128("offset0519", "offset");
	private String limitKey = EncryptionUtils.encryptAES128("limit0519", "limit");
	private String listenerKey = EncryptionUtils.encryptAES128("listner0519", "listener");
	private String cookieKey = EncryptionUtils.encryptAES128("cookie0519", "cookie");

	@Override
	protected void onPause() {
		super.onPause();
		RewardNetwork.debug("### onPause ###");
		// Only non-null fields are written, so a null field leaves the earlier stored value in
		// place.
		SharedPreferences.Editor editor = sharedPrefs.edit();
		if(userAgent != null) {
			editor.putString(userAgentKey, EncryptionUtils.encryptAES128("userAgent0519",userAgent));
		}
		if(url != null) {
			editor.putString(urlKey, EncryptionUtils.encryptAES128("url0519", url));
		}
		if(campaignId != null) {
			editor.putString(campaignIdKey, EncryptionUtils.encryptAES128("campaignId0519", campaignId));
		}
		if(inCompany != null) {
			editor.putString(inCompanyKey, EncryptionUtils.encryptAES128("inCompany0519", inCompany));
		}
		if(type != null) {
			editor.putString(typeKey, EncryptionUtils.encryptAES128("type0519", type));
		}
		if(offset != null) {
			editor.putString(offsetKey, EncryptionUtils.encryptAES128("offset0519", offset));
		}
		if(limit != null) {
			editor.putString(limitKey, EncryptionUtils.encryptAES128("limit0519", limit));
		}
		// If the listener cannot be serialized, serialize throws a RuntimeException out of
		// onPause.
		if(mWebViewListener != null) {
			String encListener = serialize(mWebViewListener);
			editor.putString(listenerKey, EncryptionUtils.encryptAES128("listener0519", encListener));
		}
		// commit writes synchronously, so the saved state exists before OnClosed runs.
		editor.commit();

		if(mWebViewListener != null) {
			// OnClosed fires on every pause, not only when the activity finishes.
			mWebViewListener.OnClosed();
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		RewardNetwork.debug("### onResume ###");
		// Refills only blank fields, so values already held in memory survive a pause and resume.
		restoreField();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		RewardNetwork.debug("### onStop ###");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		RewardNetwork.debug("### onDestroy ###");
	}
	
	private void restoreField() {
		// Same preference file name as in onCreate, opened through the activity instead of the
		// application context.
		sharedPrefs = getSharedPreferences("RewardNetwork", Activity.MODE_PRIVATE);

		// Each field is read only if it is null or empty, so values from the intent take priority
		// over stored ones.
		if(userAgent == null || userAgent.equals("")) {
			String encUserAgent = sharedPrefs.getString(userAgentKey, null);
			if(encUserAgent != null) {
				userAgent = EncryptionUtils.decryptAES128("userAgent0519", encUserAgent);
			}
		}      

		if(url == null || url.equals("")) {
			String encUrl = sharedPrefs.getString(urlKey, null);
			if(encUrl != null ) {
				url = EncryptionUtils.decryptAES128("url0519", encUrl);
			}
		}

		if(campaignId == null || campaignId.equals("")) {
			String encCampaignId = sharedPrefs.getString(campaignIdKey, null);
			if(encCampaignId != null) {
				campaignId = EncryptionUtils.decryptAES128("campaignId0519", encCampaignId);
			}
		}

		if(inCompany == null || inCompany.equals("")) {
			String encInCompany = sharedPrefs.getString(inCompanyKey, null);
			if(encInCompany != null) {
				inCompany = EncryptionUtils.decryptAES128("inCompany0519", encInCompany);
			}
		}

		if(type == null || type.equals("")) {
			String encType = sharedPrefs.getString(typeKey, null);
			if(encType != null) {
				type = EncryptionUtils.decryptAES128("type0519", encType);
			}
		}

		if(offset == null || offset.equals("")) {
			String encOffset = sharedPrefs.getString(offsetKey, null);
			if(encOffset != null) {
				offset = EncryptionUtils.decryptAES128("offset0519", encOffset);
			}
		}

		if(limit == null || limit.equals("")) {
			String encLimit = sharedPrefs.getString(limitKey, null);
			if(encLimit != null) {
				limit = EncryptionUtils.decryptAES128("limit0519", encLimit);
			}
		}
		
		// The listener comes back by decrypting to the escaped text that serialize made and then
		// deserializing it; a failed deserialize leaves it null.
		if(mWebViewListener == null) {
			String encListener = sharedPrefs.getString(listenerKey, null);
			if(encListener != null) {
				String hexListener = EncryptionUtils.decryptAES128("listener0519", encListener);
				mWebViewListener = (RewardNetwork.WebViewListener) deserialize(hexListener);
			}
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RewardNetwork.debug("### onCreate ###");
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must be set before getFieldFromIntent, which reads the saved cookies from these
		// preferences.
		sharedPrefs = getApplicationContext().getSharedPreferences("RewardNetwork", Context.MODE_PRIVATE);
		// Cookie syncing starts before getFieldFromIntent restores cookies and calls sync.
		CookieSyncManager.createInstance(getApplication());
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();
		// Intent values are read first; restoreField then fills only the fields still null or
		// empty.
		getFieldFromIntent(getIntent());
		restoreField();		

		// Only non-null values become query parameters, in this fixed order; for example
		// campaignId "5" and limit "10" give url?campaign_id=5&limit=10.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		if(campaignId != null) {
			params.add(new BasicNameValuePair("campaign_id", campaignId));
		}
		if(inCompany != null) {
			params.add(new BasicNameValuePair("in_company", inCompany));
		}
		if(type != null) {
			params.add(new BasicNameValuePair("type", type));
		}
		if(offset != null) {
			params.add(new BasicNameValuePair("offset", offset));
		}
		if(limit != null) {
			params.add(new BasicNameValuePair("limit", limit));
		}

		// false means no cr or format parameters are added for the web page.
		StringBuilder sbUrl = ConnectionUtils.makeURL(url, false, params);
		Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
		// The default locale's country code, such as JP, or an empty string if the locale has
		// none.
		additionalHttpHeaders.put("X-Valdelix-Region", Locale.getDefault().getCountry());
		// create webview
		WebView webView = new WebView(this);
		LinearLayout.LayoutParams lp 
		= new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT
				);
		webView.setLayoutParams(lp);
		RewardWebViewClient wvc = new RewardWebViewClient(this);
		wvc.setmWebViewListener(mWebViewListener);
		webView.setWebViewClient(wvc);
		webView.setBackgroundColor(Color.BLACK);
		// On recreation the WebView's saved state is restored, and the URL below is still loaded
		// again afterwards.
		if(savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		WebSettings webSettings = webView.getSettings();
		// userAgent may be null when building it failed in getFieldFromIntent.
		webSettings.setUserAgentString(userAgent);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		setContentView(webView);
		webView.loadUrl(new String(sbUrl), additionalHttpHeaders);
	}

	/**
	 * Reads launch values from the intent and restores cookies for the URL's host. Stored cookies
	 * are one decrypted JSON object that maps a host to an array of cookie strings, for example
	 * {"h":["a=1","b=2"]}, and each string is set on that host. Any failure in the cookie step,
	 * such as a missing host entry or a null url, is printed and skipped, and the remaining extras
	 * are still read.
	 */
	private void getFieldFromIntent(Intent intent) {
		if(intent != null) {
			mWebViewListener = (RewardNetwork.WebViewListener) intent.getSerializableExtra("listener");
			url = intent.getStringExtra("url");
			URI uri = null;
			try {
				uri = new URI(url);
				String encCookieString = sharedPrefs.getString(cookieKey, null);
				if(encCookieString != null) {
					String cookieString = EncryptionUtils.decryptAES128("cookie0519", encCookieString);
					JSONObject json = new JSONObject(cookieString);
					JSONArray list = json.getJSONArray(uri.getHost());
					for(int i = 0; i < list.length(); i++) {
						CookieManager.getInstance().setCookie(uri.getHost(), list.getString(i));
						CookieSyncManager.getInstance().sync();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			RewardNetwork.debug("### cookie=" 
					+ (uri != null ? CookieManager.getInstance().getCookie(uri.getHost()) : null));
			campaignId = intent.getStringExtra("campaignId");
			inCompany = intent.getStringExtra("inCompany");
			type = intent.getStringExtra("type");
			offset = intent.getStringExtra("offset");
			limit = intent.getStringExtra("limit");
			try {
				// getUserAgent reads static RewardNetwork state; a NullPointerException from it
				// leaves the user agent null instead of failing onCreate.
				userAgent = ConnectionUtils.getUserAgent();
			} catch (NullPointerException e) {
				userAgent = null;
			}
		}
	}
	
	/**
     * Serialize the given object to a string; non-printable bytes and brackets are written as [XX].
     */
    public static String serialize (Object object) {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream ();
        // Any IOException during writing, including an object that cannot be serialized, becomes a
        // RuntimeException.
        try {
            ObjectOutputStream os = new ObjectOutputStream (byteArray);
            try {
                os.writeObject (object);
            } finally {
                os.close ();
            }
        } catch (IOException ex) {
            throw new RuntimeException (ex.toString ());
        }

        byte[] bytes = byteArray.toByteArray();
        StringBuffer buffer = new StringBuffer();
        // Example: byte 0xAC is unsigned 172, outside 32..126, so it becomes [AC]; '[' (91)
        // becomes [5B] so deserialize never mistakes a literal bracket for an escape; 'A' stays A.
        for(int i = 0; i < bytes.length; i ++){
            //Byte型は符号付なので、符号なしの値に変換する
            int unsig_byteval = (int)bytes[i] & 0x000000FF;
            //印字可能なASCII以外と括弧は16進数２桁で表す
            if (unsig_byteval < 32 || unsig_byteval > 126 ||
                unsig_byteval == OPEN_BRACKET || unsig_byteval == CLOSE_BRACKET) {
                buffer.append (OPEN_BRACKET);
                buffer.append (toHexString (bytes[i]));
                buffer.append (CLOSE_BRACKET);
            } else {
                buffer.append ((char)unsig_byteval);
            }
        }
        return buffer.toString();
    }
    
    /**
     * byteを16進数（２桁）に変換し、文字列で返す
     * @param byteval : 変換するbyte
     * @return : 文字列（２桁）
     */
    private static String toHexString(byte byteval){
    	//byte値の下位4ビットを取り出す
        int p = 0x00000F & (int)byteval; 
        //4ビット右にシフトして上位4ビットを取り出す
        int q = 0x00000F & ((int)byteval >> 4) ;
        // Example: byte 0xAC is -84 as an int; shifting right by 4 gives -6, whose low four bits
        // are 10, so q is A and p is C, giving "AC".
        char[] s = {"0123456789ABCDEF".charAt(q), "0123456789ABCDEF".charAt(p)}; 
        return new String(s);
    }

    /**
     * Deserialize the object from a string produced by serialize.
     */
    public static Object deserialize (String string) {
        // Returns null when the bytes cannot be read back as an object. Only IOException and
        // ClassNotFoundException are absorbed, so a malformed escape reaches the caller as
        // NumberFormatException or StringIndexOutOfBoundsException.
        Object object = null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream ();
            try {
                int n = string.length ();
                for (int i = 0; i < n; i++) {
                    char c = string.charAt (i);
                    if (c == OPEN_BRACKET) {
                        // At [ the two hex digits follow; i += 3 lands on ] and the loop's i++
                        // steps past it, so "[AC]" writes the single byte 0xAC.
                        os.write (Integer.parseInt (string.substring (i + 1, i + 3), 16));
                        i += 3;
                    } else {
                        // Other characters are written as their low byte, which matches serialize
                        // because it leaves only 32..126 unescaped.
                        os.write (c);
                    }
                }
            } finally {
                os.close ();
            }
            ObjectInputStream is = new ObjectInputStream (new ByteArrayInputStream (os.toByteArray ()));
            try {
                object = is.readObject ();
            } finally {
                is.close ();
            }
        } catch (IOException ex) {
        } catch (ClassNotFoundException cnfe) {
        }
        return object;
    }

}
