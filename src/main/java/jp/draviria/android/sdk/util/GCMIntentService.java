/*
 * Receives GCM callbacks and passes them to the shared KiwiNotificationService. Incoming messages
 * become notifications, and new registration ids are sent on to the server.
 */
package jp.draviria.android.sdk.util;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import jp.draviria.android.sdk.Kiwi;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(KiwiNotificationService.KIWI_GCM_PROJECT_NO);
	}

	@Override
	protected void onError(Context context, String error) {
		Kiwi.error("onError: error=" + error );
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {		
		KiwiNotificationService.sharedInstance().showNotification(intent);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		
		// If posting the id to the server fails, the GCM registration is dropped as well.
		if ( !KiwiNotificationService.sharedInstance().onRegistered(registrationId) ) GCMRegistrar.unregister(context);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Kiwi.debug("onUnregisterd registrationId="+registrationId );
	}	
}
