/*
 * Connects a Unity game to the Kiwi SDK. Unity calls the public kiwi_ methods. Each one either
 * runs a request at once and returns its result, or registers a RequestContainer under a request
 * id and returns that id. Async requests go from _kiwiRequest to the main Handler, which builds a
 * Handler for that request and starts a worker thread in _kiwiRequestAsync. Results come back
 * through receiveResponse from the worker, from that Handler or from onActivityResult;
 * receiveResponse stores them, queues the id and notifies Unity by UnitySendMessage. Most public
 * calls write one shared last-error code and message pair.
 */
package jp.draviria.unity.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.android.sdk.KiwiException;
import jp.draviria.android.sdk.util.ConnectionUtils;
import jp.draviria.android.sdk.util.RESTfulAPI;
import jp.draviria.android.sdk.util.WebAPI;

public class KiwiUnityPlayerActivity extends UnityPlayerActivity {
	/**
	 * Bit flags read by _getDomainUrl: bit 1 selects the secure domain and bit 2 appends the app
	 * directory, so DOMAIN_HTTPSAPP (3) sets both.
	 */
	public static final int DOMAIN_HTTP = 0;
	public static final int DOMAIN_HTTPS = 1;
	public static final int DOMAIN_HTTPAPP = 2;
	public static final int DOMAIN_HTTPSAPP = 3;
	/**
	 * Matched in each requestor's switch. ProxyRequest and WebAPI accept only GET and POST,
	 * RESTfulAPI accepts all four, and any other value ends in a KiwiException carrying
	 * STATUS_UNSUPPORTED_METHOD.
	 */
	public static final int METHOD_GET = 0;
	public static final int METHOD_POST = 1;
	public static final int METHOD_PUT = 2;
	public static final int METHOD_DELETE = 3;
	/**
	 * Plugin-side codes. Each is either stored as the last error or carried by a KiwiException
	 * into the response status.
	 */
	public static final int STATUS_UNSUPPORTED_FEATURE = 90;
	public static final int STATUS_UNSUPPORTED_METHOD = 91;
	public static final int STATUS_URL_ENCODE = 92;
	public static final int STATUS_ENTITY_ENCODE = 93;
	public static final int STATUS_REQUEST_NOTFOUND = 94;
	public static final int STATUS_SAME_REQUEST_EXISTS = 95;
	/**
	 * Life cycle of a container: CREATED when _kiwiRequest registers it, REPLY once
	 * receiveResponse has notified Unity, FETCHED after Unity first reads its status or data.
	 * CREATABLE is never stored; kiwi_GetRequestStatus returns it for an id with no container.
	 */
	public static final int REQUEST_STATUS_CREATED = 0;
	public static final int REQUEST_STATUS_REPLY = 1;
	public static final int REQUEST_STATUS_FETCHED = 2;
	public static final int REQUEST_STATUS_CREATABLE = 9;

	/**
	 * Message.what codes for mMainHandler. The first three also choose how the per-request Handler
	 * turns its messages into a response string.
	 */
	private static final int MAIN_HANDLER_WHAT_REQUEST_ASYNC = 0;
	private static final int MAIN_HANDLER_WHAT_REQUEST_STRING_ASYNC = 1;
	private static final int MAIN_HANDLER_WHAT_REQUEST_ARG1_ASYNC= 2;
	private static final int MAIN_HANDLER_WHAT_KIWI_APP_FOR_BILLING = 3;
	
	/**
	 * Created in onCreate before checkIntent, which depends on it, and shared by every worker
	 * thread.
	 */
	private Kiwi mKiwi;
	
	/**
	 * One slot for the whole activity, not per request, so Unity must read it before its next
	 * plugin call overwrites it.
	 */
	private int mLastRequestErrorCode = 0;
	private String mLastRequestErrorMessage = "";

	/**
	 * Pre-incremented by _getAutoRequestId, so the generated ids run "__auto_1", "__auto_2" and so
	 * on.
	 */
	private int mAutoRequestId = 0;
	
	/**
	 * Built once in onCreate. Every async request and the billing call post to it, so it must
	 * exist before them.
	 */
	private Handler mMainHandler = null;
	
	/**
	 * Defaults used unless _createRequestOptions finds ctimeout or stimeout among the options;
	 * both values are passed straight to the SDK, WebAPI or RESTfulAPI call.
	 */
	class RequestOptions {
		int cTimeout = 5000;
		int sTimeout = 10000;
	}

	/**
	 * One request as built by a kiwi_ method. The blocking path calls requestBlocking on the
	 * caller's thread. The async path calls requestAsync on a worker thread: a non-null return is
	 * the response data, while null means the result comes later through the Handler or
	 * onActivityResult, or not at all.
	 */
	class KiwiRequestor {
		public int mainHandlerWhat;
		public String requestId;
		public String gameObjectName;
		public String eventName;
		public boolean isBlocking;

		public String requestBlocking() throws KiwiException {
			throw new KiwiException(STATUS_UNSUPPORTED_FEATURE, "Blocking version of this request is not supported.");
		}
		
		public String requestAsync(Handler handler) throws KiwiException {
			return null;
		}
		
		KiwiRequestor(int mainHandlerWhat_, String requestId_, String gameObjectName_, String eventName_, boolean isBlocking_) {
			this.mainHandlerWhat = mainHandlerWhat_;
			this.requestId = requestId_;
			this.gameObjectName = gameObjectName_;
			this.eventName = eventName_;
			this.isBlocking = isBlocking_;
		}
	}
	
	/**
	 * Per-id state kept between the request and Unity's reads. responseStatus holds a Kiwi status
	 * or plugin code, responseData holds the payload or an exception message, and status holds the
	 * life-cycle value.
	 */
	class RequestContainer {
		String requestId;
		String gameObjectName;
		String eventName;
		int responseStatus;
		String responseData;
		int status;
		
		RequestContainer(String newRequestId) {
			this.requestId = newRequestId;
			this.gameObjectName = null;
			this.eventName = null;
			this.responseStatus = 0;
			this.responseData = "";
			this.status = REQUEST_STATUS_CREATED;
		}
	}
	// Both are used by the worker, main and game threads.
	private final Map<String, RequestContainer> mRequestMap = Collections.synchronizedMap(new HashMap<String, RequestContainer>());
	/**
	 * Ids whose responses Unity was told about, in arrival order. An id reused after its reply can
	 * be queued twice, which is why removeResponse loops.
	 */
	private final Queue<String> mResponseQueue = new ConcurrentLinkedQueue<String>();
	
	/**
	 * Order matters: mKiwi must exist before checkIntent uses it, and the handler is created last
	 * and only once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mKiwi = new Kiwi(this.getApplication());
		
		Log.d("Kiwi", "Restore cookie store.");
		ConnectionUtils.restoreCookieStore(this);

		checkIntent(getIntent(), 0);

		if( mMainHandler == null ) {
			mMainHandler = createMainHandler();
		}
	}

	/**
	 * The handler is created in onCreate, so it runs on the main thread. For request messages it
	 * builds a further Handler on that thread, captures the requestor so replies carry its id, and
	 * starts the worker; the incoming msg.what becomes the response status.
	 */
	private Handler createMainHandler() {
		final Activity activity = this;
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch( msg.what ) {
				// Both codes read the result from msg.obj, which must be a String or null, or the
				// cast throws.
				case MAIN_HANDLER_WHAT_REQUEST_ASYNC:
				case MAIN_HANDLER_WHAT_REQUEST_STRING_ASYNC:
					{
						final KiwiRequestor requestor = (KiwiRequestor)msg.obj;
						Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								String result = (String)msg.obj;
								receiveResponse(requestor.requestId, msg.what, result);
							}
						};
						_kiwiRequestAsync(handler, requestor);
					}
					break;
				// The result is the integer in msg.arg1, so arg1 2 becomes the data "2".
				case MAIN_HANDLER_WHAT_REQUEST_ARG1_ASYNC:
					{
						final KiwiRequestor requestor = (KiwiRequestor)msg.obj;
						Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								String result = Integer.toString(msg.arg1);
								receiveResponse(requestor.requestId, msg.what, result);
							}
						};
						_kiwiRequestAsync(handler, requestor);
					}
					break;
				// Runs here because kiwi_OpenKiwiAppForBilling only posts this message, which puts
				// the call on the main thread.
				case MAIN_HANDLER_WHAT_KIWI_APP_FOR_BILLING:
					mKiwi.openKiwiAppForBilling(activity, null);
					break;
					
				default:
					Log.d("Kiwi", "Unknown MainHandler what:" + msg.what);
					break;
				}
			}
		};
	}
	
	/**
	 * Saved only when the activity is finishing, not on every pause; onCreate restores the store
	 * on the next launch.
	 */
	@Override
	protected void onPause() {
		if(isFinishing()) {
			Log.d("Kiwi", "Save cookie store.");
			ConnectionUtils.saveCookieStore(this);
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Passes 1 so the log tells a new intent to a running instance apart from the launch
		// intent, which onCreate passes as 0; from_type is used for nothing else.
		checkIntent(intent, 1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For example, requestCode 7 looks up the id "7". If it is registered, resultCode becomes
		// the data with STATUS_SUCCESS, so RESULT_OK arrives as "-1"; results for ids that are not
		// registered are dropped.
		String requestId = Integer.toString(requestCode);
		if( isRequestExist(requestId) ) {
			// 他の呼び出しと異なり、requestCode と requestId は同じ値
			// プロジェクトを通して requestCode と同じ値を用いた呼び出しがないことを前提にしている
			// 本来 Android の requestCode は requestId と分離されるべき
			String result = Integer.toString(resultCode);
			receiveResponse(requestId, Kiwi.STATUS_SUCCESS, result);
		}
	}

	protected void checkIntent(Intent intent, int from_type) {
		Uri url = intent.getData();
		Log.d("Kiwi", "checkIntent: from " + from_type);
		if (url != null) {
			Log.d("Kiwi", "checkIntent: URL = " + url.toString());
		} else {
			Log.d("Kiwi", "checkIntent: URL = NULL");
		}

		Log.d("Kiwi", "checkIntent : mKiwi.checkIntent(intent)");
		// Requires mKiwi to be set, which onCreate does first.
		mKiwi.checkIntent(intent);
	}

	protected Kiwi getKiwi() {
		return mKiwi;
	}

	/**
	 * 
	 * @return kiwi.openStartPage の返り値
	 */
	public int kiwi_OpenStartPage() {
		// Success is recorded before the SDK call, so the returned value, not the last error,
		// carries the call's outcome.
		API_SUCCESS();
		return mKiwi.openStartPage();
	}
	
	public String kiwi_OpenStartPageForResult(int requestCode, String gameObjectName, String eventName, String[] options) {
		// The requestCode is also the request id that onActivityResult looks up. The worker opens
		// the page: a failure is reported at once with null data, while on success it returns null
		// and the reply waits for onActivityResult.
		String requestId = Integer.toString(requestCode);
		
		gameObjectName = _emptyToNull(gameObjectName);
		eventName = _emptyToNull(eventName);
		options = _emptyToNull(options);
		final RequestOptions requestOptions = _createRequestOptions(options);

		final Activity activity = this;
		return _kiwiRequest(new KiwiRequestor(MAIN_HANDLER_WHAT_REQUEST_ASYNC, requestId, gameObjectName, eventName, false) {
			@Override
			public String requestAsync(Handler handler) throws KiwiException {
				int status = mKiwi.openStartPageForResult(activity, requestCode);
				if( status != Kiwi.STATUS_SUCCESS ) {
					receiveResponse(requestId, status, null);
				}
				return null;
			}
		});
	}
	
	/*
	 * WebView
	 */
	/**
	 * 
	 * @return kiwi.openBrowserActivity の返り値
	 */
	public int kiwi_OpenWebView(String url) {
		// As with kiwi_OpenStartPage, the SDK's return value, not the last error, tells whether
		// the browser opened.
		API_SUCCESS();
		return mKiwi.openBrowserActivity(url);
	}

	public String kiwi_OpenWebViewForResult(final String url, int requestCode, String gameObjectName, String eventName, String[] options) {
		// Same flow as kiwi_OpenStartPageForResult. requestCode serves as the id and the Android
		// request code alike, and the request is never blocking.
		String requestId = Integer.toString(requestCode);
		gameObjectName = _emptyToNull(gameObjectName);
		eventName = _emptyToNull(eventName);
		options = _emptyToNull(options);
		final RequestOptions requestOptions = _createRequestOptions(options);

		final Activity activity = this;
		return _kiwiRequest(new KiwiRequestor(MAIN_HANDLER_WHAT_REQUEST_ASYNC, requestId, gameObjectName, eventName, false) {
			@Override
			public String requestAsync(Handler handler) throws KiwiException {
				int status = mKiwi.openBrowserActivityForResult(activity, url, requestCode);
				if( status != Kiwi.STATUS_SUCCESS ) {
					receiveResponse(requestId, status, null);
				}
				return null;
			}
		});
	}
	
	/*
	 * Kiwi API
	 */
	/**
	 * 現在選択されているアプリ ID を取得します
	 * @return app_id
	 */
	public int kiwi_GetAppId() {
		// A non-numeric app id throws NumberFormatException before API_SUCCESS, which leaves the
		// previous last error in place.
		int app_id = Integer.parseInt(Kiwi.getAppId());
		API_SUCCESS();
		return app_id;
	}
	
	/**
	 * 現在のアプリ状態を取得します
	 * @return App status
	 */
	public int kiwi_GetAppStatus() {
		int status = mKiwi.getAppStatus();
		API_SUCCESS();
		return status;
	}
	
	/**
	 * 保存されている UUID を取得します
	 * @return UUID
	 */
	public String kiwi_GetUUID() {
		String uuid = mKiwi.getUUID();
		API_SUCCESS();
		return uuid;		
	}
	
	/**
	 * サーバーからユーザータイプを取得します
	 * @return ユーザータイプ
	 */
	public String kiwi_GetUserType(String requestId, String gameObjectName, String eventName, String[] options, boolean isBlocking) {
		
		requestId = _emptyToNull(requestId);
		gameObjectName = _emptyToNull(gameObjectName);
		eventName = _emptyToNull(eventName);
		options = _emptyToNull(options);
		final RequestOptions requestOptions = _createRequestOptions(options);
		// Uses the ARG1 code, but requestAsync returns the type as a string, so the worker reports
		// it directly and the Handler goes unused. In blocking mode the same string is returned to
		// the caller.
		return _kiwiRequest(new KiwiRequestor(MAIN_HANDLER_WHAT_REQUEST_ARG1_ASYNC, requestId, gameObjectName, eventName, isBlocking) {
			@Override
			public String requestAsync(Handler handler) throws KiwiException {
				int result = mKiwi.getUserType(requestOptions.cTimeout, requestOptions.sTimeout);
				return Integer.toString(result);
			}
			@Override
			public String requestBlocking() throws KiwiException {
				return requestAsync(null);
			}
		});
	}
	
	/**
	 * 保存されたユーザータイプを取得します
	 * @return ユーザータイプ
	 */
	public int kiwi_GetCurrentUserType() {
		// Unlike most calls, this one leaves the last error untouched.
		return mKiwi.getCurrentUserType();
	}

	/**
	 * サーバーに DAU 情報を送信します
	 */
	public void kiwi_ReportDAU() {
		// Has no id, object or event: _kiwiRequest assigns an auto id and the return value is
		// dropped. The worker reports only if reportDAU throws, and with no gameObjectName
		// receiveResponse then deletes the entry.
		_kiwiRequest(new KiwiRequestor(MAIN_HANDLER_WHAT_REQUEST_ASYNC, null, null, null, false) {
			@Override
			public String requestAsync(Handler handler) {
				mKiwi.reportDAU();
				return null;
			}
		});
	}
	
	/**
	 * Kiwi アプリの Billing ページを表示します
	 */
	public void kiwi_OpenKiwiAppForBilling() {
		// API_SUCCESS only means the message was posted; the billing page opens later on the main
		// thread.
		_runOnMainHandler(MAIN_HANDLER_WHAT_KIWI_APP_FOR_BILLING, null);
		API_SUCCESS();
	}

	/**
	 * ProxyRequest
	 */
	public String kiwi_ProxyRequest(final int method, final String url, String[] postParams, String requestId, String gameObjectName, String eventName, String[] options, boolean isBlocking) {
		postParams = _emptyToNull(postParams);
		requestId = _emptyToNull(requestId);
		gameObjectName = _emptyToNull(gameObjectName);
		eventName = _emptyToNull(eventName);
		options = _emptyToNull(options);
		
		final RequestOptions requestOptions = _createRequestOptions(options);
		
		final UrlEncodedFormEntity postEntity;
		final String encodedUrl;
		try {
			// URLEncoder encodes the whole URL as one form value, so ":" and "/" become percent
			// escapes and spaces become "+". This encoded string is what proxyRequest receives.
			encodedUrl = _urlencode(url);
		} catch (UnsupportedEncodingException e1) {
			setLastError(STATUS_URL_ENCODE, e1.getMessage());
			return null;
		}
		try {
			// Null when postParams is empty, and the GET branch ignores it.
			postEntity = _createUrlEncodedFormEntity(postParams);
		} catch (UnsupportedEncodingException e1) {
			setLastError(STATUS_ENTITY_ENCODE, e1.getMessage());
			return null;
		}
		// In blocking mode the proxy result is returned directly. In async mode the worker stores
		// it as response data.
		return _kiwiRequest(new KiwiRequestor(MAIN_HANDLER_WHAT_REQUEST_ASYNC, requestId, gameObjectName, eventName, isBlocking) {
			@Override
			public String requestAsync(Handler handler) throws KiwiException {
				String result;
				switch(method) {
				case METHOD_GET:
					result = mKiwi.proxyRequest(encodedUrl, requestOptions.cTimeout, requestOptions.sTimeout);
					break;
				case METHOD_POST:
					result = mKiwi.proxyRequest(encodedUrl, postEntity, requestOptions.cTimeout, requestOptions.sTimeout);
					break;
				default:
					throw new KiwiException(STATUS_UNSUPPORTED_METHOD, "kiwi_ProxyRequest:" + Integer.toString(method));
				}
				return result;
			}
			@Override
			public String requestBlocking() throws KiwiException {
				return requestAsync(null);
			}
		});
		
	}

	/**
	 * WebAPI
	 */
	public String kiwi_WebAPI(final int method, int domain, String url, String[] getParams, String[] postParams, String requestId, String gameObjectName, String eventName, String[] options, boolean isBlocking) {
		getParams = _emptyToNull(getParams);
		postParams = _emptyToNull(postParams);
		requestId = _emptyToNull(requestId);
		gameObjectName = _emptyToNull(gameObjectName);
		eventName = _emptyToNull(eventName);
		options = _emptyToNull(options);
		
		final RequestOptions requestOptions = _createRequestOptions(options);

		// For example, DOMAIN_HTTPAPP gives the plain domain plus "/" plus the app directory, with
		// url appended unchanged.
		final String webapiUrl = _getDomainUrl(domain, url);
		final BasicNameValuePair[] getPairs = _createBasicNameValuePairs(getParams);
		final UrlEncodedFormEntity postEntity;
		try {
			postEntity = _createUrlEncodedFormEntity(postParams);
		} catch (UnsupportedEncodingException e1) {
			setLastError(STATUS_ENTITY_ENCODE, e1.getMessage());
			return null;
		}
		return _kiwiRequest(new KiwiRequestor(MAIN_HANDLER_WHAT_REQUEST_ASYNC, requestId, gameObjectName, eventName, isBlocking) {
			@Override
			public String requestAsync(Handler handler) throws KiwiException {
				switch(method) {
				case METHOD_GET:
					// WebAPI receives the per-request Handler and nothing is returned here, so the
					// response reaches Unity only through messages sent to that Handler. There is
					// no requestBlocking override, so isBlocking true fails with
					// STATUS_UNSUPPORTED_FEATURE.
					WebAPI.get(handler, getApplicationContext(), webapiUrl, requestOptions.cTimeout, requestOptions.sTimeout, getPairs);
					break;
				case METHOD_POST:
					WebAPI.post(handler, getApplicationContext(), webapiUrl, requestOptions.cTimeout, requestOptions.sTimeout, postEntity, getPairs);
					break;
				default:
					throw new KiwiException(STATUS_UNSUPPORTED_METHOD, "kiwi_WebAPI:" + Integer.toString(method));
				}
				return null;
			}
		});
	}

	/**
	 * RESTfulAPI
	 */
	public String kiwi_RESTfulAPI(final int method, final String endPoint, String[] getParams, String postParams, String requestId, String gameObjectName, String eventName, String[] options, boolean isBlocking) {
		getParams = _emptyToNull(getParams);
		// Here the body is one string, not key/value pairs; an empty string becomes null and no
		// entity is sent.
		postParams = _emptyToNull(postParams);
		requestId = _emptyToNull(requestId);
		gameObjectName = _emptyToNull(gameObjectName);
		eventName = _emptyToNull(eventName);
		options = _emptyToNull(options);
		
		final RequestOptions requestOptions = _createRequestOptions(options);
		// Defaults are added only when the stored UUID is non-empty; otherwise the pairs go out as
		// given.
		final BasicNameValuePair[] getPairs = _createRESTfulBasicNameValuePairs(getParams);
		final StringEntity postEntity;
		try {
			// Both exception types map to STATUS_ENTITY_ENCODE, and the call returns null before
			// any request is registered.
			postEntity = _createStringEntity(postParams);
		} catch (UnsupportedEncodingException e1) {
			setLastError(STATUS_ENTITY_ENCODE, e1.getMessage());
			return null;
		} catch (IllegalArgumentException e1) {
			setLastError(STATUS_ENTITY_ENCODE, e1.getMessage());
			return null;
		}
		return _kiwiRequest(new KiwiRequestor(MAIN_HANDLER_WHAT_REQUEST_ASYNC, requestId, gameObjectName, eventName, isBlocking) {
			@Override
			public String requestAsync(Handler handler) throws KiwiException {
				switch(method) {
				case METHOD_GET:
					RESTfulAPI.get(handler, getApplicationContext(), endPoint, requestOptions.cTimeout, requestOptions.sTimeout, getPairs);
					break;
				case METHOD_POST:
					RESTfulAPI.post(handler, getApplicationContext(), endPoint, requestOptions.cTimeout, requestOptions.sTimeout, postEntity, getPairs);
					break;
				// PUT sends the same body entity as POST; DELETE sends only the query pairs.
				case METHOD_PUT:
					RESTfulAPI.put(handler, getApplicationContext(), endPoint, requestOptions.cTimeout, requestOptions.sTimeout, postEntity, getPairs);
					break;
				case METHOD_DELETE:
					RESTfulAPI.delete(handler, getApplicationContext(), endPoint, requestOptions.cTimeout, requestOptions.sTimeout, getPairs);
					break;
				default:
					throw new KiwiException(STATUS_UNSUPPORTED_METHOD, "kiwi_RESTfulAPI:" + Integer.toString(method));
				}
				return null;
			}
		});
	}

	/**
	 * ResponseStatus の取得
	 */
	public int kiwi_GetResponseStatus(String requestId, boolean del) {
		// Reading moves REPLY to FETCHED. With del true the id leaves both the queue and the map,
		// so read the data before deleting here; after that both reads report the id as missing.
		RequestContainer rc = getRequest(requestId);
		int status;
		if (rc == null) {
			Log.d("Kiwi", "requestId not found (" + requestId + ")");
			status = STATUS_REQUEST_NOTFOUND;
		} else {
			rc = markRequest(rc);
			status = rc.responseStatus;
			if(del) {
				removeResponse(rc.requestId);
				removeRequest(rc.requestId);
			}
		}
		API_SUCCESS();
		return status;
	}
	
	/**
	 * ResponseData の取得
	 */
	public String kiwi_GetResponseData(String requestId, boolean del) {
		// A missing id yields "", not null. Data can still be null when a failure had no exception
		// message.
		RequestContainer rc = getRequest(requestId);
		String data;
		if (rc == null) {
			Log.d("Kiwi", "requestId not found (" + requestId + ")");
			data = "";
		} else {
			rc = markRequest(rc);
			data = rc.responseData;
			if(del) {
				removeResponse(rc.requestId);
				removeRequest(rc.requestId);
			}
		}
		API_SUCCESS();
		return data;
	}

	/**
	 * 先頭の Response の requestId を取得します (キューからは削除しない、空なら null)
	 */
	public String kiwi_PollResponse() {
		// Peeking does not advance the queue, so Unity must remove the id through
		// kiwi_RemoveResponseData or a del read, or every poll returns it again.
		String requestId = pollResponse();
		API_SUCCESS();
		return requestId;
	}
	
	/**
	 * レスポンスを削除します
	 */
	public void kiwi_RemoveResponseData(String requestId) {
		// An unknown id does nothing and still counts as success.
		removeResponse(requestId);
		removeRequest(requestId);
		API_SUCCESS();
	}

	/**
	 * すべてのレスポンスを削除します
	 */
	public void kiwi_RemoveAllResponseData() {
		// Also drops requests still in CREATED; replies that arrive afterwards find no container
		// and are only logged.
		removeAllResponse();
		removeAllRequest();
		API_SUCCESS();
	}
	
	/**
	 * RequestId の有無をチェックします
	 */
	public boolean kiwi_IsRequestExist(String requestId) {
		// True for a container in any state, CREATED included.
		boolean isExist = isRequestExist(requestId);
		API_SUCCESS();
		return isExist;
	}

	/**
	 * RequestId の現在の状態を取得します
	 */
	public int kiwi_GetRequestStatus(String requestId) {
		RequestContainer rc = getRequest(requestId);
		int result;
		if(rc == null) {
			result = REQUEST_STATUS_CREATABLE;
		} else {
			result = rc.status;
		}
		API_SUCCESS();
		return result;
	}
	
	/**
	 * Read-only: these two getters do not reset the last error.
	 */
	public int kiwi_GetLastErrorCode() {
		return mLastRequestErrorCode;
	}
	public String kiwi_GetLastErrorMessage() {
		return mLastRequestErrorMessage;
	}

	protected void API_SUCCESS() {
		// Clears the error slot after a successful operation; failures go through setLastError
		// with their own code.
		setLastError(Kiwi.STATUS_SUCCESS, "");
	}
	protected void setLastError(int code, String message) {
		mLastRequestErrorCode = code;
		mLastRequestErrorMessage = message;
	}
	
	private void pushResponse(String requestId) {
		mResponseQueue.add(requestId);
	}
	
	/**
	 * peek() does not remove the head, and it returns null when the queue is empty.
	 */
	private String pollResponse() {
		return mResponseQueue.peek();
	}

	/**
	 * ConcurrentLinkedQueue.remove drops one occurrence per call, so the loop repeats until none
	 * is left.
	 */
	private void removeResponse(String requestId) {
		while(mResponseQueue.remove(requestId));
	}
	
	private void removeAllResponse() {
		mResponseQueue.clear();
	}

	protected boolean isRequestExist(String requestId) {
		return mRequestMap.containsKey(requestId);
	}
	
	protected RequestContainer getRequest(String requestId) {
		return mRequestMap.get(requestId);
	}
	
	/**
	 * 最新のリクエストを取得します。
	 * @param requestId
	 * @return 過去にこの requestId で取り出されていない最新のリクエストを返します。
	 */
	protected RequestContainer getLastRequest(String requestId) {
		// A null id, an unknown id or one already replied to yields null, which _kiwiRequest takes
		// as permission to create a new request.
		if( requestId != null && mRequestMap.containsKey(requestId)) {
			RequestContainer container = mRequestMap.get(requestId);
			if( container.status == REQUEST_STATUS_CREATED ) {
				// REQUEST_STATUS_CREATED 以外の場合はすでに取り出されている
				return container;
			}
		}
		return null;
	}
	
	protected RequestContainer newRequest(String newRequestId) {
		// _kiwiRequest has already set the id, so this branch serves only callers that pass null.
		if(newRequestId == null) {
			// auto 用の requestId で上書きさせる
			newRequestId = _getAutoRequestId();
		}
		RequestContainer rc = new RequestContainer(newRequestId);
		// put replaces any earlier container under the same id, along with its unread response.
		mRequestMap.put(newRequestId, rc);
		Log.d("Kiwi", "Created new request (" + newRequestId + ").");
		return rc;
	}
	
	protected void removeRequest(String requestId) {
		if (mRequestMap.containsKey(requestId)) {
			mRequestMap.remove(requestId);
		}
	}
	
	protected void removeAllRequest() {
		mRequestMap.clear();
	}
	
	/**
	 * Only REPLY advances. A read made before the reply arrives leaves CREATED in place and
	 * returns the defaults 0 and "".
	 */
	protected RequestContainer markRequest(RequestContainer rc) {
		if (rc.status == REQUEST_STATUS_REPLY) {
			rc.status = REQUEST_STATUS_FETCHED;
		}
		return rc;
	}
	
	/**
	 * Unity receives only the request id and must fetch status and data with it.
	 */
	protected void replyRequest(RequestContainer rc) {
		Log.d("Kiwi", "Send reply to Unity (gameObjectName=" + rc.gameObjectName + ", eventName=" + rc.eventName+ ", requestId="+ rc.requestId +").");
		UnityPlayer.UnitySendMessage(rc.gameObjectName, rc.eventName, rc.requestId);
	}
	
	private void receiveResponse(String requestId, int status, String data) {
		// Reached from worker threads, from the per-request Handlers on the main thread, and from
		// onActivityResult. An id removed in the meantime is ignored.
		RequestContainer rc = getRequest(requestId);
		if(rc == null) {
			Log.d("Kiwi", "requestId not found (" + requestId + ")");
		} else {
			rc.responseStatus = status;
			rc.responseData = data;

			// With no object to notify, the response is discarded at once and cannot be read
			// later.
			if (rc.gameObjectName == null || rc.gameObjectName.length() == 0) {
				Log.d("Kiwi", "rc has no gameObjectName (" + rc.requestId + ").");
				// GameObjectNameが無い場合はエントリーを削除
				removeResponse(rc.requestId);
				removeRequest(rc.requestId);
			} else {
				Log.d("Kiwi", "rc has gameObjectName, send reply (" + rc.requestId + ").");
				// The status and the queue entry are set before UnitySendMessage, so the response
				// is readable by the time Unity handles the message.
				rc.status = REQUEST_STATUS_REPLY;
				pushResponse(rc.requestId);
				replyRequest(rc);
			}
		}
	}
	
	private void _runOnMainHandler(int what, Object obj) {
		// Requires onCreate to have created mMainHandler.
		mMainHandler.sendMessage(Message.obtain(mMainHandler, what, obj));
	}

	private RequestOptions _createRequestOptions(String[] options) {
		// For example, {"ctimeout","3000","stimeout","8000"} gives cTimeout 3000 and sTimeout
		// 8000; null or empty options keep 5000 and 10000.
		RequestOptions ro = new RequestOptions();
		if( options != null && options.length > 0) {
			if(options.length % 2 == 1) {
				Log.d("Kiwi", "_createRequestOptions: options has odd length.");
			}
			// The bound i + 1 skips a trailing key with no value. A non-numeric value throws
			// NumberFormatException to the kiwi_ caller, and unknown keys are logged and ignored.
			for(int i = 0; i + 1 < options.length; i += 2 ) {
				String key = options[i + 0];
				if( key.equals("ctimeout") ) {
					ro.cTimeout = Integer.parseInt(options[i + 1]);
				} else if( key.equals("stimeout") ) {
					ro.sTimeout = Integer.parseInt(options[i + 1]);
				} else {
					Log.d("Kiwi", "_createRequestOptions: unknown parameter '" + key + "'.");
				}
			}
		}
		return ro;
	}
	private String _urlencode(String url) throws UnsupportedEncodingException {
		return URLEncoder.encode(url, "utf-8");
	}
	private BasicNameValuePair[] _createBasicNameValuePairs(String[] params) {
		BasicNameValuePair[] pairs;
		if(params != null && params.length > 0) {
			if(params.length % 2 == 1) {
				Log.d("Kiwi", "_createUrlEncodedFormEntity: params has odd length.");
			}
			// For example, {"a","1","b","2","c"} gives len 2, pairs a=1 and b=2, and the trailing
			// "c" is dropped. Null or empty input gives an empty array, never null.
			int len = params.length / 2;
			pairs = new BasicNameValuePair[len];
			for(int i = 0, j = 0; i < len; i++, j += 2) {
				pairs[i] = new BasicNameValuePair(params[j + 0], params[j + 1]);
			}
		} else {
			pairs = new BasicNameValuePair[0];
		}
		return pairs;
	}
	private BasicNameValuePair[] _createRESTfulBasicNameValuePairs(String[] params) {
		BasicNameValuePair[] pairs = _createBasicNameValuePairs(params);
		if (pairs != null) {
			// UUID があればデフォルトのパラメータを付加する
			String uuid = mKiwi.getUUID();
			if( !TextUtils.isEmpty(uuid) ) {
				pairs = RESTfulAPI.getParamsWithDefault(uuid, pairs);
			}
		}
		return pairs;
	}
	private UrlEncodedFormEntity _createUrlEncodedFormEntity(String[] params) throws UnsupportedEncodingException {
		UrlEncodedFormEntity entity;
		if( params != null && params.length > 0) {
			if(params.length % 2 == 1) {
				Log.d("Kiwi", "_createUrlEncodedFormEntity: params has odd length.");
			}
			List<NameValuePair> formParams = new ArrayList<NameValuePair>();
			formParams.clear();
			// Pairs are taken two at a time, and a lone trailing key is skipped.
			for(int i = 0; i + 1 < params.length; i += 2 ) {
				formParams.add(new BasicNameValuePair(params[i + 0], params[i + 1]));
			}
			// Null or empty params give no entity at all rather than an empty form.
			entity = new UrlEncodedFormEntity(formParams, "utf-8");
		} else {
			entity = null;
		}
		return entity;
	}
	private StringEntity _createStringEntity(String content) throws UnsupportedEncodingException, IllegalArgumentException {
		// A null body yields a null entity, which callers pass on as is.
		return content == null ? null: new StringEntity(content, "utf-8");
	}

	private String _emptyToNull(String val) {
		// Unity passes "" or empty arrays for absent arguments; mapping them to null lets the rest
		// of the code test only for null.
		return (val == null || val.equals("")) ? null : val;
	}
	private String[] _emptyToNull(String[] val) {
		return (val == null || val.length == 0) ? null : val;
	}

	private String _getAutoRequestId() {
		mAutoRequestId++;
		return "__auto_" + Integer.toString(mAutoRequestId);
	}
	private String _getDomainWeb(boolean ssl, boolean app) {
		String appDir = app ? Kiwi.getAppDir() : "";
		// When the app directory is empty, no "/" is added, so the result is just the domain.
		return  Kiwi.getDomain(ssl) + ("".equals(appDir) ? "" : "/" + appDir);
	}
	private String _getDomainUrl(int domain, String url) {
		// Reads bit 1 for SSL and bit 2 for the app directory, so DOMAIN_HTTPSAPP (3) gives ssl
		// and app both true.
		boolean ssl = (domain & DOMAIN_HTTPS) != 0;
		boolean app = (domain & DOMAIN_HTTPAPP) != 0;
		return _getDomainWeb(ssl, app) + url;
	}
	
	private String _kiwiRequest(KiwiRequestor requestor) {
		// Blocking mode returns the requestor's result, or null with the error recorded; no
		// container is created. Async mode returns the id on acceptance, or null with
		// STATUS_SAME_REQUEST_EXISTS. For example, two back-to-back calls with "score" get
		// "score", then null.
		String result = null;
		if (requestor.isBlocking) {
			Log.d("Kiwi", "Start Kiwi Blocking request.");

			try {
				result = requestor.requestBlocking();
				API_SUCCESS();
			} catch (KiwiException e) {
				setLastError(e.getStatus(), e.getMessage());
			} catch (Exception e) {
				setLastError(Kiwi.STATUS_ERROR, e.getMessage());
			}
		} else {
			if (requestor.requestId == null) {
				// Assigned before the duplicate check, so the id returned to Unity matches the
				// registered container.
				requestor.requestId = _getAutoRequestId();
			}
			Log.d("Kiwi", "Start Kiwi Asynchronous request.");
			
			// Only a container still in CREATED blocks the call. Once it has reached REPLY or
			// FETCHED, the same id may be sent again, and newRequest then replaces the old
			// container under that key. The check and the registration share one lock, so a
			// second call with the same id is refused even before the first worker has run.
			synchronized (mRequestMap) {
				RequestContainer rc = getLastRequest(requestor.requestId);
				if (rc != null) {
					Log.d("Kiwi", "Same requestId exists, request blocked.(" + requestor.requestId + ").");
					setLastError(STATUS_SAME_REQUEST_EXISTS, requestor.requestId);
				} else {
					rc = newRequest(requestor.requestId);
					rc.gameObjectName = requestor.gameObjectName;
					rc.eventName = requestor.eventName;
					_runOnMainHandler(requestor.mainHandlerWhat, requestor);
					API_SUCCESS();
					result = requestor.requestId;
				}
			}
		}
		return result;
	}
	
	/**
	 * The container is registered by _kiwiRequest when it accepts the call, before this worker
	 * thread starts. Status is 0 on success, the KiwiException status on a Kiwi error, and 3 for
	 * any other exception.
	 */
	private void _kiwiRequestAsync(final Handler handler, final KiwiRequestor requestor) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				int status = Kiwi.STATUS_SUCCESS;
				try {
					// Null data leaves the reply to the Handler or onActivityResult; this thread
					// then reports nothing.
					String data = requestor.requestAsync(handler);
					if( data != null ) {
						receiveResponse(requestor.requestId, status, data);
					}
					Log.d("Kiwi", "Request succeeded.");
				} catch (KiwiException e) {
					status = e.getStatus();
					String data = e.getMessage();
					receiveResponse(requestor.requestId, status, data);
					Log.d("Kiwi", "Request error by KiwiException.");
				} catch (Exception e) {
					status = Kiwi.STATUS_ERROR;
					String data = e.getMessage();
					receiveResponse(requestor.requestId, status, data);
					Log.d("Kiwi", "Request error by Exception.");
				}
			}
		});
		thread.start();
	}
}
