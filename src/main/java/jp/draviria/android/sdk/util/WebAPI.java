/*
 * Sends unsigned GET and POST requests through ConnectionUtils.request and reports each outcome to
 * an Android Handler. The status is taken from the body, read as a JSON object whose status,
 * status_code and kind fields decide the Kiwi code. When onPostExecute sees an authorization
 * failure, it logs in again with startSessionForRetry and repeats the same request synchronously.
 * The second answer is mapped by onPostExecuteOfRetry, which never retries again. As in
 * RESTfulAPI, error paths send their own status and then clear handler so onPostExecute stays
 * silent, while doPut and doDelete send nothing and return null.
 */
package jp.draviria.android.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.conn.ConnectTimeoutException;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.android.sdk.KiwiBase;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAPI extends AsyncConnection implements APIRequest {

	public WebAPI(Handler exec, Context context, String url, Method method, HttpEntity entity) {
		super(exec, context, url, method, entity);
	}

	public WebAPI(Handler exec, Context context, String url, Method method, HttpEntity entity, Integer connTimeout,
			Integer soTimeout) {
		super(exec, context, url, method, entity, connTimeout, soTimeout);
	}

	/**
	 * A null body gives STATUS_ERROR, text that is not a JSON object gives STATUS_NOJSON, and
	 * status true gives STATUS_SUCCESS. With status false, an unauthorized code or an
	 * authorization kind triggers one re-login and retry, a maintenance kind gives
	 * STATUS_MAINTENANCE, and anything else stays STATUS_ERROR.
	 */
	@Override
	protected void onPostExecute(String result) {

		if (handler != null) {

			int kiwiStatus = Kiwi.STATUS_ERROR;

			if (result == null) {
				kiwiStatus = Kiwi.STATUS_ERROR;
			} else {

				try {

					JSONObject json = new JSONObject(result);
					if (json.getBoolean("status")) {
						// success
						kiwiStatus = Kiwi.STATUS_SUCCESS;
					} else {

						// error
						kiwiStatus = Kiwi.STATUS_ERROR;

						// getInt and getString throw when their key is missing, so an error body
						// without status_code or kind ends as STATUS_NOJSON rather than
						// STATUS_ERROR.
						int code = json.getInt("status_code");
						String kind = json.getString("kind");

						if (code == Kiwi.STATUS_UNAUTHORIZED || "authorization".equalsIgnoreCase(kind)) {

							// auto-login
							if (startSessionForRetry()) {

								// retry
								if (method == Method.GET) {
									// Each retry branch reuses the stored url, entity and
									// timeouts. For PUT and DELETE the do methods return null, so
									// onPostExecuteOfRetry maps the retry to STATUS_ERROR.
									result = doGet();
								} else if (method == Method.POST) {
									result = doPost();
								} else if (method == Method.PUT) {
									result = doPut();
								} else if (method == Method.DELETE) {
									result = doDelete();
								}
								// The handler receives the retried body, not the original one. If
								// the retry hit a network error, it has already sent its message
								// and cleared the handler, so the handleMessage call below sends nothing.
								kiwiStatus = onPostExecuteOfRetry(result);
								
							} else {
								// The re-login failed, so the original error body is passed on
								// with STATUS_NOSESSION.
								kiwiStatus = Kiwi.STATUS_NOSESSION;
							}
							
						} else if ("maintenance".equalsIgnoreCase(kind)) {
							kiwiStatus = Kiwi.STATUS_MAINTENANCE;
						}
					}
				} catch (JSONException e) {
					// The raw text is still sent as the message object with this status.
					kiwiStatus = Kiwi.STATUS_NOJSON;
				}
			}
			// result holds the original body, or the retried body if a retry ran.
			this.handleMessage(kiwiStatus, result);
		}
	}

	
	// TODO もうすこしうまいやり方を考えるべき
	protected boolean startSessionForRetry() {
		// Posts to KiwiBase.URL_LOGIN with this request's timeouts and judges the answer with
		// isStartSessionSuccess. The cast picks the BasicNameValuePair overload of toEntity over
		// the JSONObject one. Any I/O failure is logged and gives false, and no handler message is
		// sent here, so the caller still holds its handler.
		boolean success = false;
		
		Kiwi.debug("startSession for retry");
		
		HttpPost httppost = new HttpPost(KiwiBase.URL_LOGIN);
		HttpEntity entity = ConnectionUtils.toEntity((BasicNameValuePair) null);
		
		httppost.setEntity(entity);
		
		try {
			String result = ConnectionUtils.request(context, httppost, connTimeout, soTimeout);
			success = isStartSessionSuccess(result);
		} catch (ConnectException e) {
			Kiwi.error(e);
		} catch (ConnectTimeoutException e) {
			Kiwi.error(e);
		} catch (SocketTimeoutException e) {
			Kiwi.error(e);
		} catch (IOException e) {
			Kiwi.error(e);
		}
		return success;
	}
	
	protected boolean isStartSessionSuccess(String result) {
		
		// Accepts the login only when status, login_status and app_installed are all true and
		// app_id equals KiwiBase.getAppId(). The has checks turn a missing key among the last
		// three into false. A missing status field or unparseable text throws, is logged and also
		// gives false.
		try {
			JSONObject json = new JSONObject(result);
			if (json.getBoolean("status")
					&& json.has("login_status") && json.getBoolean("login_status")
					&& json.has("app_id") && json.getString("app_id").equals(KiwiBase.getAppId())
					&& json.has("app_installed") && json.getBoolean("app_installed")) {
				return true;
			}
		} catch (JSONException e) {
			Kiwi.error(e);
		}
		Kiwi.debug("retry start session failed");
		return false;
	}

	// maps the response of the retried request to a status code
	protected int onPostExecuteOfRetry(String result) {
		
		// Uses the same rules as the first pass, except that an authorization failure now gives
		// STATUS_NOSESSION instead of another retry, so one request logs in at most once. A null
		// result stays STATUS_ERROR.
		int kiwiStatus = Kiwi.STATUS_ERROR;
		Kiwi.debug("retrying onPostExecute...");
		try {
			if (result != null) {
				JSONObject json = new JSONObject(result);
				if (json.getBoolean("status")) {
					// success
					kiwiStatus = Kiwi.STATUS_SUCCESS;
				} else {
					// error
					kiwiStatus = Kiwi.STATUS_ERROR;
					int code = json.getInt("status_code");
					String kind = json.getString("kind");
					if (code == Kiwi.STATUS_UNAUTHORIZED || "authorization".equalsIgnoreCase(kind)) {
						kiwiStatus = Kiwi.STATUS_NOSESSION;
					} else if ("maintenance".equalsIgnoreCase(kind)) {
						kiwiStatus = Kiwi.STATUS_MAINTENANCE;
					}
				}
			}
		} catch (JSONException e) {
			kiwiStatus = Kiwi.STATUS_NOJSON;
		}
		return kiwiStatus;
	}	
	
	/**
	 * Puts status in Message.what and result in Message.obj; sends nothing once handler has been
	 * cleared.
	 */
	private void handleMessage(int status, String result) {
		if (handler != null) {
			Message msg = Message.obtain(handler, status, result);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Returns the body from ConnectionUtils.request, or null after sending the matching network
	 * status and clearing handler.
	 */
	@Override
	public String doGet() {
		HttpGet httpget = new HttpGet(url);

		try {
			return ConnectionUtils.request(context, httpget, connTimeout, soTimeout);
		} catch (ConnectException e) {
			handleMessage(Kiwi.STATUS_NOCONNECTION, null);
			Kiwi.error(e);
		} catch (ConnectTimeoutException e) {
			handleMessage(Kiwi.STATUS_TIMEOUT, null);
			Kiwi.error(e);
		} catch (SocketTimeoutException e) {
			handleMessage(Kiwi.STATUS_TIMEOUT, null);
			Kiwi.error(e);
		} catch (IOException e) {
			handleMessage(Kiwi.STATUS_ERROR, null);
			Kiwi.error(e);
		}
		// Reached only from a catch branch; clearing handler stops onPostExecute from adding
		// STATUS_ERROR.
		handler = null;

		return null;
	}

	/**
	 * Sends the entity chosen by the static helper: form pairs, a JSON object, a multipart body or
	 * a caller-supplied entity. The two timeout types share one branch, and only the no-connection
	 * branch logs the exception.
	 */
	@Override
	public String doPost() {
		HttpPost httppost = new HttpPost(url);
		
		httppost.setEntity(entity);
		
		try {
			return ConnectionUtils.request(context, httppost, connTimeout, soTimeout);
		} catch (ConnectException e) {
			handleMessage(Kiwi.STATUS_NOCONNECTION, null);
			Kiwi.error(e);
		} catch (ConnectTimeoutException | SocketTimeoutException e) {
			handleMessage(Kiwi.STATUS_TIMEOUT, null);
		} catch (IOException e) {
			handleMessage(Kiwi.STATUS_ERROR, null);
		}
		handler = null;

		return null;
	}
	
	
	/**
	 * Sends nothing and returns null, which onPostExecute maps to STATUS_ERROR.
	 */
	@Override
	public String doPut() {
		return null;
	}

	@Override
	public String doDelete() {
		return null;
	}

	// static --------------------------------------

	public static void get(Handler exec, Context context, String url, BasicNameValuePair ...nameValuePairs) {
		get(exec, context, url, null, null, nameValuePairs);
	}

	public static void getNoJson(Handler exec, Context context, String url, BasicNameValuePair ...nameValuePairs) {
		getNoJson(exec, context, url, null, null, nameValuePairs);
	}
	
	/**
	 * Overloads without timeouts pass null for both, leaving their handling to ConnectionUtils.
	 */
	public static void post(Handler exec, Context context, String url, BasicNameValuePair ...nameValuePairs) {
		post(exec, context, url, null, null, nameValuePairs);
	}
	
	
	public static void post(Handler exec, Context context, String url, HttpEntity data, BasicNameValuePair ...nameValuePairs) {
		post(exec, context, url, null, null, data, nameValuePairs);
	}
	
	public static void post(final Handler exec, final Context context, final String url, JSONObject json) {
		post(exec, context, url, null, null, json);
	}
	
	public static void postMultiPart(final Handler exec, final Context context, final String url, MultipartEntity entity) {
		postMultiPart(exec, context, url, null, null, entity);
	}
	

	public static void get(Handler exec, Context context, String url, Integer connTimeout, Integer soTimeout,
			BasicNameValuePair ...nameValuePairs) {
		// The query pairs are appended by makeURL with true.
		WebAPI req = new WebAPI(exec, context, ConnectionUtils.makeURL(url, true, nameValuePairs).toString(), Method.GET, 
				null, connTimeout, soTimeout);
		req.queue();
	}

	public static void getNoJson(Handler exec, Context context, String url, Integer connTimeout, Integer soTimeout,
			BasicNameValuePair ...nameValuePairs) {
		// Identical to get except for the false flag passed to makeURL.
		WebAPI req = new WebAPI(exec, context, ConnectionUtils.makeURL(url, false, nameValuePairs).toString(), Method.GET, 
				null, connTimeout, soTimeout);
		req.queue();
	}	
	
	public static void post(Handler exec, Context context, String url,
			Integer connTimeout, Integer soTimeout,	BasicNameValuePair ...nameValuePairs) {
		
		// The pairs become the request body through toEntity and the URL is used as given. The
		// HttpEntity overload below puts the pairs in the query string instead.
		WebAPI req = new WebAPI(exec, context, url, Method.POST,
				ConnectionUtils.toEntity(nameValuePairs), connTimeout, soTimeout);
		req.queue();
	}
	
	public static void post(Handler exec, Context context, String url,
			Integer connTimeout, Integer soTimeout,	HttpEntity data, BasicNameValuePair ...nameValuePairs) {
		
		WebAPI req = new WebAPI(exec, context, ConnectionUtils.makeURL(url, false, nameValuePairs).toString(), Method.POST,
				data, connTimeout, soTimeout);
		req.queue();
	}
	
	public static void post(final Handler exec, final Context context,
			final String url, final Integer connTimeout,
			final Integer soTimeout, final JSONObject json) {
		// The JSON object becomes the body through toEntity; no query parameters are added.
		WebAPI req = new WebAPI(exec, context, url, Method.POST,
				ConnectionUtils.toEntity(json), connTimeout, soTimeout);
		req.queue();
	}
	
	public static void postMultiPart(final Handler exec, final Context context, final String url,
			final Integer connTimeout, final Integer soTimeout, MultipartEntity entity) {
		
		// Adds a format part set to json and a cr part to the caller's own entity, so an entity
		// passed twice gets the parts twice. An UnsupportedEncodingException is ignored, and the
		// request is queued without any part not yet added.
		try {
			entity.addPart("format", new StringBody("json"));
			entity.addPart("cr", new StringBody("0"));
		} catch (UnsupportedEncodingException e) {
		}
		
		WebAPI req = new WebAPI(exec, context, url, Method.POST,
				entity, connTimeout, soTimeout);
		req.queue();
	}
}
