/*
 * Sends OAuth-signed JSON requests to the REST domain from Kiwi.getDomainRest(true) and reports
 * each outcome to an Android Handler as a Message. The Message's what is a Kiwi status code and
 * its obj is the response body or null. The static get, post, put and delete helpers build the
 * full URL from the endpoint and query pairs, then queue a new instance. doGet, doPost, doPut and
 * doDelete sign the request with signRequest, send it through call and turn the response into a
 * body with read. Each error path sends its own status and then sets handler to null, so
 * onPostExecute, which checks handler first, sends no second message for the same request.
 */
package jp.draviria.android.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.conn.ConnectTimeoutException;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.android.sdk.util.signpost.CommonsHttpAndroidlibOAuthConsumer;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.AuthorizationHeaderSigningStrategy;
import oauth.signpost.signature.HmacSha1MessageSigner;

public class RESTfulAPI extends AsyncConnection {
	/**
	 * Appended after each line read in read, so a returned body always ends with the platform line
	 * separator, even when it is a single line.
	 */
	private static final String NL = System.getProperty("line.separator");
	
	public RESTfulAPI(Handler exec, Context context, String url, Method method, HttpEntity entity) {
		super(exec, context, url, method, entity);
	}

	public RESTfulAPI(Handler exec, Context context, String url, Method method, HttpEntity entity, Integer connTimeout,
			Integer soTimeout) {
		super(exec, context, url, method, entity, connTimeout, soTimeout);
	}

	@Override
	protected void onPostExecute(String result) {
		// A null result becomes STATUS_ERROR. Paths that already reported a specific status have
		// cleared handler, so this check skips them. read's fallback for unlisted HTTP codes
		// leaves handler set, so that case ends up here as STATUS_ERROR.
		if (handler != null) {
			this.handleMessage(result == null ? Kiwi.STATUS_ERROR : Kiwi.STATUS_SUCCESS, result);
		}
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
	 * Returns the body of a 200, 201 or 202 response; every other outcome returns null after read
	 * or a catch branch has reported a status.
	 */
	@Override
	public String doGet() {
		try {
			HttpGet httpget = new HttpGet(url);
			signRequest(httpget);
			HttpResponse response = call(httpget, connTimeout, soTimeout);
			return read(response);
			
		} catch (ConnectException e) {
			// call throws ConnectException itself when the device is offline, so that case is
			// reported here as STATUS_NOCONNECTION. These branches must stay before the
			// IOException branch, which takes every other I/O failure as STATUS_ERROR.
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
		// Reached only from a catch branch; clearing handler stops onPostExecute from sending
		// STATUS_ERROR after the status just sent.
		handler = null;
		return null;
	}

	/**
	 * The entity and the JSON Content-Type header are set before signRequest, so the signer works
	 * on the request as it will be sent.
	 */
	@Override
	public String doPost() {
		try {
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(entity);
			httppost.addHeader("Content-Type", "application/json");
			signRequest(httppost);
			HttpResponse response = call(httppost, connTimeout, soTimeout);
			return read(response);

		} catch (ConnectException e) {
			handleMessage(Kiwi.STATUS_NOCONNECTION, null);
			Kiwi.error(e);
		} catch (ConnectTimeoutException e) {
			handleMessage(Kiwi.STATUS_TIMEOUT, null);
			Kiwi.error(e);
		}catch (SocketTimeoutException e) {
			handleMessage(Kiwi.STATUS_TIMEOUT, null);
			Kiwi.error(e);
		} catch (IOException e) {
			handleMessage(Kiwi.STATUS_ERROR, null);
			Kiwi.error(e);
		}
		handler = null;
		return null;
	}
	
	/**
	 * Same flow as doPost, with a PUT request.
	 */
	@Override
	public String doPut() {
		try {
			HttpPut httpput = new HttpPut(url);
			httpput.setEntity(entity);
			httpput.addHeader("Content-Type", "application/json");			
			signRequest(httpput);
			HttpResponse response = call(httpput, connTimeout, soTimeout);		
			return read(response);

		} catch (ConnectException e) {
			handleMessage(Kiwi.STATUS_NOCONNECTION, null);
			Kiwi.error(e);
		} catch (ConnectTimeoutException e) {
			handleMessage(Kiwi.STATUS_TIMEOUT, null);
			Kiwi.error(e);
		}catch (SocketTimeoutException e) {
			handleMessage(Kiwi.STATUS_TIMEOUT, null);
			Kiwi.error(e);
		} catch (IOException e) {
			handleMessage(Kiwi.STATUS_ERROR, null);
			Kiwi.error(e);
		}
		handler = null;
		return null;
	}
	
	/**
	 * Same flow as doGet, with a DELETE request; no entity is attached, even if one was given to
	 * the constructor.
	 */
	@Override
	public String doDelete() {
		try {
			HttpDelete httpdelete = new HttpDelete(url);
			signRequest(httpdelete);
			HttpResponse response = call(httpdelete, connTimeout, soTimeout);
			return read(response);

		} catch (ConnectException e) {
			handleMessage(Kiwi.STATUS_NOCONNECTION, null);
			Kiwi.error(e);
		} catch (ConnectTimeoutException e) {
			handleMessage(Kiwi.STATUS_TIMEOUT, null);
			Kiwi.error(e);
		} catch (SocketTimeoutException e) {
			handleMessage(Kiwi.STATUS_TIMEOUT, null);
			Kiwi.error(e);
		}  catch (IOException e) {
			handleMessage(Kiwi.STATUS_ERROR, null);
			Kiwi.error(e);
		}
		
		handler = null;
		return null;
	}
	
	/**
	 * Checks connectivity before any client is built. Each call takes a new client from
	 * ConnectionUtils.getHttpClient with the given timeouts, which are null when the caller used
	 * an overload without timeouts.
	 */
	private HttpResponse call(HttpUriRequest request, Integer connTimeout, Integer soTimeout) throws IOException {
	
		// ネットワークに接続されているかチェック
		if (!ConnectionUtils.checkConnected(context)) {
			throw new ConnectException("No Network Connectivity");
		}
		
		DefaultHttpClient client = ConnectionUtils.getHttpClient(connTimeout, soTimeout);		
		return client.execute(request);
	}
	
	
	/**
	 * Only 200, 201 and 202 count as success. 401, 403 and 404 each send their own status and
	 * clear handler. Any other code, such as 500, is only logged and returns null with handler
	 * still set, so onPostExecute reports it as STATUS_ERROR.
	 */
	private String read(HttpResponse response) throws IOException{
		
		int status = response.getStatusLine().getStatusCode();
		
		if (status == HttpStatus.SC_OK || status == HttpStatus.SC_CREATED
				|| status == HttpStatus.SC_ACCEPTED) {
			
			// InputStreamReader without a charset decodes with the platform default. readLine
			// drops the original line endings and NL replaces each one, so a body "a\r\nb" comes
			// back as "a" + NL + "b" + NL.
			BufferedReader br = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			StringBuilder result = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				result.append(line).append(NL);
			}
			Kiwi.debug(result.toString());
			return result.toString();
		} else if (status == HttpStatus.SC_UNAUTHORIZED) {
			handleMessage(Kiwi.STATUS_UNAUTHORIZED, null);
			handler = null;
		} else if (status == HttpStatus.SC_FORBIDDEN) {
			// not permitted
			handleMessage(Kiwi.STATUS_FORBIDDEN, null);
			handler = null;
		} else if (status == HttpStatus.SC_NOT_FOUND) {
			// object not found
			handleMessage(Kiwi.STATUS_NOT_FOUND, null);
			handler = null;
		} else {
			Kiwi.error("error response: " + response.getStatusLine().getStatusCode());
		}
		
		return null;
	}

	// static --------------------------------------

	public static void get(Handler exec, Context context, String endPoint, BasicNameValuePair ...nameValuePairs) {
		get(exec, context, endPoint, null, null, nameValuePairs);
	}

	/**
	 * Overloads without timeouts pass null for both, so ConnectionUtils.getHttpClient decides what
	 * a null timeout means.
	 */
	public static void post(final Handler exec, final Context context, final String endPoint, HttpEntity data,
			BasicNameValuePair ...nameValuePairs) {
		post(exec, context, endPoint, null, null, data, nameValuePairs);
	}
	
	public static void put(final Handler exec, final Context context, final String endPoint, HttpEntity data,
			BasicNameValuePair ...nameValuePairs) {
		put(exec, context, endPoint, null, null, data, nameValuePairs);
	}
	
	public static void delete(Handler exec, Context context, String endPoint, BasicNameValuePair ...nameValuePairs) {
		delete(exec, context, endPoint, null, null, nameValuePairs);
	}

	public static void get(Handler exec, Context context, String endPoint, Integer connTimeout, Integer soTimeout,
			BasicNameValuePair ...nameValuePairs) {
		
		// The endpoint is concatenated to the REST domain as it stands. makeURL is called with
		// false and puts the name/value pairs into the query string; GET carries no entity.
		RESTfulAPI req = new RESTfulAPI(exec, context, ConnectionUtils.makeURL(Kiwi.getDomainRest(true) + endPoint,
				false, nameValuePairs).toString(), Method.GET, null, connTimeout, soTimeout);
		req.queue();
	}

	public static void post(Handler exec, Context context, String endPoint,	Integer connTimeout, Integer soTimeout,
			HttpEntity data, BasicNameValuePair ...nameValuePairs) {

		// For POST and PUT the pairs still go into the URL, and data becomes the body that doPost
		// sends with a JSON Content-Type.
		RESTfulAPI req = new RESTfulAPI(exec, context, ConnectionUtils.makeURL(Kiwi.getDomainRest(true) + endPoint,
			false, nameValuePairs).toString(), Method.POST, data, connTimeout, soTimeout);
		req.queue();
	}
	
	public static void put(Handler exec, Context context, String endPoint, Integer connTimeout, Integer soTimeout,
			HttpEntity data, BasicNameValuePair ...nameValuePairs) {
		
		RESTfulAPI req = new RESTfulAPI(exec, context, ConnectionUtils.makeURL(Kiwi.getDomainRest(true) + endPoint,
			false, nameValuePairs).toString(), Method.PUT, data, connTimeout, soTimeout);
		req.queue();
	}
	
	public static void delete(Handler exec, Context context, String endPoint, Integer connTimeout, Integer soTimeout,
			BasicNameValuePair ...nameValuePairs) {
		
		RESTfulAPI req = new RESTfulAPI(exec, context, ConnectionUtils.makeURL(Kiwi.getDomainRest(true) + endPoint,
				false, nameValuePairs).toString(), Method.DELETE, null, connTimeout, soTimeout);
		req.queue();
	}

	/**
	 * Each request gets a new consumer built from the app's consumer key and secret. It signs with
	 * HMAC-SHA1 and writes the Authorization header through KiwiSigningStrategy. A signing failure
	 * is only logged with the request URI, so the caller goes on to send the request without that
	 * header.
	 */
	private static void signRequest(HttpUriRequest request) {

		try {
			OAuthConsumer consumer = new CommonsHttpAndroidlibOAuthConsumer(Kiwi.getConsumerKey(), Kiwi.getConsumerSecret());
			consumer.setMessageSigner(new HmacSha1MessageSigner());
			consumer.setSigningStrategy(new KiwiSigningStrategy());
			consumer.sign(request);
			Kiwi.debug(consumer.getConsumerKey());
		} catch (OAuthMessageSignerException e) {
			Kiwi.error(request.getURI().toString(), e);
		} catch (OAuthExpectationFailedException e) {
			Kiwi.error(request.getURI().toString(), e);
		} catch (OAuthCommunicationException e) {
			Kiwi.error(request.getURI().toString(), e);
		}
	}
	
	/**
	 * With extra pairs, returns them first, followed by the two defaults; for one extra pair p the
	 * result is [p, xoauth_requestor_id=uuid, opensocial_app_id=app id]. The recursive call passes
	 * no extra pairs, so it takes the else branch and recurses no further. A null or empty varargs
	 * array yields only the two defaults.
	 */
	public static BasicNameValuePair[] getParamsWithDefault(String uuid, BasicNameValuePair ...additionals) {
		if (additionals != null && additionals.length > 0) {
			BasicNameValuePair[] defaults =  getParamsWithDefault(uuid);
			BasicNameValuePair[] values = new BasicNameValuePair[additionals.length + defaults.length];
			System.arraycopy(additionals, 0, values, 0, additionals.length);
			System.arraycopy(defaults, 0, values, additionals.length, defaults.length);
			return values;
		} else {
			 return new BasicNameValuePair[] { 
			        	new BasicNameValuePair("xoauth_requestor_id", uuid), 
			        	new BasicNameValuePair("opensocial_app_id", Kiwi.getAppId()),
			    	}; 			
		}
	}
	
	
	/*
	 * Signs with the OAuth Authorization header and appends the xoauth_requestor_id
	 * parameter to that header, as OpenSocial needs it as part of the signature.
	 */
	private static class KiwiSigningStrategy extends AuthorizationHeaderSigningStrategy {		

		private static final long serialVersionUID = 1L;

		/**
		 * Lets the base strategy build the OAuth header. When the signing parameters contain
		 * xoauth_requestor_id, that parameter is appended after ", " as one more header element.
		 */
		@Override
		public String writeSignature(String signature, HttpRequest request, HttpParameters requestParameters) {		
			StringBuilder sb = new StringBuilder(super.writeSignature(signature, request, requestParameters));
			
			if (requestParameters.containsKey("xoauth_requestor_id")) {
				sb.append(", ");
				sb.append(requestParameters.getAsHeaderElement("xoauth_requestor_id"));
			}
			
			// setHeader replaces the Authorization header the base strategy set, so the request
			// carries only the extended header.
			String header = sb.toString();
			
			//overwrite
			request.setHeader("Authorization", header);
			return header;
		}
		
	}
}
