/*
 * Handles the "com.pushserver.SHOW_NOTIFICATION" broadcast by logging its five string extras and
 * passing them unchanged to NotifyManager.notifyMessage. Any other action is only logged.
 */
package com.belvenor.lbs.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvenor.lbs.notifier.NotifyManager;
import com.belvenor.lbs.util.Utils;

public final class MessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Utils.log(1, "NotificationReceiver.onReceive action=" + action);

		// Calling equals on the literal also handles an intent with a null action.
		if("com.pushserver.SHOW_NOTIFICATION".equals(action)) {
			// getStringExtra returns null for an absent extra, and such nulls are passed on to
			// notifyMessage as they are.
			String notificationId = intent.getStringExtra("NOTIFICATION_ID");
			String notificationApiKey = intent.getStringExtra("NOTIFICATION_API_KEY");
			String notificationTitle = intent.getStringExtra("NOTIFICATION_TITLE");
			String notificationMessage = intent.getStringExtra("NOTIFICATION_MESSAGE");
			String notificationUri = intent.getStringExtra("NOTIFICATION_URI");
			
			Utils.log(1, "notificationId = " + notificationId);
			Utils.log(1, "notificationApiKey = " + notificationApiKey);
			Utils.log(1, "notificationTitle = " + notificationTitle);
			Utils.log(1, "notificationMessage = " + notificationMessage);
			Utils.log(1, "notificationUri = " + notificationUri);
			
			NotifyManager.notifyMessage(context, notificationId, notificationApiKey,
				notificationTitle, notificationMessage, notificationUri);

		}
    }
}
