// Stand-in for the GCM client library's GCMRegistrar, with the push service's side of registration folded in.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * register/unregister answer as the push service would: a REGISTRATION broadcast to the app's own
 * package, which its GCMBroadcastReceiver hands to its GCMBaseIntentService.
 */
public final class GCMRegistrar {

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Push needs API level 8 (Froyo) or later. */
	public static void checkDevice(Context context) {
		// Only the API level is checked here; the GCM library also throws when the
		// com.google.android.gsf package is missing.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** Throws IllegalStateException unless the manifest declares a GCMBroadcastReceiver subclass. */
	public static void checkManifest(Context context) {
		String packageName = context.getPackageName();
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + packageName);
		}
		// Only the receiver's class is checked here. The GCM library also requires the app's
		// C2D_MESSAGE permission and a receiver for the REGISTRATION and RECEIVE actions, guarded
		// by com.google.android.c2dm.permission.SEND.
		if (info.receivers != null) {
			for (ActivityInfo receiver : info.receivers) {
				try {
					if (GCMBroadcastReceiver.class.isAssignableFrom(Class.forName(receiver.name))) return;
				} catch (ClassNotFoundException e) {
					// a receiver that is not on the class path cannot be the GCM receiver
				}
			}
		}
		throw new IllegalStateException("No GCMBroadcastReceiver is declared in the manifest of " + packageName);
	}

	/** The service answers with a registration id derived from the package and the sender ids. */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		String packageName = context.getPackageName();
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(packageName);
		intent.putExtra(EXTRA_REGISTRATION_ID, registrationIdFor(packageName, String.join(",", senderIds)));
		context.sendBroadcast(intent);
	}

	/** The service answers that the package is unregistered. */
	public static void unregister(Context context) {
		String packageName = context.getPackageName();
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(packageName);
		intent.putExtra(EXTRA_UNREGISTERED, packageName);
		context.sendBroadcast(intent);
	}

	/** The stored registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		// Here the flag stays set until it is reset; the GCM library also lets it expire after a
		// set lifespan.
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	/** Stores the id handed by the service; returns the id it replaces. */
	static String setRegistrationId(Context context, String regId) {
		String old = getRegistrationId(context);
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		return old;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static String registrationIdFor(String packageName, String senders) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((packageName + ":" + senders).getBytes(StandardCharsets.UTF_8));
			return "APA91" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
