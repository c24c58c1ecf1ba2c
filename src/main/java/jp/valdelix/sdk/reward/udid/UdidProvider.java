/*
 * Serves one table of DatabaseHelper's database through the ContentProvider interface. Every
 * operation ignores the URI and passes projection, selection and values straight to SQLite. The
 * helper is created in onCreate, which the platform calls before any query, insert, update or
 * delete.
 */
package jp.valdelix.sdk.reward.udid;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The provider behind Udid's URIs (authority Udid.AUTHORITY + appli ID, declared by the app):
 * the table Udid.TABLE_NAME of DatabaseHelper's database. Other apps of the network read it to
 * share one UDID.
 */
public class UdidProvider extends ContentProvider {
	
	private DatabaseHelper mHelper;
	
	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No grouping or having clause; the URI chooses only the provider, never the rows.
		return mHelper.getReadableDatabase().query(Udid.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(Udid.TABLE_NAME, null, values);
		// SQLiteDatabase.insert returns -1 on failure, which becomes null. Otherwise the new row
		// id is appended; for example, id 5 gives the URI with /5 added.
		return (id < 0) ? null : ContentUris.withAppendedId(uri, id);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().delete(Udid.TABLE_NAME, selection, selectionArgs);
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(Udid.TABLE_NAME, values, selection, selectionArgs);
	}
	
	@Override
	public String getType(Uri uri) {
		// The same directory type is returned for every URI, since no single-row URIs are told
		// apart.
		return "vnd.android.cursor.dir/" + Udid.AUTHORITY + "." + Udid.TABLE_NAME;
	}
}
