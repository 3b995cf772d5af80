/*
 * Wraps the SQLite table of knocks; each row holds an id, a name, a code string and an action
 * string. The helper and the open database are static, so all KnockDB instances share them. Each
 * constructor replaces the helper, open must be called before any query, and close goes through
 * whichever helper was created last.
 */
package com.galsaza.taptaplock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

public class KnockDB {
	
	private static final String DATABASE_NAME = "KnockDB";
	private static final int DATABASE_VERSION = 1;

	private static DataBaseHelper DBHelper;
	private static SQLiteDatabase db;

	public static final String KNOCKS_TABLE = "knockstable";
	public static final String KNOCK_ID = "_id";
	public static final String KNOCK_NAME = "knockname";
	public static final String KNOCK_CODE = "knockcode";
	public static final String KNOCK_APP = "knockapp";

	private static final String DATABASE_CREATE_KNOCKS_TABLE = "CREATE TABLE IF NOT EXISTS " + KNOCKS_TABLE + 
	        " (" +
	        KNOCK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	        KNOCK_NAME + " VARCHAR, " +
			KNOCK_CODE + " VARCHAR, " +
			KNOCK_APP + " VARCHAR" +
	        ");";

	private static class DataBaseHelper extends SQLiteOpenHelper {
		
		DataBaseHelper(Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE_KNOCKS_TABLE);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + KNOCKS_TABLE);
			onCreate(db);
		}
	}
	
	public KnockDB(Context ctx) {
		DBHelper = new DataBaseHelper(ctx);
	}
	
	public KnockDB open() throws SQLException {
		db = DBHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		DBHelper.close();
	}

	public long insertKnock(String knockName, String knockCode, String knockApp) {
		ContentValues iV = new ContentValues();
		iV.put(KNOCK_NAME, knockName);
		iV.put(KNOCK_CODE, knockCode);
		iV.put(KNOCK_APP, knockApp);
		return db.insert(KNOCKS_TABLE, null, iV);
	}
	/**
	 * Returns true when a row with this id was changed. The id is joined directly into the where
	 * clause.
	 */
	public boolean editKnock(long knockId, String knockName, String knockCode, String knockApp) {
		ContentValues eV = new ContentValues();
		eV.put(KNOCK_NAME, knockName);
		eV.put(KNOCK_CODE, knockCode);
		eV.put(KNOCK_APP, knockApp);
		return (db.update(KNOCKS_TABLE, eV, KNOCK_ID + "=" + knockId, null) > 0);
	}
	public boolean deleteKnock(long knockId) {
		
		return (db.delete(KNOCKS_TABLE, KNOCK_ID + "=" + knockId, null) > 0);
	}
	
	/**
	 * KnockAdapter reads these columns by index, so their order matters: id, name, code, action.
	 * Sorting by ascending AUTOINCREMENT id keeps the rows in insertion order.
	 */
	public Cursor getKnocks(){
		return db.query(KNOCKS_TABLE, new String[] {
				KNOCK_ID,
			    KNOCK_NAME,
				KNOCK_CODE,
				KNOCK_APP
				}, null, null, null, null, KNOCK_ID + " ASC");
	}
	/**
	 * Returns true when any row has exactly this code string. The code is bound as a query
	 * parameter, and a null cursor counts as no match.
	 */
	public boolean KnockRepeat(String KnockCode) {

		Cursor matchCode = db.rawQuery("SELECT " +
				KNOCK_ID + ", " +
				KNOCK_CODE +
				" FROM " + KNOCKS_TABLE +
				" WHERE " + KNOCK_CODE + " = ?; "
				, new String[] {KnockCode});
		boolean repeated = true;
		if (matchCode == null || matchCode.getCount() == 0) {
			repeated = false;
		}
		if (matchCode != null) {
			matchCode.close();
		}
		return repeated;
	}
	/**
	 * Returns the action of the first row whose code equals the given string, or null when no row
	 * matches.
	 */
	public String KnockEntered(String KnockCode) {

		Cursor matchCode = db.rawQuery("SELECT " +
				KNOCK_APP + ", " +
				KNOCK_CODE +
				" FROM " + KNOCKS_TABLE +
				" WHERE " + KNOCK_CODE + " = ?; "
		, new String[] {KnockCode});

		String app;

		if (matchCode == null) {
			app = null;

		} else if (!matchCode.moveToFirst()) {
			app = null;
		} else {
			matchCode.moveToFirst();
			app = matchCode.getString(0);
		}
		if (matchCode != null) {
			matchCode.close();
		}
		return app;
	}
}
