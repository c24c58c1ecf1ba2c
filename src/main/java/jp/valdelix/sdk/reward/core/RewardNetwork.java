/*
 * Provides one process-wide object that initializes a reward SDK, keeps a login session with a
 * remote service and opens an app list in a web view activity. Static methods read and write that
 * single instance, so context, app id, environment, endpoint URLs, UDID and timeouts are global
 * state. initialize must run first: it creates the preferences, builds the endpoint URLs from the
 * environment, then obtains a UDID and reports the install. Only after that does it mark success
 * in the preferences. Session work chains asynchronously: check login status, fetch a token from
 * the host app's own URL if needed, then post that token to the login endpoint, with every result
 * and error passed through nested RewardNetworkHandler callbacks.
 */
package jp.valdelix.sdk.reward.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.reward.exception.RewardNetworkException;
import jp.valdelix.sdk.reward.request.RewardHttpClient;
import jp.valdelix.sdk.reward.request.RewardHttpJsonResponseHandler;
import jp.valdelix.sdk.reward.request.RewardHttpResponseHandler;
import jp.valdelix.sdk.reward.udid.Udid;
import jp.valdelix.sdk.reward.util.ConnectionUtils;
import jp.valdelix.sdk.reward.util.EncryptionUtils;
import jp.valdelix.sdk.reward.view.RewardWebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in the static instance; the private constructor keeps it the only one, so every
 * static accessor works on the same object.
 */
public class RewardNetwork implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stored on the shared instance and read only when the list is opened, so it has to be set
	 * before openAppListView to reach the activity.
	 */
	public static void setWebViewListener(WebViewListener argListener) {
		instance.mWebViewListener = argListener;
	}

	/**
	 * Extends Serializable because openAppListWebView passes the listener to RewardWebViewActivity
	 * with Intent.putExtra; an implementation and everything it holds must serialize as well.
	 */
	public static interface WebViewListener  extends Serializable {
		public void OnClosed();
		public void OnPageFinished(String url);
		public void OnPageFailed(int errorCode, String description, String failingUrl);
	}
	
	/**
	 * 環境情報列挙型です。
	 */
	public enum Environment {
		/**
		 * リリース環境
		 */
		RELEASE,
		/**
		 * ステージング環境
		 */
		STAGING,
		/**
		 * 開発環境
		 */
		DEVELOP,
		/**
		 * サンドボックス環境
		 */
		SANDBOX;
	}
	
	/**
	 * 送信メソッドを表す列挙型です。
	 */
	public enum HttpMethod {
		/**
		 * GETメソッド
		 */
		GET,
		/**
		 * POSTメソッド
		 */
		POST;
	}
	
	/**
	 * SDK内で定義されたエラーコードです。
	 */
	public enum ErrorCode {
		
		/**
		 * 予期せぬエラー（本サービス内部の予期せぬエラーの発生）です。
		 */
		VALDELIX_UNEXPECTED_ERROR(1000),
		
		/**
		 * パラメータエラーです。
		 */
		VALDELIX_PARAMETER_ERROR(1001),
		
		/**
		 * ログイン認証エラーです。
		 */
		VALDELIX_AUTH_LOGIN_ERROR(1002),
		
		/**
		 * レスポンスが空の場合にエラーとなります。
		 */
		VALDELIX_RESPONSE_EMPTY_ERROR(1003),
		
		/**
		 * トークンの取得に失敗しました。
		 */
		VALDELIX_LOGIN_TOKEN_GET_FAILED(1004),
		
		/**
		 * トークンのリクエストに失敗しました。
		 */
		VALDELIX_LOGIN_TOKEN_REQUEST_ERROR(1005),
		
		/**
		 * Contents Serverからエラーステータスが返されました。
		 */
		VALDELIX_CONTENTS_SERVER_ERROR(1006),
		
		/**
		 * Contents Serverから不正なステータスが返されました。
		 */
		VALDELIX_INVALID_CONTENTS_SERVER_STATUS(1007),
		
		/**
		 * アプリインストール報告に失敗しました。
		 */
		VALDELIX_APPLICATION_INSTALL_ERROR(1008),
		
		/**
		 * アプリが存在しません。
		 */
		VALDELIX_APPLICATION_NOT_FOUND(1009),
		
		/**
		 * このAPIを使用するには初期化が必要です。
		 * 解決策：初期化APIを呼び出してください。
		 */
		VALDELIX_NEED_TO_INITIALIZE(1010)
		;
		
		/**
		 * Numeric code of the constant, 1000 through 1010; getValue returns it unchanged.
		 */
		private int value = 0;
		public int getValue(){
			return value;
		}
		private ErrorCode(int value){
			this.value = value;
		}		
	}
	
	
	/**
	 * アプリ一覧のタイプを表す列挙型です。
	 */
	public enum AppliListType {
		/**
		 * 全種類
		 */
		ALL,
		/**
		 * インストール済のみ
		 */
		INSTALLED,
		/**
		 * 未インストールのみ
		 */
		NOT_INSTALLED;
	}
	
	
	// API定数
	private static final String HTTP_RESPONSE_KIND_PARAM	= "parameter_error";
	/**
	 * Server "kind" value that postApplicationInstall maps to the login authorization error code
	 * 1002.
	 */
	private static final String HTTP_RESPONSE_KIND_AUTH		= "authorization";
	/**
	 * First-line status of the token response parsed in requestToken: "1" means JSON follows, "2"
	 * is a contents server error, anything else is an invalid status.
	 */
	private static final String HTTP_RESPONSE_STATUS_SUCCESS	= "1";
	private static final String HTTP_RESPONSE_STATUS_FAILED	= "2";
	
	/**
	 * Server error_code meaning no error; every success check except checkLoginStatus requires
	 * status true together with this exact code.
	 */
	private static final int REWARD_NETWORK_ERROR_NA			= 100000000;
	/**
	 * Server unexpected-error code, mapped to error 1008 in postApplicationInstall and to error
	 * 1005 in requestToken.
	 */
	private static final int REWARD_NETWORK_UNEXPECTED_ERROR	= 999999999;
	/**
	 * Server code for an unknown application id, mapped to error 1009 when posting the install.
	 */
	private static final int REWARD_NETWORK_APPLIID_NOT_EXSISTED	= 202400001;
	/**
	 * Server code for a rejected login token, mapped to error 1002 in startLogin.
	 */
	private static final int REWARD_NETWORK_AUTH_LOGIN_TOKEN_ERROR  = 202403001;

	// API用URL
	private static String URL_APP_INSTALL				= null;
	/**
	 * All endpoint URLs stay null until setSubsystemUrl fills them from the environment's base URL
	 * during initialize.
	 */
	private static String URL_AUTH_LOGIN_CHECK			= null;
	private static String URL_AUTH_LOGIN				= null;
	private static String URL_APP_INDEX					= null;
	private static String URL_APP_APPLIID_INDEX			= null;
	private static String URL_APP_INSTALL_APPLIID_INDEX	= null;
	private static String URL_APP_INSTALL_REPORT_REGIST	= null;
	
	// 接続先ベースURL
	private static final String ES_BASE_URL			= "https://www.reward-sdk.example";
	/**
	 * One base URL per Environment constant, chosen in getBaseUrl; the release URL is also the
	 * fallback.
	 */
	private static final String ES_BASE_URL_DEV		= "https://dev.reward-sdk.example";
	private static final String ES_BASE_URL_SB = "https://sandbox.reward-sdk.example";
	private static final String ES_BASE_URL_ST		= "https://st.reward-sdk.example";
	
	// SDKバージョン
	private static final String SDK_VERSION			= "1.0.3";

	// このクラスのインスタンス
	private static final RewardNetwork instance = new RewardNetwork();
	
	// コンテキスト
	private Context _context;
	
	// サービスにて発行されたID
	private String _appliId;
	// 環境情報
	private Environment _environment;
	// デバッグモード設定フラグ
	private boolean _debug = false;
	
	// トークン取得API
	private String _appliURL;
	/**
	 * Token endpoint settings from setSessionParameters; requestToken dereferences _appliMethod,
	 * so setSessionParameters has to be called before any session is started.
	 */
	private HttpMethod _appliMethod;
	/**
	 * Held in the httpclientandroidlib pair type; requestToken copies them into a new list per
	 * request, so the udid pair it appends never lands here.
	 */
	private List<BasicNameValuePair> _appliParams;
	
	// UDID
	private String _udid;
	
	/**
	 * Created in initialize; every preference helper goes through it, so they all need initialize
	 * to have run.
	 */
	private SharedPreferences _sharedPreferences;
	/**
	 * Keys are encrypted strings computed once in the static block, and the flag values stored
	 * under them are encrypted too.
	 */
	private static String initializeFlgKey = null;
	private static String campaignFlgKey = null;
	
	/**
	 * Timeouts in milliseconds, 6000 by default; this class only stores and returns them.
	 */
	private int _connectionTimeout = 6000;
	private int _socketTimeout = 6000;
	
	/**
	 * Set by setWebViewListener and put into the web view Intent only when non-null.
	 */
	private WebViewListener mWebViewListener;
	
	static {
		// Computes both preference keys once when the class loads, so every later lookup in the
		// process uses the same key strings.
		initializeFlgKey = EncryptionUtils.encryptAES128("initializeFlg0519", "InitializeFlg");
		campaignFlgKey = EncryptionUtils.encryptAES128("campaignFlg0519", "CampaignFlg");
	}
	
	private RewardNetwork() {
	}
	
	public static RewardNetwork getInstance() {
		return instance;
	}
	
	// ========================= 情報取得メソッド ============================
	
	/**
	 * コンテキストを取得します。
	 * @return コンテキスト
	 */
	public static Context getContext() {
		return instance._context;
	}
	
	/**
	 * コンテキストを設定します。
	 * @param context コンテキスト
	 */
	public static void setContext(Context context) {
		// Replaces the context only; unlike initialize it creates neither the preferences nor the
		// endpoint URLs.
		instance._context = context;
	}
	
	/**
	 * サービスにて発行されたIDを取得します。
	 * @return サービスにて発行されたID
	 */
	public static String getAppliId() {
		return instance._appliId;
	}
	
	/**
	 * Changes the id used by later requests and UDID storage without rerunning initialization or
	 * clearing stored flags.
	 */
	public static void setAppliId(String appliId) {
		instance._appliId = appliId;
	}
	
	public static String getCampaignFlg() {
		// Decrypts the value saved by postApplicationInstall, or returns null when nothing is
		// stored.
		String encCampaignFlg = instance.getSharedPrefs(campaignFlgKey);
		return (encCampaignFlg != null) ? EncryptionUtils.decryptAES128("campaignFlg0519", encCampaignFlg) : null;
	}
	
	public static String getInitializeFlg() {
		// Returns "1" after a successful initialize, and null before one or after a failed one,
		// since failures delete the entry.
		String encInitializeFlg = instance.getSharedPrefs(initializeFlgKey);
		return (encInitializeFlg != null) ? EncryptionUtils.decryptAES128("initializeFlg0519", encInitializeFlg) : null;
	}
	
	/**
	 * 現在のSDKバージョンを取得します。
	 * @return バージョン
	 */
	public static String getVersion() {
		return SDK_VERSION;
	}
	
	/**
	 * 現在の環境情報を取得します。
	 * 初期化時に設定したものを返します。
	 * @return 環境情報
	 */
	public static Environment getEnvironment() {
		return instance._environment;
	}
	
	/**
	 * デバッグモード設定をセットします。
	 * @param debug デバッグモード
	 */
	public static void setDebug(boolean debug) {
		// Controls only whether debug() writes to Log.d; the printStackTrace calls run regardless.
		instance._debug = debug;
	}
	
	/**
	 * 接続タイムアウトを設定します。
	 * @param msec 接続タイムアウト(ミリ秒)
	 */
	public static void setConnectionTimeout(int msec) {
		instance._connectionTimeout = msec;
	}
	
	/**
	 * 接続タイムアウトを取得します。
	 * @return 接続タイムアウト(ミリ秒)
	 */
	public static int getConnectionTimeout() {
		return instance._connectionTimeout;
	}
	
	/**
	 * ソケットタイムアウトを設定します。
	 * @param msec ソケットタイムアウト(ミリ秒)
	 */
	public static void setSocketTimeout(int msec) {
		instance._socketTimeout = msec;
	}
	
	/**
	 * ソケットタイムアウトを取得します。
	 * @return ソケットタイムアウト(ミリ秒)
	 */
	public static int getSocketTimeout() {
		return instance._socketTimeout;
	}
	
	/**
	 * 環境に応じたベースURLを取得します。
	 * @return ベースURL
	 */
	public static String getBaseUrl() {
		// Maps the environment set in initialize to its base URL; before initialize the
		// environment is null and switching on it throws NullPointerException.
		String baseUrl = "";
		switch (instance._environment) {
		case RELEASE:
			baseUrl = ES_BASE_URL;
			break;
			
		case STAGING:
			baseUrl = ES_BASE_URL_ST;
			break;
			
		case DEVELOP:
			baseUrl = ES_BASE_URL_DEV;
			break;
			
		case SANDBOX:
			baseUrl = ES_BASE_URL_SB;
			break;
			
		// Not reached by the four current constants; a newly added constant would get the release
		// URL.
		default:
			baseUrl = ES_BASE_URL;
			break;
		}
		
		return baseUrl;
	}
	
	private static int getAppliListType(AppliListType enumValue) {
		// Translates the list type into the numeric code sent as "type": ALL 0, INSTALLED 1,
		// NOT_INSTALLED 2. A null argument throws at the switch, so openAppListWebView checks for
		// null before calling.
		int value = 0;
		
		switch (enumValue) {
		case ALL:
			value = 0;
			break;
			
		case INSTALLED:
			value = 1;
			break;
			
		case NOT_INSTALLED:
			value = 2;
			break;
			
		default:
			break;
		}
		
		return value;
	}
	
	public static String getAppVersion() {
		// Delegates to ConnectionUtils with the stored context.
		return ConnectionUtils.getAppVersion(instance._context);
	}
	
	// ========================= パブリックメソッド ==========================
	
	public void setSubsystemUrl() {
		// Rebuilds every endpoint from the current environment, so it has to run after
		// _environment is set, as initialize does.
		URL_APP_INSTALL               = getBaseUrl() + "/reward/app/install/regist.php";
		URL_AUTH_LOGIN_CHECK          = getBaseUrl() + "/reward/auth/checkLoginStatus.php";
		URL_AUTH_LOGIN                = getBaseUrl() + "/reward/auth/login.php";
		URL_APP_INDEX                 = getBaseUrl() + "/reward/app/index.php";
		URL_APP_APPLIID_INDEX         = getBaseUrl() + "/reward/app/appliid/index.php";
		URL_APP_INSTALL_APPLIID_INDEX = getBaseUrl() + "/reward/app/install/appliid/index.php";
		URL_APP_INSTALL_REPORT_REGIST = getBaseUrl() + "/reward/app/install/report/regist.php";
	}
	
	private boolean canOpenAppList() {
		// Gate for openAppListWebView: needs a context, a non-empty app id, a non-empty token URL
		// and the decrypted initialize flag equal to "1". For example, after a successful
		// initialize but before setSessionParameters, _appliURL is null and this returns false.
		String encInitializeFlg = getSharedPrefs(initializeFlgKey);
		String initializeFlg = (encInitializeFlg != null) ? EncryptionUtils.decryptAES128("initializeFlg0519", encInitializeFlg) : null;
		return (instance._context != null
				&& instance._appliId != null && !instance._appliId.equals("")
				&& instance._appliURL != null && !instance._appliURL.equals("")
				&& initializeFlg != null && initializeFlg.equals("1"));
	}
	
	/**
	 * SDKを初期化します。
	 * 
	 * 内部処理としては以下の順番で実行されます。
	 *  1. UDIDを取得、または生成
	 *  2. アプリのインストールをサーバに送信
	 * 
	 * @param context コンテキスト
	 * @param appliId サービスにて発行されたID
	 * @param environment 環境情報
	 * @param handler ハンドラー
	 */
	public static void initialize(Context context, String appliId, Environment environment, RewardNetworkHandler handler) {
		
		// These fields are stored before any network work because setSubsystemUrl and the
		// preference helpers read them.
		instance._context = context;
		instance._appliId = appliId;
		instance._environment = environment;
		// Must exist before instance.initialize reads the initialize flag from it.
		instance._sharedPreferences = context.getSharedPreferences("RewardNetwork", Context.MODE_PRIVATE);
		instance.setSubsystemUrl();
		
		// Continues asynchronously; only the handler tells whether initialization succeeded.
		instance.initialize(handler);
	}
	
	/**
	 * ログインセッションのパラメータをセットします。
	 * 
	 * @param appliURL トークンを取得するURL
	 * @param appliMethod トークン取得 URL を送信するメソッドの種類（GET or POST）
	 * @param appliParams トークン取得 URL に指定するパラメータ
	 */
	public static void setSessionParameters(String appliURL, HttpMethod appliMethod, List<org.apache.http.message.BasicNameValuePair> appliParams) {
		// Converts each org.apache pair to the httpclientandroidlib type RewardHttpClient uses; in
		// debug mode each name and value is also written to the log.
		instance._appliURL = appliURL;
		instance._appliMethod = appliMethod;
		instance._appliParams = new ArrayList<BasicNameValuePair>();
		for (org.apache.http.message.BasicNameValuePair pair : appliParams) {
			debug("### setSessionParameters ### " + pair.getName() + "=" + pair.getValue());
			instance._appliParams.add(new BasicNameValuePair(pair.getName(), pair.getValue()));
		}
	}
	
	/**
	 * ログインセッションを開始します。
	 * 
	 * 内部処理としては以下の順番で実行されます。
	 *  1. 既にログインしているかチェックする(すでにログインしていればそのまま true が返されます)
	 *  2. セッションパラメータを使ってトークンを取得
	 *  3. トークンをサーバに送信し、ログインセッションを開始
	 * 
	 * @param handler ハンドラー
	 */
	public static void startSession(RewardNetworkHandler handler) {
		// Runs the same check, token and login chain used by the app list and install flag calls.
		instance.startSessionWithHandler(handler);
	}
	
	/**
	 * デフォルトレイアウトのアプリリスト一覧を表示します。
	 * ＊オーバーロードメソッドにて一部リストの表示件数等を変更することが可能です。
	 */
	public static void openAppListView() throws RewardNetworkException {
		// Shorter overloads pass null for the missing arguments, and null values are left out of
		// the Intent extras.
		openAppListView(null, null, null, null, null);
	}
	
	public static void openAppListView(Integer campaignId) throws RewardNetworkException {
		openAppListView(campaignId, null, null, null, null);
	}
	
	public static void openAppListView(Integer campaignId, Integer inCompany) throws RewardNetworkException {
		openAppListView(campaignId, inCompany, null, null, null);
	}
	
	public static void openAppListView(Integer campaignId, Integer inCompany, AppliListType type) throws RewardNetworkException {
		openAppListView(campaignId, inCompany, type, null, null);
	}
	
	public static void openAppListView(Integer campaignId, Integer inCompany, AppliListType type, Integer offset, Integer limit) throws RewardNetworkException {
		// Throws at once only when canOpenAppList fails; the later steps run in callbacks and
		// cannot throw to this caller.
		instance.openAppListWebView(campaignId, inCompany, type, offset, limit);
	}
	
	/**
	 * すべての申請アプリがインストール済みかを判定します。<BR>
	 * サーバーから返却された all_install_flg の値をハンドラに渡します。
	 * @param inCompany 社内フラグ
	 * @param handler ハンドラ（レスポンス：String）
	 */
	public static void getAllInstallFlg(final Integer inCompany, final RewardNetworkHandler handler) {
		
		// Reads all_install_flg as a string from the app list JSON and hands it to the caller; a
		// missing field becomes a JSONException passed to onFailure.
		final RewardNetworkHandler appListHandler = new RewardNetworkHandler() {
			
			@Override
			public void onSuccess(Object result) {
				if (result instanceof JSONObject) {
					JSONObject res = (JSONObject)result;
					try {
						String allInstallFlg = res.getString("all_install_flg");
						handler.onSuccess(allInstallFlg);
					} catch (JSONException e) {
						e.printStackTrace();
						handler.onFailure(e);
					}
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
				handler.onFailure(e);
			}
		};
		
		RewardNetworkHandler sessionHandler = new RewardNetworkHandler() {
			
			@Override
			public void onSuccess(Object result) {
				// With a session in place, requests all apps (type code 0) for the given inCompany
				// value, offset 0 and limit 100, with no campaign filter.
				instance.getAppList(null, inCompany, getAppliListType(AppliListType.ALL), 0, 100, appListHandler);
			}
			
			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
				handler.onFailure(e);
			}
		};
		
		// The list request is sent only from the session chain's success callback, so login always
		// comes first.
		instance.startSessionWithHandler(sessionHandler);
		
	}
	
	// ========================= プライベートメソッド ========================

	private void initialize(final RewardNetworkHandler handler) {
		// Two stages, UDID then install report; the stored flag becomes "1" only after both
		// succeed and is deleted when either fails.
		debug("########## initialize started. ##########");

		final String encInitializeFlg = getSharedPrefs(initializeFlgKey);
		final String initializeFlg = (encInitializeFlg != null) ? EncryptionUtils.decryptAES128("initializeFlg0519", encInitializeFlg) : null;
		
		// Short-circuits only when the flag is "1" and a UDID is already in memory; after a
		// process restart _udid is null, so both stages run again even though the flag survived.
		if (initializeFlg != null && initializeFlg.equals("1") && _udid != null) {
			handler.onSuccess(_udid);
		} else {
			RewardNetworkHandler udidHandler = new RewardNetworkHandler() {
				
				@Override
				public void onSuccess(Object result) {
					// A non-String result leaves _udid unchanged, and the install post then sends
					// whatever value it held.
					if (result instanceof String) {
						_udid = (String)result;
					}
					
					RewardNetworkHandler installHandler = new RewardNetworkHandler() {
						
						@Override
						public void onSuccess(Object result) {
							// Stored encrypted; canOpenAppList and the short-circuit above decrypt
							// it and compare it with "1".
							putSharedPrefs(initializeFlgKey, EncryptionUtils.encryptAES128("initializeFlg0519", "1"));
							debug("########## initialize finished. ##########");
							if(handler != null)handler.onSuccess(_udid);
						}
						
						@Override
						public void onFailure(Throwable e) {
							// Deleting the flag makes the next initialize repeat both stages.
							delSharedPrefs(initializeFlgKey);							
							debug("### failed to post application install.");
							if(handler != null)handler.onFailure(e);
						}
					};
					
					postApplicationInstall(installHandler);
				}
				
				@Override
				public void onFailure(Throwable e) {
					delSharedPrefs(initializeFlgKey);
					debug("### failed to create udid.");
					handler.onFailure(e);
				}
			};
			
			createUdid(_appliId, udidHandler);
		}
	}
	
	private void openAppListWebView(final Integer campaignId, final Integer inCompany, final AppliListType type, final Integer offset, final Integer limit) throws RewardNetworkException {
		if (!canOpenAppList()) {
			throw new RewardNetworkException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE);
		}
		
		// Final step of the chain: after installed apps are reported, opens RewardWebViewActivity
		// with the list URL and each optional filter as a string extra.
		RewardNetworkHandler installHandler = new RewardNetworkHandler() {
			
			@Override
			public void onSuccess(Object result) {
				Intent intent = new Intent(_context, RewardWebViewActivity.class);
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
				// Activity, such as the application context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("url", URL_APP_INDEX);
				if (campaignId != null) {
					intent.putExtra("campaignId", String.valueOf(campaignId));
				}
				if (inCompany != null) {
					intent.putExtra("inCompany", String.valueOf(inCompany));
				}
				if (type != null) {
					// Sent as the numeric code, so NOT_INSTALLED becomes "2".
					intent.putExtra("type", String.valueOf(getAppliListType(type)));
				}
				if (offset != null) {
					intent.putExtra("offset", String.valueOf(offset));
				}
				if (limit != null) {
					intent.putExtra("limit", String.valueOf(limit));
				}
				if (instance.mWebViewListener != null) {
					intent.putExtra("listener", instance.mWebViewListener);
				}
				_context.startActivity(intent);
			}
			
			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
			}
		};
		
		RewardNetworkHandler sessionHandler = new RewardNetworkHandler() {
			
			@Override
			public void onSuccess(Object result) {
				// Order is login, then reporting locally installed apps, then showing the list.
				postAlreadyInstallApplication(installHandler);
			}
			
			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
			}
		};
		
		startSessionWithHandler(sessionHandler);
	}
	
	/**
	 * Uses the UDID already stored for appliId if there is one. Otherwise it fetches the server's
	 * app list and copies a UDID stored under another listed app id, generating a new one only if
	 * none is found. Errors from the Udid store go to handler.onFailure.
	 */
	private void createUdid(final String appliId, final RewardNetworkHandler handler) {
		String udid;
		try {
			udid = Udid.getUdid(_context, appliId);
		} catch (RewardNetworkException e1) {
			e1.printStackTrace();
			handler.onFailure(e1);
			return;
		}
		
		// An empty string counts as missing, the same as null.
		if (udid == null || udid.equals("")) {
			
			RewardNetworkHandler appListHandler = new RewardNetworkHandler() {
				
				@Override
				public void onSuccess(Object result) {
					JSONArray list = null;
					if (result instanceof JSONArray) {
						list = (JSONArray)result;
					}
					
					// A UDID already stored under another listed app id is copied into this app's
					// slot; a fresh one is generated only when none exists.
					String udid = getUdidByJSONArray(list);
					
					try {
						if (udid != null && !udid.equals("")) {
							debug("### copy udid successful. udid=" + udid);
							Udid.setUdid(_context, _appliId, udid);
						} else {
							udid = Udid.generateUdid();
							debug("### generate udid successful. udid=" + udid);
							Udid.setUdid(_context, _appliId, udid);
						}
					} catch (RewardNetworkException e) {
						e.printStackTrace();
						handler.onFailure(e);
						return;
					}
					
					// Hands back the copied or generated value, which initialize keeps in _udid.
					handler.onSuccess(udid);
				}
				
				@Override
				public void onFailure(Throwable e) {
					handler.onFailure(e);
				}
			};
			
			getAppListWithNoLogin(appListHandler);
		} else {
			debug("### get udid successful. udid=" + udid);
			handler.onSuccess(udid);
		}
	}
	
	/**
	 * Walks the list in order and returns the first non-empty UDID stored for an entry's
	 * appli_info.appli_id. A malformed entry ends the search with null, while a lookup error on
	 * one id moves on to the next. Example: with ids A and B where only B has a UDID, B's value is
	 * returned.
	 */
	private String getUdidByJSONArray(JSONArray list) {
		String udid = null;
		String appliId = "";
		
		for (int i=0; i < list.length(); i++) {
			JSONObject jsonObject;
			try {
				jsonObject = list.getJSONObject(i);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return null;
			}
			
			try {
				appliId = jsonObject.getJSONObject("appli_info").getString("appli_id");
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			
			if (appliId == null) {
				return null;
			}
			
			try {
				udid = Udid.getUdid(_context, appliId);
				
				if (udid != null && !udid.equals("")) {
					return udid;
				}
			} catch (RewardNetworkException e) {
				continue;
			}
		}
		
		return null;
	}
	
	/**
	 * Wipes web view cookies, both preference handles and the stored UDID, then the in-memory
	 * UDID; without a context it only logs an error and the handler is never called.
	 */
	public static void clearData(final RewardNetworkHandler handler) {
		
		if (instance._context == null) {
			Log.e("removeAllCookie", "sdk is not initialized.");
		} else {
			instance.removeAllCookie();
			instance.clearSharedPrefs();
			try {
				Udid.deleteUdid(instance._context, instance._appliId);
			} catch (RewardNetworkException e) {
				e.printStackTrace();
				handler.onFailure(e);
				return;
			}
			// With both the flag and _udid gone, the next initialize takes the full path and
			// resolves a UDID again.
			instance._udid = null;
			handler.onSuccess(true);
		}
	}
	
	/**
	 * Fetches the app id list without a session; success needs status true and the no-error code,
	 * and the "list" array goes on to the UDID search.
	 */
	private void getAppListWithNoLogin(final RewardNetworkHandler handler) {
		RewardHttpClient client = new RewardHttpClient();
		client.get(URL_APP_APPLIID_INDEX, null, new RewardHttpJsonResponseHandler() {
			
			protected void onSuccess(JSONObject responseJson) {
				
				try {
					if (responseJson.getBoolean("status") && responseJson.getInt("error_code") == REWARD_NETWORK_ERROR_NA) {
						JSONArray list = responseJson.getJSONArray("list");
						handler.onSuccess(list);
					} else {
						handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.onFailure(e);
				}
			}
			
			protected void onFailure(Throwable error, JSONObject responseJson) {
				handler.onFailure(error);
			}
		});
	}
	
	private void postApplicationInstall(final RewardNetworkHandler handler) {
		// すでにインストール済みであれば以降の処理を行わない
		String encCampaignFlg = getSharedPrefs(campaignFlgKey);
		final String campaignFlg = (encCampaignFlg != null) ? EncryptionUtils.decryptAES128("campaignFlg0519", encCampaignFlg) : null;
		// Any stored campaign flag, whatever its value, counts as already reported, so the request
		// is skipped and success is reported with null.
		if (campaignFlg != null) {
			handler.onSuccess(null);
		} else {
			RewardHttpClient client = new RewardHttpClient();
			List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
			parameters.add(new BasicNameValuePair("appli_id", _appliId));
			// _udid is set by the UDID stage, which initialize always runs before this method.
			parameters.add(new BasicNameValuePair("udid", _udid));
			
			client.post(URL_APP_INSTALL, parameters, new RewardHttpJsonResponseHandler() {
				
				protected void onSuccess(JSONObject responseJson) {
					try {
						debug("### post application install successful. response=" + responseJson.toString(4));
						// Failures are mapped in order: known error codes first, then the kind
						// field; a reply that lacks kind on these paths throws JSONException and
						// is reported through onFailure.
						if (responseJson.getBoolean("status") && responseJson.getInt("error_code") == REWARD_NETWORK_ERROR_NA) {
							String campaignFlg = responseJson.getString("campaign_flg");
							// Saving this flag is what makes later calls skip the install report.
							putSharedPrefs(campaignFlgKey, EncryptionUtils.encryptAES128("campaignFlg0519", campaignFlg));
							handler.onSuccess(null);
						} else if (responseJson.getInt("error_code") == REWARD_NETWORK_APPLIID_NOT_EXSISTED) {
							handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_APPLICATION_NOT_FOUND));
						} else if (responseJson.getInt("error_code") == REWARD_NETWORK_UNEXPECTED_ERROR) {
							handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_APPLICATION_INSTALL_ERROR));
						} else if (HTTP_RESPONSE_KIND_AUTH.equals(responseJson.getString("kind"))) {
							handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_AUTH_LOGIN_ERROR));
						} else if (HTTP_RESPONSE_KIND_PARAM.equals(responseJson.getString("kind"))) {
							handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_PARAMETER_ERROR));
						} else {
							handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.onFailure(e);
					}
				}
				
				protected void onFailure(Throwable error, JSONObject responseJson) {
					handler.onFailure(error);
				}
			});
		}
	}
	
	private void startSessionWithHandler(final RewardNetworkHandler handler) {
		// Three asynchronous steps: checkLoginStatus, then requestToken if not logged in, then
		// startLogin with the token. Handlers are declared in reverse order because each refers to
		// the next one, and every failure goes straight to the caller's handler.
		debug("########## startSession called. ##########");
		
		final RewardNetworkHandler loginHandler = new RewardNetworkHandler() {
			
			@Override
			public void onSuccess(Object result) {
				debug("########## session start successful. ##########");
				
				handler.onSuccess(result);
			}
			
			@Override
			public void onFailure(Throwable e) {
				debug(e.getMessage());
				handler.onFailure(e);
			}
		};
		
		final RewardNetworkHandler tokenHandler = new RewardNetworkHandler() {
			
			@Override
			public void onSuccess(Object result) {
				String token = null;
				// A null or non-String result counts as no token and is reported as error 1004.
				if (result != null && result instanceof String) {
					token = (String)result;
				}
				
				// トークンの値はログに出さない
				debug("token=" + (token != null ? "****" : null));
				if (token == null) {
					handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_LOGIN_TOKEN_GET_FAILED));
				} else {
					startLogin(token, loginHandler);
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
				handler.onFailure(e);
			}
		};
		
		RewardNetworkHandler checkLoginHandler = new RewardNetworkHandler() {
			
			@Override
			public void onSuccess(Object result) {
				// Only Boolean true counts as logged in; the caller then gets true without a token
				// request.
				if (result instanceof Boolean && (Boolean)result) {
					debug("########## session already started. ##########");
					handler.onSuccess(result);
				} else {
					requestToken(tokenHandler);
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
				handler.onFailure(e);
			}
		};
		
		checkLoginStatus(checkLoginHandler);
	}
	
	private void checkLoginStatus(final RewardNetworkHandler handler) {
		RewardHttpClient client = new RewardHttpClient();
		client.get(URL_AUTH_LOGIN_CHECK, null, new RewardHttpJsonResponseHandler() {
			
			protected void onSuccess(JSONObject responseJson) {
				
				try {
					debug(responseJson.toString(4));
					// Both status and login_status must be true. Any other complete reply is
					// passed on as success with false, so the chain requests a token, while a
					// missing field ends in onFailure.
					if (responseJson.getBoolean("status") && responseJson.getBoolean("login_status")) {
						handler.onSuccess(true);
					} else {
						handler.onSuccess(false);
					}
				} catch (Exception e) {
					handler.onFailure(e);
				}
			}
			
			protected void onFailure(Throwable error, JSONObject responseJson) {
				handler.onFailure(error);
			}
		});
	}
	
	private void requestToken(final RewardNetworkHandler handler) {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		
		// Fresh list per request: the host app's pairs, then udid, which is sent as an empty
		// string when no UDID is known.
		if (_appliParams != null) {
			for (BasicNameValuePair pair : _appliParams) {
				parameters.add(new BasicNameValuePair(pair.getName(), pair.getValue()));
			}
		}
		
		parameters.add(new BasicNameValuePair("udid", (_udid != null) ? _udid : ""));
		
		RewardHttpResponseHandler responseHandler = new RewardHttpResponseHandler() {
			
			protected void onSuccess(String responseBody) {
				String status = "0";
				StringBuffer data = new StringBuffer();
				// Turns CRLF and lone CR into LF before splitting. Example: a body "1\r\n{...}"
				// becomes the lines "1" and "{...}".
				String responseStr = responseBody.replace("\r\n", "\r").replace("\r", "\n");
				String[] buffer = responseStr.split("\n");
				if (buffer == null || buffer.length == 0) {
					handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_RESPONSE_EMPTY_ERROR));
					return;
				}
				// 1行目がステータス、2行目以降がJSONデータ
				for (int i = 0; i < buffer.length; i++) {
					if (i == 0) {
						status = buffer[i];
					} else {
						data.append(buffer[i]);
					}
				}
				
				debug("status=" + status);
				if (HTTP_RESPONSE_STATUS_SUCCESS.equals(status)) {
					JSONObject tokenJson;
					try {
						tokenJson = new JSONObject(new String(data));
						String token = tokenJson.getString("token");
						// Success needs status true, the no-error code and a token; other replies
						// are mapped first by error code, then by kind.
						if (tokenJson.getBoolean("status") && tokenJson.getInt("error_code") == REWARD_NETWORK_ERROR_NA && token != null) {
							handler.onSuccess(token);
						} else {
							if (token == null) {
								handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_LOGIN_TOKEN_GET_FAILED));
							} else if (tokenJson.getInt("error_code") == REWARD_NETWORK_UNEXPECTED_ERROR) {
								handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_LOGIN_TOKEN_REQUEST_ERROR));
							} else if (HTTP_RESPONSE_KIND_PARAM.equals(tokenJson.getString("kind"))) {
								handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_PARAMETER_ERROR));
							} else {
								handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
							}
						}
					} catch (JSONException e) {
						handler.onFailure(e);
					}
				} else if (HTTP_RESPONSE_STATUS_FAILED.equals(status)) {
					handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_CONTENTS_SERVER_ERROR));
				} else {
					handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_INVALID_CONTENTS_SERVER_STATUS));
				}
			}
			
			protected void onFailure(Throwable error, String responseBody) {
				handler.onFailure(error);
			}
		};
		
		RewardHttpClient client = new RewardHttpClient();
		// The request method follows the value given to setSessionParameters.
		if (_appliMethod.equals(HttpMethod.POST)) {
			client.post(_appliURL, parameters, responseHandler);
		} else {
			client.get(_appliURL, parameters, responseHandler);
		}
	}
	
	private void startLogin(String token, final RewardNetworkHandler handler) {
		RewardHttpJsonResponseHandler responseHandler = new RewardHttpJsonResponseHandler() {
			
			protected void onSuccess(JSONObject responseJson) {
				
				try {
					// Success yields true, the same Boolean the already-logged-in path returns, so
					// callers see one result type either way.
					if (responseJson.getBoolean("status") && responseJson.getInt("error_code") == REWARD_NETWORK_ERROR_NA) {
						handler.onSuccess(true);
					} else if (responseJson.getInt("error_code") == REWARD_NETWORK_AUTH_LOGIN_TOKEN_ERROR) {
						handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_AUTH_LOGIN_ERROR));
					} else if (HTTP_RESPONSE_KIND_PARAM.equals(responseJson.getString("kind"))) {
						handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_PARAMETER_ERROR));
					} else {
						handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.onFailure(e);
				}
			}
			
			protected void onFailure(Throwable error, JSONObject responseJson) {
				handler.onFailure(error);
			}
		};
		
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		// The token is sent only as a POST parameter to the login endpoint.
		parameters.add(new BasicNameValuePair("token", token));
		
		RewardHttpClient client = new RewardHttpClient();
		client.post(URL_AUTH_LOGIN, parameters, responseHandler);
	}
	
	/**
	 * Sends only the non-null filters and passes the whole response object on success;
	 * getAllInstallFlg reads all_install_flg from it.
	 */
	private void getAppList(final Integer campaignId, final Integer inCompany, final Integer type, final Integer offset, final Integer limit, final RewardNetworkHandler handler) {
		RewardHttpJsonResponseHandler responseHandler = new RewardHttpJsonResponseHandler() {
			
			protected void onSuccess(JSONObject responseJson) {
				
				try {
					debug(responseJson.toString(4));
					if (responseJson.getBoolean("status") && responseJson.getInt("error_code") == REWARD_NETWORK_ERROR_NA) {
						handler.onSuccess(responseJson);
					} else if (HTTP_RESPONSE_KIND_PARAM.equals(responseJson.getString("kind"))) {
						handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_PARAMETER_ERROR));
					} else {
						handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.onFailure(e);
				}
			}
			
			protected void onFailure(Throwable error, JSONObject responseJson) {
				error.printStackTrace();
				handler.onFailure(error);
			}
		};
		
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		
		if (campaignId != null) {
			parameters.add(new BasicNameValuePair("campaign_id", String.valueOf(campaignId)));
		}
		
		if (inCompany != null) {
			parameters.add(new BasicNameValuePair("in_company", String.valueOf(inCompany)));
		}
		
		if (type != null) {
			parameters.add(new BasicNameValuePair("type", String.valueOf(type)));
		}
		
		if (offset != null) {
			parameters.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		}
		
		if (limit != null) {
			parameters.add(new BasicNameValuePair("limit", String.valueOf(limit)));
		}
		
		// format=json is added to every list request, whatever filters are set.
		parameters.add(new BasicNameValuePair("format", "json"));
		
		RewardHttpClient client = new RewardHttpClient();
		client.get(URL_APP_INDEX, parameters, responseHandler);
	}
	
	/**
	 * Requests app ids for a numeric type code; postAlreadyInstallApplication passes code 2 to get
	 * the apps the server counts as not installed.
	 */
	private void getAppliIdList(final int listType, final RewardNetworkHandler handler) {
		RewardHttpClient client = new RewardHttpClient();
		
		ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("type", String.valueOf(listType)));
		
		client.get(URL_APP_INSTALL_APPLIID_INDEX, parameters, new RewardHttpJsonResponseHandler() {
			
			protected void onSuccess(JSONObject responseJson) {
				
				try {
					if (responseJson.getBoolean("status") && responseJson.getInt("error_code") == REWARD_NETWORK_ERROR_NA) {
						handler.onSuccess(responseJson);
					} else if (HTTP_RESPONSE_KIND_PARAM.equals(responseJson.getString("kind"))) {
						handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_PARAMETER_ERROR));
					} else {
						handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
				} catch (Exception e) {
					handler.onFailure(e);
				}
			}
			
			protected void onFailure(Throwable error, JSONObject responseJson) {
				handler.onFailure(error);
			}
		});
	}
	
	private void postAlreadyInstallApplication(final RewardNetworkHandler handler) {
		
		// Collects ids of listed apps the server counts as not installed whose default_package is
		// present on the device, and reports them; if there are none, it returns true without a
		// request. A malformed entry aborts with onFailure.
		RewardNetworkHandler appListHandler = new RewardNetworkHandler() {
			
			@Override
			public void onSuccess(Object result) {
				List<String> installedList = new ArrayList<String>();
				JSONObject res; 
				try {
					JSONArray list;
					res = (JSONObject)result;
					list = res.getJSONArray("list");
					
					for (int i = 0; i < list.length(); i++) {
						JSONObject appli_info = list.getJSONObject(i).getJSONObject("appli_info");
						String appli_id = appli_info.getString("appli_id");
						String default_package = appli_info.getString("default_package");
						// Checked against the device through PackageManager; a null package counts
						// as not installed.
						if (isInstalledAppli(default_package)) {
							installedList.add(appli_id);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.onFailure(e);
					return;
				}
				
				if (installedList.size() > 0) {
					postAppliInstallReport(installedList, new RewardNetworkHandler() {
						
						@Override
						public void onSuccess(Object result) {
							handler.onSuccess(result);
						}
						
						@Override
						public void onFailure(Throwable e) {
							e.printStackTrace();
							handler.onFailure(e);
						}
					});
				} else {
					handler.onSuccess(true);
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
				handler.onFailure(e);
			}
		};
		
		getAppliIdList(getAppliListType(AppliListType.NOT_INSTALLED), appListHandler);
	}
	
	private boolean isInstalledAppli(String packageName) {
		boolean ret = false;
		
		if (packageName != null) {
			try {
				// getPackageInfo throws NameNotFoundException for a package absent from the
				// device, which marks the app as not installed.
				_context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
				ret = true;
			} catch (PackageManager.NameNotFoundException e) {
				ret = false;
			}
		}
		
		return ret;
	}
	
	private void postAppliInstallReport(final List<String> appliIdList, final RewardNetworkHandler handler) {
		final List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		final List<String> retryList = new ArrayList<String>();
		// 1回の送信は10件まで、残りは次の送信に回す
		for (int i = 0; i < appliIdList.size(); i++) {
			// At most 10 ids go in one request and the rest wait in retryList for a recursive call
			// after a successful reply. Example: 23 ids are sent as 10, 10, then 3, and a failure
			// in any batch stops the remaining ones.
			if (i < 10) {
				parameters.add(new BasicNameValuePair("appli_id_list[]", appliIdList.get(i)));
			} else {
				retryList.add(appliIdList.get(i));
			}
		}
		
		debug(parameters.toString());
		
		RewardHttpClient client = new RewardHttpClient();
		
		client.post(URL_APP_INSTALL_REPORT_REGIST, parameters, new RewardHttpJsonResponseHandler() {
			
			protected void onSuccess(JSONObject responseJson) {
				
				try {
					if (responseJson.getBoolean("status") && responseJson.getInt("error_code") == REWARD_NETWORK_ERROR_NA) {
						if (retryList.size() > 0) {
							// Each recursive call handles up to 10 fewer ids, so the recursion
							// ends once the list is under 11.
							postAppliInstallReport(retryList, handler);
						} else {
							handler.onSuccess(true);
						}
					} else if (HTTP_RESPONSE_KIND_PARAM.equals(responseJson.getString("kind"))) {
						handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_PARAMETER_ERROR));
					} else {
						handler.onFailure(new RewardNetworkException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.onFailure(e);
				}
			}
			
			protected void onFailure(Throwable e, JSONObject responseJson) {
				e.printStackTrace();
				handler.onFailure(e);
			}
		});
	}
	
	// ========================= その他 ========================
	public void putSharedPrefs(String _key, String _value) {
		// commit writes synchronously, so the flag is stored before initialize calls its handler.
		SharedPreferences.Editor anEditor = _sharedPreferences.edit();
		anEditor.putString(_key, _value);
		anEditor.commit();
	}
	
	/**
	 * Removes one key; used to drop the initialize flag after a failed stage.
	 */
	public void delSharedPrefs(String _key) {
		SharedPreferences.Editor anEditor = _sharedPreferences.edit();
		anEditor.remove(_key);
		anEditor.commit();
	}
	
	public String getSharedPrefs(String _key) {
		// Returns null for an absent key, which callers treat as flag not set.
		return _sharedPreferences.getString(_key, null);
	}
	
	private void clearSharedPrefs() {
		// Clears the handle opened in initialize, then the same-named file obtained again from the
		// context, so all encrypted flags are removed.
		_sharedPreferences.edit().clear().commit();
		_context.getSharedPreferences("RewardNetwork",	Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	@SuppressWarnings("deprecation")
	private void removeAllCookie() {
		// CookieSyncManager has to exist before getInstance is called; sync then writes the
		// cleared cookie state to storage.
		CookieSyncManager.createInstance(_context);
		CookieManager cm = CookieManager.getInstance();
		cm.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * ログタグを生成します。
	 * String.format("%s.%s", className, methodName)の形式で生成します。
	 * @return ログタグ
	 */
	public static String logLabel() {
		// Uses a fixed index of 6 into Thread.getStackTrace, so the method named in the label
		// depends on how many frames lie between this call and the logged code.
		return logLabel(6);
	}

	/**
	 * stackTraceElement のインデックスを指定してログタグを生成します。
	 * String.format("%s.%s", className, methodName)の形式で生成します。
	 * @param stack スタックインデックス
	 * @return ログタグ
	 */
	public static String logLabel(int stack) {
		// An index beyond the stack depth throws ArrayIndexOutOfBoundsException.
		StackTraceElement e = Thread.currentThread().getStackTrace()[stack];
		// Keeps only the simple class name. "jp.valdelix.sdk.reward.core.RewardNetwork" with
		// method "initialize" gives "RewardNetwork.initialize". With no dot, lastIndexOf gives -1,
		// so +1 keeps the whole name.
		return e.getClassName().substring(e.getClassName().lastIndexOf(".") + 1) + "." + e.getMethodName();
	}

	/**
	 * ログを出力します。
	 * ログタグは logLabel()の値、ログレベルは Log.Dとなります。
	 * @param message ログ出力内容
	 */
	public static void debug(String message) {
		// Nothing is logged unless setDebug(true) was called, though the caller still builds the
		// message string either way.
		if (instance._debug) {
			Log.d(logLabel(), message);
		}
	}
}
