/*
 * Exercises the user page (ACUserInfo) and the screens it leads to against the shared test server:
 * fans, who-saw-me, gifts, the lover page and the photo viewer. Tests create users with user(),
 * fill their server records under the server lock, and sign one in. open() then shows a page and
 * waits until it is loaded. Assertions read view text, the intents the page starts, the toasts,
 * and server state such as follow records and view counts. Touch helpers feed MotionEvents and
 * step the main looper by hand where gallery scrolling would otherwise never settle.
 */
package com.belvenor.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvenor.lbs.control.MyWebview;
import com.belvenor.lbs.entity.User;
import com.belvenor.lbs.game.ACSendGift;
import com.belvenor.lbs.util.Utils;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.Png;
import standin.Server;

/** A user's page, fans, who saw me and the photo viewer. */
public class SpaceTest extends AppTest {

	/**
	 * All users share this password, so api calls need only the mobile from the record.
	 */
	private static final String PW = "pw123456";

	@Before
	public void here() {
		// Sets the viewer's own position before each test; the page's distance is computed from
		// it.
		Config.user_lat = 39.9;
		Config.user_lng = 116.4;
	}

	@Test
	public void pageShowsWhatTheServerHolds() throws Exception {
		JSONObject me = user("看客"), host = user("阿兰"), fan = user("粉丝");
		// Server time is in seconds. A birth 25.5 years back shows as "25岁" because only whole
		// years are shown.
		long born = Server.now() - (long) (25.5 * 365.25 * 86400);
		// The server record is changed under the same lock as follows(), since the server's data
		// is shared with the code handling requests.
		synchronized (server) {
			host.put("extra", new JSONObject().put("profession", "教师").put("interest", "爬山").put("nativePlace", "1105")
					.put("address", "朝阳路").put("ch", "101").put("ed", "4").put("he", 168).put("birthday", (double) born)
					.put("mark", "你好"));
			host.put("photos", new JSONArray().put(photo(0xFF00AA00)).put(photo(0xFFAA0000)));
			host.put("cover", server.store(Png.solid(0xFF0000AA), "png")).put("logo", server.store(Png.solid(0xFF00AAAA), "png"));
			host.put("lat", 39.91).put("lng", 116.41).put("posTime", Server.now());
			// One gift from fan to host, so gift_num reads "1".
			server.gifts.add(new JSONObject().put("id", server.nextId()).put("fromId", id(fan)).put("toId", id(host))
					.put("daojuId", 11).put("time", Server.now()));
		}
		// Two followers, hence the fan count "2".
		follow(fan, host);
		follow(me, host);
		signIn(me);
		ACUserInfo a = open(host, false);
		assertEquals("2" + a.getString(R.string.acuserinfo_fans), text(a, R.id.fansNum));
		assertEquals("1", text(a, R.id.gift_num));
		// Expects the distance string built by the same Utils calls, followed by the coordinates
		// to four decimals.
		assertEquals(Utils.getDistanceStr(a, Utils.getDistance(39.9, 116.4, 39.91, 116.41)) + ",39.9100,116.4100",
				text(a, R.id.user_position));
		assertEquals("25岁", text(a, R.id.user_age));
		assertEquals("168厘米", text(a, R.id.user_height));
		assertEquals("开朗", text(a, R.id.nativePlaceCharacter));
		assertEquals("本科", text(a, R.id.nativePlaceEducation));
		assertEquals("朝阳区/朝阳路", text(a, R.id.nativePlaceAddress));
		assertEquals("教师", text(a, R.id.profession));
		assertEquals("爬山", text(a, R.id.interest));
		assertTrue(text(a, R.id.mark).contains("你好"));
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.gallery)).getChildCount());
		// A "loaded" tag on the cover and a background on the logo mark the end of the
		// asynchronous image loads.
		waitFor(() -> "loaded".equals(a.findViewById(R.id.space_cover).getTag()) && a.findViewById(R.id.logo).getBackground() != null);
		// Signing in and opening the page counted one view by me.
		JSONObject seen = whoSaw(host).getJSONObject(0);
		assertEquals(id(me), seen.getInt("userId"));
		assertEquals(1, seen.getInt("times"));

		// an anonymous visitor: the page without being counted, and every private action refused
		Config.user_id = 0;
		ACUserInfo b = open(host, true);
		// The anonymous view is not counted: times stays at 1.
		assertEquals(1, whoSaw(host).getJSONObject(0).getInt("times"));
		for (int v : new int[] { R.id.btnPrivateMsg, R.id.btnGift, R.id.btnAllShuoshuo, R.id.gift_box, R.id.btnUnConcern }) {
			// Resetting before each click makes toast() return only this click's toast.
			ShadowToast.reset();
			click(b, v);
			assertEquals(b.getString(R.string.user_anonymous), toast());
			// Each refused action starts no activity.
			assertNull(nextStarted(b));
		}
		ShadowToast.reset();
		((ViewGroup) b.findViewById(R.id.gallery)).getChildAt(0).findViewById(R.id.pic).performClick();
		assertEquals(b.getString(R.string.user_anonymous), toast());
		// With no userId, ACLovePage still inflates its views; given the host's id, it loads her
		// nick.
		assertTrue(Robolectric.buildActivity(ACLovePage.class).setup().get().findViewById(R.id.hisLogo) != null);
		ACLovePage love = Robolectric.buildActivity(ACLovePage.class,
				new Intent().putExtra("userId", "" + id(host))).setup().get();
		waitFor(() -> "阿兰".equals(text(love, R.id.nick)));
	}

	@Test
	public void followAndUnfollowFromThePage() throws Exception {
		JSONObject me = user("我"), star = user("明星");
		signIn(me);
		// Following oneself gives a teasing toast and stores nothing.
		click(open(me, false), R.id.btnUnConcern);
		assertEquals("噗，不要自恋哦", toast());
		assertFalse(follows(me, me));
		ACUserInfo a = open(star, false);
		Button btn = a.findViewById(R.id.btnUnConcern);
		assertEquals(a.getString(R.string.btn_user_add_concern), btn.getText().toString());
		click(a, R.id.btnUnConcern);
		// The toast is formatted with the followed user's nick. The button label, the local
		// concern list and the server's follow records must then agree.
		waitFor(() -> a.getString(R.string.concern_success, "明星").equals(toast()));
		assertEquals(a.getString(R.string.btn_user_del_concern), btn.getText().toString());
		assertTrue(DataList.inConcernList(id(star)));
		assertTrue(follows(me, star));
		click(a, R.id.btnUnConcern);
		waitFor(() -> a.getString(R.string.concern_del_success, "明星").equals(toast()));
		assertEquals(a.getString(R.string.btn_user_add_concern), btn.getText().toString());
		assertFalse(DataList.inConcernList(id(star)));
		assertFalse(follows(me, star));
	}

	@Test
	public void pageLeadsToMessageGiftStatusesAndCondition() throws Exception {
		JSONObject me = user("我"), her = user("小芳"), poor = user("没礼物");
		synchronized (server) {
			// The gift written here is what lets gift_box open a list for her later, unlike poor.
			her.put("grade", 997);
			server.gifts.add(new JSONObject().put("id", server.nextId()).put("fromId", id(me)).put("toId", id(her))
					.put("daojuId", 11).put("time", Server.now()));
		}
		signIn(me);
		ACUserInfo a = open(her, false);
		click(a, R.id.btnPrivateMsg);
		Intent i = nextStarted(a);
		assertEquals(ACSingleMessage.class.getName(), i.getComponent().getClassName());
		assertEquals("小芳", i.getStringExtra("userNick"));
		assertEquals("" + id(her), i.getStringExtra("userMessageId"));
		click(a, R.id.btnGift);
		i = nextStarted(a);
		assertEquals(ACSendGift.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(i, 0).activityInfo.name);
		assertEquals("" + id(her), i.getStringExtra("userId"));
		assertEquals("小芳", i.getStringExtra("nick"));
		click(a, R.id.btnAllShuoshuo);
		i = nextStarted(a);
		assertEquals(ACShuoshuoList.class.getName(), i.getComponent().getClassName());
		assertEquals("" + id(her), i.getStringExtra("userId"));
		click(a, R.id.gift_box);
		i = nextStarted(a);
		assertEquals(ACGiftList.class.getName(), i.getComponent().getClassName());
		assertEquals("小芳", i.getStringExtra("userNick"));
		click(a, R.id.medal);
		i = nextStarted(a);
		assertEquals(MyWebview.class.getName(), i.getComponent().getClassName());
		assertEquals(Config.domain + "/help_medal.htm", i.getStringExtra("url"));
		click(a, R.id.btnCall);
		// btnCall shows a dialog rather than starting an activity.
		assertTrue(dialog().isShowing());
		ACUserInfo b = open(poor, false);
		click(b, R.id.gift_box);
		assertEquals(b.getString(R.string.ac_userinfo_gift_none), toast());
		assertNull(nextStarted(b));
		// Her wanted-partner conditions are set through her own api call; the page fetches them
		// when btnUserCondition is tapped.
		assertEquals(1, api(mobile(her), PW, "method", "setUserWant", "hostId", "" + id(her), "se", "false",
				"ag", "20,30", "he", "160,175", "ad", "1105", "ch", "101", "ed", "4").getInt("code"));
		click(a, R.id.btnUserCondition);
		waitFor(() -> "性别：女".equals(text(a, R.id.fr_sex)));
		// The condition panel replaces the base panel.
		assertEquals(View.VISIBLE, a.findViewById(R.id.page_condition).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.page_base).getVisibility());
		assertEquals("年龄：20-30岁", text(a, R.id.fr_age));
		assertEquals("身高：160-175厘米", text(a, R.id.fr_height));
		assertEquals("地区：朝阳区", text(a, R.id.fr_section));
		assertEquals("性格：开朗", text(a, R.id.fr_character));
		assertEquals("学历：本科", text(a, R.id.fr_education));
	}

	@Test
	public void photosOpenPageAndSave() throws Exception {
		JSONObject me = user("我"), host = user("相册");
		synchronized (server) {
			host.put("photos", new JSONArray().put(photo(0xFF00AA00)).put(photo(0xFFAA0000)));
		}
		signIn(me);
		ACUserInfo a = open(host, false);
		View second = ((ViewGroup) a.findViewById(R.id.gallery)).getChildAt(1);
		// The second photo must finish loading before the tap opens the viewer.
		waitFor(() -> "loaded".equals(second.getTag()));
		second.findViewById(R.id.pic).performClick();
		Intent i = nextStarted(a);
		assertEquals(1, i.getIntExtra("position", -1));
		JSONArray photos = host.getJSONArray("photos");
		assertEquals(photos.getJSONObject(1).getString("url"), i.getStringArrayExtra("photos")[1]);

		ACTouchGallery g = Robolectric.buildActivity(ACTouchGallery.class, i).setup().get();
		idleFor(500);
		// Page index is 1-based, so position 1 shows "2".
		assertEquals("2", text(g, R.id.page_index));
		assertEquals("/2", text(g, R.id.page_count));
		swipeLeft(g.findViewById(R.id.gallery));
		assertEquals("1", text(g, R.id.page_index));
		// the photo shows before it is saved
		View gv = g.findViewById(R.id.gallery);
		// Waits for the selected photo's bitmap to be decoded.
		waitFor(() -> ((BitmapDrawable) ((ImageView) ((AdapterView<?>) gv).getSelectedView()).getDrawable()).getBitmap() != null);
		// two fingers spread by 100 px enlarge the photo in view
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		// The second pointer needs its own id, or the event would carry two copies of pointer 0.
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pc[0].x = 200;
		pc[1].x = 300;
		// ACTION_POINTER_DOWN | (1 << 8) says pointer index 1 went down, since the pointer index
		// sits in the action bits from 8 upward. The pointers start 100 px apart; the move widens
		// that to 200 px.
		gv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		pc[1].x = 400;
		gv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		// A width over 480 shows the photo was enlarged by the pinch.
		assertTrue(((AdapterView<?>) gv).getSelectedView().getLayoutParams().width > 480);
		click(g, R.id.photo_list_save);
		// Formatting the save-path message with an empty argument gives the prefix length; the
		// rest of the toast is the saved file's path.
		String name = photos.getJSONObject(0).getString("url"), path = toast().substring(g.getString(R.string.ac_gallery_save_path, "").length());
		// The file keeps the URL's last segment as its name under WRU/WRUSaved, and must not be
		// empty.
		assertTrue(path, path.endsWith("/WRU/WRUSaved/" + name.substring(name.lastIndexOf('/') + 1)));
		assertTrue(new File(path).length() > 0);
	}

	@Test
	public void fansAndWhoSawMeArePaged() throws Exception {
		JSONObject host = user("主人");
		JSONObject[] others = new JSONObject[25];
		for (int k = 0; k < others.length; k++) {
			others[k] = user("访客" + k);
			follow(others[k], host);
			// Each of the 25 follows the host and views the host's page once.
			api(mobile(others[k]), PW, "method", "getUserSpace", "userId", "" + id(host));
		}
		// others[0] views a second time, becoming the latest viewer with 2 views.
		api(mobile(others[0]), PW, "method", "getUserSpace", "userId", "" + id(host));
		signIn(host);
		Intent in = new Intent().putExtra("userId", "" + id(host));
		for (Activity a : new Activity[] { Robolectric.buildActivity(ACFans.class, in).setup().get(),
				Robolectric.buildActivity(ACWhoSeeMe.class, in).setup().get() }) {
			GridView grid = a.findViewById(R.id.gvFans);
			// A page holds 24 of the 25, so the footer with the more button is visible.
			waitFor(() -> grid.getAdapter().getCount() == 24);
			assertEquals(View.VISIBLE, a.findViewById(R.id.footer).getVisibility());
			View cell = grid.getAdapter().getView(0, null, grid);
			boolean fans = a instanceof ACFans;
			// Fans list the newest follower first, 访客24. Who-saw lists the latest viewer first,
			// 访客0, with "2次".
			assertEquals(fans ? "访客24" : "访客0", ((TextView) cell.findViewById(R.id.nick)).getText().toString());
			if (!fans) {
				assertEquals("2次", ((TextView) cell.findViewById(R.id.relation)).getText().toString());
			}
			click(a, R.id.btnMore);
			waitFor(() -> grid.getAdapter().getCount() == 25);
			// After the 25th loads nothing is left, so the footer hides.
			assertEquals(View.GONE, a.findViewById(R.id.footer).getVisibility());
			grid.performItemClick(cell, 24, 0);
			Intent i = nextStarted(a);
			assertEquals(ACUserInfo.class.getName(), i.getComponent().getClassName());
			// Position 24 is the last cell. For fans that is the oldest follower, others[0]. For
			// who-saw it is others[1], since others[0] moved to the front.
			assertEquals("" + id(fans ? others[0] : others[1]), i.getStringExtra("userId"));
		}
	}

	@Test
	public void positionIsHiddenFromStrangersAndLoverReplacesTheCondition() throws Exception {
		JSONObject me = user("我"), shy = user("害羞"), lover = user("恋人");
		synchronized (server) {
			// ih hides the position from strangers. A loverId shows btnLover in place of
			// btnUserCondition.
			shy.put("ih", true).put("lat", 39.91).put("lng", 116.41).put("posTime", Server.now()).put("loverId", id(lover));
		}
		signIn(me);
		ACUserInfo a = open(shy, false);
		assertTrue(text(a, R.id.user_position).endsWith("," + a.getString(R.string.user_hide_address)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnLover).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btnUserCondition).getVisibility());
		User u = new User();
		u.setUserId(id(shy));
		DataList.mMyConcernUsers.add(u);
		Config.user_grade = 999;
		// Once the viewer follows shy and has grade 999, a freshly opened page shows the
		// coordinates and her mobile.
		assertTrue(text(open(shy, false), R.id.user_position).endsWith(",39.9100,116.4100," + mobile(shy)));
		// btnLover loads the lover into the same page. The lover has no position, so the text is
		// the unknown-position string plus his mobile.
		click(a, R.id.btnLover);
		waitFor(() -> "恋人".equals(text(a, R.id.nick)));
		assertEquals(a.getString(R.string.user_position_unkown) + "," + mobile(lover), text(a, R.id.user_position));
	}

	// ---- helpers ----

	private static void swipeLeft(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		// Each pair is an action and an x coordinate: the finger moves from 280 to 60 at y 200,
		// one event every 10 ms.
		int[][] steps = { { MotionEvent.ACTION_DOWN, 280 }, { MotionEvent.ACTION_MOVE, 220 }, { MotionEvent.ACTION_MOVE, 120 },
				{ MotionEvent.ACTION_UP, 60 } };
		for (int k = 0; k < steps.length; k++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, steps[k][0], steps[k][1], 200, 0));
		}
		// the gallery's scroll posts itself again at once, so the clock is moved on by hand until it has run
		for (int k = 0; k < 100; k++) {
			// 100 steps of 5 ms give the scroll 500 ms of clock, one task per step.
			ShadowSystemClock.advanceBy(Duration.ofMillis(5));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		idleFor(500);
	}

	private static ACUserInfo open(JSONObject u, boolean anonymous) {
		Intent i = new Intent().putExtra("userId", "" + id(u));
		if (anonymous) {
			i.putExtra(ACUserInfo.ANONYMOUS_USER, true);
		}
		ACUserInfo a = Robolectric.buildActivity(ACUserInfo.class, i).setup().get();
		// The back button gets its listener only once the page has loaded, so this is the
		// readiness signal.
		waitFor(() -> a.findViewById(R.id.btnBack).hasOnClickListeners());
		assertEquals(u.optString("nick"), text(a, R.id.nick));
		// Clears toasts raised while loading, so callers see only their own.
		ShadowToast.reset();
		return a;
	}

	private static JSONObject user(String nick) throws Exception {
		return server.user(newUser(mobile(), nick, PW));
	}

	private static void signIn(JSONObject u) throws Exception {
		signIn(mobile(u), PW);
	}

	private static JSONObject photo(int color) throws Exception {
		// A photo record pairs a fresh id with the URL of the stored image.
		return new JSONObject().put("id", server.nextId()).put("url", server.store(Png.solid(color), "png"));
	}

	private static void follow(JSONObject fan, JSONObject host) throws Exception {
		// Follows through the api as the fan, and fails unless the server answers code 1.
		assertEquals(1, api(mobile(fan), PW, "method", "addConcern", "hostId", "" + id(fan), "concernedUserId", "" + id(host))
				.getInt("code"));
	}

	private static boolean follows(JSONObject fan, JSONObject host) {
		// Same lock the tests take when writing the server's records.
		synchronized (server) {
			for (JSONObject f : server.follows) {
				if (f.optInt("userId") == id(fan) && f.optInt("hostId") == id(host)) {
					return true;
				}
			}
		}
		return false;
	}

	private static JSONArray whoSaw(JSONObject host) throws Exception {
		// Reads only the first page of 24, which is enough for the single-viewer checks here.
		return api(mobile(host), PW, "method", "getWhoSeeMe", "hostId", "" + id(host), "pageSize", "24",
				"pageIndex", "1").getJSONObject("result").getJSONArray("list");
	}

	private static int id(JSONObject u) {
		// optInt yields 0 when a record has no userId.
		return u.optInt("userId");
	}

	private static String mobile(JSONObject u) {
		return u.optString("mobile");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
