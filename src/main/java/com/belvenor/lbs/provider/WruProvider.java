/*
 * Stores chat messages and blacklist entries in one SQLite database and serves them through a
 * content provider. Each URI under the authority "provider.WruProvider" maps to an integer code,
 * and each of query, insert, update and delete switches on that code to choose a table. Queries
 * keep only rows whose owner column equals Config.user_id. Writes notify observers, and every
 * query cursor watches Msg.MsgColumns.CONTENT_URI. The three count helpers build their own
 * DatabaseHelper per call and close the database before returning.
 */
package com.belvenor.lbs.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.belvenor.lbs.Config;
import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.util.Utils;

public class WruProvider extends ContentProvider {
	
	private static final String PATH_MSG_ALL="msg_all";
	private static final String PATH_MSG_FILTER="msg_filter/*"; 
	public static final String PATH_MSG_INSERT="msg_insert"; 
	public static final String PATH_MSG_DELETE="msg_delete"; 
	public static final String PATH_MSG_UPDATE="msg_update"; 
	private static final int   MSG_ALL=10;
	private static final int   MSG_FILTER=11;
	private static final int   MSG_INSERT=12;
	private static final int   MSG_DELETE=13;	
	private static final int   MSG_UPDATE=14;
	
	private static final String PATH_BLACK_ALL="black_all";
	public static final String PATH_BLACK_INSERT="black_insert"; 
	public static final String PATH_BLACK_DELETE="black_delete"; 
	public static final String PATH_BLACK_UPDATE="black_update"; 
	private static final int   BLACK_ALL=15;	
	private static final int   BLACK_INSERT=16;
	private static final int   BLACK_DELETE=17;
	private static final int   BLACK_UPDATE=18;
	
	
	/**
	 * Maps each path registered in the static block to its code; a URI that matches no path yields
	 * NO_MATCH (-1).
	 */
	private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static{
		mUriMatcher.addURI("provider.WruProvider", 			  PATH_MSG_ALL,    MSG_ALL);
		mUriMatcher.addURI("provider.WruProvider", 			  PATH_MSG_FILTER, MSG_FILTER);
		mUriMatcher.addURI("provider.WruProvider", 			  PATH_MSG_INSERT, MSG_INSERT);
		mUriMatcher.addURI("provider.WruProvider", 			  PATH_MSG_DELETE, MSG_DELETE);	
		mUriMatcher.addURI("provider.WruProvider", 			  PATH_MSG_UPDATE, MSG_UPDATE);
		
		mUriMatcher.addURI("provider.WruProvider", 		      PATH_BLACK_ALL,  	 BLACK_ALL);
		mUriMatcher.addURI("provider.WruProvider", 		      PATH_BLACK_INSERT, BLACK_INSERT);
		mUriMatcher.addURI("provider.WruProvider", 		      PATH_BLACK_DELETE, BLACK_DELETE);
		mUriMatcher.addURI("provider.WruProvider", 		      PATH_BLACK_UPDATE, BLACK_UPDATE);
	}
	
	private static final  String DATABASE_NAME="wru_db.db";
	private static final  int 	 DATABASE_VERSION=1;
	
	private static final  String MSG_TABLE_NAME="message";
	private static final  String BLACK_TABLE_NAME="blacklist";
	
	
	private DatabaseHelper mDbHelper;
	/**
	 * Shared by delete, insert and update, which each fetch the writable database again before
	 * use.
	 */
	private SQLiteDatabase mSqlDb;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rtn=0;
		int type=mUriMatcher.match(uri);
		// An unmatched URI leaves rtn at 0, but observers of the URI are still notified below.
		mSqlDb=mDbHelper.getWritableDatabase();
		switch(type){
			case MSG_DELETE:
				rtn=mSqlDb.delete(MSG_TABLE_NAME, selection, selectionArgs);		
				break;
			case BLACK_DELETE:
				rtn=mSqlDb.delete(BLACK_TABLE_NAME, selection, selectionArgs);		
				break;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rtn;
	}
	@Override
	public String getType(Uri uri) {
		return null;
	}
	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		Uri newUri;
		long rtn=0;
		mSqlDb=mDbHelper.getWritableDatabase();
		int type=mUriMatcher.match(uri);
		switch(type){
			case MSG_INSERT:
				rtn=mSqlDb.insert(MSG_TABLE_NAME, null, contentvalues);
				// SQLiteDatabase.insert returns -1 on failure, and AUTOINCREMENT row ids start at
				// 1, so any positive value is a stored row.
				if(rtn>0){
					// Row id 7, for example, gives CONTENT_URI/7; observers registered on
					// CONTENT_URI receive this, since cursors watch descendants too.
					newUri=ContentUris.appendId(Msg.MsgColumns.CONTENT_URI.buildUpon(), rtn).build();
					getContext().getContentResolver().notifyChange(newUri, null);
					return newUri;
				}
				break;
			case BLACK_INSERT:
				rtn=mSqlDb.insert(BLACK_TABLE_NAME, null, contentvalues);
				if(rtn>0){
					// The blacklist row URI is also built on the message content URI.
					newUri=ContentUris.appendId(Msg.MsgColumns.CONTENT_URI.buildUpon(), rtn).build();
					getContext().getContentResolver().notifyChange(newUri, null);
					return newUri;
				}
				break;
		}
		// Reached for an unmatched URI or a failed insert.
		throw new SQLException("Failed to insert row into"+uri);
	}
	
	@Override
	public boolean onCreate() {
		mDbHelper=new DatabaseHelper(getContext());
		// Returns true once the helper is constructed; the database itself is opened lazily by the
		// CRUD methods.
		return (mDbHelper==null)?false:true;
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db=mDbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String groupBy = null;
		int type=mUriMatcher.match(uri);
		switch(type){
			case MSG_ALL:
				qb.setTables(MSG_TABLE_NAME);
				StringBuilder msgAllsb = new StringBuilder();
		        // The first condition keeps the current user's rows.
		        msgAllsb.append(" ( _id IN (SELECT _id FROM message WHERE msg_owner_id IS "+Config.user_id+")");
		        msgAllsb.append(") AND (");
		        // Keeps the highest _id for each (msg_id, msg_group) pair, taken across all owners
		        // before the owner test. Rows (_id 3, "a", 0), (5, "a", 0) and (6, "b", 1) leave 5
		        // and 6.
		        msgAllsb.append(" _id IN (SELECT MAX (_id) FROM message GROUP BY msg_id , msg_group)");
		        msgAllsb.append(")");
				qb.appendWhere(msgAllsb);
				break;
			case MSG_FILTER:
				qb.setTables(MSG_TABLE_NAME);
				// The text after "msg_filter/" in the URI is the filter value.
				String filterParam = uri.getLastPathSegment();
				StringBuilder msgFilterSb = new StringBuilder();
				msgFilterSb.append(" ( _id IN (SELECT _id FROM message WHERE msg_owner_id IS "+Config.user_id+")");
				msgFilterSb.append(") AND (");
				
				boolean numberMatch = false;
		        if (isPhoneNumber(filterParam)) {
		            numberMatch = true;
		        }
		        if(numberMatch){
		        	// Rows whose msg_id matches the filter with LIKE, so any % or _ in it acts as
		        	// a wildcard.
		        	msgFilterSb.append("_id IN (SELECT _id FROM message WHERE (msg_id LIKE '");
		            msgFilterSb.append(filterParam);
		            msgFilterSb.append("'))");
		        }
		        
		        if (!numberMatch) {
		            // A filter that fails isPhoneNumber yields the condition "0", which is false,
		            // so the cursor is empty.
		            msgFilterSb.append("0");
		        }
		        
				msgFilterSb.append(")");
			    qb.appendWhere(msgFilterSb);
				break;
			case BLACK_ALL:
				qb.setTables(BLACK_TABLE_NAME);
				StringBuilder blackAllsb = new StringBuilder();
				blackAllsb.append(" ( _id IN (SELECT _id FROM blacklist WHERE black_owner_id IS "+Config.user_id+"))");
        	    qb.appendWhere(blackAllsb);
				break;
		}
		
		// Caller selection and arguments are ANDed with the appended WHERE text.
		Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);

	    if (c != null)
	        c.setNotificationUri(getContext().getContentResolver(), Msg.MsgColumns.CONTENT_URI);
		
		return c;
	}
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int rtn=0;
		int type=mUriMatcher.match(uri);
		mSqlDb=mDbHelper.getWritableDatabase();
		switch(type){
			case MSG_UPDATE:
				rtn=mSqlDb.update(MSG_TABLE_NAME, values,selection, selectionArgs);
				break;
			case BLACK_UPDATE:
				rtn=mSqlDb.update(BLACK_TABLE_NAME, values,selection, selectionArgs);
				break;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rtn;
	}
	/**
	 * Returns true when every character is a digit, an ASCII letter, or one of space - ( ) . + #
	 * *; "+1 (555) 0" passes, "a_b" fails on '_', and an empty string passes because the loop
	 * never runs.
	 */
	private boolean isPhoneNumber(CharSequence cons) {
        final int len = cons.length();
        char c;
        for (int i = 0; i < len; i++) {
            c = cons.charAt(i);
            if ('0' <= c && c <= '9' ||
                    c == ' ' || c == '-' || c == '(' || c == ')' || c == '.'
                    || c == '+' || c == '#' || c == '*' ||
                    'A' <= c && c <= 'Z' || 'a' <= c && c <= 'z') {
                continue;
            }

            return false;
        }
        return true;
    }
	/**
	 * Creates both tables on first open of wru_db.db and rebuilds them when DATABASE_VERSION
	 * rises.
	 */
	static public class DatabaseHelper extends SQLiteOpenHelper{
		public DatabaseHelper(Context context) {
			super(context,DATABASE_NAME,null,DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			String createMessageTableSql="CREATE TABLE " + MSG_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "msg_owner_id INTEGER, "
					+ "msg_id TEXT, "
					+ "msg_name TEXT, "
					+ "msg_logo TEXT, "
					+ "msg_group INTEGER, "
					+ "msg_time TEXT, "
					+ "msg_body TEXT, "
					+ "msg_direction INTEGER, "
					+ "msg_state INTEGER"
					+");";
			db.execSQL(createMessageTableSql);
			
			String createBlackTableSql="CREATE TABLE " + BLACK_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "black_owner_id INTEGER, "
					+ "black_id TEXT, "
					+ "black_name TEXT, "
					+ "black_logo TEXT "
					+");";		
			db.execSQL(createBlackTableSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops both tables, discarding every stored row, before recreating them
            // empty.
            db.execSQL("DROP TABLE IF EXISTS " + MSG_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + BLACK_TABLE_NAME);
            onCreate(db);
		}
	}
	/* Get Unread Msg Count for Login user_id */
	public long getUnreadMsgCount(Context context,String msg_group){
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		long unreadMsgCount=0;
		StringBuilder sb=new StringBuilder();
		sb.append("SELECT COUNT(*) FROM ");
		sb.append(MSG_TABLE_NAME);
		// The count covers the current user's rows with direction 1 and state 2.
		sb.append(" WHERE msg_owner_id IS "+Config.user_id);
		sb.append(" AND msg_direction IS 1 AND msg_state IS 2");
		// msg_group is appended verbatim straight after the state test, so it must be an SQL
		// fragment that continues the WHERE clause, such as one starting with " AND".
		sb.append(msg_group);
		try{
			unreadMsgCount=db.compileStatement(sb.toString()).simpleQueryForLong();
		}catch(Exception e){
			// On any failure the error is logged and the count stays 0.
			Utils.log(4,e.toString());
		}
		db.close();
		return unreadMsgCount;
	}
	public long getMsgCountById(Context context,String msg_id){
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		long msgCount=0;
		StringBuilder sb=new StringBuilder();
		sb.append("SELECT COUNT(*) FROM ");
		sb.append(MSG_TABLE_NAME);
		sb.append(" WHERE msg_owner_id IS "+Config.user_id);
		sb.append(" AND msg_direction IS 1");
		// As above, msg_id is appended verbatim and must continue the WHERE clause; any exception
		// here reaches the caller.
		sb.append(msg_id);
		msgCount=db.compileStatement(sb.toString()).simpleQueryForLong();
		db.close();
		return msgCount;
	}
	/* Get BlackList Count for Login user_id */
	public long getBlackListCount(Context context,String msg_id){
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		long blackListCount=0;
		StringBuilder sb=new StringBuilder();
		sb.append("SELECT COUNT(*) FROM ");
		sb.append(BLACK_TABLE_NAME);
		sb.append(" WHERE black_owner_id IS "+Config.user_id);
		// black_id is bound as a parameter; "IS ?" bound to NULL matches rows whose black_id is
		// NULL.
		sb.append(" AND black_id IS ?");
		try{
			SQLiteStatement statement=db.compileStatement(sb.toString());
			if(msg_id==null){
				statement.bindNull(1);
			}else{
				statement.bindString(1, msg_id);
			}
			blackListCount=statement.simpleQueryForLong();
		}catch(Exception e){
			// On failure the count stays 0.
			e.printStackTrace();
		}
		db.close();
		return blackListCount;
	}
}
