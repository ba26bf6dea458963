/*
 * Smack packet listener that forwards push notifications as in-app broadcasts. Every packet's XML
 * is logged. Only a MessageIQ whose child element XML contains "pushserver:iq:notification" has
 * its id, API key, title, message and URI copied into a "com.pushserver.SHOW_NOTIFICATION" intent.
 * The context for the broadcast comes from the XmppManager it was built with.
 */
package com.belvenor.lbs.message;

import android.content.Intent;

import com.belvenor.lbs.entity.MessageIQ;
import com.belvenor.lbs.util.Utils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class MessagePacketListener implements PacketListener {
	private final XmppManager xmppManager;
	 
	public  MessagePacketListener(XmppManager xmppManager) {
		this.xmppManager = xmppManager;
	}

	@Override
	public void processPacket(Packet packet) {
		Utils.log(1, "packet.toXML() = " + packet.toXML());
		if (packet instanceof MessageIQ) {
			MessageIQ miq = (MessageIQ)packet;
			if(miq.getChildElementXML().contains("pushserver:iq:notification")) {
				String notificationId = miq.getId();
				String notificationApiKey = miq.getApiKey();
				String notificationTitle = miq.getTitle();
				String notificationMessage = miq.getMessage();
				String notificationUri = miq.getUri();
			
				Intent intent = new Intent("com.pushserver.SHOW_NOTIFICATION");
			  	intent.putExtra("NOTIFICATION_ID", notificationId);
				intent.putExtra("NOTIFICATION_API_KEY", notificationApiKey);
				intent.putExtra("NOTIFICATION_TITLE", notificationTitle);
				intent.putExtra("NOTIFICATION_MESSAGE", notificationMessage);
				intent.putExtra("NOTIFICATION_URI", notificationUri);
				// setPackage limits delivery to receivers inside this app's own package.
				intent.setPackage(xmppManager.getContext().getPackageName());
				xmppManager.getContext().sendBroadcast(intent);
			}
		}
	}
}
