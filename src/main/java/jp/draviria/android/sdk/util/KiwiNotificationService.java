/*
 * Singleton that connects the app to GCM push messages. registDevice stores the context, icon,
 * content intent and handler, then makes sure the device holds a GCM registration id and that the
 * id has been posted to the server. onRegistered does the posting and records the outcome with
 * GCMRegistrar. showNotification turns a pushed JSON message into a notification that opens the
 * content intent with a target URL. registDevice must run before the other methods, which use the
 * fields it sets.
 */
package jp.draviria.android.sdk.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.google.android.gcm.GCMRegistrar;

import java.net.URLEncoder;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.android.sdk.R;

import org.json.JSONException;
import org.json.JSONObject;

public class KiwiNotificationService {
	
	private static KiwiNotificationService instance = new KiwiNotificationService();
		
	public static final String KIWI_GCM_PROJECT_NO = "YOUR_GCM_SENDER_ID";
	
	private Context _context;

	private Intent _contentIntent;
	
	private Handler _handler;
	
	private NotificationManager _notificationManager;
	
	private int _notificationIcon = android.R.drawable.ic_dialog_info;
	
	
	public static KiwiNotificationService sharedInstance() {
		return instance;
	}
	
	public void registDevice(Context context ,int notificationIcon, Intent contentIntent, Handler handler) {
		
		_context = context;
		_notificationIcon = notificationIcon;
		_contentIntent = contentIntent;
		_handler = handler;
		
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		// With no stored id, GCM registration is started and the id arrives later through
		// GCMIntentService.onRegistered. An id that is not yet on the server is posted now.
		final String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.equals("")) {
		    GCMRegistrar.register(context, KIWI_GCM_PROJECT_NO);

		} else {
		    if (!GCMRegistrar.isRegisteredOnServer(context)) {
		        if ( !onRegistered(regId) ) GCMRegistrar.unregister(context);
		    } else {
		        // Device is already registered on GCM and on the server.
		        Kiwi.debug("registration ID is already registered.");
		    }
		}
	}
	
	/**
	 * Returns false only when WebAPI.post throws. The on-server flag set here decides whether
	 * registDevice posts the id again.
	 */
	public boolean onRegistered(String registrationId) {
		
		String url = Kiwi.getDomainWeb(true) + "/auth/device/regist.php";
		try {
			WebAPI.post(_handler, _context, url, new BasicNameValuePair("device_id", registrationId));
		} catch ( Exception ex ) {
			Kiwi.error(url,ex);
			GCMRegistrar.setRegisteredOnServer(_context, false);
			return false;
		}
		
		GCMRegistrar.setRegisteredOnServer(_context, true);
		return true;
	}
	
	public void showNotification(Intent messageIntent) {
		
		// The extra holds JSON with "message" and "target" keys. If parsing fails, both stay empty
		// and the notification is still shown.
		String jmsg = messageIntent.getStringExtra("message");

		String msg = "";
		String target = "";
		try{
			// JSON形式のメッセージをParseする.
			JSONObject msgobj = new JSONObject(jmsg);
			msg = msgobj.getString("message");
			target = msgobj.getString("target");
		}catch(JSONException jex){
			jex.printStackTrace();
		}
			
		Notification notification = new Notification();
		notification.icon = _notificationIcon;
		notification.tickerText = msg;
		notification.when = System.currentTimeMillis();
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		
		try{
			// Only target "mypage" yields a URL; any other target leaves it empty. The URL is
			// percent-encoded so it fits as one path segment of the custom-scheme URI.
			String url = "";
			// targetに応じたURL設定.
			if("mypage".equals(target)){
				url = Kiwi.getMyPageURL();
			}
			url = URLEncoder.encode(url, "utf-8");
			_contentIntent.setData(Uri.parse("kiwi"+Kiwi.getAppDir()+"://sdk.example/webview/"+url));
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		PendingIntent contentIntent = PendingIntent.getActivity(_context, 0, _contentIntent, 0);
		notification.setLatestEventInfo(_context, "KiwiSample", msg, contentIntent);
		_notificationManager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Using R.string.app_name as the id means each new message replaces the previous
		// notification, and clearNotification cancels it by the same id.
		_notificationManager.notify( R.string.app_name, notification);
	}
	
	public void clearNotification() {
		if(_notificationManager!=null) {
		_notificationManager.cancel(R.string.app_name);
		}
	}
	
}
