/*
 * Creates and versions the SQLite database that holds the udid table. It uses the table and column
 * names from Udid. SQLiteOpenHelper runs onCreate on first open and onUpgrade when DB_VERSION
 * rises.
 */
package jp.valdelix.sdk.reward.udid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.valdelix.sdk.reward.core.RewardNetwork;

public class DatabaseHelper extends SQLiteOpenHelper{
	
	private static final int DB_VERSION = 1;
	private static final String DATABASE_NAME = "Valdelix.db";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqldb) {
		// Builds CREATE TABLE IF NOT EXISTS valdelixUdid (id INTEGER PRIMARY KEY
		// AUTOINCREMENT,udid TEXT). A failure in execSQL is logged and swallowed rather than
		// passed to the caller.
		String sql = "CREATE TABLE IF NOT EXISTS ";
		sql += Udid.TABLE_NAME;
		sql += " (" + Udid._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,";
		sql += Udid.UDID + " TEXT)";
		
		try {
			sqldb.execSQL(sql);
			RewardNetwork.debug("create database.");
		} catch (Exception e) {
			e.printStackTrace();
			RewardNetwork.debug("failed to create database.");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqldb, int oldVersion, int newVersion) {
		// An upgrade discards every stored row and then rebuilds the empty table.
		sqldb.execSQL("DROP TABLE IF EXISTS " + Udid.TABLE_NAME);
		onCreate(sqldb);
	}

}
