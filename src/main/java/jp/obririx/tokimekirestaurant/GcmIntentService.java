/*
 * Turns incoming push intents into status-bar notifications on the IntentService worker thread.
 * Both GCM data messages and intents with no GCM message type go to sendNotification. The wake
 * lock from GcmBroadcastReceiver is released only after handling. sendNotification reads the title
 * and message and takes the id from "type". It cancels and re-posts under that id, so a newer push
 * replaces an older one with the same type. HideNotificationTask uses the mNotificationManager
 * field set by sendNotification.
 */
package jp.obririx.tokimekirestaurant;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.draviria.webviewkiwi.MainActivity;

public class GcmIntentService extends IntentService {
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    private final Handler handler = new Handler();
    
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	Log.i(toString(),"onHandleIntent");
    	
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
        	Log.i(toString(),"onHandleIntent messageType = "+messageType); 
            /**
             * Filter messages based on message type; message types that are
             * not handled here are ignored.
             * */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.e(toString(), "MESSAGE_TYPE_SEND_ERROR");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.w(toString(), "MESSAGE_TYPE_DELETED");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	// If it's a regular GCM message, do some work.
                sendNotification(extras);
                Log.i(toString(), "Received: " + extras.toString());
            }
            else if (messageType == null) {
                sendNotification(extras);
                Log.i(toString(), "LocalNotification: " + extras.toString());
            }
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(Bundle bundle) {
    	
    	
    	String title = bundle.getString("title");
    	String msg = bundle.getString("message");
    	
    	Log.i(toString(), "sendNotification: title = "+title+" message = "+msg);
    	
    	// タイトルかメッセージが無い場合は出さない
    	if(title == null || msg == null){
    		return;
    	}
    	
    	// IDの設定
    	int nID = 0;
    	
    	// IDは "type" から取得（指定無しは0）。プッシュの値は文字列で届く
    	try {
    		// The value may arrive as a String or a number, and String.valueOf handles both, e.g.
    		// "3" or 3 gives id 3. A missing key becomes "null", which fails to parse and falls
    		// back to id 0.
    		nID = Integer.parseInt(String.valueOf(bundle.get("type")));
    	} catch (NumberFormatException e) {
    		nID = 0;
    	}

        // Stored in the field so HideNotificationTask can cancel through the same manager.
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, updated each time, and a tap opens MainActivity.
        PendingIntent contentIntent = 
        		PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setContentIntent(contentIntent)
        .setTicker(msg)
        .setContentTitle(title)
        .setContentText(msg)
        .setSmallIcon(this.getResources().getIdentifier("ic_notify_small", "drawable", this.getPackageName()))
        .setWhen(System.currentTimeMillis())
        .setAutoCancel(true)
        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
        ;

        NotificationCompat.BigTextStyle bigTextStyle =
                new NotificationCompat.BigTextStyle(mBuilder);

        bigTextStyle.bigText(msg);
        bigTextStyle.setBigContentTitle(title);
        
        // Cancelling first makes a notification with the same id be removed and posted anew rather
        // than updated in place.
        mNotificationManager.cancel(nID);
        mNotificationManager.notify(nID, bigTextStyle.build()); 
       
        return;
    }
    
    /**
     * Cancels the notification with the stored id. It needs sendNotification to have run first,
     * since the manager field is set only there.
     */
    private class HideNotificationTask implements Runnable{
    	private int m_nID = 0;
    	public HideNotificationTask(int nID){
    		this.m_nID = nID;
    	}
		public void run() {
	    	Log.i(toString(),"notification cancel id ="+this.m_nID);
			mNotificationManager.cancel(this.m_nID);
		}
    }
    
}
