/*
 * Downloads images or raw bytes on background threads and reports each result to a Handler. The
 * static getImage/getBinary helpers build the URL and queue a request. Up to three requests run at
 * once, and the rest wait in a static FIFO. run() fetches by type, onPostExecute posts the result,
 * and done() frees the slot and starts the next waiting request. The lists are changed only under
 * the lock on queue.
 */
package jp.draviria.android.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jp.draviria.android.sdk.Kiwi;

/**
 * 接続Executor
 * 
 *
 */
public class ImageRequest implements Runnable {

	/**
	 * Up to three downloads run in parallel; a fourth queued request waits until one of them calls
	 * done().
	 */
	private static final int MAX_CONN = 3;
	
	private static List<ImageRequest> connecting = Collections.synchronizedList(new ArrayList<ImageRequest>());
	private static List<ImageRequest> queue = Collections.synchronizedList(new LinkedList<ImageRequest>());

	protected Handler handler;
	protected Context context;
	protected String url;
	protected HttpEntity entity;
	protected Type type;	
	protected Integer connTimeout;
	protected Integer soTimeout;

	public ImageRequest(Handler handler, Context context, String url, Type type, HttpEntity entity){
		this(handler,context,url,type,entity,null,null);
	}	
	
	public ImageRequest(Handler handler, Context context, String url, Type type, HttpEntity entity,Integer connTimeout,Integer soTimeout) {
		super();
		this.context = context;
		this.url = url;
		this.entity = entity;
		this.handler = handler;
		this.type = type;
		this.connTimeout = connTimeout;
		this.soTimeout = soTimeout;
	}
	
	/*
	 * Implement Executor.
	 */
	
    public void queue() {
        synchronized (queue) {
            queue.add(this);
            if ( connecting.size() < MAX_CONN ) {
                next();
            }
        }
    }
	
	public void run() {
		Object result = null;
		switch(type) {
		case IMAGE:
			result = doGetImage();
			break;
		case BINARY:
			result = doGetBinary();
			break;
		default:
			break;
		}
		
		// A failed fetch arrives here as null rather than as an exception, so the handler still
		// receives a message.
		this.onPostExecute(result);
		
		this.done();
	}
	
	protected void done() {
		synchronized (queue) {
			connecting.remove(this);
			next();
		}
	}
	
	/**
	 * Callers hold the lock on queue; each call starts at most one request, oldest first.
	 */
	private static void next() {
		if ( !queue.isEmpty() ) {
			ImageRequest conn = queue.remove(0);
			connecting.add( conn );
			Thread task = new Thread(conn);
			task.start();
		}
	}

	/**
	 * The message's what is Kiwi.STATUS_ERROR when result is null, else Kiwi.STATUS_SUCCESS, and
	 * obj carries the Bitmap or byte[]. Nothing is sent when there is no handler.
	 */
	protected void onPostExecute(Object result) {
		if ( handler != null ) {
			handleMessage(result == null ? Kiwi.STATUS_ERROR : Kiwi.STATUS_SUCCESS,result);
		}
	}
	
	  private void handleMessage( final int status, final Object result) {
			if (handler != null) {
			    Message msg = Message.obtain( handler, status, result);
			    handler.sendMessage( msg );
			}
	}
	
	public static enum Type{
		IMAGE,
		BINARY
	}

	/**
	 * Any exception from the download is logged with the URL and turned into a null result.
	 */
	public Object doGetImage(){
		Bitmap image = null;
		try {
			image = ConnectionUtils.getImage( context, url, connTimeout, soTimeout );
		} catch ( Exception e ){
			Kiwi.error("URL: "+url,e);
		}
		return image;
	}
	

	public Object doGetBinary(){
		byte[] binary = null;
		try {
			binary = ConnectionUtils.getBinary( context, url, connTimeout, soTimeout );
		} catch ( Exception e ){
			Kiwi.error("URL: "+url,e);
		}		
		return binary;
	}
	
	public static void getImage(Handler exec, Context context, String url, BasicNameValuePair... nameValuePairs ) {
		getImage( exec, context, url, null, null, nameValuePairs );
	}
	
	public static void getImage(Handler exec, Context context, String url, Integer connTimeout, Integer soTimeout, BasicNameValuePair... nameValuePairs ) {
		// The URL is built by ConnectionUtils.makeURL from url and the pairs. No entity is passed,
		// and null timeouts come from the shorter overload.
		new ImageRequest( exec, context, ConnectionUtils.makeURL(url, false, nameValuePairs).toString(), Type.IMAGE, null, connTimeout, soTimeout).queue();
	}

	public static void getBinary(Handler exec, Context context, String url, BasicNameValuePair... nameValuePairs ) {
		getBinary( exec, context, url, null, null, nameValuePairs );
	}
	
	public static void getBinary(Handler exec, Context context, String url, Integer connTimeout, Integer soTimeout, BasicNameValuePair... nameValuePairs ) {
		new ImageRequest( exec, context, ConnectionUtils.makeURL(url, false, nameValuePairs).toString(), Type.BINARY, null, connTimeout, soTimeout).queue();
	}
}
