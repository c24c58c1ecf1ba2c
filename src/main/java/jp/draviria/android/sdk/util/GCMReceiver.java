/*
 * Points the GCM broadcast receiver at GCMIntentService, which then handles the received intents.
 */
package jp.draviria.android.sdk.util;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();
	}
}
