/*
 * Routes one pushed message to storage, a notification, a broadcast or a service, depending on its
 * type. notifyMessage builds a Msg from the raw text, reports it through MessageManager, drops it
 * if its message id is blacklisted, then branches on the message type. showLoading and
 * cancelLoading wrap LoadingNotifier, which needs no shared instance because both use the same
 * notification id.
 */
package com.belvenor.lbs.notifier;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belvenor.lbs.Config;
import com.belvenor.lbs.DataList;
import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.entity.User;
import com.belvenor.lbs.message.MessageManager;
import com.belvenor.lbs.message.WRUService;
import com.belvenor.lbs.provider.WPManager;
import com.belvenor.lbs.util.Utils;

import java.util.ArrayList;

public class NotifyManager {
	
	public NotifyManager(Context context){
		
	}

	public static void notifyMessage(Context context, String notificationId, String notificationApiKey, String notificationTitle, String notificationMessage, String notificationUri) {
		
		Msg m = new Msg(notificationMessage);
		// A user id above zero becomes the owner; otherwise the notification title is stored as
		// the owner.
		m.setOwnerId(Config.user_id>0?(Config.user_id+""):notificationTitle);
		m.setDirection(Msg.MSG_DIRECTION_RECEIVE);
		m.setState(Msg.MSG_STATE_UNREAD);
		// Feedback is sent before the blacklist check, so blacklisted messages are still reported.
		MessageManager.sendFeedback(context, m, notificationUri);
		if(!WPManager.isInBlackList(context, m.getMsgId())){
			switch(m.getType()){
				case Msg.MSG_TYPE_NORMAL:
					SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
					boolean blockMsg = sharedPrefs.getBoolean("block_msg", false);
					// With "block_msg" on, a message gets through only if its message id matches a
					// user id in DataList.mMyConcernUsers. A null list drops the message without
					// storing it.
					if(blockMsg){
						ArrayList<User> list = DataList.mMyConcernUsers;
						if(list == null)return;
						Utils.log(1, "mMyConcernUsers size: " + list.size());
						boolean inUser = false;
						for(User u:list){
							String id = u.getUserId()+"";
							Utils.log(1, "id : " + id + ", msg_id : " + m.getMsgId());
							if(id.equals(m.getMsgId())){
								inUser = true;
								break;
							}
						}
						if(!inUser){
							return;
						}
					}
					// In the foreground the app gets broadcast "1205" instead of a notification;
					// either way, the message is then stored.
					if(Utils.wruInForeground(context.getApplicationContext())){
						context.sendBroadcast(new Intent("1205"));
					}else{
						MsgNotifier notifier = new MsgNotifier(context);
						notifier.notifyMsg(notificationId, notificationApiKey, m.getName(), m.getBody(), notificationUri);
					}
					insertMsgToDB(context, m);
					break;
				case Msg.MSG_TYPE_FALLBACK:
					// 更新广播反馈状态
					WPManager.updateStateByMsgIdDirection(
							context, 
							m.getMsgId(), 
							m.getCreatTime(),
							0, 
							0, 
							3);
					break;
				case Msg.MSG_TYPE_SYSTEM:
					// Body "WRU1" starts WRUService with action 100 and the message id as
					// fromUser; "WRU2" only broadcasts "1207"; any other body does nothing.
					if(m.getBody().equals("WRU1")){
						updateLocation(context,m.getMsgId());
				    }else if (m.getBody().equals("WRU2")) {
				     	Intent i = new Intent("1207");
				    	context.getApplicationContext().sendBroadcast(i);
                    }
					break;
				default:
					break;
			}
		}
	}
	
	private static void insertMsgToDB(Context context,Msg msg){
		WPManager.insertMsg(context, msg);
	}
	
	/**
	  *定位功能
	  */
	 private static void updateLocation(Context context,String fromUser){
		Intent it = new Intent(context,WRUService.class);
		it.putExtra("action", 100);
		it.putExtra("fromUser", fromUser);
		context.startService(it);
	 }
	 
	 
	 public static void showLoading(Context context, String title, String msg){
		 LoadingNotifier notifier = new LoadingNotifier(context);
		 notifier.notifyLoading(title, msg);
	 }
	 
	 public static void cancelLoading(Context context){
		 LoadingNotifier notifier = new LoadingNotifier(context);
		 notifier.cancelLoading();
	 }
}
