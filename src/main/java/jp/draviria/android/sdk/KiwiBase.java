/*
 * Wraps many server endpoints behind one object: sign-in and session checks, profile, alerts,
 * groups, board, minimail, coin, respect points, ranking, REST resources such as app data and
 * payments, plus helper dialogs and in-app browser launches. Most network methods build a URL from
 * host constants fixed in the static initializer, which picks them by a native release-environment
 * flag. They pass that URL to WebAPI, RESTfulAPI or ConnectionUtils and report through an Android
 * Handler; the blocking variants return a value or throw instead. Login and profile replies are
 * parsed here, and the uuid, nickname, thumbnail and user type are cached in the private
 * preferences file, from which later requests read the uuid back. The native library must load
 * before anything else, and a KiwiBase must be constructed before the static cookie helper runs;
 * image dialogs keep static state that the host activity's result callbacks fill in.
 */
package jp.draviria.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.conn.ConnectTimeoutException;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;
import ch.boye.httpclientandroidlib.impl.cookie.DateUtils;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.microedition.khronos.opengles.GL10;

import jp.draviria.android.sdk.data.People;
import jp.draviria.android.sdk.util.ConnectionUtils;
import jp.draviria.android.sdk.util.ContextUtils;
import jp.draviria.android.sdk.util.ImageUtils;
import jp.draviria.android.sdk.util.KiwiNotificationService;
import jp.draviria.android.sdk.util.MinimailChecker;
import jp.draviria.android.sdk.util.RESTfulAPI;
import jp.draviria.android.sdk.util.WebAPI;
import jp.draviria.android.sdk.view.BrowserActivity;
import jp.draviria.android.sdk.view.KiwiWebView;

import net.arnx.jsonic.JSON;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KiwiBase {

	/**
	 * Extra keys shared with the companion billing activity: openKiwiAppForBilling writes them,
	 * and checkIntent reads them back from a /kiwiapp link, where the id must equal this app's
	 * numeric id before the bundle is returned.
	 */
	private static final String KIWIAPP_INTENT_APP_ID = "jp.draviria.android.kiwiapp.app_id";
	private static final String KIWIAPP_INTENT_APP_DATA = "jp.draviria.android.kiwiapp.app_data";

	/**
	 * Cookie domains for plain and SSL connections, assigned once in the static initializer and
	 * read through getCookieDomain(useSSL).
	 */
	private static final String COOKIEDOMAIN;
	private static final String COOKIEDOMAINSSL;

	/**
	 * DOMAIN is the plain web host. DOMAINSSLAPI is the SSL host getDomain(true) returns unless
	 * the native force flag sends SSL traffic to DOMAINSSLAUTH, which always serves the login and
	 * trial endpoints.
	 */
	private static final String DOMAIN;
	private static final String DOMAINSSLAPI;
	private static final String DOMAINSSLAUTH;
	/**
	 * Every URL constant below is derived in the static initializer from the base hosts, and
	 * several embed others as an already URL-encoded rturl parameter, so the order of assignment
	 * there matters.
	 */
	private static final String URL_PEOPLE_UNENCODED_SSL;
	private static final String URL_PEOPLE_ENCODED_SSL;
	private static final String URL_PEOPLE_UNENCODED_AUTH_TRIAL_SSL;
	private static final String URL_PEOPLE_ENCODED_AUTH_TRIAL_SSL;
	private static final String URL_AUTH_NATIVE_REDIRECT_UNENCODED;
	private static final String URL_AUTH_NATIVE_REDIRECT_ENCODED;
	private static final String URL_AUTH_NATIVE_REDIRECT_UNENCODED_SSL;
	private static final String URL_AUTH_NATIVE_REDIRECT_ENCODED_SSL;

	private static final String URL_APPSTART_ENCODED_SSL;
	private static final String URL_APPSTART_UNENCODED_SSL;

	/**
	 * The plain login check lives under the web host and the SSL one under the auth host plus the
	 * app directory; the _UNENCODED forms add the JSON query string, and the _ENCODED forms are
	 * those strings run through URLEncoder for use as a return URL.
	 */
	private static final String URL_LOGIN_CHECK;
	private static final String URL_LOGIN_CHECK_UNENCODED;
	private static final String URL_LOGIN_CHECK_ENCODED;
	private static final String URL_LOGIN_CHECK_SSL;
	private static final String URL_LOGIN_CHECK_SSL_UNENCODED;
	private static final String URL_LOGIN_CHECK_SSL_ENCODED;
	/**
	 * Public so callers can load the login pages directly; startSession posts to URL_LOGIN first
	 * and, unless the SSL force flag is set, to URL_LOGIN2 afterwards.
	 */
	public static final String URL_LOGIN;
	public static final String URL_LOGIN2;
	private static final String URL_TRIAL;
	private static final String URL_TRIAL_NORT;
	private static final String URL_HOME;
	private static final String URL_JOIN;
	private static final String URL_COIN;
	private static final String URL_PAYMENT_START;
	private static final String URL_BOOT_THANKS_ENCODED;
	private static final String URL_BOOT_NOTIFY;
	private static final String URL_INVITE_EXTERNAL;
	private static final String URL_INVITE_INTERNAL;
	private static final String URL_DAU;

	private static final String KW = "kiwi_";
	/**
	 * Serves both as the main preferences file name and as the scheme prefix that checkIntent
	 * tests with startsWith, so any scheme beginning with these letters counts as a custom link.
	 */
	private static final String KIWI = "kiwi";
	/**
	 * Second preferences file, holding only the generated udid apart from the profile cache;
	 * clearSharedPrefs empties it too, after which getUdid creates a fresh id.
	 */
	private static final String KIWIW = "kiwiw";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

//Kiwiサービスモジュール
	private static final String PEOPLE		= "/people/";
	/**
	 * Path segments joined between a host and a script name: getDomainWeb(true) + RESPECT +
	 * "index.php" gives the SSL web host, then the app directory, then /respect/index.php.
	 */
	private static final String AUTH		= "/auth/";
	private static final String BASE		= "/base/";
	private static final String MINIMAIL	= "/minimail/";
	private static final String BOARD		= "/board/";
	private static final String COIN		= "/coin/";
	private static final String RANKING		= "/ranking/";
	private static final String RESPECT		= "/respect/";
	private static final String PAYMENT		= "/payment/";
	private static final String STORAGE		= "/storage/";
	private static final String ALERT		= "/alert/";
	private static final String GROUPS		= "/groups/";

	/**
	 * Implemented in the native library loaded at the top of the static initializer, so any call
	 * before that load fails with UnsatisfiedLinkError. checkIntent and openKiwiAppForBilling pass
	 * getAppId through Integer.parseInt, so it must hold only digits there.
	 */
	public static native String getAppId();
	public static native String getAppDir();
	public static native String getConsumerKey();
	public static native String getConsumerSecret();
	public static native String getFlagOfForceAuthDomainForSSL();
	public static native String getReleaseEnv();

	/**
	 * Only the exact string "1" turns forcing on; null or any other value leaves SSL traffic on
	 * the API host. The static initializer also reads this flag while building URL constants, so
	 * its value at class load fixes those URLs.
	 */
	public static boolean isForcingAuthDomainForSSL() {
		return "1".equals(getFlagOfForceAuthDomainForSSL());
	}

	/**
	 * Depth 5 matches calls that pass through one public wrapper, such as debug(String) via this
	 * overload, so the label names the method that asked to log.
	 */
	public static String logLabel() {
		return logLabel(5);
	}
	/**
	 * Takes the stack frame at the given index and returns its simple class name and method name;
	 * a frame in jp.draviria.android.sdk.KiwiBase.getBoard gives "KiwiBase.getBoard". The index
	 * counts out from the innermost frame, so each extra wrapper between the call site and here
	 * shifts which frame is reported.
	 */
	public static String logLabel(int stack) {
		StackTraceElement e = Thread.currentThread().getStackTrace()[stack];
		return e.getClassName().substring(e.getClassName().lastIndexOf(".") + 1) + "." + e.getMethodName();
	}

	/**
	 * 通信のタイムアウトを表す定数
	 */
	private static final int DEFAULT_CONN_TIMEOUT = 5000;
	/**
	 * Defaults returned by getDefaultConnTimeout and getDefaultSoTimeout and used by
	 * getCoinBookUrl: 5000 ms to connect, and 0 for socket reads, which in java.net socket
	 * timeouts means no read limit.
	 */
	private static final int DEFAULT_SO_TIMEOUT = 0;

	public boolean isDebuggable() {

		boolean debuggable = false;

		// Reads FLAG_DEBUGGABLE from this package's own ApplicationInfo, so the result follows how
		// the installed build is marked; a failed lookup leaves it false.
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
			debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (PackageManager.NameNotFoundException e) {
			/* debuggable variable will remain false */
		}

		return debuggable;

	}

	private void initBilling() {
	}

	/**
	 * Always the application context, never the Activity passed in, so this object can outlive
	 * screens without holding one; methods that show UI or expect results take an Activity
	 * argument instead.
	 */
	private Context context = null;
	/**
	 * Filled lazily by getCoinBookUrl; stays null, and is fetched again on each call, until one
	 * request succeeds.
	 */
	private String coinBookUrl = null;
	/**
	 * Last comment posted from either image comment dialog, used to prefill the text box when one
	 * opens again.
	 */
	private String oldComment = null;
	/**
	 * Static, so the last account typed into openLoginDialog is remembered across instances for
	 * the life of the process.
	 */
	private static String oldAccount = null;
	/**
	 * Main preferences file caching uuid, nickname, thumbnail, user_type, run_app and
	 * bootNotified; every setter uses commit, so the value is on disk when the setter returns.
	 */
	private SharedPreferences sharedPreferences;

	public KiwiBase(Context _context) {

		// Every request helper receives this context. Activities started from it need
		// FLAG_ACTIVITY_NEW_TASK because it is not an Activity context.
		context = _context.getApplicationContext();
		// Must run before removeAllCookie, whose CookieSyncManager.getInstance() throws
		// IllegalStateException if no instance was ever created.
		CookieSyncManager.createInstance(context);
		sharedPreferences = context.getSharedPreferences(KIWI, Context.MODE_PRIVATE);

		initBilling();

		// DEBUG is static, so the most recently constructed instance decides for the whole
		// process; the static initializer sets it false and only this line can turn it on.
		DEBUG = isDebuggable();
		if(DEBUG) System.setProperty("debug", "true");

	}

	public int getAppStatus() {
		String uuid = getUUID();
		// Local state is checked before the network: a stored uuid gives APP_HAS_UUID even when
		// offline, and only without one does connectivity choose between APP_NO_UUID and
		// APP_NO_CONNECTION. An empty stored uuid counts as missing.
		return !TextUtils.isEmpty(uuid) ? Kiwi.APP_HAS_UUID
			: ConnectionUtils.checkConnected(context) ? Kiwi.APP_NO_UUID
				: Kiwi.APP_NO_CONNECTION;
	}

	public int getUserType(Integer connTimeout, Integer soTimeout) {
		// Blocking lookup to be called off the main thread. A cached user_type is trusted first,
		// and checkUuid.php is asked only when none is stored or it maps to no known type. A
		// non-numeric cached value makes parseInt throw, which the last catch turns into
		// STATUS_ERROR without a request.
		String url = getDomainAuth() + AUTH + "checkUuid.php";
		String uuid = getUUID();
		// Without a uuid the server has nothing to check, so this returns before any network call.
		if(uuid == null) return Kiwi.APP_NO_UUID;
		try {
			int userType;
			String saved = getUserTypeSaved();
			// The assignment inside the condition keeps the parsed type for the return; a stored
			// value outside 1..4 maps to STATUS_ERROR and falls through to the server query.
			if(saved != null && (userType = parseUserType(Integer.parseInt(saved)))  != Kiwi.STATUS_ERROR) {
				return userType;
			}
			String result = ConnectionUtils.get(context, url, connTimeout, soTimeout, new BasicNameValuePair("uuid", uuid));
			if(result != null) {
				JSONObject json = new JSONObject(result);
				if(json.getBoolean("status")) {
					// A user_status other than 1 gives USER_INVALID whatever user_type says.
					// Unlike the Handler overload, this path returns the fetched type without
					// storing it.
					if(json.getInt("user_status") == 1) {
						return parseUserType(json.getInt("user_type"));
					} else {
						return Kiwi.USER_INVALID;
					}
				} else {
					return 4;
				}
			}
		} catch (ConnectException e) {
			// The specific network exceptions must be caught before Exception: ConnectException
			// maps to NOCONNECTION, both timeout kinds to STATUS_TIMEOUT, and anything else,
			// including JSON errors, reaches the STATUS_ERROR at the end.
			KiwiBase.error(url, e);
			return Kiwi.STATUS_NOCONNECTION;
		} catch (ConnectTimeoutException e) {
			KiwiBase.error(url, e);
			return Kiwi.STATUS_TIMEOUT;
		} catch (SocketTimeoutException e) {
			KiwiBase.error(url, e);
			return Kiwi.STATUS_TIMEOUT;
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
		return Kiwi.STATUS_ERROR;
	}

	/**
	 * Maps the server's numeric type code to a Kiwi constant: 1 joined, 2 external, 3 trial, 4
	 * alliance. Any other number yields STATUS_ERROR, which callers read as no usable type.
	 */
	private int parseUserType(int type) throws JSONException {
		switch (type) {
			case 1:
				return Kiwi.USER_JOINED;
			case 2:
				return Kiwi.USER_EXTERNAL;
			case 3:
				return Kiwi.USER_TRIAL;
			case 4:
				return Kiwi.USER_ALLIANCE;
			default:
				return Kiwi.STATUS_ERROR;
		}
	}
	/**
	 * Asynchronous getUserType: every outcome arrives on the caller's handler with a Kiwi user or
	 * status constant as what, and with the raw reply text as obj when there is one.
	 */
	public void getUserType(final Handler handler, Integer connTimeout, Integer soTimeout) {
		try {
			String url = getDomainAuth() + AUTH + "checkUuid.php";
			final String uuid = getUUID();
			// Without a stored uuid the handler gets APP_NO_UUID at once and no request is made.
			if(uuid == null) {
				send(handler, Kiwi.APP_NO_UUID);
			} else {
				String saved = getUserTypeSaved();
				int userType;
				// A usable cached type is delivered at once and the network is skipped, as in the
				// blocking overload.
				if(saved != null && (userType = parseUserType(Integer.parseInt(saved)))  != Kiwi.STATUS_ERROR) {
					send(handler, userType);
					return;
				}
				// The intermediate Handler is bound to the caller's Looper, so the parsing below
				// and the final delivery run on the thread that serves the caller's handler.
				WebAPI.get(new Handler(handler.getLooper()) {
					@Override
					public void handleMessage(Message msg) {
						if(msg.what == Kiwi.STATUS_SUCCESS) {
							// A body containing an HTML tag is an error page rather than JSON, so
							// it is reported as STATUS_ERROR with the page text in obj.
							if(!checkResult(msg)) {
								send(handler, msg, Kiwi.STATUS_ERROR);
							} else {
								try {
									JSONObject json = new JSONObject((String) msg.obj);
									if(json.getBoolean("status")) {
										if(json.getInt("user_status") == 1) {
											send(handler, msg, parseUserType(json.getInt("user_type")));
											// The type is stored only after user_status 1, so
											// later calls of either overload can answer from the
											// cache.
											setUserType(json.getString("user_type"));
										} else {
											send(handler, msg, Kiwi.USER_INVALID);
										}
									} else {
										send(handler, msg, 4);
									}
								} catch (JSONException e) {
									send(handler, msg, Kiwi.STATUS_ERROR);
								} }
						} else {
							// Failure codes from WebAPI, such as timeouts, pass through unchanged
							// as a copy of the message.
							send(handler, msg);
						}
					}
				}, context, url, connTimeout, soTimeout, new BasicNameValuePair("uuid", uuid));
			}
		} catch (Exception e) {
			error(e);
		}
	}

	@Deprecated
	public boolean startSession(int user_type, Integer connTimeout, Integer soTimeout) {
		return this.startSessionStatus(user_type, connTimeout, soTimeout) == Kiwi.STATUS_SUCCESS;
	}

	@Deprecated
	public int startSessionStatus(int user_type, Integer connTimeout, Integer soTimeout) {
		String url = URL_LOGIN_CHECK;
		try {
			String result = ConnectionUtils.get(context, url, connTimeout, soTimeout);
			if(result != null) {
				JSONObject json = new JSONObject(result);
				if(json.getBoolean("status") && json.has("login_status") && json.getBoolean("login_status")) {
					// The app_id match ties the session to this app: a login recorded for another
					// app on the same account does not count.
					if(json.has("app_id")
						&& json.getString("app_id").equals(KiwiBase.getAppId())
						&& json.has("app_installed")
						&& json.getBoolean("app_installed")) {
						fetchBasics(json);
						return Kiwi.STATUS_SUCCESS;
					}
				}
			}
			// url is reused for the second request so the catch blocks log whichever URL was in
			// flight when the failure happened.
			url = URL_LOGIN;
			result = ConnectionUtils.get(context, url, connTimeout, soTimeout);
			if(result != null) {
				JSONObject json = new JSONObject(result);
				if(json.getBoolean("status") && json.has("info")) {
					fetchBasics(json);
					return Kiwi.STATUS_SUCCESS;
				}
			}
		} catch (ConnectException e) {
			KiwiBase.error(url, e);
			return Kiwi.STATUS_NOCONNECTION;
		} catch (ConnectTimeoutException e) {
			KiwiBase.error(url, e);
			return Kiwi.STATUS_TIMEOUT;
		} catch (SocketTimeoutException e) {
			KiwiBase.error(url, e);
			return Kiwi.STATUS_TIMEOUT;
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
		return Kiwi.STATUS_ERROR;
	}

	/**
	 * Re-sends the original payload under a new what code. A null handler makes all three helpers
	 * do nothing.
	 */
	private static void send(Handler handler, Message msg, int what) {
		if(handler != null) {
			handler.sendMessage(Message.obtain(handler, what, msg.obj));
		}
	}
	/**
	 * A copy is needed because the message being handled is recycled by its Looper once
	 * handleMessage returns, so that object cannot be queued again.
	 */
	private static void send(Handler handler, Message msg) {
		if(handler != null) {
			handler.sendMessage(Message.obtain(msg));
		}
	}
	/**
	 * Sends an empty message carrying only a status code, for cases where no response body exists
	 * yet.
	 */
	private static void send(Handler handler, int what) {
		if(handler != null) {
			handler.sendMessage(Message.obtain(handler, what));
		}
	}

	/**
	 * Copies the signed-in profile from NS.profile_viewer into preferences and reports whether the
	 * stored user type changed. Stored "3" and received "1" stores "1" and returns true; with
	 * nothing stored the new type is saved but false is returned, so a first sign-in never counts
	 * as a change.
	 */
	private boolean fetchBasics(JSONObject json) {
		boolean upgraded = false;
		try {
			if(json.has("NS")) {
				JSONObject NS = json.getJSONObject("NS");
				if(NS.has("profile_viewer")) {
					JSONObject info = NS.getJSONObject("profile_viewer");
					if(info != null) {
						KiwiBase.this.setUUID(info.getString("uuid"));
						KiwiBase.this.setNickName(info.getString("nickname"));
						KiwiBase.this.setThumbNailUrl(info.getString("thumbnail_url"));
						if(info.has("type")) {
							String oldtype = getUserTypeSaved();
							String newtype = info.getString("type");
							// Equal values cause no write at all; a differing value is written,
							// and the caller learns of it only through the return value.
							upgraded = oldtype == null ? false : !newtype.equals(oldtype);
							if(oldtype == null || upgraded) {
								KiwiBase.this.setUserType(newtype);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// A malformed profile block is logged and treated as no change; fields written before
			// the failing one stay written.
			KiwiBase.error(e);
		}
		return upgraded;
	}

	/**
	 * Unless the force flag is set, the check runs twice: the SSL login check must pass, then the
	 * plain-host check runs and its answer is what reaches the caller. A user type change is
	 * already stored by the first pass, so the second compares against the updated value.
	 */
	public void isLogin(final Handler handler, final Integer connTimeout, final Integer soTimeout) {
		if(isForcingAuthDomainForSSL()) {
			isLogin(handler, URL_LOGIN_CHECK_SSL, connTimeout, soTimeout);
		} else {
			isLogin(new Handler(handler.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// Any result other than NG from the first pass, USERTYPE_CHANGED included,
					// leads on to the second check; NG or an HTML body stops the chain with
					// LOGIN_NG.
					if(msg.what == Kiwi.BROWSER_RESULT_LOGIN_NG || !checkResult(msg)) {
						send(handler, msg, Kiwi.BROWSER_RESULT_LOGIN_NG);
					} else {
						isLogin2(handler, connTimeout, soTimeout);
					}
				}
			}, URL_LOGIN_CHECK_SSL, connTimeout, soTimeout);
		}
	}

	private void isLogin2(final Handler handler, Integer connTimeout, Integer soTimeout) {
		isLogin(handler, URL_LOGIN_CHECK, connTimeout, soTimeout);
	}

	/**
	 * Shared core of the login checks: issues a GET to the given URL and routes the reply through
	 * handleMessageLogin on the caller's Looper. If the request cannot even be started, the caller
	 * still receives LOGIN_NG.
	 */
	private void isLogin(final Handler handler, String url, Integer connTimeout, Integer soTimeout) {
		try {
			Handler newHandler = new Handler(handler.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					handleMessageLogin(handler, msg);
				}
			};
			WebAPI.get(newHandler, context, url, connTimeout, soTimeout);
		} catch (Exception e) {
			send(handler, Kiwi.BROWSER_RESULT_LOGIN_NG);
			KiwiBase.error(e.toString(), e);
		}
	}

	/**
	 * Turns a login-check reply into one of three results. OK needs a successful non-HTML reply
	 * whose JSON has status and login_status true, an app_id equal to getAppId() and app_installed
	 * true; the profile is then stored, and USERTYPE_CHANGED replaces OK when fetchBasics saw the
	 * type change. Every other case becomes LOGIN_NG with the original obj.
	 */
	private void handleMessageLogin(Handler handler, Message msg) {
		if(msg.what == Kiwi.STATUS_SUCCESS && checkResult(msg)) {
			try {
				JSONObject json = new JSONObject((String) msg.obj);
				if(json.getBoolean("status") && json.has("login_status") && json.getBoolean("login_status")) {
					if(json.has("app_id")
						&& json.getString("app_id").equals(KiwiBase.getAppId())
						&& json.has("app_installed")
						&& json.getBoolean("app_installed")) {
						boolean upgraded = fetchBasics(json);
						send(handler, msg, upgraded ? Kiwi.BROWSER_RESULT_LOGIN_OK_USERTYPE_CHANGED : Kiwi.BROWSER_RESULT_LOGIN_OK);
						return;
					}
				}
			} catch (JSONException e) { KiwiBase.error(e); }
		}
		send(handler, msg, Kiwi.BROWSER_RESULT_LOGIN_NG);
	}

	@Deprecated
	public void startSession(final Handler handler, int user_type, Integer connTimeout, Integer soTimeout) {
		startSession(handler, connTimeout, soTimeout);
	}

	/**
	 * Signs in from an existing server session by posting to login URLs whose rturl points at a
	 * login check, so the final reply has the shape handleMessageLogin expects. With the force
	 * flag only URL_LOGIN is posted; otherwise URL_LOGIN must succeed with a non-HTML body before
	 * URL_LOGIN2, which returns to the plain-host check, is posted.
	 */
	public void startSession(final Handler handler, Integer connTimeout, Integer soTimeout) {
		try {
			Handler newHandler = new Handler(handler.getLooper()) {

					@Override
					public void handleMessage(Message msg) {
						handleMessageLogin(handler, msg);
					}

				};
			if(isForcingAuthDomainForSSL()) {
				WebAPI.post(newHandler, context, URL_LOGIN, connTimeout, soTimeout);
			} else {
				WebAPI.post(new Handler(handler.getLooper()) {

					@Override
					public void handleMessage(Message msg) {
						if(msg.what == Kiwi.STATUS_SUCCESS && checkResult(msg)) {
							// The first reply's body is not parsed; it only has to arrive and not
							// be HTML before the second post starts.
							WebAPI.post(newHandler, context, URL_LOGIN2, connTimeout, soTimeout);
						} else {
							send(handler, msg, Kiwi.BROWSER_RESULT_LOGIN_NG);
						}
					}

				}, context, URL_LOGIN, connTimeout, soTimeout);
			}
		} catch (Exception e) {
			send(handler, Kiwi.BROWSER_RESULT_LOGIN_NG);
			KiwiBase.error(e.toString(), e);
		}
	}

	/**
	 * Checks first and signs in only on LOGIN_NG, so a valid session costs one check and no login
	 * post; OK and USERTYPE_CHANGED are forwarded with their original codes.
	 */
	public void startSessionIfLogout(final Handler handler, final Integer connTimeout, final Integer soTimeout) {
		isLogin(new Handler(handler.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				if(msg.what == Kiwi.BROWSER_RESULT_LOGIN_NG) {
					startSession(handler, connTimeout, soTimeout);
				} else {
					send(handler, msg, msg.what);
				}
			}
		}, connTimeout, soTimeout);
	}

	/**
	 * Both public entry points post a username and password; they differ only in the fixed method
	 * value sent to the server.
	 */
	public void auth(final Handler handler, final String _name, final String _passwd, Integer connTimeout, Integer soTimeout) {
		auth(handler, _name, _passwd, "konami_id", connTimeout, soTimeout);
	}
	public void authTest(final Handler handler, final String _name, final String _passwd, Integer connTimeout, Integer soTimeout) {
		auth(handler, _name, _passwd, "password", connTimeout, soTimeout);
	}

	/**
	 * Posts credentials to login.php with the plain-host login check as return URL. The handler
	 * gets STATUS_SUCCESS only when the same four conditions as handleMessageLogin hold and the
	 * profile has been stored; an HTML or non-matching reply gives STATUS_ERROR with the raw body,
	 * and transport failures pass through as copies.
	 */
	private void auth(final Handler handler, final String _name, final String _passwd, final String _method, Integer connTimeout, Integer soTimeout) {
		try {

			String url = getDomainAuth() + AUTH + "login.php";

			WebAPI.post(new Handler(handler.getLooper()) {
				@Override
				public void handleMessage(Message msg) {

					if(msg.what == Kiwi.STATUS_SUCCESS) {

						if(!checkResult(msg)) {
							if(handler != null) {
								handler.sendMessage(Message.obtain(handler, Kiwi.STATUS_ERROR, msg.obj));
							}
						} else {

							boolean status = false;

							try {

								JSONObject json = new JSONObject((String) msg.obj);

								if(json.getBoolean("status") && json.has("login_status") && json.getBoolean("login_status")) {
									if(json.has("app_id")
										&& json.getString("app_id").equals(KiwiBase.getAppId())
										&& json.has("app_installed")
										&& json.getBoolean("app_installed")) {
										// status turns true only after every check passes, so a
										// JSON error at any point leaves it false and yields
										// STATUS_ERROR below.
										status = true;
										fetchBasics(json);
									}
								}

							} catch (JSONException e) {
							}


							if(handler != null) {
								handler.sendMessage(Message.obtain(handler, (status ? Kiwi.STATUS_SUCCESS : Kiwi.STATUS_ERROR), msg.obj));
							}

						}

					} else {
						if(handler != null) { handler.sendMessage(Message.obtain(msg)); }
					}

				}

			}, context, url, connTimeout, soTimeout, new BasicNameValuePair("username", _name), new BasicNameValuePair("password", _passwd), new BasicNameValuePair("method", _method), new BasicNameValuePair("rturl", URL_LOGIN_CHECK_UNENCODED));

		} catch (Exception e) {
			KiwiBase.error(e.toString(), e);
		}
	}

	/**
	 * Creates a trial account for a nickname with three blocking requests on a new thread, in
	 * strict order: select a trial for this app and device udid, open a udid session, then
	 * register the nickname. Each reply is classified by checkJSONResponse, and the first failure
	 * stops the chain with STATUS_NOSESSION and the raw body. The handler must not be null.
	 */
	public void authTrial(final Handler handler, final String _nickname, final Integer connTimeout, final Integer soTimeout) {
		try {
			final String urlBase = getDomainAuth() + AUTH;
			final String url1 = urlBase + "appTrialSelect.php";
			final String url2 = urlBase + "login.php";
			final String url3 = urlBase + "appStart/regist.php";
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String result = ConnectionUtils.get(context, url1, connTimeout, soTimeout,
								new BasicNameValuePair("app_id", KiwiBase.getAppId()),
								new BasicNameValuePair("udid", getUdid()),
								new BasicNameValuePair("rturl", URL_LOGIN_CHECK_SSL_ENCODED)
							);
						// The JSON classification, not the HTTP status, decides success:
						// {"status":true} passes, while an HTML page or other non-JSON body gives
						// NOJSON and ends the chain here.
						int code = checkJSONResponse(result);
						debug(code + " => " + result);
						if(code != Kiwi.STATUS_SUCCESS) {
							handler.sendMessage(Message.obtain(handler, Kiwi.STATUS_NOSESSION, result));
							return;
						}
						result = ConnectionUtils.get(context, url2, connTimeout, soTimeout,
								new BasicNameValuePair("method", "udid_session"),
								new BasicNameValuePair("rturl", URL_LOGIN_CHECK_SSL_ENCODED)
							);
						code = checkJSONResponse(result);
						debug(code + " => " + result);
						if(code != Kiwi.STATUS_SUCCESS) {
							handler.sendMessage(Message.obtain(handler, Kiwi.STATUS_NOSESSION, result));
							return;
						}
						result = ConnectionUtils.post(context, url3, connTimeout, soTimeout,
								new BasicNameValuePair("app_id", KiwiBase.getAppId()),
								new BasicNameValuePair("nickname", _nickname),
								new BasicNameValuePair("rturl", URL_LOGIN_CHECK_SSL_UNENCODED),
								new BasicNameValuePair("set_nickname", "1"),
								new BasicNameValuePair("select_thumbnail", "0")
							);
						code = checkJSONResponse(result);
						debug(code + " => " + result);
						if(code != Kiwi.STATUS_SUCCESS) {
							// Only the registration step tells a parameter error apart, so a
							// rejected nickname can be told apart from a lost session.
							handler.sendMessage(Message.obtain(handler,
								code == Kiwi.STATUS_PARAMETER_ERROR ? Kiwi.STATUS_PARAMETER_ERROR : Kiwi.STATUS_NOSESSION,
								result));
							return;
						}
						// isLogin can be called from this worker thread because it builds its
						// Handlers on the caller's Looper, so the final login result is still
						// delivered on that Looper's thread.
						isLogin(handler, connTimeout, soTimeout);
					} catch (IOException e) {
						// An IOException in any step becomes STATUS_ERROR with no body.
						KiwiBase.error(e);
						handler.sendMessage(Message.obtain(handler, Kiwi.STATUS_ERROR));
					}
				}
			}).start();

		} catch (Exception e) {
			KiwiBase.error(e.toString(), e);
			handler.sendMessage(Message.obtain(handler, Kiwi.STATUS_ERROR));
		}
	}

	/**
	 * Hands the icon and tap intent to the process-wide KiwiNotificationService; unregistDevice
	 * goes to GCMRegistrar directly instead.
	 */
	public void registDevice(int notificationIcon, Intent contentIntent, Handler handler) {
		KiwiNotificationService.sharedInstance().registDevice(context, notificationIcon, contentIntent, handler);
	}

	public void unregistDevice() {
		GCMRegistrar.unregister(context);
	}

	public static void clearNotification() {
		KiwiNotificationService.sharedInstance().clearNotification();
	}

	@Deprecated
	public String getTrialURL() {
		// URL_TRIAL already has a query string, so more parameters are joined with &; the udid
		// identifies this install to the trial endpoint.
		return URL_TRIAL + "&app_id=" + KiwiBase.getAppId() + "&udid=" + getUdid();
	}

	public String getStartPageURL() {
		return getTrialURL();
	}
	public String getStartPageURL(String rturl) {
		// A null or empty rturl adds nothing, so getStartPageURL("") gives the bare trial page
		// with app_id and udid; otherwise the value is URL-encoded once and appended.
		// URL_TRIAL_NORT has no query, hence the leading ?.
		String rt = rturl == null || rturl.equals("") ? "" : "&rturl=" + URLEncoder.encode(rturl);
		return URL_TRIAL_NORT + "?app_id=" + KiwiBase.getAppId() + "&udid=" + getUdid() + rt;
	}

	public String getPaymentPageURL() {
		return URL_PAYMENT_START;
	}

	/**
	 * Returns a per-install random id, created with UUID.randomUUID on first use and committed to
	 * the KIWIW file, so later calls and later processes see the same value until clearSharedPrefs
	 * wipes it.
	 */
	public String getUdid() {
		String key = "kiwiudid";
		SharedPreferences sp = context.getSharedPreferences(KIWIW, Context.MODE_PRIVATE);
		String udid = sp.getString(key, null);
		if(udid != null) debug("udid exists.");
		else {
			udid = generateUdid();
			SharedPreferences.Editor anEditor = sp.edit();
			anEditor.putString(key, udid);
			anEditor.commit();
			debug("udid saved.");
		}
		return udid;
	}
	private String generateUdid() {
		return UUID.randomUUID().toString();
	}

//-------------------------- base --------------------------

	// /base/mypage.php
	public void getMypageInfo(Handler handler, Integer connTimeout, Integer soTimeout) {

		// Asynchronous variant: the raw WebAPI result reaches the handler unparsed.
		String url = getDomainWeb(true) + BASE + "mypage.php";

		try {
			WebAPI.get(handler, context, url, connTimeout, soTimeout);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}

	}

	// /base/mypage.php
	public JSONObject getMypageInfo(Integer connTimeout, Integer soTimeout) {

		// Blocking variant returning the info object of a successful reply, or null for a false
		// status, a missing info key, an HTML page or any network error.
		String url = getDomainWeb(true) + BASE + "mypage.php";
		debug(url);
		try {
			String result = ConnectionUtils.get(context, url, connTimeout, soTimeout);
			debug(result);
			if(result != null) {
				JSONObject json = new JSONObject(result);
				if(json.getBoolean("status")) {
					JSONObject jsonObject = json.getJSONObject("info");
					if(jsonObject != null) {
						return jsonObject;
					}
				}
			}
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}

		return null;
	}

//-------------------------- people --------------------------

	// /people/
	public void getPeople(final Handler handler, final String _uuid, Integer connTimeout, Integer soTimeout) {
		try {
			String url = getDomainWeb(true) + PEOPLE;
			// On success the reply is decoded with JSONIC into a People bean, and its uuid,
			// nickname and thumbnail URL are stored before the caller's message is sent, so the
			// cache is current when the handler runs. A null _uuid passes a null entry in place of
			// the owner pair.
			WebAPI.get(new Handler(handler.getLooper()) {
					@Override
					public void handleMessage(Message msg) {
						if(msg.what == Kiwi.STATUS_SUCCESS) {
							if(!checkResult(msg)) {
								if(handler != null) {
									handler.sendMessage(Message.obtain(handler, Kiwi.STATUS_ERROR, msg.obj));
								}
								return;
							}
							// JSON.decode fills People fields by name, so getInfo() is null when
							// the reply has no info object and nothing is stored.
							People bean = JSON.decode((String) msg.obj, People.class);
							if(bean != null && bean.getInfo() != null) {
								KiwiBase.this.setUUID(bean.getInfo().getUuid());
								KiwiBase.this.setNickName(bean.getInfo().getNickname());
								KiwiBase.this.setThumbNailUrl(bean.getInfo().getThumbnail_url());
							}
						}
						// The caller gets a copy of the original message, including failure codes
						// that skipped the block above.
						if(handler != null) { handler.sendMessage(Message.obtain(msg)); }
					}

			}, context, url, connTimeout, soTimeout, _uuid == null ? null : new BasicNameValuePair("owner", _uuid));
		} catch (Exception e) {
			KiwiBase.error(e);
		}
	}

	// /people/
	public void getPeople(Integer connTimeout, Integer soTimeout) {

		// Blocking variant that only refreshes the cached uuid, nickname and thumbnail; it returns
		// nothing and logs any failure.
		String url = getDomainWeb(true) + PEOPLE;
		debug(url);
		try {
			String result = ConnectionUtils.get(context, url, connTimeout, soTimeout);
			debug(result);
			if(result != null) {
				JSONObject json = new JSONObject(result);
				if(json.getBoolean("status")) {
					JSONObject info = json.getJSONObject("info");
					if(info != null) {
						debug(info.getString("uuid"));
						debug(info.getString("nickname"));
						debug(info.getString("thumbnail_url"));
						setUUID(info.getString("uuid"));
						setNickName(info.getString("nickname"));
						setThumbNailUrl(info.getString("thumbnail_url"));
					}
				}
			}
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}

	}

	/**
	 * 人物データ取得API
	 * GET	/rest/people/{userId}/{groupId}/{optionalId}{?fields}
	 * @param handler
	 * @param guid 対象ユーザのguid。nullの場合は@me
	 * @param groupid nullの場合は@self
	 * @param fields 取得フィールド指定
	 * @param pid 省略する場合はnull
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void getPeopleREST(
			Handler handler, String guid, String groupid, String fields, String pid, Integer connTimeout, Integer soTimeout) {
		// Only the path is built here, and no host is added in this class. guid null, groupid null
		// and pid "7" give /rest/people/@me/@self/7; with pid null the last segment is left off.
		final String url = "/rest/people/"
			+ (guid == null ? "@me" : guid) + "/" + (groupid == null ? "@self" : groupid)
			+ (pid == null ? "" : "/"+pid);
		try {
			// getParamsWithDefault receives the stored uuid plus the optional fields pair, which
			// is null when fields is null.
			RESTfulAPI.get(handler, context.getApplicationContext(), url, connTimeout, soTimeout,
				RESTfulAPI.getParamsWithDefault(getUUID(), fields == null ? null : new BasicNameValuePair("fields", fields)));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	public void getPeopleLatest(final Handler handler, final String appId, final Integer limit, final Integer offset, final Integer connTimeout, final Integer soTimeout) {
		String url = getDomainWeb(true) + PEOPLE + "latest.php";
		try {
			// app_id falls back to this app's id, and limit and offset are sent only when given,
			// with null filling the varargs slot otherwise.
			WebAPI.get(handler, context, url, connTimeout, soTimeout, new BasicNameValuePair("app_id", appId == null ? KiwiBase.getAppId() : appId), limit == null ? null : new BasicNameValuePair("limit", limit.toString()), offset == null ? null : new BasicNameValuePair("offset", offset.toString()));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * 指定した文字列を含むnicknameを持つユーザを取得します.
	 * nicknameがnullまたは空の場合は何もしません.
	 * @param handler
	 * @param nickname 検索に使用する文字列
	 * @param appId 指定しない場合には getAppId() で取得し利用
	 * @param limit 一度に取得する数
	 * @param offset 取得開始位置
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void getPeopleByNickname(final Handler handler, String nickname, final String appId, final Integer limit, final Integer offset, Integer connTimeout, Integer soTimeout) {
		// Returns without a request and without any handler message, so a caller waiting on the
		// handler gets no reply for an empty search.
		if(nickname == null || nickname.length() < 1) return;
		String url = getDomainWeb(true) + PEOPLE + "search.php";
		try {
			WebAPI.post(handler, context, url, connTimeout, soTimeout
			  , new BasicNameValuePair("nickname", nickname)
				, new BasicNameValuePair("app_id", appId == null ? KiwiBase.getAppId() : appId)
			  , limit == null ? null : new BasicNameValuePair("limit", limit.toString())
			  , offset == null ? null : new BasicNameValuePair("offset", offset.toString())
			);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

//-------------------------- alert --------------------------
	/**
	 * アラート一覧を取得します。
	 * @param handler
	 * @param app_id 省略時は KiwiBase.getAppId() で取得し利用
	 * @param flg
	 * @param page ページ番号 省略時：1
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void getAlert(final Handler handler, String app_id, String flg, String page, Integer connTimeout, Integer soTimeout) {
		// flg is passed through as given, even when null.
		String url = getDomainWeb(true) + ALERT + "index.php";
		try {
			WebAPI.get(handler, context, url, connTimeout, soTimeout
				, new BasicNameValuePair("app_id", app_id == null ? KiwiBase.getAppId() : app_id)
				, new BasicNameValuePair("flg", flg)
				, new BasicNameValuePair("page", page == null ? "1" : page)
			);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * アラート詳細を取得します。
	 * @param handler
	 * @param alert_id アラートID
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void getAlertDetail(final Handler handler, String alert_id, Integer connTimeout, Integer soTimeout) {
		String url = getDomainWeb(true) + ALERT + "detail.php";
		try {
			WebAPI.get(handler, context, url, connTimeout, soTimeout
				, new BasicNameValuePair("alert_id", alert_id)
			);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * 既読情報登録
	 * アラートを既読にします。
	 * @param handler
	 * @param alert_id_list アラートIDのリスト
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void postAlertReadListRegist(final Handler handler, List<String> alert_id_list, Integer connTimeout, Integer soTimeout) {
		String url = getDomainWeb(true) + ALERT + "readListRegist.php";
		try {
			JSONObject json = new JSONObject();
			// Builds indexed keys inside one JSON object: ["a","b"] becomes
			// {"alert_id_list[0]":"a","alert_id_list[1]":"b"}. An empty list posts {}, and a null
			// list fails here and is only logged.
			for (int i = 0; i < alert_id_list.size(); i++) {
				json.put("alert_id_list["+i+"]", alert_id_list.get(i));
			}

			WebAPI.post(handler, context, url, connTimeout, soTimeout, json);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

//-------------------------- groups --------------------------
	/**
	 * グループ一覧を取得します。
	 * @param handler
	 * @param group 省略時：friends
	 * @param status 省略時：0
	 * @param send 省略時：0
	 * @param appId 指定しない場合はgetAppId()で取得し利用
	 * @param page 省略時：1
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void getMembers(final Handler handler, String group, Integer status, Integer send, String appId, Integer page, Integer connTimeout, Integer soTimeout) {
		String url = getDomainWeb(true) + GROUPS;
		try {
			WebAPI.get(handler, context, url, connTimeout, soTimeout
				, new BasicNameValuePair("group", group == null ? "friends" : group)
				, new BasicNameValuePair("status", status == null ? "0" : status.toString())
				, new BasicNameValuePair("send", send == null ? "0" : send.toString())
				, new BasicNameValuePair("app_id", appId == null ? KiwiBase.getAppId() : appId)
				, new BasicNameValuePair("page", page == null ? "1" : page.toString())
			);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * グループへ登録します。
	 * @param handler
	 * @param group 必須
	 * @param uuid_to 必須
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void registMembers(final Handler handler, String group, String uuid_to, Integer connTimeout, Integer soTimeout) {
		// Thrown before the try, so unlike request errors below this exception reaches the caller;
		// deleteMembers and approveMembers follow the same rule.
		if(group == null || uuid_to == null) throw new IllegalArgumentException("group: " + group + ", uuidTo: " + uuid_to);
		String url = getDomainWeb(true) + GROUPS + "regist.php";
		try {
			WebAPI.post(handler, context, url, connTimeout, soTimeout
				, new BasicNameValuePair("group", group)
				, new BasicNameValuePair("uuid_to", uuid_to)
			);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * グループ登録を削除します。
	 * @param handler
	 * @param group_id 必須
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void deleteMembers(final Handler handler, String group_id, Integer connTimeout, Integer soTimeout) {
		if(group_id == null) throw new IllegalArgumentException("group_id: " + group_id);
		String url = getDomainWeb(true) + GROUPS + "deleteRegist.php";
		try {
			WebAPI.post(handler, context, url, connTimeout, soTimeout
				, new BasicNameValuePair("group_id", group_id)
			);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * 承認または拒否を登録します。
	 * @param handler
	 * @param group_id 必須
	 * @param approve true(承認) / false(拒否)
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void approveMembers(final Handler handler, String group_id, boolean approve, Integer connTimeout, Integer soTimeout) {
		if(group_id == null) throw new IllegalArgumentException("group_id: " + group_id);
		// approve is sent as the reception field, "1" for true and "0" for false.
		String url = getDomainWeb(true) + GROUPS + "approval.php";
		try {
			WebAPI.post(handler, context, url, connTimeout, soTimeout
				, new BasicNameValuePair("group_id", group_id)
				, new BasicNameValuePair("reception", approve ? "1" : "0")
			);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

//-------------------------- board --------------------------

	public void getBoard(final Handler handler, Integer page, Integer connTimeout, Integer soTimeout) {

		String url = getDomainWeb(true) + BOARD;

		try {
			// Pages start at 1: null, 0 or negative values are all sent as page 1.
			if(page == null || page.intValue() < 1) page = 1;

			WebAPI.get(handler, context, url, connTimeout, soTimeout, new BasicNameValuePair("page", page.toString()));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}

	}

//-------------------------- minimail --------------------------

	// /minimail/
	public void getMinimail(final Handler handler, Integer page, String uuid, Integer connTimeout, Integer soTimeout) {

		String url = getDomainWeb(true) + MINIMAIL;

		try {
			if(page == null || page.intValue() < 1) page = 1;
			// Same page rule as getBoard; the uuid pair is added only when a uuid is given.
			WebAPI.get(handler, context, url, connTimeout, soTimeout, new BasicNameValuePair("page", page.toString()), uuid == null ? null : new BasicNameValuePair("uuid", uuid));

		} catch (Exception e) {
			KiwiBase.error(url, e);
		}

	}

//-------------------------- coin --------------------------

	// /coin/summary.php
	public void getCoin(final Handler handler, Integer expire, Integer connTimeout, Integer soTimeout) {

		String url = getDomainWeb(true) + COIN + "summary.php";

		try {
			// expire is sent only when positive; null, 0 and negatives leave it out.
			WebAPI.get(handler, context, url, connTimeout, soTimeout, expire != null && expire.intValue() > 0 ? new BasicNameValuePair("expire", expire.toString()) : null);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}

	}

	/**
	 * コイン情報を送信します。
	 * dataがnullまたは空の場合は何もしません。
	 * @param handler
	 * @param data
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void postCoin(final Handler handler, JSONObject data, Integer connTimeout, Integer soTimeout) {
		// Besides sending no request, no handler message is posted, so a caller must not wait for
		// one.
		if(data == null || data.length() < 1) return;
		// The coin data goes as a UTF-8 JSON body to the REST path, with the uuid carried in the
		// default parameters.
		final String url = "/rest/coin/@me/@self/@app/@common";
		try {
			HttpEntity entity = new StringEntity(data.toString(), "utf-8");
			debug(entity.toString());
			RESTfulAPI.post(handler, context.getApplicationContext(), url, connTimeout, soTimeout, entity,
				RESTfulAPI.getParamsWithDefault(getUUID()));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

//-------------------------- respect --------------------------

	/**
	 * 支援一覧
	 * @param handler
	 * @param owner uuid 省略した場合はユーザ自身
	 * @param comment_date 任意
	 * @param page 任意 comment_id指定時は1
	 * @param comment_id 任意
	 * @param respect_type 任意 省略時：0
	 * @param group_type 任意 省略時：0
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void respectIndex(final Handler handler, String owner, String comment_date, Integer page, Integer comment_id, Integer respect_type, Integer group_type, Integer connTimeout, Integer soTimeout) {
		String url = getDomainWeb(true) + RESPECT + "index.php";
		try {
			if(comment_id != null) page = 1;
			WebAPI.get(handler, context, url, connTimeout, soTimeout
				, new BasicNameValuePair("owner", owner == null ? KiwiBase.this.getUUID() : owner)
				, new BasicNameValuePair("comment_date", comment_date)
				, new BasicNameValuePair("page", page == null ? "1" : page.toString())
				, new BasicNameValuePair("comment_id", comment_id == null ? null : comment_id.toString())
				, new BasicNameValuePair("respect_type", respect_type == null ? "0" : respect_type.toString())
				, new BasicNameValuePair("group_type", group_type == null ? "0" : group_type.toString())
			);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * @param handler
	 * @param owner uuid
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void respectInput(final Handler handler, String owner, Integer connTimeout, Integer soTimeout) {
		String url = getDomainWeb(true) + RESPECT + "input.php";
		try {
			WebAPI.post(handler, context, url, connTimeout, soTimeout, new BasicNameValuePair("owner", owner));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * 内容確認
	 * @param handler
	 * @param owner uuid
	 * @param comment メッセージ
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void respectConfirm(final Handler handler, String owner, String comment, Integer connTimeout, Integer soTimeout) {
		String url = getDomainWeb(true) + RESPECT + "confirm.php";
		try {
			// confirm.php and regist.php receive the same owner and comment pair; only the script
			// differs.
			WebAPI.post(handler, context, url, connTimeout, soTimeout, new BasicNameValuePair("owner", owner), new BasicNameValuePair("comment", comment));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * 登録処理
	 * @param handler
	 * @param owner uuid
	 * @param comment メッセージ
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void respectRegist(final Handler handler, String owner, String comment, Integer connTimeout, Integer soTimeout) {
		String url = getDomainWeb(true) + RESPECT + "regist.php";
		try {
			WebAPI.post(handler, context, url, connTimeout, soTimeout, new BasicNameValuePair("owner", owner), new BasicNameValuePair("comment", comment));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * 外部ストレージの固定ファイルをstorageへアップロードします。
	 * @param handler
	 * @param readScope 省略時："5"
	 * @param connTimeout
	 * @param soTimeout
	 */
	protected void registScreenShot(final Handler handler, String readScope, Integer connTimeout, Integer soTimeout) {
		String url = getDomainWeb(true) + STORAGE + "regist.php";
		try {
			// BROWSER_COMPATIBLE mode writes only simple part headers; the file part is named
			// file1 and read_scope falls back to "5".
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("file1", new FileBody(new File(Environment.getExternalStorageDirectory() + "/download/hoge.png")));
			entity.addPart("read_scope", new StringBody(readScope == null ? "5" : readScope));
			debug("url: " + url);
			WebAPI.postMultiPart(handler, context, url, connTimeout, soTimeout, entity);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * ポイント詳細
	 * @param handler
	 * @param owner uuid 省略した場合はユーザ自身
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void respectPointDetail(final Handler handler, String owner, Integer connTimeout, Integer soTimeout) {
		String url = getDomainWeb(true) + RESPECT + "pointDetail.php";
		try {
			WebAPI.get(handler, context, url, connTimeout, soTimeout, new BasicNameValuePair("owner", owner == null ? KiwiBase.this.getUUID() : owner));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * ポイント購入
	 * @param handler
	 * @param respectUrl
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void respectPointBuy(final Handler handler, String respectUrl, Integer connTimeout, Integer soTimeout) {
		String url = getDomainWeb(true) + RESPECT + "pointBuy.php";
		try {
			// The caller's URL travels as the url form field.
			WebAPI.post(handler, context, url, connTimeout, soTimeout, new BasicNameValuePair("url", respectUrl));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * ポイント履歴
	 * @param handler
	 * @param owner uuid 省略した場合はユーザ自身
	 * @param type
	 * @param page 任意 history_id指定時は1
	 * @param history_id 任意
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void respectPointHistoryIndex(final Handler handler, String owner, Integer type, Integer page, Integer history_id, Integer connTimeout, Integer soTimeout) {
		String url = getDomainWeb(true) + RESPECT + "pointHistoryIndex.php";
		try {
			if(history_id != null) page = 1;
			WebAPI.get(handler, context, url, connTimeout, soTimeout
				, new BasicNameValuePair("owner", owner == null ? KiwiBase.this.getUUID() : owner)
				, new BasicNameValuePair("type", type.toString())
				, new BasicNameValuePair("page", page == null ? "1" : page.toString())
				, new BasicNameValuePair("history_id", history_id == null ? null : history_id.toString())
			);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * ポイント履歴詳細
	 * @param handler
	 * @param history_id
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void respectPointHistoryDetail(final Handler handler, Integer history_id, Integer connTimeout, Integer soTimeout) {
		String url = getDomainWeb(true) + RESPECT + "pointHistoryDetail.php";
		try {
			WebAPI.get(handler, context, url, connTimeout, soTimeout, new BasicNameValuePair("history_id", history_id.toString()));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * ポイント利用
	 * @param handler
	 * @param app_id 指定しない場合は KiwiBase.getAppId() で取得し利用
	 * @param owner uuid
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void respectPointUse(final Handler handler, Integer app_id, String owner, Integer point, String remark, String token_key, String token, Integer connTimeout, Integer soTimeout) {
		String url = getDomainWeb(true) + RESPECT + "pointUse.php";
		try {
			// app_id is an Integer here, so it is converted with toString; when absent the native
			// app id string is sent.
			WebAPI.post(handler, context, url, connTimeout, soTimeout
				, new BasicNameValuePair("app_id", app_id == null ? KiwiBase.getAppId() : app_id.toString())
				, new BasicNameValuePair("owner", owner)
				, new BasicNameValuePair("point", point.toString())
				, new BasicNameValuePair("remark", remark)
				, new BasicNameValuePair("token_key", token_key)
				, new BasicNameValuePair("token", token)
			);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

//-------------------------- ranking --------------------------

	// /ranking/index.php
	public void getRanking(Handler handler, Integer ranking_id, Integer type, Integer original_score, String uuid, Integer limit, Integer offset, Integer connTimeout, Integer soTimeout) {

		String url = getDomainWeb(true) + RANKING + "index.php";

		try {
			// This check sits inside the try, so a missing or non-positive ranking_id is only
			// logged and the handler gets no message.
			if(ranking_id == null || ranking_id.intValue() < 1) throw new IllegalArgumentException("ranking_id");
			WebAPI.get(handler, context, url,
				connTimeout, soTimeout,
				new BasicNameValuePair("app_id", getAppId()),
				new BasicNameValuePair("ranking_id", ranking_id.toString()),
				type == null ? null : new BasicNameValuePair("type", type.toString()),
				original_score == null ? null : new BasicNameValuePair("original_score", original_score.toString()),
				uuid == null ? null : new BasicNameValuePair("uuid", uuid),
				limit == null ? null : new BasicNameValuePair("limit", limit.toString()),
				offset == null ? null : new BasicNameValuePair("offset", offset.toString())
			);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * unloginIndex.phpからスコア情報を取得します。
	 * @param handler
	 * @param original_score
	 * @param ranking_id
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void getRankingOfOriginalScore(Handler handler, Integer original_score, Integer ranking_id, Integer connTimeout, Integer soTimeout) {

		String url = getDomainWeb(true) + RANKING + "unloginIndex.php";

		try {
			// unloginIndex.php receives no uuid, only the app id, ranking id and optional score.
			if(ranking_id == null || ranking_id.intValue() < 1) throw new IllegalArgumentException("ranking_id");
			WebAPI.get(handler, context, url,
				connTimeout, soTimeout,
				new BasicNameValuePair("app_id", getAppId()),
				new BasicNameValuePair("ranking_id", ranking_id.toString()),
				original_score == null ? null : new BasicNameValuePair("original_score", original_score.toString())
			);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * ミニメールの自動更新チェックを開始します。
	 * @param handler
	 * @param interval チェック間隔(分)
	 */
	public void startMinimailChecker(Handler handler, long interval) {
		// interval is in minutes and is turned into milliseconds: 5 becomes 60 * 5 * 1000 =
		// 300000.
		MinimailChecker.start(context, handler, 60L * interval * 1000L);
	}

	/**
	 * ミニメールの自動更新チェックを停止します。
	 */
	public static void stopMinimailChecker() {
		MinimailChecker.stop();
	}

	/**
	 * @param intent
	 */
	public Bundle checkIntent(Intent intent) {
		return checkIntent(intent, null);
	}

	/**
	 * @param intent
	 * @param webview
	 */
	public Bundle checkIntent(Intent intent, WebView webview) {
		// Dispatches an incoming link. Custom-scheme links open a page, fire a request or return
		// billing data; other URLs open in the in-app browser or the system browser depending on
		// the webviewlist resource. Only a /kiwiapp link carrying this app's id returns a Bundle;
		// every other path returns null.
		if(intent != null) {
			Uri url = intent.getData();
			if(url != null) {
				String scheme = url.getScheme();
				// startsWith accepts any scheme that begins with the KIWI letters, not only an
				// exact match.
				if(scheme != null && scheme.startsWith(KIWI)) {
					// カスタムスキーマ
					if("billing".equals(url.getHost())) {
						// A billing-host link is loaded as it is, either in a new BrowserActivity
						// or in the given WebView; postInvalidate asks the view to redraw and may
						// be called from any thread.
						if(webview == null) {
							openBrowserActivity(url.toString());
						} else {
							webview.loadUrl(url.toString());
							webview.postInvalidate();
						}
					} else {
						// パースする
						String path = url.getPath();

						if(path != null) {
							if(path.startsWith("/webview/")) {
								try {
									String to = URLDecoder.decode(path.substring(9), "utf-8");
									// Only targets passing isServiceUrl are opened; others are
									// dropped without notice.
									if(isServiceUrl(to)) {
										if(webview == null) {
											openBrowserActivity(to);
										} else {
											webview.loadUrl(to);
										}
									}
								} catch (Exception e) {
									error(e);
								}
							} else if(path.startsWith("/request/")) {
								try {
									String to = URLDecoder.decode(path.substring(9), "utf-8");
									if(isServiceUrl(to)) {
										// GET with a null handler, so the reply is discarded.
										WebAPI.get(null, context, to);
									}
								} catch (Exception e) {
									error(e);
								}
							} else if(path.startsWith("/kiwiapp")) {
								// The app id extra must be positive and equal this app's numeric
								// id, so data addressed to another app yields null.
								int appid = intent.getIntExtra(KIWIAPP_INTENT_APP_ID, -1);
								if(appid > 0 && appid == Integer.parseInt(getAppId())) {
									Bundle bundle = intent.getBundleExtra(KIWIAPP_INTENT_APP_DATA);
									if(bundle == null) error("app_data is null.");
									// Returned even when null, after logging, so callers must
									// check for null.
									return bundle;
								}
							}
						}
					}
				} else {
					// webviewlist is a string-array resource looked up by name; hosts on it stay
					// in the in-app browser, and any other host goes to the system browser.
					String[] webviewDomainList = context.getResources().getStringArray(ContextUtils.getResArray(context, "webviewlist"));
					boolean browserFlg = checkWebviewOrBrowser(url.toString(), webviewDomainList);
					// webviewlistに含まれないURLは外部ブラウザで開く
					if(browserFlg) {
						Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url.toString()));
						// NEW_TASK is needed because the launch comes from the application
						// context.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					} else {
						if(webview == null) {
							openBrowserActivity(url.toString());
						} else {
							webview.loadUrl(url.toString());
						}
					}
				}
			} else {
				// Without data only a shared text extra is examined, and only when no WebView was
				// given.
				String extra = intent.getStringExtra(Intent.EXTRA_TEXT);
				if(extra != null && webview == null) {
					checkResult(extra);
				}
			}
		}
		return null;
	}

	/**
	 * Accepts only http or https URLs whose host, lower-cased, equals one of two fixed domains or
	 * ends with a dot followed by one; a host that merely ends in the same letters without that
	 * dot is rejected. A backslash anywhere rejects the string before it is parsed.
	 */
	private static boolean isServiceUrl(String to) {
		if(to == null || to.indexOf('\\') != -1) return false;
		Uri u = Uri.parse(to);
		String scheme = u.getScheme();
		String host = u.getHost();
		if(host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) return false;
		// Locale.US keeps lower-casing independent of the device language.
		host = host.toLowerCase(Locale.US);
		return host.equals("portal.example") || host.endsWith(".portal.example")
			|| host.equals("devnet.example") || host.endsWith(".devnet.example");
	}

	/**
	 * 指定したURLをKiwi内のBrowserActivityで開く
	 * @return 成功した場合は0、未接続の場合は6
	 */
	public int openBrowserActivity(String url) {
		// Returns before building the Intent when offline, so nothing opens and the caller gets
		// STATUS_NOCONNECTION.
		if(!isConnected()) {
			return Kiwi.STATUS_NOCONNECTION;
		}

		Intent intent = new Intent(context, BrowserActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return Kiwi.STATUS_SUCCESS;
	}

	/**
	 * KiwiBrowserで開始ページを開く
	 * @return 成功した場合は0
	 */
	public int openStartPage() {
		return openTrialPage();
	}

	/**
	 * KiwiBrowserで参加ページを開く
	 * @return 成功した場合は0
	 */
	public int openJoinPage() {
		return openBrowserActivity(URL_JOIN);
	}

	/**
	 *  KiwiBrowserでKiwiLoginを開く
	 *  @deprecated
	 * @return 成功した場合は0
	 */
	@Deprecated
	public int openLoginPage() {
		return openBrowserActivity(getLoginURL());
	}

	/**
	 * KiwiBrowserで開始ページを開く
	 * @return 成功した場合は0
	 */
	@Deprecated
	public int openTrialPage() {
		return openBrowserActivity(getTrialURL());
	}

	/**
	 * KiwiBrowserでマイページを開く
	 * @return 成功した場合は0
	 */
	public int openMyPage() {
		return openBrowserActivity(URL_HOME);
	}

	/**
	 * KiwiBrowserで購入ページを開く
	 * @return 成功した場合は0
	 */
	public int openPaymentPage() {
		return openBrowserActivity(URL_PAYMENT_START);
	}

	public int openExternalInvitePage() {
		return openBrowserActivity(URL_INVITE_EXTERNAL);
	}

	public int openInternalInvitePage() {
		return openBrowserActivity(URL_INVITE_INTERNAL);
	}

	/**
	 * 起動通知ページを一度だけ外部ブラウザで開く
	 * @return 成功した場合または通知済みの場合は0
	 */
	public int openBootNotifyPage() {
		// bootNotified is written only after startActivity succeeds, so being offline or lacking a
		// browser leaves it unset and a later call tries again.
		if(sharedPreferences.contains("bootNotified")) return Kiwi.STATUS_SUCCESS;
		if(!isConnected()) {
			return Kiwi.STATUS_NOCONNECTION;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_BOOT_NOTIFY));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			putSharedPrefs("bootNotified", "1");
		} catch (ActivityNotFoundException e) {
			debug(null, e);
			return Kiwi.STATUS_ERROR;
		}
		return Kiwi.STATUS_SUCCESS;
	}

	/**
	 * BrowserActivityで指定したURLを開く
	 * @param activity
	 * @param url
	 * @param requestCode
	 * @return 開けない場合は6を返します。
	 */
	public int openBrowserActivityForResult(Activity activity, String url, int requestCode) {
		if(!isConnected()) {
			return Kiwi.STATUS_NOCONNECTION;
		}
		Intent intent = new Intent(context, BrowserActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// No NEW_TASK flag here: the page opens in the caller's task, so its result can return to
		// that activity with requestCode.
		activity.startActivityForResult(intent, requestCode);
		return Kiwi.STATUS_SUCCESS;
	}

	/**
	 * KiwiBrowserで開始ページを開く
	 * @param activity
	 * @return 成功した場合は0
	 */
	public int openStartPageForResult(Activity activity, int requestCode) {
		return openTrialPageForResult(activity, requestCode);
	}

	/**
	 * KiwiBrowserで開始ページを開く
	 * @param activity
	 * @param requestCode
	 * @param handler
	 * @return 成功した場合は0
	 */
	public int openStartPageForResult(Activity activity, int requestCode, Handler handler) {
		return openStartPageForResult(activity, requestCode, null, handler);
	}

	/**
	 * @param activity
	 * @param requestCode
	 * @param rturl 省略時 null
	 * @param handler
	 * @return 成功した場合は0
	 */
	public int openStartPageForResult(Activity activity, int requestCode, String rturl, Handler handler) {
		if(!isConnected()) {
			return Kiwi.STATUS_NOCONNECTION;
		}
		Intent intent = new Intent(context, BrowserActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		// A null rturl uses the trial URL with the login check as return target; otherwise
		// getStartPageURL appends the caller's rturl.
		intent.setData(Uri.parse(rturl == null ? getTrialURL() : getStartPageURL(rturl)));
		// Messenger is Parcelable, so wrapping the handler lets it travel in the Intent extras
		// under the webview.handler key.
		if(handler != null) intent.putExtra("webview.handler", new Messenger(handler));
		activity.startActivityForResult(intent, requestCode);
		return Kiwi.STATUS_SUCCESS;
	}

	/**
	 * KiwiBrowserで参加ページを開く
	 * @param activity
	 * @return 成功した場合は0
	 */
	public int openJoinPageForResult(Activity activity, int requestCode) {
		return openBrowserActivityForResult(activity, URL_JOIN, requestCode);
	}

	/**
	 * KiwiBrowserでKiwiLoginを開く
	 * @param activity
	 * @return 成功した場合は0
	 */
	@Deprecated
	public int openLoginPageForResult(Activity activity, int requestCode) {
		return openBrowserActivityForResult(activity, getLoginURL(), requestCode);
	}

	/**
	 * KiwiBrowserで開始ページを開く
	 * @param activity
	 * @param requestCode
	 * @return 成功した場合は0
	 */
	@Deprecated
	public int openTrialPageForResult(Activity activity, int requestCode) {
		return openBrowserActivityForResult(activity, getTrialURL(), requestCode);
	}

	/**
	 * KiwiBrowserでマイページを開く
	 * @param activity
	 * @return 成功した場合は0
	 */
	public int openMyPageForResult(Activity activity, int requestCode) {
		return openBrowserActivityForResult(activity, URL_HOME, requestCode);
	}

	public int openExternalInvitePageForResult(Activity activity, int requestCode) {
		return openBrowserActivityForResult(activity, URL_INVITE_EXTERNAL, requestCode);
	}

	/**
	 * 起動通知ページを一度だけ外部ブラウザで開く
	 * @param activity
	 * @param requestCode
	 * @return 成功した場合または通知済みの場合は0
	 */
	public int openBootNotifyPageForResult(Activity activity, int requestCode) {
		// Uses the same bootNotified key as openBootNotifyPage, so opening either variant marks
		// both as done.
		if(sharedPreferences.contains("bootNotified")) return Kiwi.STATUS_SUCCESS;
		if(!isConnected()) {
			return Kiwi.STATUS_NOCONNECTION;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_BOOT_NOTIFY));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivityForResult(intent, requestCode);
			putSharedPrefs("bootNotified", "1");
		} catch (ActivityNotFoundException e) {
			debug(null, e);
			// Unlike the variant without a result, a missing browser also shows the shared
			// not-found dialog.
			openActivityNotFoundDialog(activity);
			return Kiwi.STATUS_ERROR;
		}
		return Kiwi.STATUS_SUCCESS;
	}

	/**
	 * スコアを登録します。
	 * @param handler
	 * @param ranking_id
	 * @param score スコア
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void registScore(Handler handler, int ranking_id, int score, Integer connTimeout, Integer soTimeout) {

		String url = getDomainWeb(true) + RANKING + "regist.php";

		try {
			// The score is recorded for the stored uuid and this app; both ints are sent as
			// decimal strings.
			WebAPI.post(handler, context, url, connTimeout, soTimeout,
				new BasicNameValuePair("uuid", getUUID()),
				new BasicNameValuePair("app_id", KiwiBase.getAppId()),
				new BasicNameValuePair("ranking_id", String.valueOf(ranking_id)),
				new BasicNameValuePair("original_score", String.valueOf(score))
			);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

//-------------------------- minimail --------------------------

	public void registMinimail(final Handler handler, String uuidTo, String title, String body, Integer connTimeout, Integer soTimeout) {
		// A null body sends nothing, and a null recipient falls back to the stored uuid, so the
		// message goes to oneself.
		if(body == null) return;
		try {
			if(uuidTo == null) uuidTo = getUUID();
			// Sent through postMessage to the REST messages path: type PRIVATE_MESSAGE, body,
			// optional title and a one-element recipients array.
			JSONObject json = new JSONObject();
			json.put("type", "PRIVATE_MESSAGE");
			json.put("body", body);
			if(title != null) json.put("title", title);
			JSONArray recipients = new JSONArray();
			recipients.put(uuidTo);
			json.put("recipients", recipients);
			postMessage(handler, json, connTimeout, soTimeout);
		} catch (Exception e) {
			KiwiBase.error("", e);
		}

	}

//-------------------------- board --------------------------

	// /board/regist.php (画像がない場合はメッセージAPIを使う)
	public void registBoard(Handler handler, String owner, String comment, File upFile, Integer connTimeout, Integer soTimeout) {

		String url = getDomainWeb(true) + BOARD + "regist.php";

		try {
			if(owner == null) owner = getUUID();
			// Without a file the post becomes a PUBLIC_MESSAGE to owner through postMessage; only
			// with a file is board/regist.php called as a multipart upload.
			if(upFile == null) {
				JSONObject json = new JSONObject();
				json.put("type", "PUBLIC_MESSAGE");
				json.put("body", comment);
				JSONArray recipients = new JSONArray();
				recipients.put(owner);
				json.put("recipients", recipients);
				postMessage(handler, json, connTimeout, soTimeout);
			} else {
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				entity.addPart("file1", new FileBody(upFile));
				entity.addPart("owner", new StringBody(owner));
				// The comment gets an explicit UTF-8 charset so non-ASCII text survives, while
				// owner uses StringBody's default charset.
				entity.addPart("comment", new StringBody(comment, Charset.forName("UTF-8")));
				debug("url: " + url);
				WebAPI.postMultiPart(handler, context, url, connTimeout, soTimeout, entity);
			}
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}

	}

//-------------------------- activity --------------------------
	public void getActivity(Handler handler, Integer connTimeout, Integer soTimeout) {
		// Leaves every optional part at its default, giving /rest/activities/@me/@self/@app.
		getActivity(handler, null, null, null, null, connTimeout, soTimeout);
	}
	/**
	 * アクティビティ取得API
	 * GET	/rest/activities/{userId}/{groupId}/@app/{optionalId}{?fields}
	 * @param handler
	 * @param guid nullの場合は@me
	 * @param groupid nullの場合は@self
	 * @param fields 取得フィールド指定
	 * @param activityid 省略する場合はnull
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void getActivity (
		Handler handler, String guid, String groupid, String fields, String activityid, Integer connTimeout, Integer soTimeout) {
		// guid "u1", groupid "@friends" and activityid null give
		// /rest/activities/u1/@friends/@app.
		final String url = "/rest/activities/"
			+ (guid == null ? "@me" : guid) + "/" + (groupid == null ? "@self" : groupid) + "/@app"
			+ (activityid == null ? "" : "/" + activityid);
		try {
			RESTfulAPI.get(handler, context.getApplicationContext(), url, connTimeout, soTimeout,
				RESTfulAPI.getParamsWithDefault(getUUID(), fields == null ? null : new BasicNameValuePair("fields", fields)));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * アクティビティ登録API
	 * @param handler
	 * @param data
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void postActivity(Handler handler, JSONObject data, Integer connTimeout, Integer soTimeout) {
		final String url = "/rest/activities/@me/@self/@app";
		if(data == null) return;
		try {
			// Null returns earlier; an empty object passes that check but is still not sent.
			if(data.length() >= 1) {
				HttpEntity entity = new StringEntity(data.toString(), "utf-8");
				debug(entity.toString());
				RESTfulAPI.post(handler, context.getApplicationContext(), url, connTimeout, soTimeout, entity
					, RESTfulAPI.getParamsWithDefault(getUUID()));
			}
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * AppData取得API
	 * ログインユーザのアプリデータを取得します。
	 * @param handler
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void getAppData(Handler handler, Integer connTimeout, Integer soTimeout) {
		getAppData(handler, null, connTimeout, soTimeout);
	}
	/**
	 * AppData取得API
	 * @param handler
	 * @param key nullまたは空の場合はfieldsを指定しません
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void getAppData(Handler handler, String key, Integer connTimeout, Integer soTimeout) {
		getAppDataByUuid(handler, null, key, connTimeout, soTimeout);
	}
	/**
	 * AppData取得API
	 * @param handler
	 * @param uuid nullまたは空の場合は@me
	 * @param key nullまたは空の場合はfieldsを指定しません
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void getAppDataByUuid(Handler handler, String uuid, String key, Integer connTimeout, Integer soTimeout) {
		try {
			final String userId;
			// TextUtils.isEmpty treats "" like null, so both select @me; in the same way an empty
			// key sends no fields parameter.
			if(!TextUtils.isEmpty(uuid)) {
				userId = uuid;
			} else {
				userId = "@me";
			}
			BasicNameValuePair params = null;
			if(!TextUtils.isEmpty(key)) {
				params = new BasicNameValuePair("fields", key);
			}
			RESTfulAPI.get(handler, context.getApplicationContext(),
					"/rest/appdata/" + userId + "/@self/@app",
					connTimeout, soTimeout, RESTfulAPI.getParamsWithDefault(getUUID(), params));
		} catch (Exception e) {
			// Failures here go to printStackTrace rather than error(), so they skip the labelled
			// log.
			e.printStackTrace();
		}
	}

	/**
	 * AppData登録API
	 * Kiwiサーバにアプリで使用するデータを保存します。
	 * @param handler
	 * @param data
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void postAppData(Handler handler, Map<String, String> data, Integer connTimeout, Integer soTimeout) {
		try {
			// An empty or null map sends nothing; otherwise each entry becomes a string JSON
			// member sent with PUT, so {score=10} becomes {"score":"10"}.
			if(data == null || data.size() < 1) return;
			JSONObject json = new JSONObject(data);
			HttpEntity e = new StringEntity(json.toString(), "utf-8");
			debug(e.toString());
			RESTfulAPI.put(handler, context.getApplicationContext(), "/rest/appdata/@me/@self/@app", connTimeout, soTimeout, e,
					RESTfulAPI.getParamsWithDefault(getUUID()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * AppDataシングルキーデータ削除API
	 * @param handler
	 * @param key
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void deleteAppData(Handler handler, String key, Integer connTimeout, Integer soTimeout) {
		// A null key returns before any request; the key goes in the fields parameter to name the
		// one value to remove.
		if(key == null) return;

		try {
			BasicNameValuePair params = new BasicNameValuePair("fields", key);
			RESTfulAPI.delete(handler, context.getApplicationContext(), "/rest/appdata/@me/@self/@app", connTimeout, soTimeout,
					RESTfulAPI.getParamsWithDefault(getUUID(), params) );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * アプリグループデータ取得API
	 * @param handler
	 * @param guid 省略の場合は@me
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void getGroups(Handler handler, String guid, Integer connTimeout, Integer soTimeout) {
		// guid null targets the signed-in user, giving /rest/groups/@me.
		final String url = "/rest/groups/" + (guid == null ? "@me" : guid);
		try {
			RESTfulAPI.get(handler, context.getApplicationContext(), url, connTimeout, soTimeout,
				RESTfulAPI.getParamsWithDefault(getUUID()));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * メッセージの登録
	 * @param handler
	 * @param data
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void postMessage(Handler handler, JSONObject data, Integer connTimeout, Integer soTimeout) {
		// Shared by registMinimail and the text-only path of registBoard: the JSON object becomes
		// a UTF-8 body for /rest/messages/@me/@outbox.
		if(data == null || data.length() < 1) return;
		final String url = "/rest/messages/@me/@outbox";
		try {
			HttpEntity entity = new StringEntity(data.toString(), "utf-8");
			debug(entity.toString());
			RESTfulAPI.post(handler, context.getApplicationContext(), url, connTimeout, soTimeout, entity,
				RESTfulAPI.getParamsWithDefault(getUUID()));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * アプリ審査登録
 	 * @param handler
	 * @param data
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void postInspection(Handler handler, JSONObject data, Integer connTimeout, Integer soTimeout) {
		if(data == null || data.length() < 1) return;
		final String url = "/rest/inspection/@app";
		try {
			HttpEntity entity = new StringEntity(data.toString(), "utf-8");
			debug(entity.toString());
			RESTfulAPI.post(handler, context.getApplicationContext(), url, connTimeout, soTimeout, entity,
				RESTfulAPI.getParamsWithDefault(getUUID()));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * アプリ審査結果取得
 	 * @param handler
	 * @param textId
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void getInspection(Handler handler, String textId, Integer connTimeout, Integer soTimeout) {
		// textId becomes the last path segment, the same way for get, update and delete of one
		// inspection entry.
		final String url = "/rest/inspection/@app/" + textId;
		try {
			RESTfulAPI.get(handler, context.getApplicationContext(), url, connTimeout, soTimeout,
				RESTfulAPI.getParamsWithDefault(getUUID()));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * アプリ審査更新
 	 * @param handler
	 * @param data 更新情報
	 * @param textId テキストID
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void updateInspection(Handler handler, JSONObject data, String textId, Integer connTimeout, Integer soTimeout) {
		if(data == null || data.length() < 1) return;
		final String url = "/rest/inspection/@app/" + textId;
		try {
			HttpEntity entity = new StringEntity(data.toString(), "utf-8");
			debug(entity.toString());
			RESTfulAPI.put(handler, context.getApplicationContext(), url, connTimeout, soTimeout, entity,
				RESTfulAPI.getParamsWithDefault(getUUID()));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * アプリ審査削除
 	 * @param handler
	 * @param textId テキストID
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void deleteInspection(Handler handler, String textId, Integer connTimeout, Integer soTimeout) {
		final String url = "/rest/inspection/@app/" + textId;
		try {
			RESTfulAPI.delete(handler, context.getApplicationContext(), url, connTimeout, soTimeout,
				RESTfulAPI.getParamsWithDefault(getUUID()));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * ブロックリスト登録
	 * @param handler
	 * @param guid 登録ユーザ nullの場合は@me
	 * @param pid 登録ブロック対象
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void postIgnorelist(Handler handler, String guid, String pid, Integer connTimeout, Integer soTimeout) {
	    // guid null and pid "u9" give /rest/ignorelist/@me/@all/u9; the POST carries no body, the
	    // target travels in the path alone.
	    final String url = "/rest/ignorelist/"
	            + (guid == null ? "@me" : guid) + "/@all" + (pid != null ? "/" + pid : "");
	    debug(url);
	    try {
	        RESTfulAPI.post(handler, context.getApplicationContext(), url, connTimeout, soTimeout, null,
	                RESTfulAPI.getParamsWithDefault(getUUID()));
	    } catch (Exception e) {
	        KiwiBase.error(url, e);
	    }
	}

	/**
	 * ブロックユーザ取得
	 * @param handler
	 * @param guid 対象ユーザ nullの場合は@me
	 * @param pid ブロック対象
	 * @param count optional 取得件数
	 * @param startIndex optional 取得開始インデックス
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void getIgnorelist(Handler handler, String guid, String pid, String count, String startIndex,
	        Integer connTimeout, Integer soTimeout) {
	    final String url = "/rest/ignorelist/"
	            + (guid == null ? "@me" : guid) + "/@all" + (pid != null ? "/" + pid : "");
	    debug(url);

	    // Empty strings count as null, so count and startIndex are sent only when they hold text.
	    BasicNameValuePair paramsCount = null;
	    if (!TextUtils.isEmpty(count)) {
	        paramsCount = new BasicNameValuePair("count", count);
	    }

	    BasicNameValuePair paramsStartIndex = null;
	    if (!TextUtils.isEmpty(startIndex)) {
	        paramsStartIndex = new BasicNameValuePair("startIndex", startIndex);
	    }

	    try {
	        RESTfulAPI.get(handler, context.getApplicationContext(), url, connTimeout, soTimeout,
	                RESTfulAPI.getParamsWithDefault(getUUID(), paramsCount, paramsStartIndex));
	    } catch (Exception e) {
	        KiwiBase.error(url, e);
	    }
	}

	/**
	 * ブロックユーザ削除
	 * @param handler
	 * @param guid 削除ユーザ nullの場合は@me
	 * @param pid 解除ユーザ
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void deleteIgnorelist(Handler handler, String guid, String pid, Integer connTimeout, Integer soTimeout) {
	    final String url = "/rest/ignorelist/"
	            + (guid == null ? "@me" : guid) + "/@all" + (pid != null ? "/" + pid : "");
	    debug(url);

	    try {
	        RESTfulAPI.delete(handler, context.getApplicationContext(), url, connTimeout, soTimeout,
                    RESTfulAPI.getParamsWithDefault(getUUID()));
	    } catch (Exception e) {
	        KiwiBase.error(url, e);
	    }
	}

//-------------------------- others --------------------------

	private void runapp() {
		// Uses the web host without the app directory, followed by /opensocial/ and the app id.
		String url = getDomainWeb(true, false) + "/opensocial/" + getAppId() + "/";
		try {
			// Looper.myLooper() is the calling thread's Looper; on a thread without one it is
			// null, building the Handler fails, and the catch logs it. On success run_app is
			// stored as "1".
			WebAPI.get(new Handler(Looper.myLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if(msg.what == Kiwi.STATUS_SUCCESS) {
						setRunApp();
					}
				}
			}, context, url);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * Asks the server-side proxy to fetch encodedUrl, which must already be URL-encoded since it
	 * becomes the url parameter. The handler gets the raw proxy reply, not the extracted content.
	 */
	public void proxyRequest(Handler handler, String encodedUrl, Integer connTimeout, Integer soTimeout) {
		String url = getDomainWeb(true, false) + "/opensocial/" + KiwiBase.getAppId() + "/";
		try {
			WebAPI.get(handler, context, url, connTimeout, soTimeout, new BasicNameValuePair("url", encodedUrl));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}
	/**
	 * Blocking proxy call returning only the proxied content. Transport exceptions become
	 * KiwiException with NOCONNECTION, TIMEOUT or ERROR, an HTML body becomes NOJSON, and a JSON
	 * failure reply is decoded by proxyResponse. KiwiException must be unchecked, since this
	 * method declares no throws.
	 */
	public String proxyRequest(String encodedUrl, Integer connTimeout, Integer soTimeout) {
		String url = getDomainWeb(true, false) + "/opensocial/" + KiwiBase.getAppId() + "/";
		String result;
		try {
			result = ConnectionUtils.get(context, url, connTimeout, soTimeout, new BasicNameValuePair("url", encodedUrl));
		} catch (ConnectException e) {
			// ConnectException and both timeout types are subclasses of IOException, so they must
			// be caught before it or the compiler rejects the later clauses.
			throw new KiwiException(Kiwi.STATUS_NOCONNECTION, e);
		} catch (ConnectTimeoutException e) {
			throw new KiwiException(Kiwi.STATUS_TIMEOUT, e);
		} catch (SocketTimeoutException e) {
			throw new KiwiException(Kiwi.STATUS_TIMEOUT, e);
		} catch (IOException e) {
			throw new KiwiException(Kiwi.STATUS_ERROR, e);
		}
		// A body is checked for HTML first; only a non-HTML body goes to proxyResponse.
		if(result != null) {
			if(checkResult(result)) result = proxyResponse(result);
			else throw new KiwiException(Kiwi.STATUS_NOJSON, "not json");
		}
		// Reached with null only when the transport returned no body at all.
		if(result == null) {
			throw new KiwiException(Kiwi.STATUS_ERROR, "null response");
		}
		return result;
	}

	public void proxyRequest(Handler handler, String encodedUrl, HttpEntity entity, Integer connTimeout, Integer soTimeout) {
		String url = getDomainWeb(true, false) + "/opensocial/" + KiwiBase.getAppId() + "/";
		try {
			WebAPI.post(handler, context, url, connTimeout, soTimeout, entity, new BasicNameValuePair("url", encodedUrl));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}
	public String proxyRequest(String encodedUrl, HttpEntity entity, Integer connTimeout, Integer soTimeout) {
		String url = getDomainWeb(true, false) + "/opensocial/" + KiwiBase.getAppId() + "/";
		// makeURL puts the url parameter in the query string, leaving the entity as the whole POST
		// body.
		String esc = ConnectionUtils.makeURL(url, true, new BasicNameValuePair("url", encodedUrl)).toString();
		String result;
		try {
			result = ConnectionUtils.post(context, esc, connTimeout, soTimeout, entity);
		} catch (ConnectException e) {
			throw new KiwiException(Kiwi.STATUS_NOCONNECTION, e);
		} catch (ConnectTimeoutException e) {
			throw new KiwiException(Kiwi.STATUS_TIMEOUT, e);
		} catch (SocketTimeoutException e) {
			throw new KiwiException(Kiwi.STATUS_TIMEOUT, e);
		} catch (IOException e) {
			throw new KiwiException(Kiwi.STATUS_ERROR, e);
		}
		if(result != null) {
			if(checkResult(result)) result = proxyResponse(result);
			else throw new KiwiException(Kiwi.STATUS_NOJSON, "not json");
		}
		if(result == null) {
			throw new KiwiException(Kiwi.STATUS_ERROR, "null response");
		}
		return result;
	}

	/**
	 * Unwraps the proxy envelope: a true status returns content. Otherwise status_code and kind
	 * choose the exception: the unauthorized code or an authorization kind gives NOSESSION,
	 * maintenance gives MAINTENANCE, and anything else gives ERROR with the server's message. A
	 * missing key throws JSONException, mapped to NOJSON; the KiwiExceptions above are not
	 * JSONException and pass straight out.
	 */
	private String proxyResponse(String result) {
		try {
			JSONObject j = new JSONObject(result);
			if(j.getBoolean("status")) return j.getString("content");
			int code = j.getInt("status_code");
			String kind = j.getString("kind");
			if(code == Kiwi.STATUS_UNAUTHORIZED || "authorization".equalsIgnoreCase(kind)) throw new KiwiException(Kiwi.STATUS_NOSESSION);
			if("maintenance".equalsIgnoreCase(kind)) throw new KiwiException(Kiwi.STATUS_MAINTENANCE);
			String msg = j.getString("message");
			if(msg == null) msg = "status false but no message.";
			debug(msg);
			throw new KiwiException(Kiwi.STATUS_ERROR, msg);
		} catch (JSONException e) {
			throw new KiwiException(Kiwi.STATUS_NOJSON, e);
		}
	}

	public static String getProxyRequestURL(String encodedUrl) {
		return getProxyRequestURL(encodedUrl, null);
	}
	public static String getProxyRequestURL(String encodedUrl, String queryString) {
		// encodedUrl is appended as it is, so it must already be encoded: "a%2Fb" with queryString
		// "x=1" gives the proxy path followed by ?url=a%2Fb&x=1. A null encodedUrl gives null.
		return encodedUrl == null ? null : getDomainWeb(true, false) + "/opensocial/" + KiwiBase.getAppId() + "/?url=" + encodedUrl + (queryString == null ? "" : ("&" + queryString));
	}

	/**
	 * obj must be a String, which is how the request helpers here deliver the body; a null obj
	 * counts as failure.
	 */
	protected boolean checkResult(Message msg) {
		if(msg.obj != null) {
			if(checkResult((String) msg.obj)) {
				return true;
			}
		} else {
			debug("msg.obj is null.");
		}
		return false;
	}

	public String getScreenShotFilePath() {
		File f = null;
		try {
			// The cache directory under external storage is created by mkdirs below if it is
			// missing; the file name is the native app directory plus _ss.png, so every capture
			// overwrites the previous one.
			f = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getApplicationInfo().packageName + "/cache/");
		} catch (Exception e) {
			KiwiBase.error(e);
		}
		if(f == null) {
			debug("外部ストレージが利用できないため、スクリーンショットの撮影ができません.");
			return null;
		} else {
			f.mkdirs();
			return f.getAbsolutePath() + "/" + KiwiBase.getAppDir() + "_ss.png";
		}
	}
	/**
	 * 画面のスクリーンショットを(指定したPATHに)保存し、そのファイルオブジェクトを返します。
	 * @see #getScreenShotFilePath()
	 * @param v
	 * @param scale 出力結果の画像の比率
	 * @return The file
	 */
	public File takeScreenShot(View v, float scale) {
		// Writes to the fixed path from getScreenShotFilePath, so each shot replaces the last; the
		// View or GL capture itself is done by ImageUtils.
		return ImageUtils.capture(getScreenShotFilePath(), v, scale);
	}
	public File takeScreenShot(GL10 gl, float scale) {
		return ImageUtils.capture(getScreenShotFilePath(), gl, scale);
	}

	public File takeScreenShot(String path, View v, float scale) {
		return ImageUtils.capture(path, v, scale);
	}
	public File takeScreenShot(String path, GL10 gl, float scale) {
		return ImageUtils.capture(path, gl, scale);
	}

	/**
	 * Treats the body as valid unless it contains <html or <HTML, which marks an error or login
	 * page instead of an API reply; only those two spellings are checked. result must not be null.
	 */
	protected boolean checkResult(String result) {
		if(result.indexOf("<html") != -1) {
			debug(result);
		} else if(result.indexOf("<HTML") != -1) {
			debug(result);
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Each setter commits at once, so the next request, which sends the uuid as a parameter,
	 * already reads the new value.
	 */
	protected void setUUID(String _uuid) {

		SharedPreferences.Editor anEditor = sharedPreferences.edit();
		anEditor.putString("uuid", _uuid);
		anEditor.commit();

	}
	public String getUUID() {
		// Logs when no uuid is stored, then reads again to return it; null means no profile has
		// been fetched or the prefs were cleared.
		if(sharedPreferences.getString("uuid", null) == null) {
			debug("uuid is null.");
		}
		return sharedPreferences.getString("uuid", null);
	}

	protected void setUserType(String _type) {
		SharedPreferences.Editor anEditor = sharedPreferences.edit();
		anEditor.putString("user_type", _type);
		anEditor.commit();
	}
	private String getRunApp() {
		return sharedPreferences.getString("run_app", null);
	}

	private void setRunApp() {
		SharedPreferences.Editor anEditor = sharedPreferences.edit();
		anEditor.putString("run_app", "1");
		anEditor.commit();
	}

	/**
	 * Raw string as received from the server and parsed later by parseUserType; null means no type
	 * has been learned yet.
	 */
	protected String getUserTypeSaved() {
		return sharedPreferences.getString("user_type", null);
	}

	protected void setNickName(String _nickname) {

		SharedPreferences.Editor anEditor = sharedPreferences.edit();
		anEditor.putString("nickname", _nickname);
		anEditor.commit();

	}

	public String getThumbNailUrl() {
		return sharedPreferences.getString("thumbnail", null);
	}

	protected void setThumbNailUrl(String _thumbnail) {

		SharedPreferences.Editor anEditor = sharedPreferences.edit();
		anEditor.putString("thumbnail", _thumbnail);
		anEditor.commit();

	}

	public String getNickName() {
		return sharedPreferences.getString("nickname", null);
	}

	/**
	 * Same profile refresh as getPeople, but on a Handler bound to the calling thread's Looper and
	 * without notifying anyone; a NOSESSION reply changes nothing.
	 */
	public void updateProfile(Integer connTimeout, Integer soTimeout) {
		debug("updating profile.");
		try {
			String url = getDomainWeb(true) + "/people/";
			WebAPI.get(new Handler(Looper.myLooper()) {

					@Override
					public void handleMessage(Message msg) {

						KiwiBase.debug(msg.what + ":" + msg.obj);

						if(msg.what == Kiwi.STATUS_SUCCESS) {

							if(checkResult(msg)) {

								People bean = JSON.decode((String) msg.obj, People.class);

								if(bean != null && bean.getInfo() != null) {

									setUUID(bean.getInfo().getUuid());
									setNickName(bean.getInfo().getNickname());
									setThumbNailUrl(bean.getInfo().getThumbnail_url());

								}

							}

						} else if(msg.what == Kiwi.STATUS_NOSESSION) {

						}

					}

			}, context, url, connTimeout, soTimeout);
		} catch (Exception e) {
			KiwiBase.error(e);
		}

	}

	/**
	 * Static and shared by every instance; set from the debuggable flag by the constructor.
	 */
	private static boolean DEBUG = false;

	/**
	 * Logs only while DEBUG is set, and a null string is logged as "null".
	 */
	public static void debug(String str) {
		if(DEBUG) {
			Log.d(logLabel(), str == null ? "null" : str);
		}
	}

	/**
	 * Logs whether DEBUG is set or not.
	 */
	public static void debug(String str, Throwable e) {
		if(e == null) {
			Log.d(logLabel(), str == null ? "" : str);
		} else {
			Log.d(logLabel(), str == null ? "" : str, e);
		}
	}

	public static void error(String str) {
		error(str, null, 5);
	}
	public static void error(Throwable e) {
		error(null, e, 5);
	}
	public static void error(String str, Throwable e) {
		error(str, e, 5);
	}
	/**
	 * stack is the frame index handed to logLabel. The short overloads pass 5 from one wrapper
	 * level, matching the debug path, so both label the original caller; a direct call must pass a
	 * depth that suits its own call chain.
	 */
	public static void error(String str, Throwable e, int stack) {
		if(e == null) {
			Log.e(logLabel(stack), str == null ? "" : str);
		} else {
			Log.e(logLabel(stack), str == null ? "" : str, e);
		}
	}

	/**
	 * Generic string storage in the main preferences file, sharing its key space with the profile
	 * cache, so keys such as uuid or user_type would replace those entries.
	 */
	public void putSharedPrefs(String _key, String _value) {

		SharedPreferences.Editor anEditor = sharedPreferences.edit();
		anEditor.putString(_key, _value);
		anEditor.commit();

	}

	public String getSharedPrefs(String _key) {
		return sharedPreferences.getString(_key, null);
	}

	/**
	 * Clears both files, dropping the profile cache, bootNotified and the udid; the next getUdid
	 * call creates a new id.
	 */
	public void clearSharedPrefs() {
		sharedPreferences.edit().clear().commit();
		context.getSharedPreferences(KIWIW, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * WebViewのクッキーとConnectionUtilsのクッキーを削除します。
	 */
	public static void removeAllCookie() {

		// Clears both cookie jars: the WebView's CookieManager, flushed with sync, and the one
		// kept by ConnectionUtils. A constructor must have created the CookieSyncManager first.
		CookieManager cm = CookieManager.getInstance();
		cm.removeAllCookie();
		CookieSyncManager.getInstance().sync();
		ConnectionUtils.clearCookie();

	}

	/**
	 * 課金用にKiwiアプリを起動します. 未インストールの場合はインストールを促すダイアログを表示します.
	 * @param activity
	 * @param bundle
	 */
	public void openKiwiAppForBilling(Activity activity, Bundle bundle) {
		try {
			Intent i = new Intent();
			// Starts the companion billing activity by explicit component name, passing this app's
			// numeric id and the caller's bundle under the extra keys that checkIntent reads on
			// the way back.
			i.setClassName("jp.draviria.android.kiwiapp","jp.draviria.android.kiwiapp.BillingActivity");
			i.putExtra(KIWIAPP_INTENT_APP_ID, Integer.parseInt(getAppId()));
			i.putExtra(KIWIAPP_INTENT_APP_DATA, bundle);
			activity.startActivity(i);
		} catch (android.content.ActivityNotFoundException e) {
			// When that component is missing, a non-cancelable dialog offers to open an install
			// page whose URL comes from a string resource.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(context.getString(ContextUtils.getResString(context, "billing_kiwiapp_not_installed")))
     	 		.setCancelable(false)
     	 		.setPositiveButton("インストール", new DialogInterface.OnClickListener() {
     	 			@Override
     	 			public void onClick(DialogInterface dialog, int id) {
     	 				Intent i = new Intent(Intent.ACTION_VIEW,
     	 						Uri.parse(context.getString(ContextUtils.getResString(context, "billing_kiwiapp_url"))));
     	 				// Started from the application context, which requires NEW_TASK.
     	 				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     	 				context.startActivity(i);
     	 	         dialog.dismiss();
     	 			}
     	 		});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	/**
	 * Builds a non-cancelable message dialog with one close button; the caller shows it.
	 */
	private AlertDialog createDialog(Activity activity, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message)
     	 		.setCancelable(false)
     	 		.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
     	 			@Override
     	 			public void onClick(DialogInterface dialog, int id) {
     	 	         dialog.dismiss();
     	 			}
     	 		});
		return builder.create();
	}

	@SuppressWarnings("deprecation")
	public void openImageCommentDialog(Activity activity, Handler handler, String owner, File imageFile, Integer inSampleSize, Integer connTimeout, Integer soTimeout) {

		// Shows a comment box with a preview of an existing image file; posting passes the comment
		// and file to registBoard, which then takes the multipart upload path.
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(ContextUtils.getResLayout(context, "image_comment_dialog"), (ViewGroup) activity.findViewById(ContextUtils.getResId(context, "layout_root")));

	    final EditText text = (EditText) layout.findViewById(ContextUtils.getResId(context, "text"));
	    if(oldComment != null) text.setText(oldComment);

	    final ImageView image = (ImageView) layout.findViewById(ContextUtils.getResId(context, "image"));

	    // 描画用
	    BitmapFactory.Options bmOp = new BitmapFactory.Options();
		// inSampleSize defaults to 4, decoding the preview at a quarter of each dimension, one
		// sixteenth of the pixels, to limit memory; the file itself is uploaded at full size.
		bmOp.inSampleSize = inSampleSize == null ? 4 : inSampleSize.intValue();
		image.setImageBitmap(BitmapFactory.decodeFile(imageFile.getPath(), bmOp));

	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setView(layout);
	    builder.setTitle("メッセージ入力");
	    builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		      dialog.dismiss();
		    }
	    });
	    // Registered with an empty listener only so the builder creates a positive button that
	    // getButton can rewire after show.
	    builder.setPositiveButton("投稿", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    }
	    });

	    AlertDialog alertDialog = builder.create();
	    alertDialog.setOwnerActivity(activity);
	    alertDialog.show();
	    // 空のコメントでダイアログが閉じないよう、表示後にクリック処理を差し替える
	    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String comment = text.getText().toString();
				// An empty comment sends nothing and keeps the dialog open.
				if(comment != null && comment.length() > 0) {
					oldComment = comment;
					registBoard(handler, owner, comment, imageFile, connTimeout, soTimeout);
					alertDialog.dismiss();
				}
			}
	    });

	}

	/**
	 * Static state of the pick-and-post dialog, shared with the static galleryCapture and
	 * cameraCapture that the host activity calls from onActivityResult; it describes one dialog at
	 * a time.
	 */
	private static Bitmap mBitmap = null;
	private static ImageView image = null;
	private static Activity iActivity = null;
	private static File iFile = null;
	/**
	 * Content Uri created before the camera starts, kept so cameraCapture can fall back to it when
	 * the result Intent has no data.
	 */
	private static Uri cameraUri = null;

	/**
	 * Shows a comment box whose image starts empty. The neutral button opens the gallery or camera
	 * chooser, and the host activity must pass that result to galleryCapture or cameraCapture.
	 * Posting sends the comment with iFile, or as a plain public message when no image was chosen,
	 * then resets the static image state.
	 */
	public void openImageCommentDialog(final Activity activity, final Handler handler, String owner, Integer connTimeout, Integer soTimeout) {

		// Set before any picker starts, because imageUplode uses this activity's ContentResolver
		// and shows its Toast through it.
		iActivity = activity;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(ContextUtils.getResLayout(context, "image_comment_dialog"), (ViewGroup) activity.findViewById(ContextUtils.getResId(context, "layout_root")));

	    final EditText text = (EditText) layout.findViewById(ContextUtils.getResId(context, "text"));
	    if(oldComment != null) text.setText(oldComment);

	    // Stored statically so imageUplode can put the chosen bitmap into this dialog's preview.
	    image = (ImageView) layout.findViewById(ContextUtils.getResId(context, "image"));

	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setView(layout);
	    builder.setTitle("メッセージ入力");
	    builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    		// Recycles any loaded bitmap and clears all static image state, so the next
		    		// dialog starts empty.
		    		initRegistBoardImage();
		      dialog.dismiss();
		    }
	    });
	    	builder.setPositiveButton("投稿", new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		    }
	    });
	    	// Registered with an empty listener so the neutral button exists; its real handler is
	    	// attached after show, so choosing an image keeps the dialog open.
	    	builder.setNeutralButton("画像", new DialogInterface.OnClickListener() {
	    		@Override
				public void onClick(DialogInterface dialog, int which) {
	    		}
	    	});

	    AlertDialog alertDialog = builder.create();
	    alertDialog.setOwnerActivity(activity);
		alertDialog.show();
	    // ボタン押下でダイアログが閉じないよう、表示後にクリック処理を差し替える
	    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String comment = text.getText().toString();
				if(comment != null && comment.length() > 0) {
					oldComment = comment;
					registBoard(handler, owner, comment, iFile, connTimeout, soTimeout);
					initRegistBoardImage();
					alertDialog.dismiss();
				}
			}
	    });
	    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openImageSelectDialog(activity);
			}
	    });

	}

	/**
	 * Exposes the Uri the camera was told to write to; null before a capture starts or after a
	 * reset.
	 */
	public static Uri getImageCaptureUri() {
		return cameraUri;
	}

	/**
	 * The labels double as identifiers: the click handler compares the tapped label rather than
	 * its position, because DELETE appears only while an image is selected and shifts CANCEL's
	 * index.
	 */
	private static final String GALLERY = "ギャラリーから選択";
	private static final String CAMERA = "カメラを起動";
	private static final String DELETE = "選択した画像を削除";
	private static final String CANCEL = "キャンセル";

	public Dialog createImageSelectDialog(final Activity activity) {

		AlertDialog.Builder imageBuilder = new AlertDialog.Builder(activity);

		List<String> list = new ArrayList<String>();
		list.add(GALLERY);
		list.add(CAMERA);
		if(iFile != null) list.add(DELETE);
		list.add(CANCEL);
		final String[] item_list = list.toArray(new String[0]);
		list.clear();
		imageBuilder.setTitle("画像選択");
		imageBuilder.setItems(item_list, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	try {
		    	if(item_list[which].equals(GALLERY)) {
		    		Intent i = new Intent(Intent.ACTION_PICK);
		    		// Gallery pick filtered to JPEG; the result comes back with
		    		// INTENT_REQUEST_CODE_IMAGE_UPLODE and belongs in galleryCapture.
		    		i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
		    		activity.startActivityForResult(i, Kiwi.INTENT_REQUEST_CODE_IMAGE_UPLODE);
		    	} else if(item_list[which].equals(CAMERA)) {
		    		cameraUri = null;
		    		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    		ContentValues cv = new ContentValues();
		    		String filename = System.currentTimeMillis() + ".jpg";
		    		cv.put(MediaStore.Images.Media.TITLE, filename);
		    		cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		    		// A MediaStore row is inserted first to get a content Uri for EXTRA_OUTPUT, so
		    		// the camera writes the full-size photo there; the result comes back with
		    		// INTENT_REQUEST_CODE_IMAGE_CAPTURE and belongs in cameraCapture.
		    		cameraUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
		    		i.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);// 撮影画像の保存先
		    		activity.startActivityForResult(i, Kiwi.INTENT_REQUEST_CODE_IMAGE_CAPTURE);
		    	} else if(item_list[which].equals(DELETE)) {
		    		mBitmap.recycle();
		    		mBitmap = null;
		    		// Dropping iFile means a later post goes out as a text-only message.
		    		iFile = null;
		    		image.setImageBitmap(null);
		    	} else if(item_list[which].equals(CANCEL)) {
		    		dialog.dismiss();
		    	}
		    	} catch (android.content.ActivityNotFoundException e) {
		    		// No app can handle the request, so the chooser closes and the shared
		    		// not-found dialog explains why.
		    		dialog.dismiss();
		    		KiwiBase.openActivityNotFoundDialog(activity);
		    		debug(null, e);
		    	}
		    }
		});

		return imageBuilder.create();

	}

	public void openImageSelectDialog(Activity activity) {
		createImageSelectDialog(activity).show();
	}

	/**
	 * Resets all static image state; called after a successful post and on cancel.
	 */
	private void initRegistBoardImage() {
		if(mBitmap != null) {
    		mBitmap.recycle();
    		mBitmap = null;
    	}
    	image = null;
		iActivity = null;
		iFile = null;
		cameraUri = null;
	}

	/**
	 * Handles the gallery result; a null Intent, as on cancel, does nothing.
	 */
	public static void galleryCapture(Intent data) {
		if(data != null) {
			Uri photoUri = data.getData();
			imageUplode(photoUri);
		}
	}

	/**
	 * Handles the camera result with the returned Uri when there is one, else with the Uri
	 * prepared before launch; cameraUri is null only when no capture was started.
	 */
	public static void cameraCapture(Intent data) {
		// dataかそのURIがnullの場合は撮影前に作成したURIを使う
		if(data != null && data.getData() != null) cameraUri = data.getData();
		imageUplode(cameraUri);
	}

	/**
	 * Resolves a content Uri to a file path through the DATA column, loads a full-size bitmap into
	 * the preview and records the file for upload. Any failure, such as a Uri without that column
	 * or no open dialog, shows a toast; iFile is set only after the bitmap is shown, so a file
	 * that failed to load is never recorded.
	 */
	private static void imageUplode(Uri photoUri) {
		if(photoUri != null) {
			String[] columns = { MediaStore.Images.Media.DATA };
			try {
				ContentResolver contentResolver = iActivity.getContentResolver();
				Cursor c = contentResolver.query(photoUri, columns, null, null, null);
				// Reads the first row only; the first column is the one requested.
				c.moveToFirst();
				String path = c.getString(0);
				c.close();
				if(mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}
				//bitmapを取得
				mBitmap = MediaStore.Images.Media.getBitmap(contentResolver, photoUri);
				Log.d("uri", photoUri.getPath());
				Log.d("path", path);
				image.setImageBitmap(mBitmap);

				iFile = new File(path);
				Log.d("pathnobasyo", iFile.getPath());
			} catch (Exception e) {
				//処理失敗
				Toast.makeText(iActivity, "画像の取得に失敗しました", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a KiwiWebView on the application context that reports to the given handler.
	 */
	public KiwiWebView getWebView(Handler handler) {
		KiwiWebView v = new KiwiWebView(context);
		v.setHandler(handler);
		return v;
	}

	public View getNavBar(KiwiWebView kwebview) {
		return getNavBar(context, kwebview, true, true, true);
	}

	/**
	 * Each button darkens and shows its selected icon on ACTION_DOWN, then restores both and
	 * performs its action on ACTION_UP. Returning true consumes every event, so the action fires
	 * on release even if the finger has left the button. The flags hide back, forward and refresh.
	 */
	public static View getNavBar(final Context _context, final KiwiWebView kwebview, boolean back, boolean forward, boolean refresh) {

		// All views are found by resource name through ContextUtils; the four ids must exist and
		// be ImageViews, because the listeners cast them.
		View navbar = View.inflate(_context, ContextUtils.getResLayout(_context, "navbar"), null);
		navbar.setBackgroundColor(Color.BLACK);

		View bck = navbar.findViewById(ContextUtils.getResId(_context, "navbar_back"));
		View fwd = navbar.findViewById(ContextUtils.getResId(_context, "navbar_forward"));
		View rfr = navbar.findViewById(ContextUtils.getResId(_context, "navbar_refresh"));
		View cls = navbar.findViewById(ContextUtils.getResId(_context, "navbar_close"));

		final int bckResOn = ContextUtils.getResDrawable(_context, "ic_tab_prev_selected");
		final int bckResOff = ContextUtils.getResDrawable(_context, "ic_tab_prev_unselected");
		bck.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.DKGRAY);
					((ImageView)v).setImageResource(bckResOn);
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.BLACK);
					((ImageView)v).setImageResource(bckResOff);
					kwebview.back();
				}
				return true;
			}
		});
		if(!back) bck.setVisibility(View.GONE);

		final int fwdResOn = ContextUtils.getResDrawable(_context, "ic_tab_next_selected");
		final int fwdResOff = ContextUtils.getResDrawable(_context, "ic_tab_next_unselected");
		fwd.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.DKGRAY);
					((ImageView)v).setImageResource(fwdResOn);
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.BLACK);
					((ImageView)v).setImageResource(fwdResOff);
					kwebview.forward();
				}
				return true;
			}
		});
		if(!forward) fwd.setVisibility(View.GONE);

		final int rfrResOn = ContextUtils.getResDrawable(_context, "ic_tab_reload_selected");
		final int rfrResOff = ContextUtils.getResDrawable(_context, "ic_tab_reload_unselected");
		rfr.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.DKGRAY);
					((ImageView)v).setImageResource(rfrResOn);
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.BLACK);
					((ImageView)v).setImageResource(rfrResOff);
					kwebview.refresh();
				}
				return true;
			}
		});
		if(!refresh) rfr.setVisibility(View.GONE);

		final int clsResOn = ContextUtils.getResDrawable(_context, "ic_tab_game_selected");
		final int clsResOff = ContextUtils.getResDrawable(_context, "ic_tab_game_unselected");
		// Close has no visibility flag and is always shown; release calls kwebview.close().
		cls.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.DKGRAY);
					((ImageView)v).setImageResource(clsResOn);
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.BLACK);
					((ImageView)v).setImageResource(clsResOff);
					kwebview.close();
				}
				return true;
			}
		});

		return navbar;
	}

	/**
	 * Builds the not-found dialog entirely in code from two string resources, so no layout file is
	 * needed; OK dismisses it.
	 */
	public static void openActivityNotFoundDialog(Activity activity) {
		// メッセージTextView
		TextView labelMessage = new TextView(activity);
		labelMessage.setText(ContextUtils.getResString(activity, "activity_not_found_message"));
		labelMessage.setTextSize(18);

		// レイアウト
		LinearLayout layout = new LinearLayout(activity);
		layout.addView(labelMessage);

		// ダイアログ
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(ContextUtils.getResString(activity, "activity_not_found_title"));
		builder.setView(layout);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int whichButton) {
			    dialog.dismiss();
		    }

		});
		builder.create().show();
	}

	/**
	 * Shows a non-cancelable account and password dialog that signs in through auth; synchronized
	 * only serialises building the dialog on this instance.
	 */
	public synchronized void openLoginDialog(final Activity activity, final Integer connTimeout, final Integer soTimeout) {

		// メールアドレスLabel
		TextView labelAccount = new TextView(activity);
		labelAccount.setText("メールアドレス:");

		// パスワードLabel
		TextView labelPassword = new TextView(activity);
		labelPassword.setText("パスワード:");

		// アカウントEditText
		final EditText account = new EditText(activity);
		// Prefills the last account tried in this process; the password is never kept.
		if(oldAccount != null) account.setText(oldAccount);
		account.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT,
		        LinearLayout.LayoutParams.FILL_PARENT));

		// パスワードEditText
		final EditText password = new EditText(activity);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		password.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT,
		        LinearLayout.LayoutParams.FILL_PARENT));

		// レイアウト
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(labelAccount);
		layout.addView(account);
		layout.addView(labelPassword);
		layout.addView(password);

		// ダイアログ
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("kiwiログイン");
		builder.setCancelable(false);
		builder.setView(layout);
		final DialogInterface.OnClickListener login = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(final DialogInterface dialog, int whichButton) {
		    //ログイン処理
			String strAccount = account.getText().toString();
			String strPassword = password.getText().toString();
			// Blank fields do nothing and the dialog stays open; otherwise the account is
			// remembered even if the login then fails.
			if(strAccount != null && strAccount.length() > 0 && strPassword != null && strPassword.length() > 0) {
				oldAccount = strAccount;
				final ProgressDialog progressDialog = new ProgressDialog(activity);
		        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        progressDialog.setMessage("ログイン中です...");
		        progressDialog.setCancelable(true);
		        progressDialog.show();
		        // Runs on the activity's main thread: STATUS_SUCCESS closes the login dialog, any
		        // other result leaves it open for another try, and the spinner closes in both
		        // cases.
		        Handler handler = new Handler(activity.getMainLooper()) {
		        	@Override
		        	public void handleMessage (Message msg) {
		        		if(msg.what == Kiwi.STATUS_SUCCESS) {
		        			dialog.dismiss();
		        		}
		        		progressDialog.dismiss();
		        	}
		        };
		        auth(handler, strAccount, strPassword, connTimeout, soTimeout);
			}
		    }
		};
		builder.setPositiveButton("ログイン", login);
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(final DialogInterface dialog, int whichButton) {
		    	dialog.dismiss();
		    }
		});
		final AlertDialog loginDialog = builder.create();
		loginDialog.show();
		// ログイン失敗時に再入力できるよう、表示後にクリック処理を差し替えてボタン押下で閉じないようにする
		loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login.onClick(loginDialog, AlertDialog.BUTTON_POSITIVE);
			}
		});
	}

	/**
	 * Returns false when the URL's host equals a listed domain or is a subdomain of one, meaning
	 * it stays in the in-app browser, and true for the system browser. With ["a.jp"], x.a.jp gives
	 * false, xa.jp gives true, and a URL with no host gives true.
	 */
	public static boolean checkWebviewOrBrowser(String url, String domainList[]){
		String host = Uri.parse(url).getHost();
		for (int i = 0; i < domainList.length; i++){
			if (host != null && (host.equals(domainList[i]) || host.endsWith("." + domainList[i]))){
				return false;
			}
		}
		return true;
	}


	/**
	 * Package-private connectivity test run before every browser launch.
	 */
	boolean isConnected() {
		return ConnectionUtils.checkConnected(context);
	}

	/**
	 * Makes a blocking request on the calling thread. The first successful fetch is cached; until
	 * then each call tries again and, on failure, returns a fixed coin history page under the web
	 * host without the app directory.
	 */
	public String getCoinBookUrl() {
		if(coinBookUrl == null) {
			String url = URL_COIN;
			try {
				String result = ConnectionUtils.get(context, url, DEFAULT_CONN_TIMEOUT, DEFAULT_SO_TIMEOUT);
				if(result != null) {
					setCoinBookUrl(new JSONObject(result).getString("coinBookUrl"));
				}
			} catch (Exception e) {
				KiwiBase.error(url, e);
			}
		}
		return coinBookUrl == null ? getDomainWeb(true, false) + "/k00001/coin/summary.php#group=coin&tab=getHistory" : coinBookUrl;
	}

	private void setCoinBookUrl(String coinBookUrl) {
		this.coinBookUrl = coinBookUrl;
	}

	public Date getDateTime(Integer connTimeout, Integer soTimeout) {
		// Blocking fetch of the server clock; returns null on any failure or a false status.
		String url = getDomainWeb(true, true) + BASE + "dateTime.php";
		Date date = null;
		try {
			String result = ConnectionUtils.get(context, url, connTimeout, soTimeout);
			if(result != null) {
				JSONObject json = new JSONObject(result);
				if(json.getBoolean("status")) {
					String dateString = json.getString("date_time");
					if(dateString != null) {
					// Zパターンで解析できるよう+09:00を+0900に置き換える
						if(dateString.contains("+09:00")) dateString = dateString.replaceAll("\\+09:00", "+0900");
						// Parsed with the single pattern yyyy-MM-dd'T'HH:mm:ssZ, where Z expects
						// an offset written without a colon, such as +0900.
						date = DateUtils.parseDate(dateString, new String[] { "yyyy-MM-dd'T'HH:mm:ssZ" });
					}
				}
			}
		} catch (ConnectException e) {
			KiwiBase.error(url, e);
		} catch (ConnectTimeoutException e) {
			KiwiBase.error(url, e);
		} catch (SocketTimeoutException e) {
			KiwiBase.error(url, e);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
		return date;
	}

	public void getEvent(Handler handler, Integer connTimeout, Integer soTimeout) {
		String url = getDomainWeb(true, true) + "/app/event/index.php";
		try {
			WebAPI.get(handler, context, url, connTimeout, soTimeout);
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * DAU計測用のリクエストを別スレッドで送信します。
	 * uuidが未保存の場合は何もしません。
	 */
	public void reportDAU(){
		// No handler is told of the result and the reply is not parsed as JSON; failures are only
		// written through debug.
		new Thread() {
			@Override
			public void run() {
				if(!TextUtils.isEmpty(getUUID())) {
					String url = URL_DAU;
					try {
						WebAPI.getNoJson(null, context, url, new BasicNameValuePair("uuid", getUUID()));
					} catch (Exception e) {
						KiwiBase.debug(url, e);
					}
				}
			}
		}.start();
	}

	/**
	 * ユーザによる達成をKiwiサーバに送信します。
	 * @param handler
	 * @param data
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void postAchievement(Handler handler, JSONObject data, Integer connTimeout, Integer soTimeout) {
		if(data == null || data.length() < 1) return;
		String url = "/rest/achievement/@me/@self/@app";
		try {
			HttpEntity entity = new StringEntity(data.toString(), "utf-8");
			// toString(2) pretty-prints with a two-space indent for the log; it can throw
			// JSONException, which the catch logs, and then no request is sent.
			debug(data.toString(2));
			RESTfulAPI.post(handler, context.getApplicationContext(), url, connTimeout, soTimeout, entity,
				RESTfulAPI.getParamsWithDefault(getUUID()));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * ユーザの達成情報を取得します。
	 * @param handler
	 * @param guid nullの場合は@me
	 * @param achievementids 省略する場合はnull
	 * @param connTimeout
	 * @param soTimeout
	 */
	public void getAchievement(Handler handler, String guid, String achievementids, Integer connTimeout, Integer soTimeout) {
		// guid null and achievementids "a1" give /rest/achievement/@me/@self/@app/a1.
		final String url = "/rest/achievement/"
			+ (guid == null ? "@me" : guid) + "/@self"
			+ "/@app"
			+ (achievementids == null ? "" : "/" + achievementids);
		try {
			RESTfulAPI.get(handler, context.getApplicationContext(), url, connTimeout, soTimeout,
				RESTfulAPI.getParamsWithDefault(getUUID()));
		} catch (Exception e) {
			KiwiBase.error(url, e);
		}
	}

	/**
	 * 課金情報をKiwiサーバに送信します。
     *
     * @param handler
     * @param data
     * @param connTimeout
     * @param soTimeout
     */
    public void postPayment(Handler handler, JSONObject data, Integer connTimeout, Integer soTimeout) {
        if (data == null || data.length() < 1) {
            return;
        }
        String url = "/rest/payment/@me/@self/@app";
        try {
            HttpEntity entity = new StringEntity(data.toString(), "utf-8");
            debug(data.toString(2));
            RESTfulAPI.post(handler, context.getApplicationContext(), url, connTimeout, soTimeout, entity,
                            RESTfulAPI.getParamsWithDefault(getUUID()));
        } catch (Exception e) {
            KiwiBase.error(url, e);
        }
    }

	/**
	 * 課金のステータスを変更します。
     *
     * @param paymentId 課金情報のID
     * @param status 変更ステータス
     * @param connTimeout
     * @param soTimeout
     */
    public void putPayment(Handler handler, String paymentId, String status, Integer connTimeout, Integer soTimeout) {
        if (paymentId == null || status == null) {
            return;
        }
        // paymentId and status become path segments: "p1" and "done" give
        // /rest/payment/@me/@self/@app/p1/done, and the PUT sends an empty UTF-8 body.
        String url = "/rest/payment/@me/@self/@app/" + paymentId + "/" + status;
        try {
            HttpEntity entity = new StringEntity("", "utf-8");
            RESTfulAPI.put(handler, context.getApplicationContext(), url, connTimeout, soTimeout, entity,
                            RESTfulAPI.getParamsWithDefault(getUUID()));
        } catch (Exception e) {
            KiwiBase.error(url, e);
        }
    }

	/**
	 * 課金情報をKiwiサーバから取得します。
     *
     * @param paymentId 課金情報のID
     * @param connTimeout
     * @param soTimeout
     */
    public void getPayment(Handler handler, String paymentId, Integer connTimeout, Integer soTimeout) {
        if (paymentId == null) {
            return;
        }
        // A null paymentId returns above without a request or handler message; otherwise the id is
        // the last path segment.
        String url = "/rest/payment/@me/@self/@app/" + paymentId;
        try {
            RESTfulAPI.get(handler, context.getApplicationContext(), url, connTimeout, soTimeout,
                            RESTfulAPI.getParamsWithDefault(getUUID()));
        } catch (Exception e) {
            KiwiBase.error(url, e);
        }
    }

	public Context getContext() {
		return context;
	}

	/**
	 * JSONの各値をKiwiで定義している結果コードとして返します。
	 * @param result JSONの文字列
	 * @return 正常な場合は0、パラメータエラーは7、認証エラーは2、メンテナンスは5、
	 * JSONとして解析できない場合は4、それ以外は3
	 */
	protected int checkJSONResponse(String result) {
		// Classifies a JSON reply in a fixed order: a true status wins; otherwise an error field
		// picks PARAMETER_ERROR or ERROR; otherwise status_code with kind gives NOSESSION or
		// MAINTENANCE; anything else is ERROR. {"status":false,"error":"parameter_error"} gives
		// PARAMETER_ERROR.
		int code;
		if(result != null) {
			try {
				JSONObject json = new JSONObject(result);
				// has() guards the lookup, but a status that is not a boolean still throws and
				// ends as NOJSON.
				if(json.has("status") && json.getBoolean("status")) {
					code = Kiwi.STATUS_SUCCESS;
				} else if(json.has("error")){
					String error = json.getString("error");
					if("parameter_error".equals(error)) {
						code = Kiwi.STATUS_PARAMETER_ERROR;
					} else {
						code = Kiwi.STATUS_ERROR;
					}
				} else if(json.has("status_code") && json.has("kind")){
					int httpcode = json.getInt("status_code");
					String kind = json.getString("kind");
					if(httpcode == Kiwi.STATUS_UNAUTHORIZED || "authorization".equalsIgnoreCase(kind)) {
						code = Kiwi.STATUS_NOSESSION;
					} else if("maintenance".equalsIgnoreCase(kind)) {
						code = Kiwi.STATUS_MAINTENANCE;
					} else {
						code = Kiwi.STATUS_ERROR;
					}
				} else {
					code = Kiwi.STATUS_ERROR;
				}
			} catch (JSONException e) {
				// Text that does not parse as a JSON object, including an HTML page, ends up here.
				code = Kiwi.STATUS_NOJSON;
				Kiwi.error(e);
			}
		} else {
			code = Kiwi.STATUS_ERROR;
		}
		return code;
	}

	public void saveCookieStore() {
		ConnectionUtils.saveCookieStore(context);
	}
	public void restoreCookieStore() {
		ConnectionUtils.restoreCookieStore(context);
	}

	static {
		// Must come first: the native getters called below, and every later call to them, need the
		// library loaded.
		System.loadLibrary("kiwiapp");
		String cd;
		String cds;
		String d;
		String dsapi;
		String dsauth;
		// ネイティブ側のリリース環境フラグで接続先を切り替える
		if("1".equals(getReleaseEnv())) {
			// Values 1 to 4 of the native release flag select alternate host sets, and any other
			// value, null included, falls to the final branch. Each branch sets all five locals,
			// so the blank finals below are always assigned exactly once.
			cd = ".devnet.example";
			cds = "st-ssl.ns.devnet.example";
			d = "https://st-ns.devnet.example";
			dsapi = "https://st-ns.devnet.example";
			dsauth = "https://st-ssl.ns.devnet.example";
		} else if("2".equals(getReleaseEnv())) {
			cd = ".devnet.example";
			cds = "ssl.ns-dev01.devnet.example";
			d = "http://ns-dev01.devnet.example";
			dsapi = "https://ns-dev01.devnet.example";
			dsauth = "https://ssl.ns-dev01.devnet.example";
		} else if("3".equals(getReleaseEnv())) {
			cd = ".portal.example";
			cds = "ssl.sandbox.portal.example";
			d = "https://sandbox.portal.example";
			dsapi = "https://sandbox.portal.example";
			dsauth = "https://ssl.sandbox.portal.example";
		} else if("4".equals(getReleaseEnv())) {
			cd = ".devnet.example";
			cds = "ssl.ns-local01.devnet.example";
			d = "http://ns-local01.devnet.example";
			dsapi = "https://ns-local01.devnet.example";
			dsauth = "https://ssl.ns-local01.devnet.example";
		} else {
			cd = ".portal.example";
			cds = "ssl.portal.example";
			d = "https://portal.example";
			dsapi = "https://portal.example";
			dsauth = "https://ssl.portal.example";
		}
		COOKIEDOMAIN = cd;
		COOKIEDOMAINSSL = cds;
		DOMAIN = d;
		DOMAINSSLAPI = dsapi;
		DOMAINSSLAUTH = dsauth;
		// Resets the debug flag at class load; only the constructor can turn it on later.
		DEBUG = false;

		// From here on the URLs depend on the domains just assigned and on
		// isForcingAuthDomainForSSL and getAppDir, so their values are fixed at class load.
		URL_PEOPLE_UNENCODED_SSL = KiwiBase.getDomainWeb(true) + PEOPLE + "?cr=0&format=json&dmk=login";
		// The one-argument URLEncoder.encode uses the platform default charset; the encoded forms
		// are embedded as rturl values inside other URLs.
		URL_PEOPLE_ENCODED_SSL = URLEncoder.encode(URL_PEOPLE_UNENCODED_SSL);
		URL_PEOPLE_UNENCODED_AUTH_TRIAL_SSL = KiwiBase.getDomainAuth() + PEOPLE + "?cr=0&format=json&dmk=login";
		URL_PEOPLE_ENCODED_AUTH_TRIAL_SSL = URLEncoder.encode(URL_PEOPLE_UNENCODED_AUTH_TRIAL_SSL);

		URL_AUTH_NATIVE_REDIRECT_UNENCODED = KiwiBase.getDomainWeb(true) + AUTH + "nativeRedirect.php?cr=0&format=json&dmk=login";
		URL_AUTH_NATIVE_REDIRECT_ENCODED = URLEncoder.encode(URL_AUTH_NATIVE_REDIRECT_UNENCODED);
		URL_AUTH_NATIVE_REDIRECT_UNENCODED_SSL = KiwiBase.getDomainWeb(true) + AUTH + "nativeRedirect.php?cr=0&format=json&dmk=login";
		URL_AUTH_NATIVE_REDIRECT_ENCODED_SSL = URLEncoder.encode(URL_AUTH_NATIVE_REDIRECT_UNENCODED_SSL);

		// Nested encoding: the people URL is encoded once and embedded as rturl, then the whole
		// appStart path is encoded again so it can itself act as rturl inside URL_JOIN.
		URL_APPSTART_ENCODED_SSL = URLEncoder.encode(AUTH + "appStart/input.php?app_id=" + KiwiBase.getAppId() + "&rturl=" + URL_PEOPLE_ENCODED_SSL);
		URL_APPSTART_UNENCODED_SSL = AUTH + "appStart/input.php?app_id=" + KiwiBase.getAppId() + "&rturl=";

		// Order matters: each login check and its encoded form must exist before URL_LOGIN,
		// URL_LOGIN2 and URL_TRIAL embed them.
		URL_LOGIN_CHECK = KiwiBase.getDomainWeb(false, true) + AUTH + "checkLoginStatus.php";
		URL_LOGIN_CHECK_UNENCODED = URL_LOGIN_CHECK + "?cr=0&format=json&dmk=login";
		URL_LOGIN_CHECK_ENCODED = URLEncoder.encode(URL_LOGIN_CHECK_UNENCODED);

		// The SSL check sits under the auth host plus the app directory, unlike the plain check
		// under the web host.
		URL_LOGIN_CHECK_SSL = KiwiBase.getDomainAuthWithAppDir() + AUTH + "checkLoginStatus.php";
		URL_LOGIN_CHECK_SSL_UNENCODED = URL_LOGIN_CHECK_SSL + "?cr=0&format=json&dmk=login";
		URL_LOGIN_CHECK_SSL_ENCODED = URLEncoder.encode(URL_LOGIN_CHECK_SSL_UNENCODED);
		URL_LOGIN = KiwiBase.getDomainAuth() + AUTH + "login.php?rturl=" + URL_LOGIN_CHECK_SSL_ENCODED;

		// Same login script as URL_LOGIN, but returning to the plain-host check; startSession
		// posts it second when the force flag is off.
		URL_LOGIN2 = KiwiBase.getDomainAuth() + AUTH + "login.php?rturl=" + URL_LOGIN_CHECK_ENCODED;

		URL_TRIAL = KiwiBase.getDomainAuth() + AUTH + "appTrialSelect.php?rturl=" + URL_LOGIN_CHECK_SSL_ENCODED;
		URL_TRIAL_NORT = KiwiBase.getDomainAuth() + AUTH + "appTrialSelect.php";
		URL_HOME = KiwiBase.getDomainWeb(true, true) + "/home.php";
		URL_JOIN = KiwiBase.getDomainAuth() + AUTH + "signup/input.php?rturl=" + URL_APPSTART_ENCODED_SSL;
		URL_COIN = KiwiBase.getDomainWeb(true, false) + COIN + "history/coinBookUrl.php";
		URL_PAYMENT_START = KiwiBase.getDomainWeb(true, false) + PAYMENT + "paymentstart.php";
		URL_BOOT_THANKS_ENCODED = URLEncoder.encode(KiwiBase.getDomainWeb(true, true) + "/ad/thanks.php");
		// The boot notice page gets the encoded thanks page as return URL; openBootNotifyPage
		// opens it once.
		URL_BOOT_NOTIFY = KiwiBase.getDomainWeb(true, true) + "/ad/run.php?rturl=" + URL_BOOT_THANKS_ENCODED;
		URL_INVITE_EXTERNAL = KiwiBase.getDomainWeb(true, true) + "/invite/index.php";
		URL_INVITE_INTERNAL = KiwiBase.getDomainWeb(true, true) + "/invite/internal/appIndex.php";
		// Plain-host endpoint that reportDAU requests with the uuid as a query parameter.
		URL_DAU = getDomainWeb(false, true) + "/dau.gif";
	}

	@Deprecated
	public static String getLoginURL() {
		return URL_TRIAL;
	}

	public static String getJoinURL() {
		return URL_JOIN;
	}

	public static String getMyPageURL() {
		return URL_HOME;
	}

	/**
	 * useSSL false always gives the plain host; true gives the auth host when the force flag is
	 * set, and the API host otherwise.
	 */
	public static String getDomain(boolean useSSL) {
		return useSSL ? (isForcingAuthDomainForSSL() ? DOMAINSSLAUTH : DOMAINSSLAPI) : DOMAIN;
	}
	public static String getDomainAuth() {
		return DOMAINSSLAUTH;
	}
	/**
	 * Auth host, then '/', then the native app directory.
	 */
	public static String getDomainAuthWithAppDir() {
		return DOMAINSSLAUTH + '/' + getAppDir();
	}

	public static String getDomainWeb(boolean useSSL) {
		return getDomainWeb(useSSL, true);
	}
	/**
	 * Appends '/' and the app directory when asked and the directory is non-empty: app dir "abc"
	 * gives the chosen host followed by /abc, while an empty directory or needAppDir false returns
	 * the bare host.
	 */
	private static String getDomainWeb(boolean useSSL, boolean needAppDir) {
		String appdir = needAppDir ? getAppDir() : "";
		return KiwiBase.getDomain(useSSL) + ("".equals(appdir) ? "" : ('/' + appdir));
	}
	/**
	 * The flag has no effect here; both values return DOMAIN.
	 */
	public static String getDomainRest(boolean useSSL) {
		return DOMAIN;
	}

	/**
	 * SSL requests get the SSL cookie host, all others the shared plain cookie domain.
	 */
	public static String getCookieDomain(boolean useSSL) {
		return useSSL ? COOKIEDOMAINSSL : COOKIEDOMAIN;
	}

	public static int getDefaultConnTimeout() {
		return DEFAULT_CONN_TIMEOUT;
	}

	public static int getDefaultSoTimeout() {
		return DEFAULT_SO_TIMEOUT;
	}
}
