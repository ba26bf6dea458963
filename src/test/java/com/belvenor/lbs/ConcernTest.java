/*
 * Robolectric tests of the ACConcern screen against the in-process server. Helpers create users,
 * follows, posts and comments either directly in the server's lists or through its web API; the
 * tests then open the activity and read what its lists show. rows forces a layout so list children
 * exist, and row text is read by view id. Private fields of the activity are reached by
 * reflection, and waitFor drives the main looper until server answers arrive. The server is shared
 * across tests, so some assertions allow for other tests' users and posts.
 */
package com.belvenor.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.belvenor.lbs.control.MyListView;
import com.belvenor.lbs.control.MyViewGroup;
import com.belvenor.lbs.entity.Pics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The first tab (ACConcern): people I follow, recommendations, events, talk and picture lists, ranking. */
public class ConcernTest extends AppTest {

	/** A new user on the server: {id, mobile, password}. */
	static String[] user(String nick) throws Exception {
		// Defaults to a male user.
		return user(nick, true);
	}

	static String[] user(String nick, boolean male) throws Exception {
		// The password is derived from the mobile, so each user gets a distinct one. The array
		// holds id, mobile and password in that order, and every other helper indexes it that way.
		String mobile = mobile(), password = "pw" + mobile;
		return new String[] { "" + newUser(mobile, nick, password, male), mobile, password };
	}

	/** The user reports a position (a call carrying lat/lng). */
	static void at(String[] who, double lat, double lng) throws Exception {
		// The search answer is dropped; the call is made only for the position it carries.
		api(who[1], who[2], "method", "searchUserByDistance", "hostId", who[0], "lat", "" + lat, "lng", "" + lng, "distance", "1");
	}

	static JSONObject onServer(String[] who) {
		// Returns the server's own JSONObject for the user, so a put on it changes what the server
		// answers later.
		return server.users.get(Integer.parseInt(who[0]));
	}

	static boolean follows(String[] who, String[] whom) throws Exception {
		// Reads under the server's monitor, the same lock that post and comment take when they add
		// to its lists.
		synchronized (server) {
			for (JSONObject f : server.follows) {
				if (f.getInt("userId") == Integer.parseInt(who[0]) && f.getInt("hostId") == Integer.parseInt(whom[0])) {
					return true;
				}
			}
			return false;
		}
	}

	static int follow(String[] who, String[] whom) throws Exception {
		// Answers the server's code; the tests expect 1 for a new follow.
		return api(who[1], who[2], "method", "addConcern", "hostId", who[0], "concernedUserId", whom[0]).getInt("code");
	}

	static ACConcern open() {
		ACConcern a = Robolectric.buildActivity(ACConcern.class).setup().get();
		// Polls the activity's private mIsBusy flag until its first load has finished.
		waitFor(() -> !(Boolean) field(a, "mIsBusy"));
		return a;
	}

	static Object field(Object o, String name) {
		try {
			// getDeclaredField looks only at the object's own class, so inherited fields are not
			// found. Any failure becomes an AssertionError.
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The rows a list shows now (headers and footers left out). */
	static View[] rows(ListView lv) {
		// Measuring and laying out at 480x4000 makes the list create its child views; the tall
		// height is meant to fit every row, since only visible rows exist as children.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		// Children are counted from the first visible position, so adding the header count skips
		// the header rows.
		View[] r = new View[lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount()];
		for (int i = 0; i < r.length; i++) {
			r[i] = lv.getChildAt(lv.getHeaderViewsCount() + i - lv.getFirstVisiblePosition());
		}
		return r;
	}

	/** The row showing that nick. */
	static View row(ListView lv, String nick) {
		return row(lv, R.id.nick, nick);
	}

	/** The row whose view id shows that text, or null. */
	static View row(ListView lv, int id, String text) {
		for (View r : rows(lv)) {
			// text fails on a row without that view id, so this works only on lists whose rows all
			// have it.
			if (text(r, id).equals(text)) {
				return r;
			}
		}
		return null;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A post of the user's, as the posts part of the server keeps it. */
	static int post(String[] who, String body, String channel, String... pics) throws Exception {
		synchronized (server) {
			// The post goes straight into the server's list with a fresh id, position 0,0, zero
			// like and hate counts, not hidden, and the given picture references.
			int id = server.nextId();
			server.posts.add(new JSONObject().put("id", id).put("userId", Integer.parseInt(who[0])).put("body", body)
					.put("channel", channel).put("pics", new JSONArray(java.util.Arrays.asList(pics))).put("lat", 0.0)
					.put("lng", 0.0).put("time", standin.Server.now()).put("hidden", false).put("like", 0).put("hate", 0));
			return id;
		}
	}

	static void comment(String[] who, int postId, String body) throws Exception {
		synchronized (server) {
			// The comment is added under the same lock, with a fresh id and the server's current
			// time.
			server.comments.add(new JSONObject().put("id", server.nextId()).put("postId", postId)
					.put("userId", Integer.parseInt(who[0])).put("toUserId", 0).put("body", body).put("time", standin.Server.now()));
		}
	}

	/** The list scrolled to its last row comes to rest there. */
	static void toBottom(ListView lv) throws Exception {
		rows(lv);
		// Reaches AbsListView's private field holding the list's scroll listener and tells it
		// scrolling has stopped; calling rows first gives the listener laid-out rows to look at.
		java.lang.reflect.Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((AbsListView.OnScrollListener) f.get(lv)).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The ids of the posts the picture wall shows. */
	static java.util.Set<Integer> cells(PagePicsList wall) {
		java.util.Set<Integer> r = new java.util.HashSet<Integer>();
		// The wall is a container of columns whose cells each carry a Pics tag on pic_item; the
		// set gathers their ids across all columns.
		ViewGroup columns = (ViewGroup) wall.findViewById(R.id.pics_list_contact);
		for (int c = 0; c < columns.getChildCount(); c++) {
			ViewGroup column = (ViewGroup) columns.getChildAt(c);
			for (int i = 0; i < column.getChildCount(); i++) {
				r.add(((Pics) column.getChildAt(i).findViewById(R.id.pic_item).getTag()).getPicId());
			}
		}
		return r;
	}

	static View cell(PagePicsList wall, int id) {
		// findViewWithTag calls equals on this matcher with each view's tag, so it finds the view
		// tagged with the Pics of that id.
		return wall.findViewWithTag(new Object() {
			@Override
			public boolean equals(Object o) {
				return o instanceof Pics && ((Pics) o).getPicId() == id;
			}
		});
	}

	/** A frame drawn after ms: scrolls and flips that run while the screen draws move on. */
	static void frame(android.app.Activity a, long ms) {
		// Drawing the decor view into a bitmap runs a draw pass, which advances animations driven
		// from drawing; the idles before and after let delayed messages run.
		idleFor(ms);
		View d = a.getWindow().getDecorView();
		d.draw(new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888)));
		idleFor(10);
	}

	/** A finger pulling the list down from its top and letting go. */
	static void pull(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		// A down and a first move at y 10, then a move and an up at y 300: a 290 pixel pull
		// downward at x 100, all stamped with the same time.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 10 },
				{ MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } }) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		}
	}

	@Test
	public void myFollows() throws Exception {
		String[] me = user("我"), a = user("甲"), b = user("乙");
		// me and a follow each other; b neither follows anyone nor is followed yet.
		assertEquals(1, follow(me, a));
		assertEquals(1, follow(a, me));
		int said = post(a, "今天天气好", "0");
		signIn(me[1], me[2]);
		ACConcern ac = open();
		MyListView lv = (MyListView) ac.findViewById(R.id.lvMyConcern);
		View[] rows = rows(lv);
		// Only a is listed, and the tip shows the count of 1 against a limit of 50.
		assertEquals(1, rows.length);
		assertEquals("甲", text(rows[0], R.id.nick));
		assertEquals("今天天气好", text(rows[0], R.id.info));
		assertEquals("已关注1人，上限50人", ((TextView) ac.findViewById(R.id.tip)).getText().toString());

		// a follow made elsewhere shows after a pull
		assertEquals(1, follow(me, b));
		// b was followed through the API after the screen loaded, so only a pull refresh can show
		// b, which is expected above a.
		pull(lv);
		waitFor(() -> rows(lv).length == 2);
		rows = rows(lv);
		assertEquals("乙", text(rows[0], R.id.nick));
		assertEquals("甲", text(rows[1], R.id.nick));

		row(lv, "甲").findViewById(R.id.btnTalk).performClick();
		Intent chat = nextStarted(ac);
		assertEquals(ACSingleMessage.class.getName(), chat.getComponent().getClassName());
		assertEquals("甲", chat.getStringExtra("userNick"));
		assertEquals(a[0], chat.getStringExtra("userMessageId"));
		// a has a post, so tapping its bubble opens that post by its id.
		row(lv, "甲").findViewById(R.id.popo).performClick();
		assertEquals("" + said, nextStarted(ac).getStringExtra("shuoshuoId"));
		row(lv, "甲").findViewById(R.id.btnView).performClick();
		idleFor(10);
		Intent map = nextStarted(ac);
		assertEquals(ACMap1V1.class.getName(), map.getComponent().getClassName());
		assertEquals(a[0], map.getStringExtra("userId"));
		// 乙 does not follow me and has written nothing: no map, no status
		row(lv, "乙").findViewById(R.id.btnView).performClick();
		assertEquals(ac.getString(R.string.user_mobile_need_add_you), toast());
		row(lv, "乙").findViewById(R.id.popo).performClick();
		idleFor(10);
		// null means no activity was started for b's missing status.
		assertEquals(null, nextStarted(ac));

		// both unfollowed on another phone: a pull empties the list and recommends people
		api(me[1], me[2], "method", "delConcern", "hostUserId", me[0], "concernedUserId", a[0]);
		api(me[1], me[2], "method", "delConcern", "hostUserId", me[0], "concernedUserId", b[0]);
		pull(lv);
		waitFor(() -> rows(lv).length == 0);
		// An empty follow list switches the screen to the recommendation list.
		assertTrue(ac.findViewById(R.id.lvSearch).isShown());
	}

	@Test
	public void unfollowInEditMode() throws Exception {
		String[] me = user("我"), a = user("甲"), lover = user("丙"), gone = user("丁");
		follow(me, gone);
		follow(me, a);
		follow(me, lover);
		// Setting loverId on the server before sign-in makes signIn copy it into
		// Config.user_lover_id.
		onServer(me).put("loverId", Integer.parseInt(lover[0]));
		signIn(me[1], me[2]);
		ACConcern ac = open();
		MyListView lv = (MyListView) ac.findViewById(R.id.lvMyConcern);
		Button edit = (Button) ac.findViewById(R.id.btnEdit);
		// Edit mode turns each row's view button into a delete button.
		edit.performClick();
		assertEquals(ac.getString(R.string.btnDone), edit.getText().toString());
		assertEquals(ac.getString(R.string.list_item_delete), text(row(lv, "甲"), R.id.btnView));
		row(lv, "甲").findViewById(R.id.btnView).performClick();
		// There are three rows at the start, so one removal leaves two.
		waitFor(() -> rows(lv).length == 2);
		assertEquals(ac.getString(R.string.concern_del_success, "甲"), toast());
		assertFalse(follows(me, a));
		// a's fan count on the server drops back to zero after the unfollow.
		assertEquals(0, onServer(a).getInt("fansTotal"));
		assertEquals("已关注2人，上限50人", ((TextView) ac.findViewById(R.id.tip)).getText().toString());
		// my lover stays followed until we part
		row(lv, "丙").findViewById(R.id.btnView).performClick();
		waitFor(() -> ac.getString(R.string.concern_fail_pls_unbind_lover).equals(toast()));
		assertTrue(follows(me, lover));
		// unfollowed meanwhile on another phone: the server says no, the row stays
		api(me[1], me[2], "method", "delConcern", "hostUserId", me[0], "concernedUserId", gone[0]);
		row(lv, "丁").findViewById(R.id.btnView).performClick();
		waitFor(() -> ac.getString(R.string.concern_del_fail).equals(toast()));
		// Still two rows: the lover and the one the server refused to remove.
		assertEquals(2, rows(lv).length);
		// Back leaves edit mode: the button opens the map again
		assertTrue(ac.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(ac.getString(R.string.btnEdit), edit.getText().toString());
		row(lv, "丙").findViewById(R.id.btnView).performClick();
		// Back in view mode, the lover's button requests the map again, and the lover does not
		// follow me, so it is refused.
		assertEquals(ac.getString(R.string.user_mobile_need_add_you), toast());
	}

	@Test
	public void recommendationsWhenNobodyFollowed() throws Exception {
		// Three women and one man. near is about 1.1 km north of the user's 39.90,116.40, far
		// about 67 km north, away far off, and the man is at the same point.
		String[] me = user("我"), near = user("近", false), far = user("远", false), away = user("外地", false),
				man = user("男", true);
		at(near, 39.91, 116.40);
		at(far, 40.50, 116.40);
		at(away, 31.23, 121.47);
		at(man, 39.90, 116.40);
		signIn(me[1], me[2]);
		// The user's position is set directly in Config; the screen sends it to the server, as the
		// later lat assertion shows.
		Config.user_lat = 39.90;
		Config.user_lng = 116.40;
		// my sex changed on the server since I signed in (the shop's item): the list then holds me
		onServer(me).put("sex", false);
		ACConcern ac = open();
		ListView lv = (ListView) ac.findViewById(R.id.lvSearch);
		// At least three rows: me, near and far. The man and the distant user must not appear.
		waitFor(() -> rows(lv).length >= 3);
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals(View.GONE, ac.findViewById(R.id.lvMyConcern).getVisibility());
		assertEquals(39.90, onServer(me).getDouble("lat"), 1e-9);
		View[] rows = rows(lv);
		assertEquals("我", text(rows[0], R.id.nick));
		assertEquals("近", text(rows[1], R.id.nick));
		assertEquals("1公里", text(rows[1], R.id.position));
		assertEquals("远", text(rows[2], R.id.nick));
		for (View r : rows) {
			assertFalse(text(r, R.id.nick).equals("外地") || text(r, R.id.nick).equals("男"));
		}
		rows[0].findViewById(R.id.btnView).performClick();
		// Following oneself is refused on the app side with a toast and never reaches the follow
		// list.
		assertEquals("噗，不要自恋哦", toast());
		assertFalse(follows(me, me));
		rows[1].findViewById(R.id.btnView).performClick();
		waitFor(() -> ac.getString(R.string.concern_success, "近").equals(toast()));
		// After a successful follow, the row's button is hidden.
		assertEquals(View.GONE, row(lv, "近").findViewById(R.id.btnView).getVisibility());
		assertTrue(follows(me, near));
		assertEquals(1, onServer(near).getInt("fansTotal"));
		// followed meanwhile on another phone: the server refuses a second follow
		follow(me, far);
		row(lv, "远").findViewById(R.id.btnView).performClick();
		waitFor(() -> ac.getString(R.string.concern_fail).equals(toast()));
		// The refused second follow leaves far's fan count at one.
		assertEquals(1, onServer(far).getInt("fansTotal"));
		// "done" goes back to my follows, now holding her
		ac.findViewById(R.id.btnEdit).performClick();
		MyListView mine = (MyListView) ac.findViewById(R.id.lvMyConcern);
		// far was followed through the API and near through the screen, so both rows are there,
		// with near second.
		waitFor(() -> mine.getVisibility() == View.VISIBLE && rows(mine).length == 2);
		assertEquals("近", text(rows(mine)[1], R.id.nick));
	}

	/** Edit, unfollow the last one, follow a recommended one, done: her row is no delete row. */
	@Test
	public void doneAfterTheLastUnfollow() throws Exception {
		String[] me = user("我"), a = user("甲"), near = user("南", false);
		// near at 23.14 is about 1.1 km from the user's 23.13.
		at(near, 23.14, 113.26);
		follow(me, a);
		signIn(me[1], me[2]);
		Config.user_lat = 23.13;
		Config.user_lng = 113.26;
		ACConcern ac = open();
		MyListView mine = (MyListView) ac.findViewById(R.id.lvMyConcern);
		ListView lv = (ListView) ac.findViewById(R.id.lvSearch);
		Button edit = (Button) ac.findViewById(R.id.btnEdit);
		// Edit mode, then unfollowing the only follow empties the list and brings up the
		// recommendations.
		edit.performClick();
		row(mine, "甲").findViewById(R.id.btnView).performClick();
		waitFor(() -> lv.isShown() && rows(lv).length > 0);
		row(lv, "南").findViewById(R.id.btnView).performClick();
		waitFor(() -> ac.getString(R.string.concern_success, "南").equals(toast()));
		// The same button now reads done and returns to the follow list.
		edit.performClick();
		waitFor(() -> mine.isShown() && rows(mine).length == 1);
		assertNotEquals(ac.getString(R.string.list_item_delete), text(rows(mine)[0], R.id.btnView));
	}

	@Test
	public void eventsOfAllAndOfFollowed() throws Exception {
		String[] me = user("我"), a = user("甲"), b = user("乙");
		follow(me, a);
		// a writes 21 posts, and b comments on the first and follows a. A hidden post and its
		// comment come last and must not show.
		int first = post(a, "说说1", "0");
		for (int i = 2; i <= 21; i++) {
			post(a, "说说" + i, "0");
		}
		comment(b, first, "好");
		follow(b, a);
		int hidden = post(a, "删掉的", "0");
		server.posts.get(server.posts.size() - 1).put("hidden", true);
		comment(b, hidden, "删掉的评论");
		signIn(me[1], me[2]);
		ACConcern ac = open();
		ac.findViewById(R.id.btnTopMenuEvent).performClick();
		assertEquals(View.VISIBLE, ac.findViewById(R.id.btnEventSetting).getVisibility());
		PageEventList lv = (PageEventList) ac.findViewById(R.id.lvEvent);
		// The all-events list shows a first page of 20: b's follow, b's comment, then a's posts
		// from 21 down to 4.
		waitFor(() -> rows(lv).length == 20);
		View[] rows = rows(lv);
		assertEquals("关注了甲", text(rows[0], R.id.body));
		assertTrue(text(rows[0], R.id.nick_time).startsWith("乙 "));
		assertEquals("评论了甲：好", text(rows[1], R.id.body));
		assertEquals("说说21", text(rows[2], R.id.body));
		assertEquals("说说4", text(rows[19], R.id.body));

		// the popup: only the people I follow
		ac.findViewById(R.id.btnEventSetting).performClick();
		PopupWindow pop = (PopupWindow) field(ac, "mPop");
		assertTrue(pop.isShowing());
		assertTrue(((RadioButton) pop.getContentView().findViewById(R.id.event_btn_all)).isChecked());
		pop.getContentView().findViewById(R.id.event_btn_friend).performClick();
		assertFalse(pop.isShowing());
		// Filtered to followed users, b's follow and comment drop out and the page starts at a's
		// newest post.
		waitFor(() -> text(rows(lv)[0], R.id.body).equals("说说21"));
		assertEquals(20, rows(lv).length);
		assertEquals(View.VISIBLE, ac.findViewById(R.id.btnMore).getVisibility());
		// the rest comes at the bottom
		toBottom(lv);
		// Runs 200 ms of looper time so a delayed load request fires.
		idleFor(200);
		waitFor(() -> rows(lv).length == 21);
		assertEquals("说说1", text(rows(lv)[20], R.id.body));

		ac.findViewById(R.id.btnEventSetting).performClick();
		// The popup keeps the last choice checked.
		assertTrue(((RadioButton) pop.getContentView().findViewById(R.id.event_btn_friend)).isChecked());
		pop.getContentView().findViewById(R.id.event_btn_all).performClick();
		waitFor(() -> text(rows(lv)[0], R.id.body).equals("关注了甲"));
	}

	/** Only the people I follow, when none of them did anything: the list empties. */
	@Test
	public void eventsOfFollowedEmptyTheList() throws Exception {
		String[] me = user("我"), a = user("甲");
		post(a, "说说", "0");
		signIn(me[1], me[2]);
		ACConcern ac = open();
		ac.findViewById(R.id.btnTopMenuEvent).performClick();
		PageEventList lv = (PageEventList) ac.findViewById(R.id.lvEvent);
		// Waits for a's post in the all list before switching, so the empty list is the result of
		// the switch and not the starting state.
		waitFor(() -> rows(lv).length > 0);
		ac.findViewById(R.id.btnEventSetting).performClick();
		((PopupWindow) field(ac, "mPop")).getContentView().findViewById(R.id.event_btn_friend).performClick();
		waitFor(() -> rows(lv).length == 0);
	}

	@Test
	public void talkAndPictureLists() throws Exception {
		String[] me = user("我"), a = user("甲");
		// One stored green PNG serves as the picture of every post; the food post has two pictures
		// and the fourth post has none.
		String pic = server.store(standin.Png.solid(0xFF00AA00), "png");
		int hall = post(a, "大厅的话", "0", pic), friends = post(a, "交友的话", "1", pic), food = post(a, "美食的话", "2", pic, pic);
		post(a, "美食无图", "2");
		signIn(me[1], me[2]);
		ACConcern ac = open();
		ac.findViewById(R.id.btnTopMenuTushuo).performClick();
		PagePicsList wall = (PagePicsList) field(ac, "mLvPicsList");
		MyViewGroup group = (MyViewGroup) ac.findViewById(R.id.switchViewGroup);
		assertEquals("PICS_PAGE", group.getCurrentView().getTag());
		// "all" with nothing subscribed: the default subscription, channel 0
		waitFor(() -> cells(wall).contains(hall));
		assertFalse(cells(wall).contains(food) || cells(wall).contains(friends));
		@SuppressWarnings("unchecked")
		java.util.Map<String, View> channels = (java.util.Map<String, View>) field(ac, "mNavigationItems");
		// mNavigationItems maps channel ids to their tab views; channel 2 must show the food post
		// and not the hall post.
		channels.get("2").performClick();
		idleFor(200);
		waitFor(() -> cells(wall).contains(food));
		assertFalse(cells(wall).contains(hall));
		// The photo count shows 2 for the two-picture post.
		assertEquals("2", text((View) cell(wall, food).getParent(), R.id.photosNum));
		((View) cell(wall, food).getParent().getParent()).performClick();
		// Clicking the whole cell opens the post, passing its id.
		assertEquals("" + food, nextStarted(ac).getStringExtra("shuoshuoId"));

		// the list of the same channel
		ac.findViewById(R.id.switch_pics_list).performClick();
		PageTalkList talk = (PageTalkList) group.findViewWithTag("LIST_PAGE");
		// newest first (a post of another test's may come after)
		waitFor(() -> rows(talk).length >= 2);
		assertEquals("美食无图", text(rows(talk)[0], R.id.body));
		assertEquals("美食的话", text(rows(talk)[1], R.id.body));
		assertTrue(row(talk, R.id.body, "大厅的话") == null && row(talk, R.id.body, "交友的话") == null);
		// A frame after 2 s lets any page switch finish; the group must still show the list page.
		frame(ac, 2000);
		assertEquals("LIST_PAGE", group.getCurrentView().getTag());
		// -1 is the all tab; with nothing subscribed it shows the hall post and not the friends
		// one.
		channels.get("-1").performClick();
		waitFor(() -> rows(talk).length > 0 && text(rows(talk)[0], R.id.body).equals("大厅的话"));
		assertNull(row(talk, R.id.body, "交友的话"));

		// subscribing to channel 1 makes "all" show it instead
		ac.findViewById(R.id.btnSubs).performClick();
		SlidingDrawer drawer = (SlidingDrawer) ac.findViewById(R.id.slidingdrawer);
		// The drawer opens through an animation that advances only as frames are drawn.
		frame(ac, 1000);
		assertTrue(drawer.isOpened());
		@SuppressWarnings("unchecked")
		View item = ((java.util.Map<String, View>) field(ac, "mSubscribeItems")).get("1");
		// Checking channel 1 and closing the drawer stores the choice as subscribe_1 in
		// client_preferences.
		item.findViewById(R.id.chkbox).performClick();
		ac.findViewById(R.id.btnSubs).performClick();
		waitFor(() -> rows(talk).length > 0 && text(rows(talk)[0], R.id.body).equals("交友的话"));
		assertNull(row(talk, R.id.body, "大厅的话"));
		assertTrue(ac.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).getBoolean("subscribe_1", false));
	}

	@Test
	public void ranking() throws Exception {
		String[] me = user("我"), star = user("明星"), rich = user("富翁");
		// Four new users follow star, giving it exactly four fans.
		for (int i = 0; i < 4; i++) {
			follow(user("粉" + i), star);
		}
		// Ten million in money puts rich at the top of the money ranking.
		onServer(rich).put("money", 1e7);
		// other tests' users share the server: a nick no other user has
		String starNick = "明星" + star[0];
		onServer(star).put("nick", starNick);
		signIn(me[1], me[2]);
		ACConcern ac = open();
		ac.findViewById(R.id.btnTopMenuDaren).performClick();
		PagePaihang lv = (PagePaihang) ac.findViewById(R.id.lvPagePaihang);
		waitFor(() -> rows(lv).length > 0);
		View[] rows = rows(lv);
		// The ranking holds up to 25 rows, and fewer when the server has fewer users.
		assertEquals(Math.min(25, server.users.size()), rows.length);
		assertEquals("富翁", text(rows[0], R.id.shuo_nick));
		assertEquals(" 10000000金币", text(rows[0], R.id.shuo_num));
		int fans = Integer.MAX_VALUE;
		View starRow = null;
		for (View r : rows) {
			// The digits in each fan count are compared row by row, so the fan column must never
			// rise going down.
			int n = Integer.parseInt(text(r, R.id.fans_num).replaceAll("\\D", ""));
			assertTrue(n <= fans);
			fans = n;
			// star is found on the fans side by its nick, which no other user has.
			starRow = text(r, R.id.fans_nick).equals(starNick) ? r : starRow;
		}
		assertEquals(" 4粉丝", text(starRow, R.id.fans_num));
		starRow.findViewById(R.id.fans_logo).performClick();
		Intent profile = nextStarted(ac);
		assertEquals(ACUserInfo.class.getName(), profile.getComponent().getClassName());
		assertEquals(star[0], profile.getExtras().getString("userId"));
	}
}
