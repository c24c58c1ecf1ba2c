/*
 * Runs HTTP requests one at a time on background threads, in the order they were queued. queue()
 * appends the request to a static FIFO shared by every subclass, and starts it if no request is
 * running. run() dispatches on method and hands the result string to the subclass's onPostExecute.
 * done() then frees the slot and starts the next queued request. Both lists are changed only while
 * holding the lock on queue.
 */
package jp.draviria.android.sdk.util;

import android.content.Context;
import android.os.Handler;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 接続Executor
 * 
 *
 */
public abstract class AsyncConnection implements Runnable, APIRequest {

	/**
	 * Limit on running requests; with 1, a queued request starts only after the running one calls
	 * done().
	 */
	private static final int MAX_CONN = 1;
	
	private static List<AsyncConnection> connecting = Collections.synchronizedList(new ArrayList<AsyncConnection>());
	private static List<AsyncConnection> queue = Collections.synchronizedList(new LinkedList<AsyncConnection>());

	protected Handler handler;
	protected Context context;
	protected String url;
	protected HttpEntity entity;
	protected Method method;	
	protected Integer connTimeout;
	protected Integer soTimeout;

	public AsyncConnection(Handler handler, Context context, String url, Method method, HttpEntity entity){
		this(handler,context,url,method,entity,null,null);
	}	
	
	public AsyncConnection(Handler handler, Context context, String url, Method method, HttpEntity entity,Integer connTimeout,Integer soTimeout) {
		super();
		this.context = context;
		this.url = url;
		this.entity = entity;
		this.handler = handler;
		this.method = method;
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
		String result = null;
		switch(method) {
		case GET:
			result = doGet();
			break;
		case POST:
			result = doPost();
			break;
		case PUT:
			result = doPut();
			break;
		case DELETE:
			result = doDelete();
			break;
		default:
			break;
		}
		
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
	 * Callers must hold the lock on queue, and both callers do, so the size check in queue()
	 * cannot interleave with this removal. Each call starts at most one thread, taking the oldest
	 * waiting request.
	 */
	private static void next() {
		if ( !queue.isEmpty() ) {
			AsyncConnection conn = queue.remove(0);
			connecting.add( conn );
			Thread task = new Thread(conn);
			task.start();
		}
	}

	protected abstract void onPostExecute(String result);
	
	public static enum Method{
		GET,
		POST,
		PUT,
		DELETE
	}
}
