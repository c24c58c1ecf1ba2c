/*
 * Every request goes through execute, which refuses with ConnectException when no network is
 * connected and otherwise sends on a fresh client from getHttpClient. get and post shape the query
 * or form first, request turns the answer into text, and getBinary and getImage keep only 200
 * answers. All clients share the static cookieStore, so the session from one request goes with
 * every later one in the process. restoreCookieStore replaces the store with what saveCookieStore
 * last wrote, so it belongs before requests are made; cookies gained after the last save are lost
 * by a later restore.
 */
package jp.draviria.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.cookie.Cookie;
import ch.boye.httpclientandroidlib.impl.client.BasicCookieStore;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.client.LaxRedirectStrategy;
import ch.boye.httpclientandroidlib.impl.cookie.BasicClientCookie;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.android.sdk.KiwiBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's HTTP core: one cookie store shared by every request (the platform's session), kept in
 * SharedPreferences by saveCookieStore/restoreCookieStore and kept in step with the WebView by syncCookie.
 */
public class ConnectionUtils {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String PREFS = "kiwi_cookie";
	private static final String PREFS_KEY = "cookies";

	/**
	 * Static, so one store lives for the whole process; the clients, syncCookie and the save and
	 * restore methods all read and change this one.
	 */
	private static final BasicCookieStore cookieStore = new BasicCookieStore();

	/**
	 * False when there is no ConnectivityManager or no active network; execute relies on this
	 * check before each request.
	 */
	public static boolean checkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Appends the pairs to the query as they are (values come already encoded); null pairs and
	 * pairs with a null value are left out. The flag asks the platform for JSON: cr=0&format=json.
	 */
	public static StringBuilder makeURL(String url, boolean isWebApi, BasicNameValuePair... params) {
		// Example: url "/p?a=1" with the flag set and the pair b=2 gives
		// "/p?a=1&b=2&cr=0&format=json"; with no "?" in url, the first pair takes "?".
		StringBuilder sb = new StringBuilder(url);
		if (params != null) {
			for (BasicNameValuePair param : params) {
				if (param != null && param.getValue() != null) {
					// Looks for "?" in the whole builder, so a query already in url gets its pairs
					// added with "&".
					sb.append(sb.indexOf("?") == -1 ? "?" : "&");
					sb.append(param.getName()).append("=").append(param.getValue());
				}
			}
		}
		if (isWebApi) {
			sb.append(sb.indexOf("?") == -1 ? "?" : "&");
			sb.append("cr=0&format=json");
		}
		return sb;
	}

	/**
	 * A form body (UTF-8) of the pairs, null pairs and null values left out, with cr=0 and
	 * format=json as a multipart post carries them.
	 */
	public static HttpEntity toEntity(BasicNameValuePair... params) {
		// Unlike makeURL, values are form-encoded here. Example: pairs x=1 and y=null give the
		// body x=1&format=json&cr=0, and format and cr are added even with no pairs.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		if (params != null) {
			for (BasicNameValuePair param : params) {
				if (param != null && param.getValue() != null) {
					list.add(param);
				}
			}
		}
		list.add(new BasicNameValuePair("format", "json"));
		list.add(new BasicNameValuePair("cr", "0"));
		return new UrlEncodedFormEntity(list, UTF8);
	}

	/** A form body of the object's keys and values (keys such as "alert_id_list[0]"). */
	public static HttpEntity toEntity(JSONObject json) {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		if (json != null) {
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				// A missing or JSON-null value becomes null and is dropped by the pair overload;
				// numbers and booleans go as their text, so 3 is sent as "3".
				list.add(new BasicNameValuePair(key, json.isNull(key) ? null : json.optString(key)));
			}
		}
		return toEntity(list.toArray(new BasicNameValuePair[list.size()]));
	}

	/**
	 * A client on the shared cookie store. Null timeouts take KiwiBase's defaults; redirects are
	 * followed after a POST too (login answers with its rturl).
	 */
	public static DefaultHttpClient getHttpClient(Integer connTimeout, Integer soTimeout) {
		// Each call builds a new client with its own params; only the cookie store is shared
		// between clients.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params,
				connTimeout == null ? KiwiBase.getDefaultConnTimeout() : connTimeout.intValue());
		HttpConnectionParams.setSoTimeout(params,
				soTimeout == null ? KiwiBase.getDefaultSoTimeout() : soTimeout.intValue());
		HttpProtocolParams.setUserAgent(params, getUserAgent());
		DefaultHttpClient client = new DefaultHttpClient(params);
		client.setCookieStore(cookieStore);
		client.setRedirectStrategy(new LaxRedirectStrategy());
		return client;
	}

	/** Sends the request and returns the body as text, whatever the status; null with no body. */
	public static String request(Context context, HttpUriRequest request, Integer connTimeout, Integer soTimeout)
			throws IOException {
		// Any status comes back as text, so callers read error pages as bodies; a ConnectException
		// from execute reaches the caller.
		HttpEntity entity = execute(context, request, connTimeout, soTimeout).getEntity();
		return entity == null ? null : EntityUtils.toString(entity, UTF8);
	}

	/** GET of the URL with the pairs and cr=0&format=json. */
	public static String get(Context context, String url, Integer connTimeout, Integer soTimeout,
			BasicNameValuePair... params) throws IOException {
		return request(context, new HttpGet(makeURL(url, true, params).toString()), connTimeout, soTimeout);
	}

	/** POST of the pairs as a form. */
	public static String post(Context context, String url, Integer connTimeout, Integer soTimeout,
			BasicNameValuePair... params) throws IOException {
		return post(context, url, connTimeout, soTimeout, toEntity(params));
	}

	public static String post(Context context, String url, Integer connTimeout, Integer soTimeout,
			HttpEntity entity) throws IOException {
		// This overload sends the entity as it is: no cr or format is added unless the entity
		// already carries them.
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		return request(context, post, connTimeout, soTimeout);
	}

	/** The picture at the URL, or null when it can't be had. */
	public static Bitmap getImage(Context context, String url, Integer connTimeout, Integer soTimeout,
			BasicNameValuePair... params) {
		try {
			// Null bytes, an IOException and bytes that BitmapFactory can't decode all end in
			// null.
			byte[] data = getBinary(context, url, connTimeout, soTimeout, params);
			return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			Kiwi.error("URL: " + url, e);
			return null;
		}
	}

	/** The body at the URL, or null when the status is not 200. */
	public static byte[] getBinary(Context context, String url, Integer connTimeout, Integer soTimeout,
			BasicNameValuePair... params) throws IOException {
		// No cr=0&format=json is added here, since the body is the raw file.
		HttpResponse response = execute(context, new HttpGet(makeURL(url, false, params).toString()),
				connTimeout, soTimeout);
		HttpEntity entity = response.getEntity();
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || entity == null) {
			// The refused answer's body is read off so the connection is freed; the caller sees
			// only null.
			EntityUtils.consume(entity);
			return null;
		}
		return EntityUtils.toByteArray(entity);
	}

	private static HttpResponse execute(Context context, HttpUriRequest request, Integer connTimeout,
			Integer soTimeout) throws IOException {
		if (!checkConnected(context)) {
			throw new ConnectException("No Network Connectivity");
		}
		return getHttpClient(connTimeout, soTimeout).execute(request);
	}

	public static String getUserAgent() {
		return "KiwiSDK/1.0 (" + Build.MODEL + "; Android " + Build.VERSION.RELEASE + "; in-appli; "
				+ KiwiBase.getAppId() + ")";
	}

	// cookies --------------------------------------

	public static void clearCookie() {
		// Clears memory only: the preferences keep the last saved cookies until saveCookieStore
		// runs again, and restoreCookieStore brings them back.
		cookieStore.clear();
	}

	/**
	 * Takes the WebView's cookies for the URL into the store, with the platform's cookie domain (a
	 * login made in the browser screen), then hands the store's cookies for the URL's host to the WebView.
	 */
	public static void syncCookie(String url) {
		// A null URL, or one with no host, does nothing, not even the sync.
		String host = url == null ? null : Uri.parse(url).getHost();
		if (host == null) {
			return;
		}
		CookieManager cm = CookieManager.getInstance();
		String held = cm.getCookie(url);
		// Each "name=value" of the WebView's cookie header becomes a store cookie. For example,
		// "sid=a; lang=b" gives sid and lang, a bare "n" gives n with an empty value, and limit 2
		// keeps "=" inside values.
		for (String pair : held == null ? new String[0] : held.split(";")) {
			String[] nv = pair.trim().split("=", 2);
			BasicClientCookie c = new BasicClientCookie(nv[0], nv.length > 1 ? nv[1] : "");
			// Every WebView cookie gets the platform's domain and path "/", whatever host it came
			// from, so later client requests to that domain carry it.
			c.setDomain(KiwiBase.getCookieDomain(false));
			c.setPath("/");
			cookieStore.addCookie(c);
		}
		for (Cookie c : cookieStore.getCookies()) {
			// A leading dot is stripped so that domain ".d.e" matches host "d.e" as well as
			// "w.d.e"; a null domain matches no host.
			String domain = c.getDomain() == null ? "" : c.getDomain().replaceFirst("^\\.", "");
			if (host.equals(domain) || host.endsWith("." + domain)) {
				// Written back with domain, path ("/" when unset) and secure; no expiry is passed
				// on, so in the WebView these are session cookies.
				cm.setCookie(url, c.getName() + "=" + c.getValue() + "; domain=" + c.getDomain()
						+ "; path=" + (c.getPath() == null ? "/" : c.getPath()) + (c.isSecure() ? "; secure" : ""));
			}
		}
		try {
			CookieSyncManager.getInstance().sync();
		} catch (IllegalStateException e) {
			// no CookieSyncManager yet: CookieManager keeps the cookies itself
		}
	}

	public static void saveCookieStore(Context context) {
		JSONArray array = new JSONArray();
		try {
			// Each cookie becomes a JSON object; the expiry in milliseconds is written only when
			// set, so session cookies come back without one.
			for (Cookie c : cookieStore.getCookies()) {
				JSONObject o = new JSONObject();
				o.put("name", c.getName());
				o.put("value", c.getValue());
				o.put("domain", c.getDomain());
				o.put("path", c.getPath());
				o.put("secure", c.isSecure());
				o.put("version", c.getVersion());
				if (c.getExpiryDate() != null) {
					o.put("expiry", c.getExpiryDate().getTime());
				}
				array.put(o);
			}
		} catch (JSONException e) {
			// A JSON failure writes nothing, which leaves the previous saved value in place.
			Kiwi.error(e);
			return;
		}
		// commit writes synchronously, so the cookies are on disk when this returns.
		prefs(context).edit().putString(PREFS_KEY, array.toString()).commit();
	}

	/** Replaces the store's cookies with the saved ones; expired ones are dropped. */
	public static void restoreCookieStore(Context context) {
		String saved = prefs(context).getString(PREFS_KEY, null);
		// With nothing saved yet, the current store is left untouched rather than emptied.
		if (saved == null) {
			return;
		}
		cookieStore.clear();
		try {
			JSONArray array = new JSONArray(saved);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				// name is required: a missing one throws and stops the loop, keeping the cookies
				// already added. The other fields fall back to null, false or 0.
				BasicClientCookie c = new BasicClientCookie(o.getString("name"), o.optString("value", null));
				c.setDomain(o.optString("domain", null));
				c.setPath(o.optString("path", null));
				c.setSecure(o.optBoolean("secure"));
				c.setVersion(o.optInt("version"));
				if (o.has("expiry")) {
					c.setExpiryDate(new Date(o.getLong("expiry")));
				}
				cookieStore.addCookie(c);
			}
		} catch (JSONException e) {
			Kiwi.error(e);
		}
	}

	private static SharedPreferences prefs(Context context) {
		// The application context makes every caller share one preferences file, private to the
		// app.
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
