/*
 * Robolectric tests that create a fresh user on the in-process server, sign in as that user, and
 * then build the profile, extra-info, partner-preference, settings, blacklist and SMS-invite
 * activities. Each test drives these screens with clicks and typed text. It then checks the views,
 * toasts and dialogs they show, the requests the server records, and what the server answers
 * afterwards. The pick() helper joins a calling screen to ACExListView: it follows the started
 * intent, builds the picker, lets a callback choose, then hands the picker's result back to the
 * caller. Server-backed steps are awaited with waitFor() because their replies arrive
 * asynchronously.
 */
package com.belvenor.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.message.MessageManager;
import com.belvenor.lbs.notifier.MsgNotifier;
import com.belvenor.lbs.notifier.NotifyManager;
import com.belvenor.lbs.provider.WPManager;
import com.belvenor.lbs.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSmsManager;

import standin.Server;

/** My page and the screens it opens; invitations by SMS. */
public class MineTest extends AppTest {

	/** A new user on the server, with the password "secret1". */
	private static JSONObject newMe() throws Exception {
		// Returns the server's own record of the user, not a snapshot: fields put on it afterwards
		// (money, counts, extra) are what the screens later load, and saves made by the app show
		// up on it.
		return server.user(newUser(mobile(), "测试", "secret1"));
	}

	private static void signIn(JSONObject u) throws Exception {
		// Relies on the fixed password from newMe(). After a test changes the password, this
		// helper no longer signs that user in.
		signIn(u.getString("mobile"), "secret1");
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Follows the picker that a button opens, lets pick() choose in it, and hands its result back. */
	private static void pick(Activity from, int button, int page, Consumer<ACExListView> pick) {
		// The button must start exactly one activity, which nextStarted() returns as the picker's
		// intent.
		click(from, button);
		Intent it = nextStarted(from);
		// The "page" extra selects which list ACExListView shows. Checking it ties each button to
		// its page constant.
		assertEquals(page, it.getIntExtra("page", 0));
		ACExListView list = Robolectric.buildActivity(ACExListView.class, it).setup().get();
		pick.accept(list);
		// A choice must close the picker. Its result code and intent are then delivered to the
		// caller as if returned, which is how the caller's field and tag change.
		assertTrue(list.isFinishing());
		shadowOf(from).receiveResult(it, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/** Taps child c of group g of the picker's expandable list. */
	private static void child(ACExListView list, int g, int c) {
		ExpandableListView ex = (ExpandableListView) list.findViewById(R.id.exList);
		// The group has to be expanded first, or its children have no flat position to click.
		ex.expandGroup(g);
		View row = ex.getExpandableListAdapter().getChildView(g, c, false, null, ex);
		// getFlatListPosition of the packed child position gives the index performItemClick needs.
		// So c counts within group g only, e.g. (2,1) is the second child of the third group.
		ex.performItemClick(row, ex.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
	}

	private static void row(ACExListView list, int position) {
		((ListView) list.findViewById(R.id.normal_list)).performItemClick(null, position, position);
	}

	@Test
	public void myPageAndChangePassword() throws Exception {
		JSONObject u = newMe();
		// Set on the server record before sign-in, so the page must show money 12.5 and fans,
		// posts and comments as 3, 5 and 7.
		u.put("money", 12.5).put("fansTotal", 3).put("shuoshuoTotal", 5).put("commentTotal", 7);
		signIn(u);
		ACMy my = Robolectric.buildActivity(ACMy.class).setup().get();
		assertEquals(Config.user_nick + "\n" + Config.user_mobile + "\n", text(my, R.id.wode_txtProfile));
		assertEquals("12.5", text(my, R.id.myMoney));
		ListView lv = (ListView) my.findViewById(R.id.lvCount);
		String[] counts = new String[lv.getCount()];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = text(lv.getAdapter().getView(i, null, lv), R.id.title) + "="
					+ text(lv.getAdapter().getView(i, null, lv), R.id.count);
		}
		// Seven rows: the message count comes out as 0, while the last three rows show an empty
		// count.
		assertEquals("[我的消息=0, 我的粉丝=3, 我的说说=5, 我的评论=7, 我的礼物=, 谁看过我=, 黑名单=]", Arrays.toString(counts));
		// Position 6 is the blacklist row. It starts ACBlackList with the user's id passed as a
		// string extra.
		shadowOf(lv).performItemClick(6);
		Intent black = nextStarted(my);
		assertEquals(ACBlackList.class.getName(), black.getComponent().getClassName());
		assertEquals("" + Config.user_id, black.getStringExtra("userId"));
		click(my, R.id.wode_btn_lover);
		ACBindLover lover = Robolectric.buildActivity(ACBindLover.class, nextStarted(my)).setup().get();
		click(lover, R.id.btnSubmit);
		// Submitting the bind form with no number is refused with the empty-number toast.
		assertEquals(lover.getString(R.string.sms_number_isempty), toast());

		// Records each updateUser push and answers code 1, so the change succeeds on the server
		// side.
		List<Map<String, String>> pushed = record(server.push, "updateUser", q -> Server.answer(1, null));
		click(my, R.id.wode_btn_changePassword);
		Dialog d = dialog();
		// Each step fills old, new and repeat password and expects the named string's toast while
		// the dialog stays open. Empty old gives error_1, empty new gives error_2, a mismatched
		// repeat gives error_3, and a wrong old password is refused as fail.
		String[][] steps = { { "", "", "", "acmy_changePassword_error_1" }, { "secret1", "", "", "acmy_changePassword_error_2" },
				{ "secret1", "secret2", "secret3", "acmy_changePassword_error_3" },
				{ "wrong1", "secret2", "secret2", "acmy_changePassword_fail" } };
		for (String[] s : steps) {
			((EditText) d.findViewById(R.id.oldPassword)).setText(s[0]);
			((EditText) d.findViewById(R.id.newPassword)).setText(s[1]);
			((EditText) d.findViewById(R.id.newPassword2)).setText(s[2]);
			press(d, R.id.btnOk);
			// The expected toast is looked up by its resource name, so a step names its string
			// instead of holding an id.
			String want = my.getString(my.getResources().getIdentifier(s[3], "string", my.getPackageName()));
			waitFor(() -> want.equals(toast()));
			assertTrue(d.isShowing());
		}
		((EditText) d.findViewById(R.id.oldPassword)).setText("secret1");
		press(d, R.id.btnOk);
		waitFor(() -> my.getString(R.string.acmy_changePassword_success).equals(toast()));
		assertFalse(d.isShowing());
		// The saved login password and the pushed newPassword are both the str2md5 digest of the
		// new password, not the plain text.
		assertEquals(Utils.str2md5("secret2"), setting("login_password"));
		assertEquals(Utils.str2md5("secret2"), pushed.get(0).get("newPassword"));
		assertEquals("" + Config.user_id, pushed.get(0).get("username"));
		String mobile = Config.user_mobile;
		// After the change the server refuses the old password with code -2 and accepts the new
		// one with code 1.
		assertEquals(-2, api(null, null, "method", "login", "username", mobile, "password", Utils.str2md5("secret1")).getInt("code"));
		assertEquals(1, api(null, null, "method", "login", "username", mobile, "password", Utils.str2md5("secret2")).getInt("code"));
	}

	@Test
	public void editMyExtraInfo() throws Exception {
		JSONObject u = newMe();
		Calendar birth = Calendar.getInstance();
		// clear() drops the current time's leftover fields. Month 4 is May because Calendar months
		// start at 0, so the screen must print 1990-5-17. The birthday is stored in seconds.
		birth.clear();
		birth.set(1990, 4, 17, 12, 0);
		u.put("extra", new JSONObject().put("mark", "你好").put("birthday", birth.getTimeInMillis() / 1000.0)
				.put("nativePlace", "1105").put("ch", "101,203").put("he", 172).put("ed", "4").put("profession", "设计师"));
		u.put("photos", new JSONArray().put(new JSONObject().put("id", 7).put("url", "logo/2.png")));
		signIn(u);
		ACMyInfo info = Robolectric.buildActivity(ACMyInfo.class).setup().get();
		waitFor(() -> "你好".equals(text(info, R.id.mark)));
		assertEquals("1990-5-17", text(info, R.id.birthday));
		assertEquals("172", text(info, R.id.height));
		assertEquals("设计师", text(info, R.id.profession));
		assertEquals("朝阳区", text(info, R.id.nativePlace));
		assertEquals("开朗,电影", text(info, R.id.character));
		assertEquals("本科", text(info, R.id.education));
		LinearLayout gallery = (LinearLayout) info.findViewById(R.id.gallery);
		// The gallery always holds SPACE_MAX_PHOTOS slots even with one photo. A filled slot's tag
		// is a String[] whose element 0 is the photo id.
		assertEquals(Config.SPACE_MAX_PHOTOS, gallery.getChildCount());
		assertEquals("7", ((String[]) gallery.getChildAt(0).getTag())[0]);

		// The native-place picker takes one child and closes at once. Group 2, child 1 is 深圳,
		// saved later as 4403.
		pick(info, R.id.nativePlace, ACExListView.PAGE_SINGLE_SECTION, list -> child(list, 2, 1));
		assertEquals("深圳", text(info, R.id.nativePlace));
		// The character page lets several children be chosen, so btnFabu confirms. The saved value
		// holds only the new choice, 102.
		pick(info, R.id.character, ACExListView.PAGE_CHARACTER, list -> {
			child(list, 0, 1);
			click(list, R.id.btnFabu);
		});
		assertEquals("内向", text(info, R.id.character));
		// Education rows map to codes one higher than the position: row 5 gives 研究生 and "6", and
		// row 0 gives "1".
		pick(info, R.id.education, ACExListView.PAGE_EDUCATION, list -> row(list, 5));
		assertEquals("研究生", text(info, R.id.education));
		type(info, R.id.mark, "新签名");

		// Saving finishes the screen, shows the success toast, and updates the server record's
		// extra in place.
		click(info, R.id.btnFabu);
		waitFor(() -> info.isFinishing());
		assertEquals(info.getString(R.string.myprofile_info_success), toast());
		JSONObject e = u.getJSONObject("extra");
		// Read as mark|height|native place|character|education|profession in one string so a
		// single assertion covers all six fields.
		assertEquals("新签名|172|4403|102|6|设计师", e.getString("mark") + "|" + e.getInt("he") + "|" + e.getString("nativePlace") + "|"
				+ e.getString("ch") + "|" + e.getString("ed") + "|" + e.getString("profession"));
		// shown again by getMyExtraInfo
		ACMyInfo again = Robolectric.buildActivity(ACMyInfo.class).setup().get();
		waitFor(() -> "新签名".equals(text(again, R.id.mark)));
		assertEquals("1990-5-17|深圳|内向|研究生", text(again, R.id.birthday) + "|" + text(again, R.id.nativePlace) + "|"
				+ text(again, R.id.character) + "|" + text(again, R.id.education));
		// the first level, at the list's start, is shown again and kept by a save that leaves it
		pick(again, R.id.education, ACExListView.PAGE_EDUCATION, list -> row(list, 0));
		// Saves row 0 (初中及以下), then reopens to check that it is read back.
		click(again, R.id.btnFabu);
		waitFor(() -> again.isFinishing());
		ACMyInfo third = Robolectric.buildActivity(ACMyInfo.class).setup().get();
		waitFor(() -> "新签名".equals(text(third, R.id.mark)));
		assertEquals("初中及以下", text(third, R.id.education));
		// Saves without touching anything. The stored education must stay "1" rather than being
		// dropped as the list's first entry.
		click(third, R.id.btnFabu);
		waitFor(() -> third.isFinishing());
		assertEquals("1", u.getJSONObject("extra").getString("ed"));
	}

	@Test
	public void partnerIWant() throws Exception {
		signIn(newMe());
		ACFriendInfo fr = Robolectric.buildActivity(ACFriendInfo.class).setup().get();
		// A new user's preference starts with the woman option checked.
		assertTrue(((RadioButton) fr.findViewById(R.id.select_sex_woman)).isChecked());
		// Steps run in the order the form checks: age missing, start below 18, end above 120,
		// start not below end, height missing, start below 130, end above 230, start above end,
		// and finally no section chosen.
		String[][] steps = { { "", "", "", "", "ac_fr_profile_age_error" }, { "15", "30", "", "", "ac_fr_profile_age_start_error" },
				{ "18", "121", "", "", "ac_fr_profile_age_end_error" }, { "30", "30", "", "", "ac_fr_profile_age_startend_error" },
				{ "20", "30", "", "170", "ac_fr_profile_height_error" }, { "20", "30", "129", "170", "ac_fr_profile_height_start_error" },
				{ "20", "30", "150", "231", "ac_fr_profile_height_end_error" },
				{ "20", "30", "170", "160", "ac_fr_profile_height_startend_error" },
				{ "20", "30", "160", "180", "ac_fr_profile_section_error" } };
		for (String[] st : steps) {
			type(fr, R.id.start_age, st[0]);
			type(fr, R.id.end_age, st[1]);
			type(fr, R.id.start_height, st[2]);
			type(fr, R.id.end_height, st[3]);
			click(fr, R.id.btnFabu);
			// The resource name is the assertion message, so a failure names the step.
			assertEquals(st[4], fr.getString(fr.getResources().getIdentifier(st[4], "string", fr.getPackageName())), toast());
		}
		pick(fr, R.id.fr_section, ACExListView.PAGE_SECTION, list -> {
			// Confirming with nothing chosen is refused with item_zero and leaves the picker open.
			click(list, R.id.btnFabu);
			assertEquals(list.getString(R.string.acexlistview_list_item_zero), toast());
			for (int c = 0; c < 4; c++) {
				child(list, 0, c);
			}
			child(list, 1, 0);
			child(list, 1, 1);
			// Five picks are kept and the sixth, (1,1), is refused: after (0,0) and (0,1) are
			// tapped again to unselect them, three codes remain.
			assertEquals(list.getString(R.string.acexlistview_more_error), toast());
			child(list, 0, 0);
			child(list, 0, 1);
			click(list, R.id.btnFabu);
		});
		// The button's tag holds the chosen codes comma-joined in no fixed order, so they are
		// sorted before comparing.
		assertEquals("1105,1108,3101", String.join(",", new TreeSet<String>(
				Arrays.asList(((Button) fr.findViewById(R.id.fr_section)).getTag().toString().split(",")))));
		click(fr, R.id.btnFabu);
		assertEquals(fr.getString(R.string.ac_fr_profile_character_error), toast());
		pick(fr, R.id.fr_character, ACExListView.PAGE_CHARACTER, list -> {
			child(list, 1, 4);
			click(list, R.id.btnFabu);
		});
		click(fr, R.id.btnFabu);
		assertEquals(fr.getString(R.string.ac_fr_profile_education_error), toast());
		pick(fr, R.id.fr_education, ACExListView.PAGE_EDUCATION, list -> row(list, 3));
		((RadioGroup) fr.findViewById(R.id.select_sex)).clearCheck();
		click(fr, R.id.btnFabu);
		assertEquals(fr.getString(R.string.ac_fr_profile_sex_error), toast());
		((RadioButton) fr.findViewById(R.id.select_sex_man)).setChecked(true);
		click(fr, R.id.btnFabu);
		// All fields are valid now. The save closes the screen and shows the shared success toast.
		waitFor(() -> fr.isFinishing());
		assertEquals(fr.getString(R.string.myprofile_info_success), toast());

		ACFriendInfo again = Robolectric.buildActivity(ACFriendInfo.class).setup().get();
		// A new screen loads the saved preference back from the server, so every field must match
		// what was entered.
		waitFor(() -> "20".equals(text(again, R.id.start_age)));
		assertTrue(((RadioButton) again.findViewById(R.id.select_sex_man)).isChecked());
		assertEquals("30|160|180|美食|本科", text(again, R.id.end_age) + "|" + text(again, R.id.start_height) + "|"
				+ text(again, R.id.end_height) + "|" + text(again, R.id.fr_character) + "|" + text(again, R.id.fr_education));
		// The section field shows one entry for each of the three chosen codes.
		assertEquals(3, text(again, R.id.fr_section).split(",").length);
		click(again, R.id.btnBack);
		assertTrue(again.isFinishing());
	}

	@Test
	public void settingsAreWhatTheReadersRead() throws Exception {
		signIn(newMe());
		Application app = RuntimeEnvironment.getApplication();
		ACMoreSetting set = Robolectric.buildActivity(ACMoreSetting.class).setup().get();
		// Data saving starts on for a new user, and the button turns the flag off in the
		// application object itself.
		assertTrue(((APP) app).isSaveLiuliang());
		click(set, R.id.btnLiuliang);
		assertFalse(((APP) app).isSaveLiuliang());

		// a message from someone I don't follow: block_msg drops it
		Msg m = MessageManager.getNormalMsgBody("你好");
		m.setMsgId("9");
		// First click turns blocking on, so the message from user "1" is dropped and leaves the
		// unread count at 0. The second click turns it off, and the same message is counted.
		click(set, R.id.btnMsg);
		NotifyManager.notifyMessage(app, "1", "k", "t", m.toMsgBodyString(), "");
		assertEquals(0, WPManager.getUnreadMsgCount(app));
		click(set, R.id.btnMsg);
		NotifyManager.notifyMessage(app, "1", "k", "t", m.toMsgBodyString(), "");
		assertEquals(1, WPManager.getUnreadMsgCount(app));

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager nm = shadowOf(manager);
		// Starts the notification count at zero, so size() counts only this test's posts.
		manager.cancelAll();
		click(set, R.id.btnNotify);
		// With notifications off, the time-window controls are hidden and notifyMsg posts nothing.
		assertEquals(View.GONE, set.findViewById(R.id.notifyTimeSetContainer).getVisibility());
		new MsgNotifier(app).notifyMsg("1", "k", "t", "你好", "");
		assertEquals(0, nm.size());
		click(set, R.id.btnNotify);
		// Sound is clicked off while vibrate keeps its default on, which is why the posted
		// notification has vibrate but no sound.
		click(set, R.id.chkbox_sound);
		click(set, R.id.ac_more_setting_notify_tip);
		click(set, R.id.btnNotifyTime);
		Dialog d = dialog();
		TimePicker start = (TimePicker) d.findViewById(R.id.timePicker1);
		TimePicker end = (TimePicker) d.findViewById(R.id.timePicker2);
		start.setCurrentHour(0);
		start.setCurrentMinute(0);
		end.setCurrentHour(23);
		end.setCurrentMinute(59);
		press(d, R.id.btnOk);
		// The title prints the hour unpadded and the minute padded, e.g. 0:00 and 23:59.
		assertEquals("0:00" + set.getString(R.string.ac_more_setting_notify_to) + "23:59", text(set, R.id.notifyTimeSetTitle));
		// the window ends at 23:59:00: its last minute is outside it
		while (LocalTime.now().isAfter(LocalTime.of(23, 58, 55))) {
			Thread.sleep(1000);
		}
		new MsgNotifier(app).notifyMsg("1", "k", "t", "你好", "");
		Notification n = nm.getAllNotifications().get(0);
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
		assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
		// Besides the notification, the message text is also shown as a toast.
		assertEquals("你好", ShadowToast.getTextOfLatestToast());
		// a window that starts later in the day than it ends runs past midnight: from an hour ago
		// to two hours ago holds now
		int hour = LocalTime.now().getHour();
		click(set, R.id.btnNotifyTime);
		d = dialog();
		((TimePicker) d.findViewById(R.id.timePicker1)).setCurrentHour((hour + 23) % 24);
		((TimePicker) d.findViewById(R.id.timePicker2)).setCurrentHour((hour + 22) % 24);
		press(d, R.id.btnOk);
		manager.cancelAll();
		// E.g. at 10:xx the window starts in hour 9 and ends in hour 8 of the next day, which
		// covers 10:xx, so exactly one notification is posted.
		new MsgNotifier(app).notifyMsg("1", "k", "t", "你好", "");
		assertEquals(1, nm.size());

		ACMoreSetting again = Robolectric.buildActivity(ACMoreSetting.class).setup().get();
		// A new settings screen reads the flags back from storage: data saving off, notify on,
		// sound off, vibrate on, blocking off.
		assertEquals("false true false true false", ((CompoundButton) again.findViewById(R.id.btnLiuliang)).isChecked() + " "
				+ ((CompoundButton) again.findViewById(R.id.btnNotify)).isChecked() + " "
				+ ((CompoundButton) again.findViewById(R.id.chkbox_sound)).isChecked() + " "
				+ ((CompoundButton) again.findViewById(R.id.chkbox_vibrate)).isChecked() + " "
				+ ((CompoundButton) again.findViewById(R.id.btnMsg)).isChecked());

		// Cache under external storage WRU/cache. Clearing removes the pic folder and its file but
		// keeps .nomedia.
		File cache = new File(Environment.getExternalStorageDirectory(), "WRU/cache");
		new File(cache, "pic").mkdirs();
		Files.write(new File(cache, "pic/a.png").toPath(), new byte[] { 1 });
		Files.write(new File(cache, ".nomedia").toPath(), new byte[0]);
		click(again, R.id.btnCache);
		assertEquals(again.getString(R.string.ac_more_setting_cache_tip), toast());
		assertEquals("[.nomedia]", Arrays.toString(cache.list()));
	}

	@Test
	public void blacklistListedAndRemovable() throws Exception {
		signIn(newMe());
		Msg m = new Msg();
		m.setOwnerId("" + Config.user_id);
		m.setMsgId("6");
		m.setName("米粒");
		m.setLogo("logo/6.png");
		// Writes the blocked user straight into the local store, so the grid has exactly one cell
		// to show.
		WPManager.insertBlackList(RuntimeEnvironment.getApplication(), m);
		ACBlackList black = Robolectric.buildActivity(ACBlackList.class).setup().get();
		GridView grid = (GridView) black.findViewById(R.id.gvBlackList);
		assertEquals(1, grid.getCount());
		View cell = grid.getChildAt(0);
		assertEquals("米粒", text(cell, R.id.nick));
		// A long press on the cell opens the context menu, which Robolectric presents as a dialog.
		assertTrue(grid.showContextMenuForChild(cell));
		Dialog menu = dialog();
		assertTrue(menu.isShowing());
		ListView items = ((AlertDialog) menu).getListView();
		assertEquals(black.getString(R.string.ac_myblacklist_menu_delete), items.getAdapter().getItem(0).toString());
		shadowOf((AlertDialog) menu).clickOnItem(0);
		// Runs the main looper's pending work so the grid and store reflect the delete before
		// counting.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, grid.getCount());
		assertFalse(WPManager.isInBlackList(RuntimeEnvironment.getApplication(), "6"));
	}

	/** A phone that can't send SMS. */
	@Implements(SmsManager.class)
	public static class ShadowNoSms {
		@Implementation
		protected void sendTextMessage(String to, String center, String text, PendingIntent sent, PendingIntent delivered) {
			// Every send throws, making the invite take its failure path. It is installed only by
			// the test's Config annotation.
			throw new IllegalStateException("no SMS service");
		}
	}

	private static ACInvite invite(String number) {
		// Returns right after the send click without waiting, so callers wait for the toast
		// themselves.
		ACInvite inv = Robolectric.buildActivity(ACInvite.class).setup().get();
		click(inv, R.id.body_str3);
		type(inv, R.id.sms_number, number);
		click(inv, R.id.btnSendSms);
		return inv;
	}

	@Test
	public void inviteBySms() throws Exception {
		signIn(newMe());
		// The first invite to this number sends a real SMS whose text matches the shown body and
		// ends with a line "-" plus the user's nick.
		ACInvite inv = invite("13987650001");
		waitFor(() -> inv.getString(R.string.sms_invite_sended).equals(toast()));
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13987650001", sms.getDestinationAddress());
		assertEquals(text(inv, R.id.sms_body), sms.getText());
		assertTrue(sms.getText().endsWith("\n-" + Config.user_nick));
		// Clearing makes the later null check prove that no new SMS was sent.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// The +86 prefix is removed, so this is the same number again: the screen reports it was
		// already invited and sends nothing.
		ACInvite again = invite("+8613987650001");
		waitFor(() -> again.getString(R.string.sms_invite_sended_again).equals(toast()));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		// Only the prefix is left, which counts as an empty number and is refused at once.
		ACInvite empty = invite("+86");
		assertEquals(empty.getString(R.string.sms_number_isempty), toast());
		ACInvite bad = invite("12345");
		// This one goes through the progress step before failing, so the test waits for the
		// progress view to hide before reading the toast.
		waitFor(() -> bad.findViewById(R.id.invite_progress).getVisibility() == View.GONE);
		assertEquals(bad.getString(R.string.sms_number_isempty), toast());
	}

	@Test
	@org.robolectric.annotation.Config(shadows = ShadowNoSms.class)
	public void inviteFailsWhenNoSmsCanBeSent() throws Exception {
		signIn(newMe());
		// Records each inviteFail call while still forwarding to the server's existing handler, so
		// the failure is also applied there.
		List<Map<String, String>> failed = record(server.api, "inviteFail", server.api.get("inviteFail"));
		ACInvite inv = invite("13987650002");
		// Both the error toast and the reported failure must arrive, since they come from
		// different threads.
		waitFor(() -> inv.getString(R.string.acconcern_sendemail_error).equals(toast()) && !failed.isEmpty());
		assertEquals("13987650002", failed.get(0).get("toMobile"));
		// taken back: the next try is asked to send the SMS again, not told it was sent already
		assertEquals(1, api(Config.user_mobile, "secret1", "method", "invite", "hostId", "" + Config.user_id, "toMobile",
				"13987650002").getInt("code"));
	}
}
