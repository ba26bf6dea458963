/*
 * Smack IQ packet for a push notification. XmppManager's provider fills its five fields when
 * parsing, and getChildElementXML writes them back as children of the notification element in the
 * push namespace.
 */
package com.belvenor.lbs.entity;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 推送服务器下发的通知：&lt;notification xmlns="pushserver:iq:notification"&gt;
 * 的子元素 id、apiKey、title、message、uri
 */
public class MessageIQ extends IQ {
	/**
	 * ELEMENT and NAMESPACE also key the IQ provider registration, so changing them changes which
	 * packets are parsed into this class.
	 */
	public static final String ELEMENT = "notification";
	public static final String NAMESPACE = "pushserver:iq:notification";

	private String id = "";
	private String apiKey = "";
	private String title = "";
	private String message = "";
	private String uri = "";

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getApiKey() {
		return apiKey;
	}
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public String getChildElementXML() {
		// Example: with id "7" and the other fields empty, the output is <notification
		// xmlns="pushserver:iq:notification"><id>7</id><apiKey></apiKey>… up to </notification>.
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");
		append(buf, "id", id);
		append(buf, "apiKey", apiKey);
		append(buf, "title", title);
		append(buf, "message", message);
		append(buf, "uri", uri);
		buf.append("</").append(ELEMENT).append(">");
		return buf.toString();
	}

	private static void append(StringBuilder buf, String name, String value) {
		// Each value is XML-escaped, so text with < or & stays well-formed. Because the fields
		// default to empty, every child element is written even when unset.
		buf.append("<").append(name).append(">").append(StringUtils.escapeForXML(value))
			.append("</").append(name).append(">");
	}
}
