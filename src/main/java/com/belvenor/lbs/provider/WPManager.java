/*
 * Static helpers that read and write stored messages and the blacklist. Writes go through the
 * ContentResolver to Msg.MsgColumns.CONTENT_URI with a path suffix that names the operation
 * (msg_insert, msg_update, msg_delete, black_insert, black_delete), and they pass values as bound
 * ? arguments. Counts instead create a WruProvider directly and hand it a text fragment that is
 * either empty or begins with " AND".
 */
package com.belvenor.lbs.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.util.Utils;

public class WPManager {
	
	public WPManager(Context context){
		
	}
	
	/**
	 * Nine msg_* columns are filled from the Msg getters, and the full row is logged before the
	 * insert.
	 */
	public static void insertMsg(Context context, Msg m){
		 ContentResolver resolver = context.getContentResolver();
		 ContentValues values = new ContentValues();
		 values.put("msg_owner_id", m.getOwnerId());
		 values.put("msg_id", m.getMsgId());
		 values.put("msg_name", m.getName());
		 values.put("msg_logo", m.getLogo());
		 values.put("msg_group", m.getMsgGroup());
		 values.put("msg_time", m.getCreatTime());
		 values.put("msg_body", m.getBody());
		 values.put("msg_direction", m.getDirection());
		 values.put("msg_state", m.getState());
		 Utils.log(1, "insertMsg values: " + values.toString());
		 Uri uri = Uri.withAppendedPath(Msg.MsgColumns.CONTENT_URI, "msg_insert");
	     resolver.insert(uri, values);
	}
	
	public static void updateMsgState(Context context, Msg m){
	    ContentResolver resolver = context.getContentResolver();
	    // Matches rows with this id and creation time, whereas updateMsgStateByGroup changes every
	    // row with the id in its group.
	    String selection = "msg_id=? AND msg_time=?";
	    String[] selectionArgs ={ m.getMsgId(), m.getCreatTime() };
	    ContentValues values = new ContentValues();
	    values.put("msg_state", m.getState());
	    Uri uri = Uri.withAppendedPath(Msg.MsgColumns.CONTENT_URI, "msg_update");
	    resolver.update(uri, values, selection, selectionArgs);
	}
	
	public static void updateMsgStateByGroup(Context context, Msg m){
	    ContentResolver resolver = context.getContentResolver();
	    String selection = "msg_id=? AND msg_group=?";
	    String[] selectionArgs ={ m.getMsgId(), m.getMsgGroup()+"" };
	    ContentValues values = new ContentValues();
	    values.put("msg_state", m.getState());
	    Uri uri = Uri.withAppendedPath(Msg.MsgColumns.CONTENT_URI, "msg_update");
	    resolver.update(uri, values, selection, selectionArgs);
	}
	
	public static void updateStateByMsgIdDirection(Context context, String msg_id, String msg_time, int direction, int group, int state){
		// An empty or null id returns without touching the store. The ints are passed as decimal
		// text; for example, group 0 becomes "0".
		if(TextUtils.isEmpty(msg_id)){
			return;
		}
		ContentResolver resolver = context.getContentResolver();
		String selection = "msg_id=? AND msg_time=? AND msg_direction=? AND msg_group=?";
		String[] selectionArgs = { msg_id, msg_time, direction+"", group+"" };
		ContentValues values = new ContentValues();
		values.put("msg_state", state);
		Uri uri = Uri.withAppendedPath(Msg.MsgColumns.CONTENT_URI, "msg_update");
		resolver.update(uri, values, selection, selectionArgs);
	}
	
	public static void updateStateToReadAll(Context context, int group){
	    ContentResolver resolver = context.getContentResolver();
	    String selection = "msg_group=? AND msg_direction=?";
	    // Only rows with msg_direction 1 in the group are set to MSG_STATE_READED.
	    String[] selectionArgs = { group+"", "1" };
	    ContentValues values = new ContentValues();
	    values.put("msg_state", Msg.MSG_STATE_READED);
	    Uri uri = Uri.withAppendedPath(Msg.MsgColumns.CONTENT_URI, "msg_update");
	    resolver.update(uri, values, selection, selectionArgs);
	}
	
	public static void deleteMsgByID(Context context, int id){
		ContentResolver resolver = context.getContentResolver();
		String selection = "_id=?";
		String[] selectionArgs = {id+""};
		Uri uri = Uri.withAppendedPath(Msg.MsgColumns.CONTENT_URI, "msg_delete");
		resolver.delete(uri,selection, selectionArgs);
	}
	
	public static void deleteMsgByMsgID(Context context, String msg_id, int group){
		ContentResolver resolver = context.getContentResolver();
		String selection = "msg_id=? AND msg_group=?";
		// Appending "" turns a null msg_id into the text "null", which then matches only rows
		// whose id is literally that string.
		String[] selectionArgs = {msg_id+"", group+""};
		Uri uri = Uri.withAppendedPath(Msg.MsgColumns.CONTENT_URI, "msg_delete");
		resolver.delete(uri, selection, selectionArgs);
	}
	
	public static void deleteReadedMsgByGroup(Context context, int group){
		ContentResolver resolver = context.getContentResolver();
		String selection = "msg_group=? AND msg_state=?";
		// Removes the group's rows whose msg_state is the literal 3.
		String[] selectionArgs = {group+"", "3"};
		Uri uri = Uri.withAppendedPath(Msg.MsgColumns.CONTENT_URI, "msg_delete");
		resolver.delete(uri,selection, selectionArgs);
	}
	
	public static void deleteMsgByGroup(Context context, int group){
		ContentResolver resolver = context.getContentResolver();
		String selection = "msg_group=?";
		String[] selectionArgs = {group+""};
		Uri uri = Uri.withAppendedPath(Msg.MsgColumns.CONTENT_URI, "msg_delete");
		resolver.delete(uri,selection, selectionArgs);
	}
	
	public static long getUnreadMsgCount(Context context){
		WruProvider wp = new WruProvider();
		// An empty fragment counts unread messages of all groups; the next two methods narrow this
		// to groups 1 and 2, or to group 0.
		String str = "";
		return wp.getUnreadMsgCount(context,str);
	}
	
	public static long getUnreadSysMsgCount(Context context){
		WruProvider wp = new WruProvider();
		String str = " AND (msg_group IS 1 OR msg_group IS 2)";
		return wp.getUnreadMsgCount(context,str);
	}
	
	public static long getUnreadNormalMsgCount(Context context){
		WruProvider wp = new WruProvider();
		String str = " AND msg_group IS 0";
		return wp.getUnreadMsgCount(context,str);
	}
	
	public static long getSysMsgCountById(Context context, String msg_id){
		WruProvider wp = new WruProvider();
		// the id is escaped as an SQL literal since it is placed straight into the selection
		String idLiteral = msg_id == null ? "NULL" : DatabaseUtils.sqlEscapeString(msg_id);
		String str = " AND (msg_id IS " + idLiteral + ")";
			   str += " AND (msg_group IS 1 OR msg_group IS 2)";
		return wp.getMsgCountById(context, str);
	}
	
	public static void insertBlackList(Context context, Msg m){
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		// Only owner, id, name and logo are kept; the message id is stored as black_id, which
		// deleteBlackList and isInBlackList match on.
		values.put("black_owner_id", m.getOwnerId());
		values.put("black_id", m.getMsgId());
		values.put("black_name", m.getName());
		values.put("black_logo", m.getLogo());
		Uri uri = Uri.withAppendedPath(Msg.MsgColumns.CONTENT_URI, "black_insert");
		resolver.insert(uri, values);
	}
	
	public static void deleteBlackList(Context context, String msg_id){
		ContentResolver resolver = context.getContentResolver();
		String selection = "black_id=?";
		String[] selectionArgs = { msg_id+"" };
		Uri uri = Uri.withAppendedPath(Msg.MsgColumns.CONTENT_URI, "black_delete");
		resolver.delete(uri, selection, selectionArgs);
	}
	
	public static boolean isInBlackList(Context context, String msg_id){
		WruProvider wp = new WruProvider();
		// A count above zero means the id is listed; ""+msg_id turns null into "null" before the
		// lookup.
		if(wp.getBlackListCount(context,""+msg_id)>0){
			return true;
		}else{
			return false;
		}
	}
	
}
