/*
 * Helpers for outgoing requests. makeURL appends query parameters to a base URL, getUserAgent
 * builds the SDK user agent from device data and values held by RewardNetwork, and getAppVersion
 * reads the host app's version code.
 */
package jp.valdelix.sdk.reward.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import java.util.List;

import jp.valdelix.sdk.reward.core.RewardNetwork;

public class ConnectionUtils {
	
	public static StringBuilder makeURL(String url, boolean isAdNetworksApi, List<BasicNameValuePair> params) {

		StringBuilder sb = new StringBuilder(url);
		if (params != null) {
			for (BasicNameValuePair param : params) {
				if(param != null) {
					if(sb.indexOf("?") == -1) {
						sb.append("?");
					} else {
						sb.append("&");
					}
					sb.append(param.getName()).append("=").append(param.getValue());
				}
			}
		}

		if (isAdNetworksApi) {
			if(sb.indexOf("?") == -1) {
				sb.append("?");
			} else {
				sb.append("&");
			}
			sb.append("cr=0");
			sb.append("&format=json");
		}
		return sb;
	}
	
	public static String getUserAgent() {
		// A null app version becomes an empty string, while a null appli id is printed by string
		// concatenation as null.
		return "Valdelix/1.0 (" 
				+ Build.MODEL + "; "
				+ "Android " 
				+ Build.VERSION.RELEASE + "; "
				+ "in-appli; "
				+ RewardNetwork.getAppliId() + "; "
				+ "appli-version; "
				+ (RewardNetwork.getAppVersion() != null ? RewardNetwork.getAppVersion() : "")
				+ ")";
	}
	
	/**
	 * Returns the version code as a string, or null when the package lookup fails.
	 */
	public static String getAppVersion(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		String versionCode = null;

		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionCode = String.valueOf(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

}
