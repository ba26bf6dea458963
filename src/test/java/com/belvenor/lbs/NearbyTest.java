/*
 * Robolectric tests of the nearby list and map, the one-user map, search, recommendations and the
 * location service. Every user is placed by calling updateLocation as that user, so the server
 * computes all distances from stored positions. me() also puts the position into Config. tab()
 * builds a tab's screen from the intent ACMap's TabHost keeps. cells() reads the list three cells
 * per row, and tapMap()/popup() turn a coordinate into a tap and read the bubble it opens.
 */
package com.belvenor.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.RouteOverlay;
import com.belvenor.lbs.entity.User;
import com.belvenor.lbs.message.WRUService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

import standin.Server;

public class NearbyTest extends AppTest {
	/**
	 * Shared by every created user, so api() and signIn() can act as any of them.
	 */
	private static final String PW = "pass1234";

	/** A new user whose own call reports him at lat/lng; answers his mobile. */
	private static String placed(String nick, boolean male, double lat, double lng) throws Exception {
		String mobile = mobile();
		newUser(mobile, nick, PW, male);
		// Sent as that user, so each position is stored the way the app itself would store it.
		api(mobile, PW, "method", "updateLocation", "lat", "" + lat, "lng", "" + lng);
		return mobile;
	}

	private static JSONObject user(String mobile) {
		return server.userByMobile(mobile);
	}

	private static int id(String mobile) {
		// optInt returns 0 when the user has no userId.
		return user(mobile).optInt("userId");
	}

	/** Signs in as a new user at lat/lng, where the location service has put Config too. */
	private static String me(double lat, double lng) throws Exception {
		String m = placed("我", true, lat, lng);
		signIn(m, PW);
		Config.user_lat = lat;
		Config.user_lng = lng;
		return m;
	}

	/** The nicks (or the distances) the grid list shows, cell by cell. */
	private static List<String> cells(ListView lv, boolean nicks) {
		// The list wraps its adapter for header and footer views. Rows come from the inner adapter
		// so those views are not counted.
		ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		int[] items = { R.id.item0, R.id.item1, R.id.item2 };
		int[] texts = nicks ? new int[] { R.id.daoju_name0, R.id.daoju_name1, R.id.daoju_name2 }
				: new int[] { R.id.daoju_score0, R.id.daoju_score1, R.id.daoju_score2 };
		List<String> r = new ArrayList<String>();
		for (int p = 0; p < a.getCount(); p++) {
			View row = a.getView(p, null, lv);
			for (int i = 0; i < 3; i++) {
				// Each row has three cell slots, and unused slots in the last row are not visible,
				// so only visible ones are read.
				if (row.findViewById(items[i]).getVisibility() == View.VISIBLE) {
					r.add(((TextView) row.findViewById(texts[i])).getText().toString());
				}
			}
		}
		return r;
	}

	/** The current tab's screen, started from its intent (Robolectric's TabHost keeps the intents, runs no tab). */
	private static <T extends Activity> T tab(ACMap map, Class<T> c) {
		Intent it = shadowOf(shadowOf(map.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		assertEquals(c.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(c, it).setup().get();
	}

	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are the same instant, so every event looks like a fresh,
		// instant touch.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A tap on the map where the point is (a marker stands on it). */
	private static void tapMap(MapView map, double lat, double lng) {
		// GeoPoint takes microdegrees, e.g. 31.001 becomes 31001000, before toPixels maps it to
		// the screen.
		android.graphics.Point p = map.toPixels(new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6)));
		// Lands 2 pixels above the point, on the marker drawn there.
		touch(map, MotionEvent.ACTION_DOWN, p.x, p.y - 2);
		touch(map, MotionEvent.ACTION_UP, p.x, p.y - 2);
	}

	private static String popup(MapView map, int id) {
		View pop = map.findViewById(R.id.map_bubbleTitle);
		// The bubble counts as shown only when the title's grandparent is visible. Otherwise null
		// is returned, whatever the text views hold.
		return ((View) pop.getParent().getParent()).getVisibility() != View.VISIBLE ? null
				: ((TextView) map.findViewById(id)).getText().toString();
	}

	private static Location at(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Wall and elapsed time are set to now, so the fix is not stale when simulated.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void nearbyListNearestFirstPagedFilteredOpensProfile() throws Exception {
		me(31.0, 121.0);
		String nearest = placed("近1", false, 31.001, 121.0);
		for (int i = 2; i <= 16; i++) {
			// Users step north by 0.001 degrees, about 111 m each. Even i are male and odd i
			// female, so 近1 is female and the nearest.
			placed("近" + i, i % 2 == 0, 31.0 + i * 0.001, 121.0);
		}
		ACMap map = Robolectric.buildActivity(ACMap.class).setup().get();
		ACMapList a = tab(map, ACMapList.class);
		ListView lv = a.findViewById(R.id.list_page);
		// The first page holds 15 users and 近16 comes only with the next page. 近1 at about 111 m
		// is shown as 距离110米.
		waitFor(() -> cells(lv, true).size() == 15);
		List<String> names = cells(lv, true);
		assertEquals("近1", names.get(0));
		assertEquals("近15", names.get(14));
		assertEquals("距离110米", cells(lv, false).get(0));
		assertEquals("1公里内的人", ((TextView) map.findViewById(R.id.topTitle)).getText().toString());

		// scrolled to the bottom: the next page comes
		lv.setSelection(lv.getCount() - 1);
		// Lets the scroll callback run before waiting for the next page's request.
		idleFor(300);
		waitFor(() -> cells(lv, true).size() > 15);
		assertEquals("近16", cells(lv, true).get(15));

		// the menu's filter: women only
		click(map, R.id.btnSetting);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.find_btn_wan).performClick();
		// Only odd-numbered, female users remain, so 近3 follows 近1.
		waitFor(() -> cells(lv, true).get(1).equals("近3"));
		assertEquals("近1", cells(lv, true).get(0));

		// a tap on a face opens his profile
		lv.setSelection(0);
		idleFor(10);
		// The row at child index 1 holds 近1 in its first cell, so its face opens the nearest
		// user's profile.
		View row = lv.getChildAt(1);
		row.findViewById(R.id.daoju_logo0).performClick();
		idleFor(300);
		Intent it = started();
		assertEquals(ACUserInfo.class.getName(), it.getComponent().getClassName());
		assertEquals("" + id(nearest), it.getExtras().getString("userId"));
	}

	@Test
	public void nearbyMapFollowsTheSlider() throws Exception {
		me(25.0, 110.0);
		// 0.045 degrees is about 5 km and 0.46 degrees about 51 km. The default 10 km range puts
		// only the first on the map.
		placed("五公里", true, 25.045, 110.0);
		placed("五十公里", false, 25.46, 110.0);
		ACMap map = Robolectric.buildActivity(ACMap.class).setup().get();
		click(map, R.id.tab1);
		ACMapGrid a = tab(map, ACMapGrid.class);
		MapView mv = a.findViewById(R.id.mapview);
		waitFor(() -> !mv.getOverlays().isEmpty());
		TextView title = map.findViewById(R.id.topTitle);
		assertEquals("10公里内的人", title.getText().toString());
		tapMap(mv, 25.045, 110.0);
		assertEquals("五公里", popup(mv, R.id.map_bubbleTitle));
		tapMap(mv, 25.46, 110.0);
		// No marker stands at the far user's point, so the tap opens no bubble.
		assertEquals(null, popup(mv, R.id.map_bubbleTitle));

		// the slider to its end: the whole world
		SeekBar bar = a.findViewById(R.id.seekBar1);
		bar.setProgress(100);
		// The range is applied only when the drag ends, so the test calls onStopTrackingTouch
		// itself.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals("显示世界范围的人，10秒内刷新地图", toast());
		waitFor(() -> "全世界的人".equals(title.getText().toString()));
		waitFor(() -> {
			// Tapped again on each wait because the markers arrive only with a later refresh.
			tapMap(mv, 25.46, 110.0);
			return "五十公里".equals(popup(mv, R.id.map_bubbleTitle));
		});
		assertEquals("50公里", popup(mv, R.id.map_bubbleText));
	}

	@Test
	public void oneUserOnTheMapAskedWhereHeIs() throws Exception {
		String me = me(22.5, 114.0);
		String he = placed("阿远", true, 22.51, 114.0);
		synchronized (server) {
			// Follows are added both ways under the server's lock, so the server treats them as
			// following each other.
			server.follows.add(new JSONObject().put("userId", id(me)).put("hostId", id(he)).put("time", Server.now()));
			server.follows.add(new JSONObject().put("userId", id(he)).put("hostId", id(me)).put("time", Server.now()));
		}
		User u = new User();
		u.setUserId(id(he));
		u.setNick("阿远");
		u.setMobile(he);
		u.setRelation(User.RELATION_CONCERN_FANS);
		u.setLat(22.51);
		u.setLon(114.0);
		u.setDistance("1公里");
		// The map screen finds him in the local followed list, so he is added there with his
		// position.
		DataList.mMyConcernUsers.add(u);
		// Push answers -1, meaning not delivered, which makes the app fall back to an SMS.
		List<Map<String, String>> pushed = record(server.push, "chat1v1", q -> Server.answer(-1, null));

		ACMap1V1 a = Robolectric.buildActivity(ACMap1V1.class, new Intent().putExtra("userId", "" + id(he))).setup().get();
		MapView mv = a.findViewById(R.id.mapview);
		tapMap(mv, 22.51, 114.0);
		assertEquals("阿远", popup(mv, R.id.map_bubbleTitle));
		// The bubble's button starts his profile with his id.
		mv.findViewById(R.id.map_bubblebtn).performClick();
		assertEquals("" + id(he), started().getStringExtra("userId"));
		// "where are you" goes by push; -1 (not delivered): an SMS asks him instead
		waitFor(() -> pushed.size() == 1);
		assertEquals("" + id(he), pushed.get(0).get("toUser"));
		assertEquals("" + id(me), pushed.get(0).get("fromUser"));
		// The ask is sent as WRU1 in the message body.
		assertTrue(pushed.get(0).get("body").endsWith(";msg_body:WRU1"));
		waitFor(() -> a.getString(R.string.acmap_sms_send_fail_3).equals(toast()));
		ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(he, sms.getDestinationAddress());
		assertEquals(a.getString(R.string.acmap_sms_send, Config.user_nick), sms.getText());

		// the route between us
		click(a, R.id.btnRoute);
		assertTrue(mv.getOverlays().get(mv.getOverlays().size() - 1) instanceof RouteOverlay);
		click(a, R.id.btnRoute);
		assertEquals("已关闭路线功能", toast());
		assertTrue(mv.getOverlays().stream().noneMatch(o -> o instanceof RouteOverlay));

		// he answers (WRU2, "1207"): his new position comes from the server
		api(he, PW, "method", "updateLocation", "lat", "22.52", "lng", "114.0");
		// The broadcast makes the screen fetch his position again. tip3's colour change signals
		// the fetch has arrived.
		a.sendBroadcast(new Intent("1207"));
		TextView tip3 = a.findViewById(R.id.tip3);
		waitFor(() -> tip3.getCurrentTextColor() == a.getResources().getColor(R.drawable.btnFontColorOn));
		tapMap(mv, 22.52, 114.0);
		assertEquals("2公里", popup(mv, R.id.map_bubbleText));
		// only who follows him sees where he is
		String stranger = placed("路人", true, 22.5, 114.0);
		// The stranger follows nobody, so the server returns an empty result for him.
		assertEquals(0, api(stranger, PW, "method", "getMyMapConcernById", "userId", "" + id(he)).getJSONArray("result").length());
	}

	@Test
	public void searchByMobileOrNickElseInvite() throws Exception {
		me(28.2, 112.9);
		String him = placed("寻人甲", false, 28.2, 112.95);
		ACSearch a = Robolectric.buildActivity(ACSearch.class).setup().get();
		EditText key = a.findViewById(R.id.mobile);
		ListView lv = a.findViewById(R.id.lvSearch);
		// Six digits are too few for a mobile search (at least 7), and one character is too few
		// for a nick search (at least 2).
		key.setText("137101");
		click(a, R.id.btnSearch);
		assertEquals("手机号至少要输入7位", toast());
		key.setText("寻");
		click(a, R.id.btnSearch);
		assertEquals("昵称至少要输入2个字", toast());
		// Found by full mobile and by part of the nick. 0.05 degrees of longitude at 28.2 degrees
		// north is about 4.9 km, shown as 4公里.
		for (String k : new String[] { him, "人甲" }) {
			key.setText(k);
			click(a, R.id.btnSearch);
			waitFor(() -> lv.getAdapter().getCount() == 1);
			View row = lv.getAdapter().getView(0, null, lv);
			assertEquals("寻人甲", ((TextView) row.findViewById(R.id.nick)).getText().toString());
			assertEquals("4公里", ((TextView) row.findViewById(R.id.position)).getText().toString());
			row.findViewById(R.id.popo).performClick();
			assertEquals("" + id(him), started().getExtras().getString("userId"));
		}
		key.setText("13710109999");
		// An unknown mobile leads to the no-result dialog, whose confirm starts an SMS intent to
		// that number.
		click(a, R.id.btnSearch);
		// the answer's dialog, after the loading one
		waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.title) != null);
		android.app.Dialog d = dialog();
		assertEquals(a.getString(R.string.acconcern_search_noresult), ((TextView) d.findViewById(R.id.title)).getText().toString());
		d.findViewById(R.id.btnOk).performClick();
		Intent sms = started();
		assertEquals("smsto:13710109999", sms.getDataString());
	}

	@Test
	public void recommendedAndFollowedFromTheList() throws Exception {
		String me = me(26.0, 119.3);
		String her = placed("推荐她", false, 26.1, 119.3);
		placed("推荐他", true, 26.05, 119.3);
		placed("远方她", false, 29.0, 119.3);
		ACSearch a = Robolectric.buildActivity(ACSearch.class).setup().get();
		ListView lv = a.findViewById(R.id.lvSearch);
		click(a, R.id.btnRecommend);
		waitFor(() -> lv.getAdapter().getCount() > 0);
		List<String> nicks = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			nicks.add(((User) lv.getAdapter().getItem(i)).getNick());
		}
		// Only the nearby woman is recommended to this male user: neither the man nor the woman
		// about 330 km away is listed.
		assertTrue(nicks.toString(), nicks.contains("推荐她") && !nicks.contains("推荐他") && !nicks.contains("远方她"));

		View row = lv.getAdapter().getView(nicks.indexOf("推荐她"), null, lv);
		row.findViewById(R.id.btnView).performClick();
		// The follow button hides at once, before the server confirms with the toast.
		assertEquals(View.GONE, row.findViewById(R.id.btnView).getVisibility());
		waitFor(() -> a.getString(R.string.concern_success, "推荐她").equals(toast()));
		synchronized (server) {
			assertTrue(server.follows.stream().anyMatch(f -> f.optInt("userId") == id(me) && f.optInt("hostId") == id(her)));
		}
		// A new follow goes to the front of the local followed list.
		assertEquals("推荐她", DataList.mMyConcernUsers.get(0).getNick());
	}

	@Test
	public void myPositionMovesTheServersDistances() throws Exception {
		String me = me(0, 0);
		// A position of 0,0 is not stored on the server.
		assertTrue("0,0 is no position", !user(me).has("lat"));
		placed("甲地", true, 35.0, 105.0);
		placed("乙地", true, 35.5, 105.0);
		Context app = RuntimeEnvironment.getApplication();
		ServiceController<WRUService> service = Robolectric.buildService(WRUService.class).create();
		((APP) app).mServiceConnection.onServiceConnected(new ComponentName(app, WRUService.class), service.get().onBind(new Intent()));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The fix must reach Config at once and, once the list loads, the server too.
		shadowOf(lm).simulateLocation(at(34.99, 105.0));
		idleFor(10);
		assertEquals(34.99, Config.user_lat, 1e-9);

		ACMapList a = Robolectric.buildActivity(ACMapList.class).setup().get();
		ListView lv = a.findViewById(R.id.list_page);
		// From 34.99, 甲地 at about 1.1 km is nearest, ahead of 乙地 at about 57 km.
		waitFor(() -> !cells(lv, true).isEmpty() && cells(lv, true).get(0).equals("甲地"));
		assertEquals(34.99, user(me).getDouble("lat"), 1e-9);

		idleFor(30000);
		// The clock is advanced 30 seconds before the second fix is simulated.
		shadowOf(lm).simulateLocation(at(35.49, 105.0));
		idleFor(10);
		assertEquals(35.49, Config.user_lat, 1e-9);
		// pulled down: the list comes again from the new position
		touch(lv, MotionEvent.ACTION_DOWN, 50, 10);
		touch(lv, MotionEvent.ACTION_MOVE, 50, 10);
		touch(lv, MotionEvent.ACTION_MOVE, 50, 200);
		touch(lv, MotionEvent.ACTION_UP, 50, 200);
		waitFor(() -> cells(lv, true).get(0).equals("乙地"));
		// From 35.49, 乙地 is about 1.1 km away and shown as 距离1公里.
		assertEquals("距离1公里", cells(lv, false).get(0));
		assertEquals(35.49, user(me).getDouble("lat"), 1e-9);
		service.destroy();
	}

	@Test
	public void whereAreYouIsAnsweredWithMyPosition() throws Exception {
		String me = me(40.0, 116.0);
		RuntimeEnvironment.getApplication().getSharedPreferences("client_preferences", Context.MODE_PRIVATE).edit().putString("name", "" + id(me)).commit();
		// Differs from the 40.0 on the server, so the check below proves the service reports
		// Config's position.
		Config.user_lat = 40.1;
		List<Map<String, String>> pushed = record(server.push, "chat1v1", q -> Server.answer(1, null));
		Intent ask = new Intent(RuntimeEnvironment.getApplication(), WRUService.class).putExtra("action", 100).putExtra("fromUser", "7");
		// Action 100 with fromUser "7" is a where-are-you request. The service stores my position
		// on the server and pushes WRU2 back to user 7.
		Robolectric.buildService(WRUService.class, ask).create().startCommand(0, 1);
		waitFor(() -> pushed.size() == 1);
		assertEquals(40.1, user(me).getDouble("lat"), 1e-9);
		assertEquals("7", pushed.get(0).get("toUser"));
		assertTrue(pushed.get(0).get("body").endsWith(";msg_body:WRU2"));
	}
}
