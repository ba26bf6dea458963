/*
 * Shows a status-bar notification with a title and message and later removes it. Both calls use
 * R.string.app_name as the notification id, so a new call replaces the shown one, and
 * cancelLoading clears it even when called on a different instance.
 */
package com.belvenor.lbs.notifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belvenor.lbs.R;

public class LoadingNotifier {
	
	private Context context;
    private NotificationManager notificationManager;
    
    public LoadingNotifier(Context context) {
        // The application context outlives any calling activity, so the PendingIntent built later
        // does not hold on to the caller.
        this.context = context.getApplicationContext();
        this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    public void notifyLoading(String title, String message) {
	    Notification notification = new Notification();
		notification.icon = R.drawable.icon_small;
		
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL; 
		
		notification.when = System.currentTimeMillis();
		notification.tickerText = message;
		
		Intent intent = new Intent();
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls; the empty
		// Intent names no target.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notification.setLatestEventInfo(context, title, message, contentIntent);

		notificationManager.notify(R.string.app_name, notification);
    }
    
    public void cancelLoading() {
    	notificationManager.cancel(R.string.app_name);
    }
	
}
