/*
 * Stores name/value string pairs in one SQLite table of the WRU database. The table is created by
 * the helper's onOpen on every open, not in onCreate, so open must run before any read or write.
 * While db is null (not opened, or a disk I/O failure), reads return null and writes return 0.
 * Writes and close share one static lock across all instances; reads do not take it.
 */
package com.belvenor.lbs.io;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvenor.lbs.util.Utils;

public class LocalSettingManager {

	public String KEY_ROWID="_id";
	public String KEY_NAME="name";
	public String KEY_VALUE="value";

	private String DATABASE_NAME="WRU";
	private String DATABASE_TABLE="LocalSetting";
	private int DATABASE_VERSION=1;
	/**
	 * Nothing makes name unique: insert adds a row even when the name exists, and update changes
	 * every row with that name.
	 */
	private String DATABASE_CREATE="create table if not exists " + DATABASE_TABLE+"(_id integer primary key autoincrement,"+ KEY_NAME +" text not null,"+KEY_VALUE+" text not null);";

	private SQLiteDatabase db;
	private DatabaseHelper DBHelper;

	/**
	 * Zero-length static array used only as a monitor.
	 */
	private static final byte[] _writeLock = new byte[0];

	public LocalSettingManager(Context context) {
		DBHelper = new DatabaseHelper(context, DATABASE_NAME, null,DATABASE_VERSION);
	}

	/**
	 * Only SQLiteDiskIOException is caught, leaving db null; other exceptions propagate to the
	 * caller.
	 */
	public void open(){
		try{
			db = DBHelper.getWritableDatabase();
		} catch (SQLiteDiskIOException e){
			Utils.log(1, "LocalSettingManager open error: " + e.toString());
			db = null;
		}
	}
	public void close() {
		synchronized (_writeLock) {
			if (db != null){
				db.close();
			}
		}
	}

	public Cursor getAll() {
		Cursor cur = null;
		if (db != null){
			String sql="select * from " +DATABASE_TABLE+" ORDER BY " + KEY_ROWID + " ASC";
			cur = db.rawQuery(sql, null);
		}
		return cur;
	}

	public Cursor get(String keyname) {
		Cursor cur = null;
		if (db != null){
			String sql="select * from "+ DATABASE_TABLE+" where " + KEY_NAME +" = ?";
			// The name is bound as a parameter; a null keyname becomes the text "null". The caller
			// must close the returned cursor.
			cur = db.rawQuery(sql, new String[]{String.valueOf(keyname)});
		}
		return cur;
	}

	/**
	 * Returns the new row id, -1 if SQLite rejects the insert, or 0 when the database is not open.
	 */
	public long insert(String keyname,String keyvalue) {
		long row = 0;
		if (db != null){
			synchronized (_writeLock) {
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_NAME,keyname);
				initialValues.put(KEY_VALUE,keyvalue);
				row = db.insert(DATABASE_TABLE, null, initialValues);
			}
		}
		return row;
	}

	/**
	 * Returns the number of rows changed; an unknown name gives 0 and inserts nothing.
	 */
	public long update(String keyname,String keyvalue){
		long row = 0;
		if (db != null){
			synchronized (_writeLock) {
				ContentValues cv = new ContentValues();
				cv.put(KEY_VALUE,keyvalue);
				String where = KEY_NAME +" = ?";
				String[] args = {keyname};
				row = db.update(DATABASE_TABLE, cv, where, args);
			}
		}
		return row;
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context,String name,SQLiteDatabase.CursorFactory factory,int version){
			super(context, name, null, version);
		}

		/**
		 * The create statement uses if not exists, so running it on every open only builds the
		 * table the first time.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {

		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) {

		}
	}

}
