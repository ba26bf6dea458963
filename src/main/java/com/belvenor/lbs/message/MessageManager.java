/*
 * Keeps the client's push registration flag and credentials in the private "client_preferences"
 * store, and builds form requests that Http.pushMsg sends to the push server endpoints from
 * Config. Each request carries a "key" field: the MD5 of DateUtil.today() followed by a user name,
 * lowercased, so the key depends on both the day and the user. Registration, user update and
 * one-to-one sends hand the server reply to the caller's callback. Multi-user sends and feedback
 * log the reply's "code" themselves. The remaining helpers wrap a body in a Msg of a given type,
 * named with the current Config.user_nick.
 */
package com.belvenor.lbs.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belvenor.lbs.Config;
import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.util.Utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {
	public MessageManager(Context c) {

	}

	/**
	 * True only when the registered flag is set and the stored name matches exactly. With nothing
	 * stored, the flag defaults to false, so the result is false.
	 */
	public static boolean isRegistered(Context c, String name) {
		Context _context = c.getApplicationContext();
		SharedPreferences p = _context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		String saveusername = p.getString("name", "");
		boolean isregistered = p.getBoolean("IS_REGISTERED", false);
		return isregistered && saveusername.equals(name);
	}


	/**
	 * True when the same user is already registered but the given password differs from the stored
	 * one. For example, with stored "a"/"p1", a call with "a","p2" gives true and a call with
	 * "a","p1" gives false.
	 */
	public static boolean needChangePassword(Context c, String name, String pass) {
		Context _context = c.getApplicationContext();
		SharedPreferences p = _context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		String saveusername = p.getString("name", "");
		String savepassword = p.getString("pass", "");
		boolean isregistered = p.getBoolean("IS_REGISTERED", false);
		return isregistered && saveusername.equals(name) && !savepassword.equals(pass);
	}

	/**
	 * commit() writes synchronously, so a following isRegistered call sees the new flag.
	 */
	public static void setRegistered(Context c, boolean reg) {
		Context _context = c.getApplicationContext();
		SharedPreferences p = _context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("IS_REGISTERED", reg);
		e.commit();
	}

	/**
	 * Saves the new credentials, then broadcasts "action_init_push_message" so listeners can
	 * restart push setup with them.
	 */
	public static void setNamePassword(Context c, String name, String pass) {
		Context _context = c.getApplicationContext();
		SharedPreferences p = _context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		// Read before editing so the previous name survives as "oldname" once "name" is
		// overwritten.
		String oldname = p.getString("name", "");
		SharedPreferences.Editor e = p.edit();
		e.putString("API_KEY", "1234567890");
		e.putString("VERSION", Config.APP_versionName);
		e.putString("name", name);
		e.putString("pass", pass);
		e.putString("oldname", oldname);
		e.commit();
		// Sent only after commit(), so receivers that read the preferences see the new values.
		Intent localIntent = new Intent();
		localIntent.setAction("action_init_push_message");
		c.sendBroadcast(localIntent);
	}

	/**
	 * Returns silently without invoking hcBack when the name or password is empty. The key is
	 * derived from the name being registered.
	 */
	public static void registerToPush(Context c, String name, String pass, Http.HttpCallback hcBack) {
		if(TextUtils.isEmpty(name) || TextUtils.isEmpty(pass)) return;
		final String key = MD5Tool.getInstance().getMD5ofStr(DateUtil.today()+name).toLowerCase();
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "register"));
        params.add(new BasicNameValuePair("key", key));
        params.add(new BasicNameValuePair("username", name));
        params.add(new BasicNameValuePair("password", pass));
        // Concatenation turns the numeric grade into its string form, e.g. 3 becomes "3".
        params.add(new BasicNameValuePair("grade", Config.user_grade+""));
        Http http = new Http(c);
        http.pushMsg(Config.api_push_server_r, params, hcBack);
	}

	/**
	 * The old password comes from the preferences, so call this before setNamePassword stores the
	 * new one. Otherwise oldPassword and newPassword carry the same value.
	 */
	public static void updateUserToPush(Context c, String name, String pass, Http.HttpCallback hcBack) {
		if(TextUtils.isEmpty(name) || TextUtils.isEmpty(pass)) return;
		Context _context = c.getApplicationContext();
		SharedPreferences p = _context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		String oldpass = p.getString("pass", "");
		final String key = MD5Tool.getInstance().getMD5ofStr(DateUtil.today()+name).toLowerCase();
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "updateUser"));
        params.add(new BasicNameValuePair("key", key));
        params.add(new BasicNameValuePair("username", name));
        params.add(new BasicNameValuePair("oldPassword", oldpass));
        params.add(new BasicNameValuePair("newPassword", pass));
        params.add(new BasicNameValuePair("grade", Config.user_grade+""));
        Http http = new Http(_context);
        http.pushMsg(Config.api_push_server_u, params, hcBack);
	}

	/**
	 * Empty sender, recipient or body returns without a request or callback. The key is built from
	 * the sender name.
	 */
	public static void sendSingleMsg(Context c, String fromuser, String touser, String body, Http.HttpCallback hcBack) {
		if(TextUtils.isEmpty(fromuser) || TextUtils.isEmpty(touser) || TextUtils.isEmpty(body)) return;
		final String key = MD5Tool.getInstance().getMD5ofStr(DateUtil.today()+fromuser).toLowerCase();
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "chat1v1"));
        params.add(new BasicNameValuePair("key", key));
        params.add(new BasicNameValuePair("fromUser", fromuser));
        params.add(new BasicNameValuePair("toUser", touser));
        params.add(new BasicNameValuePair("body", body));
        Http http = new Http(c);
        http.pushMsg(Config.api_push_server_s, params, hcBack);
	}

	/**
	 * Takes no callback. The reply is handled by the anonymous callback below, which only logs it.
	 */
	public static void sendMultiMsg(Context c, String fromuser, String touser, String body) {
		if(TextUtils.isEmpty(fromuser) || TextUtils.isEmpty(touser) || TextUtils.isEmpty(body)) return;
		c.getApplicationContext();
		final String key = MD5Tool.getInstance().getMD5ofStr(DateUtil.today()+fromuser).toLowerCase();
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "chat1vN"));
        params.add(new BasicNameValuePair("key", key));
        params.add(new BasicNameValuePair("fromUser", fromuser));
        params.add(new BasicNameValuePair("toUser", touser));
        params.add(new BasicNameValuePair("body", body));
        Http http = new Http(c);
        http.pushMsg(Config.api_push_server_m, params, new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject r) {
				// A null reply is ignored. A missing or non-numeric "code" makes getInt throw
				// JSONException, which is caught and logged at level 4.
				if(r != null){
					try {
						switch(r.getInt("code")){
							// Code 1 is the success case. Every other value is logged with the
							// code.
							case 1:
								Utils.log(1, "sendMultiMsg ok 1");
								break;
							default:
								Utils.log(1, "sendMultiMsg error: " + r.getInt("code"));
						}
					} catch (JSONException e) {
						Utils.log(4, e.toString());
					}
				}
			}
        });
	}

	/**
	 * Needs a url containing ';' plus non-empty message and owner ids. Otherwise it returns
	 * without sending.
	 */
	public static void sendFeedback(Context c, final Msg msg, String url) {
		if(msg == null || TextUtils.isEmpty(url) || url.indexOf(";") < 0) return;
		String sender = msg.getMsgId();
		String receiver = msg.getOwnerId();
		if(TextUtils.isEmpty(sender) || TextUtils.isEmpty(receiver)) return;
		// Only the owner id is sent, both in the key and as fromUser. The message id is checked
		// but not transmitted.
		final String key = MD5Tool.getInstance().getMD5ofStr(DateUtil.today()+msg.getOwnerId()).toLowerCase();
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "feedBack"));
        params.add(new BasicNameValuePair("key", key));
        params.add(new BasicNameValuePair("fromUser", msg.getOwnerId()));
        params.add(new BasicNameValuePair("backInfo", url));
        Http http = new Http(c);
        http.pushMsg(Config.api_push_server_f, params, new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject r) {
				if(r != null){
					try {
						switch(r.getInt("code")){
							case 1:
								Utils.log(1, "sendFeedback ok 1");
								break;
							default:
								Utils.log(1, "sendFeedback error: " + r.getInt("code"));
						}
					} catch (JSONException e) {
						Utils.log(4, e.toString());
					}
				}
			}
        });
	}

	/**
	 * The sender name is Config.user_nick as it is at call time.
	 */
	public static Msg getNormalMsgBody(String body) {
		Msg m = new Msg();
		m.setType(Msg.MSG_TYPE_NORMAL);
		m.setName(Config.user_nick);
		m.setBody(body);
		return m;
	}

	public static Msg getFallbackMsgBody(String msg) {
		Msg m = new Msg();
		m.setType(Msg.MSG_TYPE_FALLBACK);
		m.setName(Config.user_nick);
		m.setBody(msg);
		return m;
	}

	/**
	 * Unlike the two builders above, this returns the serialized body from toMsgBodyString rather
	 * than the Msg itself.
	 */
	public static String getSystemMsgBody(String msg) {
		Msg m = new Msg();
		m.setType(Msg.MSG_TYPE_SYSTEM);
		m.setName(Config.user_nick);
		m.setBody(msg);
		return m.toMsgBodyString();
	}
}
