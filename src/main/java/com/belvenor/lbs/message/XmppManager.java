/*
 * Opens one XMPP session for a push account, logs in, and routes incoming notification IQs to a
 * MessagePacketListener. connect registers a parser for the notification element, so packets in
 * that namespace arrive as MessageIQ objects, which the listener gets through a type filter. A
 * failed connect or login disconnects and leaves the manager idle; a retry takes a new instance,
 * which is how WRUService does it.
 */
package com.belvenor.lbs.message;

import android.content.Context;

import com.belvenor.lbs.Config;
import com.belvenor.lbs.entity.MessageIQ;
import com.belvenor.lbs.util.Utils;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * 推送消息的 XMPP 连接。connect() 会阻塞，须在后台线程调用。
 */
public class XmppManager {
	/**
	 * Resource part of the full JID, giving name@domain/lbs.
	 */
	private static final String RESOURCE = "lbs";

	private final Context mContext;
	private final String mName;
	private final String mPass;
	private XMPPConnection mConnection;

	public XmppManager(Context context, String name, String pass) {
		mContext = context;
		mName = name;
		mPass = pass;
	}

	public Context getContext() {
		return mContext;
	}

	public void connect() {
		ConnectionConfiguration cc = new ConnectionConfiguration(Config.xmpp_host, Config.xmpp_port, Config.xmpp_domain);
		cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		cc.setSASLAuthenticationEnabled(true);
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		// Registered before connecting, so the first notification is already parsed into
		// MessageIQ.
		ProviderManager.getInstance().addIQProvider(MessageIQ.ELEMENT, MessageIQ.NAMESPACE, new MessageIQProvider());

		mConnection = new XMPPConnection(cc);
		// The listener is added before connect, so no notification arrives before it is in place.
		mConnection.addPacketListener(new MessagePacketListener(this), new PacketTypeFilter(MessageIQ.class));
		try {
			mConnection.connect();
			// 账号由推送服务器在 register 时创建，这里只登录
			mConnection.login(mName, mPass, RESOURCE);
			Utils.log(1, "xmpp login ok: " + mConnection.getUser());
		} catch (XMPPException e) {
			Utils.log(4, "xmpp login " + mName + ": " + e.toString());
			// Closes a half-open connection, for example one that connected but whose login was
			// refused.
			disconnect();
		}
	}

	public void disconnect() {
		// Does nothing before connect or after the link has dropped.
		if (mConnection != null && mConnection.isConnected()) {
			mConnection.disconnect();
		}
	}

	private static class MessageIQProvider implements IQProvider {
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			MessageIQ iq = new MessageIQ();
			// The loop stops on the notification end tag, the element this provider was called
			// for.
			for (int type = parser.next(); !(type == XmlPullParser.END_TAG && MessageIQ.ELEMENT.equals(parser.getName())); type = parser.next()) {
				// Text and end tags are skipped; nextText reads each known child through its end
				// tag.
				if (type != XmlPullParser.START_TAG) continue;
				String name = parser.getName();
				if ("id".equals(name)) {
					iq.setId(parser.nextText());
				} else if ("apiKey".equals(name)) {
					iq.setApiKey(parser.nextText());
				} else if ("title".equals(name)) {
					iq.setTitle(parser.nextText());
				} else if ("message".equals(name)) {
					iq.setMessage(parser.nextText());
				} else if ("uri".equals(name)) {
					// Unknown child elements are passed over tag by tag.
					iq.setUri(parser.nextText());
				}
			}
			return iq;
		}
	}
}
