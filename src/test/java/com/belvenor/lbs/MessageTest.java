package com.belvenor.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.message.DateUtil;
import com.belvenor.lbs.message.MessageManager;
import com.belvenor.lbs.message.WRUService;
import com.belvenor.lbs.message.XmppManager;
import com.belvenor.lbs.provider.WPManager;
import com.belvenor.lbs.util.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import standin.Push;
import standin.Server;

/** Messages: the push server, prosody (started before the tests, README), the receiving chain, the box and the chat. */
public class MessageTest extends AppTest {

	private static final String PASS = "secret1";
	private static final Map<Integer, String> mobiles = new HashMap<Integer, String>();
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<XmppManager> devices = new ArrayList<XmppManager>();
	private ServiceController<WRUService> service;

	@After
	public void offline() {
		for (XmppManager d : devices) {
			d.disconnect();
		}
		if (service != null) {
			service.destroy();
		}
	}

	/** A new user (all with one password, so that prosody's accounts agree between test runs). */
	private static int user(String nick) throws Exception {
		String mobile = mobile();
		int id = newUser(mobile, nick, PASS);
		mobiles.put(id, mobile);
		return id;
	}

	/** Calls the push server as the client does (MessageManager's key). */
	private static int push(String method, String user, String... kv) throws Exception {
		StringBuilder b = new StringBuilder("key=" + Server.md5(DateUtil.today() + user));
		for (int i = 0; i < kv.length; i += 2) {
			b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(Config.domain + "/push/" + method).openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(b.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
			return new JSONObject(r.readLine()).getInt("code");
		}
	}

	/** The message that user id's phone sends (type 1, or 2 = read receipt for the message of time; "" = now; group 1 = notice). */
	private static String body(int id, int type, int group, String time, String text) {
		Msg m = new Msg();
		m.setType(type);
		m.setMsgGroup(group);
		m.setOwnerId("" + id);
		m.setName("u" + id);
		m.setCreatTime(time);
		m.setBody(text);
		return m.toMsgBodyString();
	}

	/** user id's phone sends body to user to: waits while to is not online yet (-2); answers the code. */
	private static int send(int id, int to, String body) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		int code;
		while ((code = push("chat1v1", "" + id, "fromUser", "" + id, "toUser", "" + to, "body", body)) == -2
				&& System.currentTimeMillis() < end) {
			idleFor(50);
			Thread.sleep(50);
		}
		return code;
	}

	/** Another user's phone: registered with the push server and online; what it receives is kept. */
	private List<Intent> device(int id) throws Exception {
		final List<Intent> got = new CopyOnWriteArrayList<Intent>();
		final int[] code = { 99 };
		MessageManager.registerToPush(app, "" + id, Utils.str2md5(PASS), r -> code[0] = r.optInt("code"));
		waitFor(() -> code[0] != 99);
		XmppManager x = new XmppManager(new ContextWrapper(app) {
			@Override
			public void sendBroadcast(Intent intent) {
				got.add(intent);
			}
		}, "" + id, Utils.str2md5(PASS));
		x.connect();
		devices.add(x);
		return got;
	}

	/** Logs in as user id with WRUService running: ACSplash with the stored login, until it has registered with the push server. */
	private void login(int id) throws Exception {
		setting("login_username", mobiles.get(id));
		setting("login_password", Utils.str2md5(PASS));
		service = Robolectric.buildService(WRUService.class).create();
		Robolectric.buildActivity(ACSplash.class).setup();
		waitFor(() -> MessageManager.isRegistered(app, "" + id));
		// it goes on to the next screen: not one the test opens
		idleFor(2000);
		shadowOf(app).clearNextStartedActivities();
	}

	/** The stored conversation with user peer: its number of messages and the state of the last (-1: none). */
	private int[] stored(int peer) {
		try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(Msg.MsgColumns.CONTENT_URI, "msg_filter/" + peer),
				AdapterMessage.MSG_PROJECTION, "msg_group=0", null, "_id asc")) {
			return new int[] { c.getCount(), c.moveToLast() ? c.getInt(c.getColumnIndex("msg_state")) : -1 };
		}
	}

	/** The chat with user peer, opened as the message box does. */
	private static ACSingleMessage chat(int peer) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ACSingleMessage.class);
		i.putExtra("userNick", "u" + peer).putExtra("userMessageId", "" + peer).putExtra("userLogo", "");
		ACSingleMessage s = Robolectric.buildActivity(ACSingleMessage.class, i).setup().get();
		idleFor(500);
		return s;
	}

	/** The text a list shows, row by row ("|" after each text). */
	private static String shown(ListView lv) {
		idleFor(500);
		StringBuilder b = new StringBuilder();
		text(lv, b);
		return b.toString();
	}

	private static void text(View v, StringBuilder b) {
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView) {
			b.append(((TextView) v).getText()).append('|');
		} else if (v.getVisibility() == View.VISIBLE && v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				text(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	private static void type(ACSingleMessage s, String text) {
		((EditText) s.findViewById(R.id.comment)).setText(text);
		click(s, R.id.btnCommentCommit);
	}

	@Test
	public void sendFromChat() throws Exception {
		int a = user("甲"), b = user("乙");
		List<Intent> got = device(b);
		signIn(mobiles.get(a), PASS);
		ACSingleMessage s = chat(b);
		type(s, "");
		assertEquals(-1, stored(b)[1]);
		type(s, "在吗");
		assertEquals("", ((EditText) s.findViewById(R.id.comment)).getText().toString());
		waitFor(() -> stored(b)[1] == 1);
		String rows = shown((ListView) s.findViewById(R.id.lvPMessage));
		assertTrue(rows, rows.contains("[送达]在吗|"));
		waitFor(() -> got.size() == 1);
		assertEquals("" + b, got.get(0).getStringExtra("NOTIFICATION_TITLE"));
		Msg m = new Msg(got.get(0).getStringExtra("NOTIFICATION_MESSAGE"));
		assertEquals("在吗", m.getBody());
		assertEquals("" + a, m.getMsgId());
	}

	@Test
	public void receive() throws Exception {
		int a = user("甲"), b = user("乙");
		login(a);
		app.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).edit().putString("notify_time_start", "0:00")
				.putString("notify_time_end", "24:00").commit();
		assertEquals(1, send(b, a, body(b, 1, 0, "", "你好")));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("u" + b, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("com.belvenor.lbs.acsplitmessage", shadowOf(n.contentIntent).getSavedIntent().getAction());
		assertEquals(2, stored(b)[1]);
		// the box opens on the private page, the chat from its row
		ACMessageBox box = Robolectric.buildActivity(ACMessageBox.class).setup().get();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		ListView lv = (ListView) box.findViewById(R.id.lvPMessage);
		assertTrue(shown(lv), shown(lv).contains("From:  u" + b) && shown(lv).contains("[未读]你好|"));
		assertEquals(2, ((ViewPager) box.findViewById(R.id.messagepager)).getCurrentItem());
		lv.performItemClick(null, 0, 0);
		Intent open = nextStarted(box);
		assertEquals("" + b, open.getStringExtra("userMessageId"));
		ACSingleMessage s = Robolectric.buildActivity(ACSingleMessage.class, open).setup().get();
		assertTrue(shown((ListView) s.findViewById(R.id.lvPMessage)).contains("你好|"));
		assertEquals(3, stored(b)[1]);
		// with the app in front: the 1205 broadcast instead of a notification
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.baseActivity = new ComponentName(app, Main.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(t));
		shadowOf(app).clearBroadcastIntents();
		assertEquals(1, send(b, a, body(b, 1, 0, "", "还在吗")));
		waitFor(() -> stored(b)[0] == 2);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "1205".equals(i.getAction())));
	}

	@Test
	public void readReceipt() throws Exception {
		int a = user("甲"), b = user("乙");
		List<Intent> got = device(b);
		login(a);
		ACSingleMessage s = chat(b);
		type(s, "看到了吗");
		waitFor(() -> got.size() == 1);
		// b's phone shows it and answers with type 2 for its time: a's row turns read
		Msg m = new Msg(got.get(0).getStringExtra("NOTIFICATION_MESSAGE"));
		assertEquals(1, send(b, a, body(b, 2, 0, m.getCreatTime(), "MSG_STATE_READED")));
		waitFor(() -> stored(b)[1] == 3);
		assertTrue(shown((ListView) s.findViewById(R.id.lvPMessage)).contains("[已读]看到了吗|"));
		// b's message shown in a's open chat goes back to b as read
		assertEquals(1, send(b, a, body(b, 1, 0, "1500000000000", "看到了")));
		waitFor(() -> got.size() == 2);
		Msg r = new Msg(got.get(1).getStringExtra("NOTIFICATION_MESSAGE"));
		assertEquals(2, r.getType());
		assertEquals("" + a, r.getMsgId());
		assertEquals("1500000000000", r.getCreatTime());
		assertEquals(3, stored(b)[1]);
	}

	@Test
	public void messageBox() throws Exception {
		int a = user("甲"), b = user("乙"), c = user("丙");
		login(a);
		assertEquals(1, send(b, a, body(b, 1, 0, "", "一")));
		assertEquals(1, send(c, a, body(c, 1, 0, "", "二")));
		assertEquals(1, send(c, a, body(c, 1, 1, "", "关注了你")));
		waitFor(() -> stored(c)[0] == 1 && WPManager.getUnreadSysMsgCount(app) == 1);
		// it opens on the system page: its row opens the sender's page and turns read
		ACMessageBox box = Robolectric.buildActivity(ACMessageBox.class).setup().get();
		ViewPager pager = (ViewPager) box.findViewById(R.id.messagepager);
		ListView sys = (ListView) box.findViewById(R.id.lvMessage), lv = (ListView) box.findViewById(R.id.lvPMessage);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(shown(sys), shown(sys).contains("From:  u" + c) && shown(sys).contains("[未读]关注了你|"));
		sys.performItemClick(null, 0, 0);
		assertEquals("" + c, nextStarted(box).getStringExtra("userId"));
		assertTrue(shown(sys).contains("[已读]关注了你|"));
		// the private page: newest conversation first, each opens the chat
		click(box, R.id.btnTopMenuPMsg);
		assertEquals(2, pager.getCurrentItem());
		String rows = shown(lv);
		assertTrue(rows, rows.indexOf("u" + c) >= 0 && rows.indexOf("u" + c) < rows.indexOf("u" + b));
		assertEquals("2", ((TextView) box.findViewById(R.id.newPMessage)).getText().toString());
		lv.performItemClick(null, 0, 0);
		assertEquals("" + c, nextStarted(box).getStringExtra("userMessageId"));
		// long press on b's row, then the context menu's delete
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
		box.onContextItemSelected(new RoboMenuItem(0));
		assertEquals(0, stored(b)[0]);
		assertTrue(!shown(lv).contains("u" + b) && shown(lv).contains("u" + c));
		// the popup: mark all read, then delete what is read (on this page only)
		click(box, R.id.btnClear);
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.btn_clearunread).performClick();
		assertEquals(3, stored(c)[1]);
		assertTrue(shown(lv).contains("[已读]二|"));
		click(box, R.id.btnClear);
		pop.getContentView().findViewById(R.id.btn_delreaded).performClick();
		assertEquals(0, stored(c)[0]);
		assertEquals("", shown(lv));
		assertTrue(shown(sys).contains("关注了你"));
	}

	@Test
	public void blacklist() throws Exception {
		int a = user("甲"), b = user("乙"), c = user("丙");
		login(a);
		ACSingleMessage s = chat(b);
		click(s, R.id.btnBlackList);
		assertEquals("已将u" + b + "加入黑名单", toast());
		click(s, R.id.btnBlackList);
		assertEquals("u" + b + "已经在黑名单中了", toast());
		// b's message is not stored; c's, sent after it, is
		assertEquals(1, send(b, a, body(b, 1, 0, "", "在吗")));
		assertEquals(1, send(c, a, body(c, 1, 0, "", "你好")));
		waitFor(() -> stored(c)[0] == 1);
		assertEquals(0, stored(b)[0]);
	}

	@Test
	public void notificationTap() {
		Intent tap = new Intent("com.belvenor.lbs.acsplitmessage");
		assertEquals(ACSplitMessage.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
		ACSplitMessage s = Robolectric.buildActivity(ACSplitMessage.class, tap).setup().get();
		assertEquals("com.belvenor.lbs.acsplash", nextStarted(s).getAction());
		assertTrue(s.isFinishing());
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.baseActivity = new ComponentName(app, Main.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(t));
		s = Robolectric.buildActivity(ACSplitMessage.class, tap).setup().get();
		Intent next = nextStarted(s);
		assertEquals(ACMessageBox.class.getName(), app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
	}

	@Test
	public void unknownUser() throws Exception {
		int a = user("甲"), b = user("乙");
		signIn(mobiles.get(a), PASS);
		ACSingleMessage s = chat(b);
		type(s, "在吗");
		waitFor(() -> "发送失败，对方不存在".equals(toast()));
		assertEquals(0, stored(b)[1]);
		assertTrue(shown((ListView) s.findViewById(R.id.lvPMessage)).contains("[已发]在吗|"));
	}

	/** -2: the receiver is a push user but not online (kept as sent, the panels close); -3: too many this minute. */
	@Test
	public void notOnlineAndTooOften() throws Exception {
		int a = user("甲"), b = user("乙");
		device(b);
		devices.remove(0).disconnect();
		signIn(mobiles.get(a), PASS);
		ACSingleMessage s = chat(b);
		View faces = s.findViewById(R.id.faceList);
		click(s, R.id.btnFace);
		assertEquals(View.VISIBLE, faces.getVisibility());
		type(s, "一");
		waitFor(() -> faces.getVisibility() == View.GONE);
		assertEquals(0, stored(b)[1]);
		assertNull(toast());
		List<Intent> got = device(b);
		for (int i = 0; i < Push.LIMIT; i++) {
			assertEquals(1, send(a, b, body(a, 1, 0, "" + i, "x")));
		}
		type(s, "二");
		waitFor(() -> "发送太频繁，请稍后再试".equals(toast()));
		assertEquals(0, stored(b)[1]);
		waitFor(() -> got.size() == Push.LIMIT);
	}

	/** At login the push account is taken over where prosody kept it (an earlier run), and follows a new password. */
	@Test
	public void pushAccount() throws Exception {
		int a = user("甲"), b = user("乙");
		xmpp("" + a, "earlier", true);
		login(a);
		assertEquals(1, send(b, a, body(b, 1, 0, "", "一")));
		waitFor(() -> stored(b)[0] == 1);
		// the password changed elsewhere: the next login updates the push account (ACSplash's other branch)
		final String name = "" + a, pass = Utils.str2md5("secret2");
		assertTrue(MessageManager.needChangePassword(app, name, pass));
		final int[] code = { 99 };
		MessageManager.updateUserToPush(app, name, pass, r -> code[0] = r.optInt("code"));
		waitFor(() -> code[0] != 99);
		assertEquals(1, code[0]);
		assertTrue(xmpp(name, pass, false));
		assertTrue(!xmpp(name, Utils.str2md5(PASS), false));
	}

	/** Logs in to prosody (or makes the account) as the push server's clients do; answers whether it worked. */
	private static boolean xmpp(String name, String pass, boolean create) throws Exception {
		ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", Config.xmpp_port, Config.xmpp_domain);
		cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection x = new XMPPConnection(cc);
		x.connect();
		try {
			if (create) {
				x.getAccountManager().createAccount(name, pass);
			} else {
				x.login(name, pass, "check");
			}
			return true;
		} catch (XMPPException e) {
			return false;
		} finally {
			x.disconnect();
		}
	}
}
