/*
 * Drives the shop, gift-sending, gift-list and top-up screens end to end under Robolectric,
 * against the in-process server inherited from AppTest. Each test creates users with user(), which
 * puts the coin balance straight into the server record, then logs one in and opens a screen.
 * Helpers then tap grid items and dialog buttons the way a person would. Assertions check three
 * things: the toast, the balance shown on screen, and the server's own record. A second login() is
 * needed wherever the app must re-read what the server changed.
 */
package com.belvenor.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.ACPay;
import com.belvenor.lbs.control.MyWebview;
import com.belvenor.lbs.entity.Daoju;
import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.game.ACSendGift;
import com.belvenor.lbs.game.ACShop;
import com.belvenor.lbs.message.MessageManager;
import com.belvenor.lbs.message.XmppManager;
import com.belvenor.lbs.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The shop, gifts and money: ACShop, ACSendGift, ACGiftList and ACPay against the stand-in server. */
public class ShopTest extends AppTest {

	/**
	 * Every user made here shares this password, so login and api calls need only the mobile that
	 * mobiles holds for the id.
	 */
	private static final String PASS = "secret1";
	/**
	 * Maps user id to the mobile that user() registered. Being static, it outlives each test, and
	 * it is the only way the other helpers find a number from an id.
	 */
	private static final Map<Integer, String> mobiles = new HashMap<Integer, String>();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by sendGift, where it holds the receiving user's live push connection.
	 */
	private XmppManager device;

	@After
	public void offline() {
		// The field stays null in every test except sendGift, so this check keeps teardown from
		// failing elsewhere.
		if (device != null) {
			device.disconnect();
		}
	}

	/** A new user holding money coins on the server. */
	private static int user(String nick, double money) throws Exception {
		String mobile = mobile();
		int id = newUser(mobile, nick, PASS);
		// Writes the balance into the server record directly, so a user starts with coins without
		// buying anything.
		server.user(id).put("money", money);
		mobiles.put(id, mobile);
		return id;
	}

	private static void login(int id) throws Exception {
		signIn(mobiles.get(id), PASS);
	}

	private static JSONObject u(int id) {
		// Returns the server's live record, so asserts see the effects of calls made through the
		// app.
		return server.user(id);
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		T a = Robolectric.buildActivity(c, i).setup().get();
		// Items load asynchronously after setup(). Without this wait, row() would find an empty
		// grid and fail.
		waitFor(() -> grid(a).getAdapter().getCount() > 0);
		return a;
	}

	private static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.daoju_list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The row of the item named name, as the grid shows it. */
	private static View row(Activity a, String name) {
		GridView g = grid(a);
		// Walks the adapter rather than the visible children, so off-screen items are found too.
		// getView with a null convert view inflates a fresh row each time.
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			if (((Daoju) g.getAdapter().getItem(i)).getDaojuName().equals(name)) {
				return g.getAdapter().getView(i, null, g);
			}
		}
		throw new AssertionError(name);
	}

	/** Taps the item's icon, then the detail dialog's buy button; answers the detail text. */
	private static String buy(Activity a, String name) {
		row(a, name).findViewById(R.id.daoju_logo).performClick();
		Dialog d = dialog();
		assertEquals(name, text(d.getWindow().getDecorView(), R.id.title));
		String detail = text(d.getWindow().getDecorView(), R.id.daoju_detail);
		d.findViewById(R.id.btnOk).performClick();
		// 300 ms of idle time lets the purchase request and its answer run before the caller
		// asserts.
		idleFor(300);
		return detail;
	}

	/** Buys an item that asks for text: types it in the second dialog and confirms. */
	private static void buy(Activity a, String name, String input) {
		buy(a, name);
		// The first buy() has already confirmed the detail dialog, so dialog() now returns the
		// input dialog that follows it.
		Dialog d = dialog();
		((EditText) d.findViewById(R.id.daoju_edit)).setText(input);
		d.findViewById(R.id.btnOk).performClick();
		idleFor(100);
	}

	private static String money(Activity a) {
		return text(a.getWindow().getDecorView(), R.id.myMoney);
	}

	/** The text the gift list shows, row by row. */
	private static String rows(ListView lv) {
		// Idles first so that names and relative-time labels are bound before the rows are read.
		idleFor(500);
		StringBuilder b = new StringBuilder();
		// Counts only the rows between the header and footer views. Each row becomes
		// "gift,from,time|".
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			View r = lv.getAdapter().getView(i, null, lv);
			b.append(text(r, R.id.gift_name)).append(',').append(text(r, R.id.from_name)).append(',')
					.append(text(r, R.id.gift_time)).append('|');
		}
		return b.toString();
	}

	private static ListView giftList(Intent i) {
		ACGiftList g = Robolectric.buildActivity(ACGiftList.class, i).setup().get();
		ListView lv = (ListView) g.findViewById(R.id.lvGrid);
		// The adapter count includes headers and footers, so the list is loaded only once it
		// exceeds their sum.
		waitFor(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
		return lv;
	}

	@Test
	public void shop() throws Exception {
		int a = user("甲", 300);
		login(a);
		ACShop s = open(ACShop.class, null);
		// The balance shows as a double, so 300 coins reads "300.0".
		assertEquals("300.0", money(s));
		assertEquals(21, grid(s).getAdapter().getCount());
		View r = row(s, "大相册");
		assertEquals("100金币", text(r, R.id.daoju_score));
		assertEquals("大相册", text(r, R.id.daoju_name));
		ImageView icon = (ImageView) r.findViewById(R.id.daoju_logo);
		// The icon arrives asynchronously; until it does, the drawable is not a BitmapDrawable.
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
		assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		// The item costs 100, so the balance goes from 300 to 200, both on screen and on the
		// server.
		assertEquals("相册多放5张照片", buy(s, "大相册"));
		waitFor(() -> "相册已扩容，现在最多可以上传13张照片".equals(toast()));
		assertEquals("200.0", money(s));
		assertEquals(200.0, u(a).getDouble("money"), 0);
		// Logging in again makes the app reload the account, so getUMoney and SPACE_MAX_PHOTOS
		// reflect the purchase.
		login(a);
		assertEquals(200.0, ((APP) app).getUMoney(), 0);
		assertEquals(13, Config.SPACE_MAX_PHOTOS);
		// too little money: the toast, and no call
		buy(s, "恢复名誉");
		assertEquals(s.getString(R.string.daoju_use_nomoney), toast());
		assertEquals(200.0, u(a).getDouble("money"), 0);
		// Grade staying at 0 shows the item took no effect, since the request never went out.
		assertEquals(0, u(a).getInt("grade"));
		assertEquals("200.0", money(s));
	}

	@Test
	public void sendGift() throws Exception {
		int a = user("甲", 100), b = user("乙", 0);
		List<Intent> got = new CopyOnWriteArrayList<Intent>();
		// 99 is a sentinel for "no answer yet"; waitFor loops until the callback stores the
		// server's code.
		int[] code = { 99 };
		MessageManager.registerToPush(app, "" + b, Utils.str2md5(PASS), r -> code[0] = r.optInt("code"));
		waitFor(() -> code[0] != 99);
		// Overriding sendBroadcast captures the pushes XmppManager would broadcast into got, where
		// the test reads them.
		device = new XmppManager(new ContextWrapper(app) {
			@Override
			public void sendBroadcast(Intent intent) {
				got.add(intent);
			}
		}, "" + b, Utils.str2md5(PASS));
		device.connect();
		login(a);
		// as the user page opens it
		Intent i = new Intent("com.belvenor.lbs.game.acsendgift").putExtra("userId", "" + b).putExtra("nick", "乙");
		// Proves the implicit action resolves to ACSendGift through the manifest.
		assertEquals(ACSendGift.class.getName(), app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		ACSendGift s = open(ACSendGift.class, i);
		assertEquals(12, grid(s).getAdapter().getCount());
		buy(s, "玫瑰");
		waitFor(s::isFinishing);
		assertEquals("已将玫瑰送给乙", toast());
		// 100 coins minus the 10-coin rose leaves 90.
		assertEquals("90.0", money(s));
		assertEquals(90.0, u(a).getDouble("money"), 0);
		// The server appends each gift record, so the last entry is this send: sender a, receiver
		// b, item 11.
		JSONObject g = server.gifts.get(server.gifts.size() - 1);
		assertEquals(a + "," + b + ",11", g.getInt("fromId") + "," + g.getInt("toId") + "," + g.getInt("daojuId"));
		waitFor(() -> got.size() == 1);
		Msg m = new Msg(got.get(0).getStringExtra("NOTIFICATION_MESSAGE"));
		assertEquals("我送了你玫瑰，快去看看吧！", m.getBody());
		// The pushed message carries the sender's id as its msgId.
		assertEquals("" + a, m.getMsgId());
		login(b);
		assertEquals("玫瑰,来自甲,刚刚|", rows(giftList(new Intent(app, ACGiftList.class))));
	}

	/** What h received, newest first; what h buys for himself is no gift, on his page nor in the list. */
	@Test
	public void giftList() throws Exception {
		int h = user("丙", 30), x = user("甲", 50), y = user("乙", 50);
		// Each triple is sender, item, receiver. In the third, h buys item 5 with receiver 0,
		// which must not count as a gift.
		for (int[] g : new int[][] { { x, 11, h }, { y, 31, h }, { h, 5, 0 } }) {
			assertEquals(1, api(mobiles.get(g[0]), PASS, "method", "buyAndUseDaoju", "hostId", "" + g[0], "daojuId",
					"" + g[1], "receiverId", "" + g[2]).getInt("code"));
		}
		// size-3 is x's rose. Times are in seconds, so subtracting 3 * 86400 makes its label
		// "3天前".
		JSONObject first = server.gifts.get(server.gifts.size() - 3);
		first.put("time", first.getLong("time") - 3 * 86400);
		login(h);
		ListView lv = giftList(new Intent(app, ACGiftList.class).putExtra("userId", "" + h));
		assertEquals("我的礼物", text((View) lv.getParent(), R.id.topTitle));
		assertEquals("蓝色妖姬,来自乙,刚刚|玫瑰,来自甲,3天前|", rows(lv));
		// Position 2 includes any header rows; the userId assert confirms it reaches x's rose row.
		lv.performItemClick(null, 2, 0);
		Intent open = nextStarted((Activity) lv.getContext());
		assertEquals(ACUserInfo.class.getName(), open.getComponent().getClassName());
		assertEquals("" + x, open.getStringExtra("userId"));
		// someone else's list, as their page opens it: the senders unnamed
		login(x);
		ACUserInfo page = Robolectric.buildActivity(ACUserInfo.class, new Intent().putExtra("userId", "" + h)).setup().get();
		waitFor(() -> "丙".equals(text(page.getWindow().getDecorView(), R.id.nick)));
		// The count is 2, not 3, because h's purchase for himself is excluded.
		assertEquals("2", text(page.getWindow().getDecorView(), R.id.gift_num));
		click(page, R.id.gift_box);
		lv = giftList(nextStarted(page));
		assertEquals("丙的礼物", text((View) lv.getParent(), R.id.topTitle));
		assertEquals("蓝色妖姬,来自某人,刚刚|玫瑰,来自某人,3天前|", rows(lv));
	}

	/** Nick, mobile and honour ask for text; the server takes no empty one, nor a mobile in use. */
	@Test
	public void itemsWithInput() throws Exception {
		// Trying to set an empty nick costs nothing: the balance stays at 700.
		int a = user("甲", 700), b = user("乙", 0);
		login(a);
		ACShop s = open(ACShop.class, null);
		buy(s, "改昵称卡", "");
		assertEquals(700.0, u(a).getDouble("money"), 0);
		buy(s, "改昵称卡", "新甲");
		waitFor(() -> "昵称已改为新甲".equals(toast()));
		assertEquals("新甲", u(a).getString("nick"));
		assertEquals("新甲", Config.user_nick);
		// b's mobile is already registered, so the server refuses it and a keeps his own number.
		buy(s, "改手机卡", mobiles.get(b));
		waitFor(() -> s.getString(R.string.daoju_fail_mobile).equals(toast()));
		assertEquals(mobiles.get(a), u(a).getString("mobile"));
		buy(s, "恢复名誉", "");
		assertEquals(s.getString(R.string.daoju_honour_error), toast());
		buy(s, "恢复名誉", "热心人");
		waitFor(() -> s.getString(R.string.daoju_success_visitant).equals(toast()));
		// The honour item sets grade to 997 both on the server and in Config.
		assertEquals(997, u(a).getInt("grade"));
		assertEquals(997, Config.user_grade);
		assertEquals("热心人", u(a).getJSONObject("extra").getString("honour"));
		// Of the 700 coins, 580 went on the purchases above, leaving 120.
		assertEquals(120.0, u(a).getDouble("money"), 0);
		assertEquals("120.0", money(s));
	}

	/** The sex card flips the sex; the divorce ends the bond on both sides; item 5 goes into config2. */
	@Test
	public void itemsAtOnce() throws Exception {
		int a = user("甲", 330), b = user("乙", 0);
		// Both sides are set before login, so login loads loverId into Config.user_lover_id.
		u(a).put("loverId", b);
		u(b).put("loverId", a);
		login(a);
		assertEquals(b, Config.user_lover_id);
		ACShop s = open(ACShop.class, null);
		buy(s, "改性别卡");
		waitFor(() -> s.getString(R.string.daoju_success_sex).equals(toast()));
		assertFalse(u(a).getBoolean("sex"));
		assertFalse(Config.user_sex);
		buy(s, "离婚证书");
		waitFor(() -> s.getString(R.string.daoju_success_divorce).equals(toast()));
		assertEquals(0, Config.user_lover_id);
		// A zero sum shows both records were cleared, not just a's.
		assertEquals(0, u(a).getInt("loverId") + u(b).getInt("loverId"));
		buy(s, "查看隐藏信息");
		// The three items together use up all 330 coins.
		waitFor(() -> "0.0".equals(money(s)));
		assertEquals(0.0, u(a).getDouble("money"), 0);
		// Re-login reloads user_config, where the last item appears as key "1" with value "true".
		login(a);
		assertEquals("true", Config.user_config.getString("1"));
	}

	/** Gifts with no receiver yet go to ACSearch to pick one; the server refuses (1004) what the coins don't cover. */
	@Test
	public void giftRules() throws Exception {
		int a = user("甲", 230), b = user("乙", 0);
		login(a);
		ACShop s = open(ACShop.class, null);
		buy(s, "赠送金币");
		// 230 coins are below the coin gift's minimum, so only the toast appears and nothing
		// opens.
		assertEquals(s.getString(R.string.daoju_min_money), toast());
		u(a).put("money", 300);
		// Re-login so the app sees the 300 coins put on the server.
		login(a);
		buy(s, "赠送金币");
		Intent pick = nextStarted(s);
		assertEquals(ACSearch.class.getName(), app.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
		// extrasInt is 300 minus the 20-coin price, i.e. 280, the most that can be given.
		assertEquals("true,4,赠送金币,20,280", pick.getBooleanExtra("isDaoju", false) + "," + pick.getIntExtra("id", 0) + ","
				+ pick.getStringExtra("name") + "," + pick.getIntExtra("price", 0) + "," + pick.getIntExtra("extrasInt", 0));
		buy(s, "玫瑰");
		assertEquals(11, nextStarted(s).getIntExtra("id", 0));
		// Opened with no receiver, ACSendGift also sends the user to the search action to pick
		// one.
		ACSendGift g = open(ACSendGift.class, null);
		buy(g, "百合");
		assertEquals("com.belvenor.lbs.acsearch", nextStarted(g).getAction());
		// ACSearch's call for item 4: the coins and the fee go
		String[] give = { "method", "buyAndUseDaoju", "hostId", "" + a, "daojuId", "4", "receiverId", "" + b, "money", "281" };
		// 281 plus the 20 fee is 301, more than 300, so the server answers 1004. At 270 the total
		// is 290, leaving a with 10 while b gets 270.
		assertEquals(1004, api(mobiles.get(a), PASS, give).getInt("code"));
		give[9] = "270";
		assertEquals(1, api(mobiles.get(a), PASS, give).getInt("code"));
		assertEquals(10.0, u(a).getDouble("money"), 0);
		assertEquals(270.0, u(b).getDouble("money"), 0);
		// the shown balance (300) is behind the server's: the server refuses, nothing moves
		ACSendGift to = open(ACSendGift.class, new Intent().putExtra("userId", "" + b).putExtra("nick", "乙"));
		int gifts = server.gifts.size();
		// The server holds 10 coins, too few for this item, so it refuses even though the screen
		// still believes 300.
		buy(to, "蓝色妖姬");
		waitFor(() -> to.getString(R.string.daoju_send_mn_error).equals(toast()));
		assertEquals(10.0, u(a).getDouble("money"), 0);
		assertEquals(gifts, server.gifts.size());
		// Unlike a successful send, a refusal leaves the screen open.
		assertFalse(to.isFinishing());
	}

	@Test
	public void topUp() throws Exception {
		int a = user("甲", 50);
		login(a);
		// The controller is kept so the shop can be paused and resumed around ACPay, as when
		// leaving and returning.
		ActivityController<ACShop> c = Robolectric.buildActivity(ACShop.class).setup();
		ACShop s = c.get();
		click(s, R.id.btnGetMoney);
		Intent pay = nextStarted(s);
		assertEquals(ACPay.class.getName(), pay.getComponent().getClassName());
		c.pause();
		ACPay p = Robolectric.buildActivity(ACPay.class, pay).setup().get();
		// ACPay's content view is read by child index: the status text at 0 and the button at 1.
		ViewGroup root = (ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) root.getChildAt(0)).getText().toString().contains("未付款"));
		((Button) root.getChildAt(1)).performClick();
		assertTrue(p.isFinishing());
		// Resuming refreshes the balance; nothing was paid, so it stays at 50.
		c.resume();
		assertEquals("50.0", money(s));
		assertEquals(50.0, u(a).getDouble("money"), 0);
		// how to gain coins: the help page
		click(s, R.id.btnGainMoney);
		Intent help = nextStarted(s);
		assertEquals(MyWebview.class.getName(), help.getComponent().getClassName());
		// The help page URL is built from Config.domain.
		assertEquals(Config.domain + "/help_game_gain.htm", help.getStringExtra("url"));
	}
}
