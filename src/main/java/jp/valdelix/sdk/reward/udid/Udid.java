/*
 * Stores, reads and deletes a per-application identifier through a content provider, with one URI
 * for each application id, and can generate a fresh random identifier. Values are encrypted by
 * EncryptionUtils before insert and decrypted after query. The key is the table name plus the
 * application id, so setUdid and getUdid must receive the same application id. The column names
 * here are shared with DatabaseHelper, which creates the matching table.
 */
package jp.valdelix.sdk.reward.udid;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.UUID;

import jp.valdelix.sdk.reward.core.RewardNetwork;
import jp.valdelix.sdk.reward.exception.RewardNetworkException;
import jp.valdelix.sdk.reward.util.EncryptionUtils;

public class Udid implements BaseColumns {
	public static final String TABLE_NAME = "valdelixUdid";
	public static final String AUTHORITY = "jp.valdelix.sdk.reward.udid";
	public static final String _ID = "id";
	public static final String UDID = "udid";
	
	private static String getContentUri(String appliId) {
		return "content://" + Udid.AUTHORITY + appliId + "/" + TABLE_NAME;
	}
	
	/**
	 * Returns the decrypted udid of the first row, or an empty string when the query yields no
	 * rows. A null or empty stored value and any other failure are rethrown as
	 * RewardNetworkException carrying the original message.
	 */
	public static String getUdid(Context context, String appliId) throws RewardNetworkException {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		String decryptedUdid = "";
		
		try {
			cursor = resolver.query(Uri.parse(Udid.getContentUri(appliId)), null, null, null, null);
			if (cursor.moveToNext()) {
				String udid = cursor.getString(cursor.getColumnIndex(Udid.UDID));
				if(udid == null || udid.equals("")) {
					throw new RewardNetworkException("Udid not found.");
				}
				decryptedUdid = EncryptionUtils.decryptAES128(TABLE_NAME + appliId, udid);
			}
		} catch (Exception e) {
			throw new RewardNetworkException(e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return decryptedUdid;
	}
	
	/**
	 * Encrypts with the same key as getUdid and inserts a new row. A null result URI from the
	 * provider counts as a failure.
	 */
	public static void setUdid(Context context, String appliId, String udid) throws RewardNetworkException {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		try {
			String encryptedUdid = EncryptionUtils.encryptAES128(TABLE_NAME + appliId, udid);
			values.put(Udid.UDID, encryptedUdid);
			Uri newUri = resolver.insert(Uri.parse(Udid.getContentUri(appliId)), values);
			if (newUri == null) {
				throw new RewardNetworkException("Failed to save udid.");
			} else {
				RewardNetwork.debug("success: newUri=" + newUri.toString());
			}
		} catch (Exception e) {
			throw new RewardNetworkException(e.getMessage());
		}
	}
	
	/**
	 * Passes no selection, so the provider decides which rows are removed, and the returned count
	 * is ignored.
	 */
	public static void deleteUdid(Context context, String appliId) throws RewardNetworkException {
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(Uri.parse(Udid.getContentUri(appliId)), null, null);
	}
	
	/**
	 * A random UUID in its standard 36-character string form.
	 */
	public static String generateUdid() {
		return UUID.randomUUID().toString();
	}
}
