/*
 * Turns one incoming message into a status-bar notification, subject to the user's settings in the
 * "client_preferences" store. notifyMsg first reads the on/off switch and the daily time window
 * and stops if either fails. Only then does it show an optional toast and build the notification,
 * whose sound and vibration also come from preferences. Tapping the notification fires an activity
 * intent carrying all five values passed in, and every message shares one notification id.
 */
package com.belvenor.lbs.notifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.belvenor.lbs.R;
import com.belvenor.lbs.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class MsgNotifier {
	
	private static final Random random = new Random(System.currentTimeMillis());
	private SharedPreferences sharedPrefs;
	
	private Context context;
    private NotificationManager notificationManager;
    
    public MsgNotifier(Context context) {
        this.context = context;
        // NotifyManager reads "block_msg" from this same preferences file; the keys below default
        // to enabled, except the toast.
        this.sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
        this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    public void notifyMsg(String notificationId, String notificationApiKey, String notificationTitle, String notificationMessage, String notificationUri) {
	    Utils.log(1, "notify()...");
	    Utils.log(1, "notificationId=" + notificationId);
	    Utils.log(1, "notificationApiKey=" + notificationApiKey);
	    Utils.log(1, "notificationTitle=" + notificationTitle);
	    Utils.log(1, "notificationMessage=" + notificationMessage);
	    Utils.log(1, "notificationUri=" + notificationUri);
	    
	    // The checks run in this order, so a disabled or out-of-window message shows neither a
	    // toast nor a notification.
	    if (!isNotificationEnabled()) {
	    	Utils.log(1, "Notificaitons disabled.");
	    	return;
	    }
	    
	    if(!isNotificationTimeEnabled()){
	    	return;
	    }
	    
	    if(isNotificationToastEnabled()){
	    	Toast.makeText(context, notificationMessage, Toast.LENGTH_LONG).show();
	    }
	    
	    Notification notification = new Notification();
		notification.icon = R.drawable.icon_small;
		
		// Assignment, not OR, resets defaults to lights only before the optional sound and vibrate
		// bits are added.
		notification.defaults = Notification.DEFAULT_LIGHTS;
		if (isNotificationSoundEnabled()) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		if (isNotificationVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		notification.flags |= Notification.FLAG_AUTO_CANCEL; 
		
		notification.when = System.currentTimeMillis();
		notification.tickerText = notificationMessage;
		
		Intent intent = new Intent();
		// The receiving activity reads this action string and the five NOTIFICATION_* extras. With
		// request code 0 and FLAG_UPDATE_CURRENT, the one shared PendingIntent takes the newest
		// extras.
		intent.setAction("com.belvenor.lbs.acsplitmessage");
		intent.putExtra("NOTIFICATION_ID", notificationId);
		intent.putExtra("NOTIFICATION_API_KEY", notificationApiKey);
		intent.putExtra("NOTIFICATION_TITLE", notificationTitle);
		intent.putExtra("NOTIFICATION_MESSAGE", notificationMessage);
		intent.putExtra("NOTIFICATION_URI", notificationUri);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notification.setLatestEventInfo(context.getApplicationContext(), notificationTitle, notificationMessage, contentIntent);        

		// The fixed id R.string.appname_cn makes each message notification replace the previous
		// one instead of stacking.
		notificationManager.notify(R.string.appname_cn, notification);
    }
    
    private boolean isNotificationEnabled() {
    	return sharedPrefs.getBoolean("notify_isOpen", true);
    }
    
    private boolean isNotificationSoundEnabled() {
    	return sharedPrefs.getBoolean("notify_Sound", true);
    }
    
    private boolean isNotificationVibrateEnabled() {
    	return sharedPrefs.getBoolean("notify_Vibrate", true);
    }
    
    private boolean isNotificationToastEnabled() {
    	return sharedPrefs.getBoolean("SETTINGS_TOAST_ENABLED", false);
    }
    
    /**
     * Whether the current time of day lies within the configured notification window.
     */
    private boolean isNotificationTimeEnabled(){
       	String start_time = sharedPrefs.getString("notify_time_start", "8:30");
       	String end_time = sharedPrefs.getString("notify_time_end", "22:30");
       	long t = System.currentTimeMillis();
       	Date d = new Date(t);
       	// Today's date is joined to each stored time and parsed, so start and end become absolute
       	// times on the current day. getYear counts from 1900 and getMonth is zero-based, hence the
       	// corrections.
       	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
       	Date start = null;
       	Date end = null;
       	long s = 0;
       	long e = 0;
       	int year = d.getYear()+1900;
       	int month = d.getMonth() + 1;
       	int day   = d.getDate();
       	try {
			 start = sdf.parse(year + "-" + month + "-" + day +" "+start_time);
			 end = sdf.parse(year + "-" + month + "-" + day +" "+end_time);
			 // If start is later than end, the window runs past midnight. For example, start
			 // "22:00" and end "6:00" allow 22:00 through 6:00.
			 if(start.getTime()>end.getTime()){
				 return t >= start.getTime() || t <= end.getTime();
			 }else {
				 s = start.getTime();
				 e = end.getTime();
			 }
			// Both bounds are inclusive, but the end falls at zero seconds. With the defaults 8:30
			// to 22:30, 22:30:00.000 passes, while 22:30:05 and 8:29 are outside.
			if(s<=t && t <=e){
				 return true;
			 }else{
				 return false;
			 }
		}catch (ParseException e1) {
			e1.printStackTrace();
		}
		// A stored time that fails to parse falls through to true, so notifications are allowed
		// rather than silenced.
		return true;
       }
	
}
