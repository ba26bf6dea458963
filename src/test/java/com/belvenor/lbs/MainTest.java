/*
 * Robolectric tests for the Main activity: each test signs in, starts Main with WRUService's
 * binder wired in, and then drives the tab radio buttons, the tab4 popup menu, the back key and
 * the dialogs these open. The checks cover started intents, stored settings, Config fields and
 * toasts. The menu and tabActivity helpers hide the popup and TabHost inspection, so each test
 * reads as a series of taps. The about-page check fetches its URL over the network, and the
 * feedback test records chat1v1 requests on server.push.
 */
package com.belvenor.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.belvenor.lbs.control.MyWebview;
import com.belvenor.lbs.entity.User;
import com.belvenor.lbs.game.ACShop;
import com.belvenor.lbs.message.WRUService;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.Server;

/** The main window: tabs, the popup menu and what its items lead to. */
public class MainTest extends AppTest {

	/**
	 * Rebuilt before each test; logoutClearsTheLoginAndBackAsksFirst replaces it once the first
	 * instance is finishing.
	 */
	private Main main;

	@Before
	public void start() throws Exception {
		// The login stored here is what the logout test later expects to be cleared.
		signIn("13800000002", "sample2");
		main = startMain();
	}

	/** Main binds WRUService: the test hands Robolectric the service's own binder. */
	static Main startMain() {
		Application app = RuntimeEnvironment.getApplication();
		// This maps the bind intent to a binder from a WRUService that setupService has created,
		// so Main's bindService receives a real binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, WRUService.class),
				new ComponentName(app, WRUService.class), Robolectric.setupService(WRUService.class).onBind(null));
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** Opens the popup with tab4 and taps one of its items. */
	private PopupWindow menu(int item) {
		click(main, R.id.tab4);
		// The popup is found through the application shadow as the latest one shown, not through
		// Main.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(item).performClick();
		// Idling the main looper runs any work the click posted before the popup is checked
		// closed.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(pop.isShowing());
		return pop;
	}

	/** Robolectric's TabHost launches no tab activity: a tab is known by its tag and intent. */
	private String tabActivity() {
		TabHost.TabSpec spec = shadowOf(main.getTabHost()).getCurrentTabSpec();
		// The tag and target class are joined with a colon, for example
		// "ACConcern:com.belvenor.lbs.ACConcern", so one assertion checks both.
		return spec.getTag() + ":" + shadowOf(spec).getContentAsIntent().getComponent().getClassName();
	}

	@Test
	public void tabsAndMenuItems() throws Exception {
		assertEquals("ACConcern:" + ACConcern.class.getName(), tabActivity());
		((RadioButton) main.findViewById(R.id.tab2)).setChecked(true);
		assertEquals("ACMy:" + ACMy.class.getName(), tabActivity());
		((RadioButton) main.findViewById(R.id.tab3)).setChecked(true);
		assertEquals("ACShop:" + ACShop.class.getName(), tabActivity());
		((RadioButton) main.findViewById(R.id.tab0)).setChecked(true);
		assertEquals("ACConcern:" + ACConcern.class.getName(), tabActivity());
		// Unlike the other radio buttons, tab1 is clicked and starts ACMap as a separate activity
		// rather than switching a tab.
		click(main, R.id.tab1);
		assertEquals(ACMap.class.getName(), nextStarted(main).getComponent().getClassName());

		// items and screens are parallel arrays: index i pairs a menu id with the activity its tap
		// must start, for example menu_06 with MyWebview.
		int[] items = { R.id.menu_01, R.id.menu_02, R.id.menu_05, R.id.menu_06, R.id.menu_07 };
		Class<?>[] screens = { ACSearch.class, ACInvite.class, ACHelp.class, MyWebview.class, ACMoreSetting.class };
		for (int i = 0; i < items.length; i++) {
			menu(items[i]);
			Intent it = nextStarted(main);
			assertEquals(screens[i].getName(), it.getComponent().getClassName());
			// Only the about entry is checked for extras; the web view is then built from the same
			// intent to confirm it loads that url.
			if (screens[i] == MyWebview.class) {
				assertEquals(main.getString(R.string.main_about), it.getStringExtra("title"));
				MyWebview web = Robolectric.buildActivity(MyWebview.class, it).setup().get();
				assertEquals(it.getStringExtra("url"), shadowOf((android.webkit.WebView) web.findViewById(R.id.wv)).getLastLoadedUrl());
				// The \A delimiter makes the whole stream one token, so the page is fetched live
				// and the test fails if the host cannot be reached.
				try (Scanner in = new Scanner(new URL(it.getStringExtra("url")).openStream(), "UTF-8")) {
					assertTrue(in.useDelimiter("\\A").next().contains("location-based social network"));
				}
			}
		}
		// These items open a dialog instead of an activity, and each is identified by its title
		// text.
		menu(R.id.menu_03);
		assertEquals("让好友协助你找回手机", ((TextView) dialog().findViewById(R.id.title)).getText().toString());
		menu(R.id.menu_04);
		assertEquals(main.getString(R.string.feedback_title), ((TextView) dialog().findViewById(R.id.title)).getText().toString());
		menu(R.id.menu_09);
		assertEquals(main.getString(R.string.main_logout_title), ((TextView) dialog().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void logoutClearsTheLoginAndBackAsksFirst() {
		// Back with the popup open only closes it
		click(main, R.id.tab4);
		// The first back press only dismisses the open popup; the second, with nothing open, shows
		// the exit dialog.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = dialog();
		assertEquals(main.getString(R.string.main_exit), ((TextView) exit.findViewById(R.id.title)).getText().toString());
		press(exit, R.id.btnCancel);
		// Cancel keeps Main running; a further back press brings the dialog back, and OK finishes
		// Main.
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(dialog(), R.id.btnOk);
		assertTrue(main.isFinishing());

		// The first Main is finishing, so a new one is started for the logout part.
		main = startMain();
		menu(R.id.menu_09);
		press(dialog(), R.id.btnCancel);
		assertEquals("13800000002", setting("login_username"));
		menu(R.id.menu_09);
		press(dialog(), R.id.btnOk);
		// OK empties both stored credentials, resets Config.user_id to 0, starts ACSplash and
		// finishes Main.
		assertEquals("", setting("login_username"));
		assertEquals("", setting("login_password"));
		assertEquals(0, Config.user_id);
		assertEquals(ACSplash.class.getName(), nextStarted(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void antiTheftNumberIsStored() {
		User friend = new User();
		friend.setUserId(3);
		friend.setNick("阿杰");
		friend.setMobile("13800000003");
		friend.setRelation(User.RELATION_CONCERN_FANS);
		User stranger = new User();
		stranger.setUserId(4);
		stranger.setNick("晴天");
		stranger.setMobile("13800000004");
		stranger.setRelation(User.RELATION_NONE);
		// The stranger is added first, yet the spinner's single entry is the fans-relation user,
		// formatted as nick(mobile), so users with no relation are left out.
		DataList.mMyConcernUsers.add(stranger);
		DataList.mMyConcernUsers.add(friend);
		menu(R.id.menu_03);
		Dialog d = dialog();
		android.widget.Spinner sp = (android.widget.Spinner) d.findViewById(R.id.sp1);
		assertEquals(1, sp.getCount());
		assertEquals("阿杰(13800000003)", sp.getItemAtPosition(0));
		sp.setSelection(0);
		// Idling lets the spinner's selection callback run before OK is pressed.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		press(d, R.id.btnOk);
		assertEquals("13800000003", setting("fangdao_sms_send_to_mobile"));

		menu(R.id.menu_03);
		d = dialog();
		assertTrue(((TextView) d.findViewById(R.id.whoHelpYou)).getText().toString().contains("13800000003"));
		RadioGroup type = (RadioGroup) d.findViewById(R.id.antiStealType);
		((RadioButton) type.getChildAt(1)).setChecked(true);
		EditText typed = (EditText) d.findViewById(R.id.zhidingMobile);
		// The second radio choice shows the typed-number field; pressing OK with it empty keeps
		// the number stored earlier.
		assertEquals(View.VISIBLE, typed.getVisibility());
		press(d, R.id.btnOk);
		assertEquals("13800000003", setting("fangdao_sms_send_to_mobile"));
		menu(R.id.menu_03);
		d = dialog();
		((RadioButton) ((RadioGroup) d.findViewById(R.id.antiStealType)).getChildAt(1)).setChecked(true);
		((EditText) d.findViewById(R.id.zhidingMobile)).setText("13912345678");
		press(d, R.id.btnOk);
		// Once a number is typed, it replaces the stored one.
		assertEquals("13912345678", setting("fangdao_sms_send_to_mobile"));
	}

	@Test
	public void feedbackGoesToTheAdministrator() throws Exception {
		// record answers each chat1v1 request with code 1 and adds its parameters to sent in
		// order.
		List<Map<String, String>> sent = record(server.push, "chat1v1", q -> Server.answer(1, null));
		menu(R.id.menu_04);
		press(dialog(), R.id.btnOk);
		// An empty feedback box sends nothing; the idle gives any request time to appear before
		// the emptiness check.
		idleFor(500);
		assertTrue(sent.isEmpty());

		menu(R.id.menu_04);
		Dialog d = dialog();
		((EditText) ((ViewGroup) d.findViewById(R.id.bodyContainer)).getChildAt(0)).setText("地图太慢");
		press(d, R.id.btnOk);
		// Success is both a recorded request and a toast that names the community administrator.
		waitFor(() -> !sent.isEmpty() && main.getString(R.string.acuserinfo_pmsg_success, "社区管理员").equals(toast()));
		Map<String, String> p = sent.get(0);
		assertEquals("" + Config.ADMIN_user_id, p.get("toUser"));
		assertEquals("" + Config.user_id, p.get("fromUser"));
		// Only the ending is fixed: the feedback title, a colon, a space and the typed text.
		assertTrue(p.get("body"), p.get("body").endsWith(main.getString(R.string.feedback_title) + ": 地图太慢"));
	}

	@Test
	public void updateCheck() {
		// At version code 1 the check reports the current version and starts nothing; at 0 it
		// opens the download page with ACTION_VIEW.
		Config.APP_versionCode = 1;
		menu(R.id.menu_08);
		assertEquals(main.getString(R.string.main_current_is_newversion), toast());
		assertNull(nextStarted(main));
		Config.APP_versionCode = 0;
		menu(R.id.menu_08);
		Intent it = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals(Uri.parse(Config.domain + "/download.htm"), it.getData());
	}

	@Test
	public void deepLinkOpensTheProfileAndACMoreReachesMain() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("wru://ui?userId=5"));
		link.addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(ACProtocol.class.getName(), main.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		ACProtocol p = Robolectric.buildActivity(ACProtocol.class, link).setup().get();
		Intent it = nextStarted(p);
		assertEquals(ACUserInfo.class.getName(), it.getComponent().getClassName());
		assertEquals("5", it.getStringExtra("userId"));
		assertTrue(p.isFinishing());
		// a game link: no screen here shows a game, so the link only closes
		ACProtocol game = Robolectric.buildActivity(ACProtocol.class, new Intent(Intent.ACTION_VIEW, Uri.parse("wru://ga?gameId=1"))).setup().get();
		assertNull(nextStarted(game));
		assertTrue(game.isFinishing());

		// ACMore's setting item reaches Main by broadcast, not by starting an activity.
		Intent more = new Intent("com.belvenor.lbs.acmore");
		assertEquals(ACMore.class.getName(), main.getPackageManager().resolveActivity(more, 0).activityInfo.name);
		ACMore m = Robolectric.buildActivity(ACMore.class, more).setup().get();
		click(m, R.id.menu_07);
		// Robolectric draws no frames: the test runs the closing animation to its end as a frame would
		Animation close = m.findViewById(R.id.layout).getAnimation();
		// Requesting the transformation at start time plus duration brings the animation to its
		// end, which lets its end handling finish ACMore.
		close.getTransformation(close.getStartTime() + close.getDuration(), new Transformation());
		assertTrue(m.isFinishing());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast is the tap's; the default 0 is read only if the CLICK_ITEM_INDEX
		// extra is missing.
		Intent b = sent.get(sent.size() - 1);
		assertEquals("request_acmore", b.getAction());
		assertEquals(ACMore.ITEM_SETTING, b.getIntExtra(ACMore.CLICK_ITEM_INDEX, 0));
		// A receiver of a class nested in Main must be registered for this broadcast, which links
		// ACMore's item back to Main.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(b).stream()
				.anyMatch(r -> r.getClass().getEnclosingClass() == Main.class));
	}
}
