/*
 * Polls the server at a fixed interval for a message count and tells a Handler when the count goes
 * up or down. start() schedules the poll on a single-thread executor, and stop() cancels it and
 * shuts the executor down. start() makes a new executor if the old one was shut down. The
 * singleton keeps the last seen count across stop and start.
 */
package jp.draviria.android.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.draviria.android.sdk.Kiwi;

import org.json.JSONObject;

public class MinimailChecker {
	private final static MinimailChecker instance = new MinimailChecker();

	
	/**
	 * Last count seen. It starts at 0, so any positive first reading is reported as an increase.
	 */
	private int mesg_info = 0;

	
	private ScheduledExecutorService srv;
	private ScheduledFuture<?> future;
	
	/**
	 * Held weakly so the poller does not keep the caller's Context alive. Once that Context is
	 * collected, the poll schedules stop().
	 */
	private WeakReference<Context> context;

	/**
	 * 監視開始
	 * @param interval msec
	 *  */
	public static synchronized void start(final Context _context, final Handler handler, long interval){
		
		instance.context = new WeakReference<Context>(_context);
		
		// A second start only replaces the context; the interval and handler of the running poll
		// stay as they were.
		if( instance.future != null ) {
			Kiwi.debug("MinimailChecker is running.");
			return;
		}
		if ( instance.srv.isShutdown() ) {
			instance.srv = Executors.newSingleThreadScheduledExecutor();
		}
		Kiwi.debug("MinimailChecker start.");

		instance.future = instance.srv.scheduleAtFixedRate(
			new Runnable() {
				public void run() {
		        	// Every exception is caught, because a scheduleAtFixedRate task that throws is
		        	// never run again.
		        	try {
			        	final Context c = instance.context.get();
	            		if ( c == null ) {
	                		Kiwi.error("MinimailChecker context is null.");
							// stop() runs 60 seconds later on the same executor, and polls keep
							// firing and logging until then.
							instance.srv.schedule( new Runnable() {
								public void run() {
									MinimailChecker.stop();		                				
								}
							}, 60, TimeUnit.SECONDS);
	            		} else {
	            			Kiwi.debug("MinimailChecker checking.");
				        	Kiwi kiwi = new Kiwi(c);
				        	
				        	JSONObject info = kiwi.getMypageInfo(null, null);
				        	
				        	// Example: stored 2, server reports 5, so 5 is stored and the handler
				        	// gets arg1 = 1, obj "5". A later 3 gives arg1 = -1. Equal counts send
				        	// nothing.
				        	if ( instance.mesg_info < Integer.parseInt(info.getString("mesg_info"))  ) {
				        		//need notify
				        		instance.mesg_info = Integer.parseInt(info.getString("mesg_info"));
				        		Message msg = Message.obtain(handler, 0, 1, 0,info.getString("mesg_info") );
				        		handler.sendMessage( msg );
				        		
				        	} else if ( instance.mesg_info > Integer.parseInt(info.getString("mesg_info")) ){
				        		instance.mesg_info = Integer.parseInt(info.getString("mesg_info"));
				        		Message msg = Message.obtain(handler, 0, -1, 0,info.getString("mesg_info") );
				        		handler.sendMessage( msg );
				        	}
	                	}
		            }catch(Exception ex){
		            	Kiwi.error(ex);
		            }
				  }
			}, 0, interval, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * 監視停止
	 *  */
	public static synchronized void stop(){
		try {
			if ( instance.future != null ) {
				if ( !instance.future.isCancelled() ){
					// cancel(true) interrupts a poll that is in progress.
					instance.future.cancel(true);
				}
				instance.future = null;
			}
			instance.context.clear();
			if ( !instance.srv.isShutdown() ) {
				instance.srv.shutdownNow();
			}
			Kiwi.debug("MinimailChecker stop.");
		} catch (Exception e ) { }
	}

	
	private MinimailChecker(){
		this.srv = Executors.newSingleThreadScheduledExecutor();
		this.future = null;
	}
}
