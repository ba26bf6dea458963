/*
 * Drives the status-post screens end to end under Robolectric against the server object inherited
 * from AppTest. Each test creates users and posts through the server API, signs one user in,
 * builds an activity, taps its views, and then checks both what the screen shows and what the
 * server now holds. The helpers create a user with the shared password, post through the API, look
 * a post up in the server's list, open a single post and wait for it to load, and find a view by
 * its type. Setup reloads the coin and face tables into Config before every test, because the
 * screens read them from there.
 */
package com.belvenor.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belvenor.lbs.camera.ACCamera;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Png;
import standin.Server;

public class PostsTest extends AppTest {

	/**
	 * Shared password for every user that user() creates; post() and the direct api calls sign in
	 * with it as well.
	 */
	private static final String PW = "secret1";
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// These Config tables are static and are reassigned from string resources before each
		// test, so a change made by one test does not carry into the next.
		Config.GAIN_MONEY = new JSONArray(app.getString(R.string.gain_money_json_array));
		Config.FACES_JSON_ARRAY = new JSONArray(app.getString(R.string.acsplash_faces_json_array));
		Config.FACES_JSON_OBJECT = new JSONObject(app.getString(R.string.acsplash_faces_json_object));
	}

	/** A new user's mobile. */
	private static String user(String nick) throws Exception {
		// The mobile number is the key that u(), post() and signIn use to reach this user
		// afterwards.
		String mobile = mobile();
		newUser(mobile, nick, PW);
		return mobile;
	}

	private static JSONObject u(String mobile) {
		return server.userByMobile(mobile);
	}

	private static int post(String mobile, String body, String... pic) throws Exception {
		// Posts through the API rather than the screen. Only the first pic argument is sent, and
		// an empty string means no picture; in the likes test it is a comma-joined pair of stored
		// names. The result field is the new post's id.
		return api(mobile, PW, "method", "addShuoShuo", "body", body, "channelId", "0", "pic", pic.length > 0 ? pic[0] : "")
				.getInt("result");
	}

	private static JSONObject held(int id) throws Exception {
		// Walks the server's post list while holding the server's monitor, so it does not
		// interleave with other code that synchronizes on the same object; it returns null when no
		// post has the id.
		synchronized (server) {
			for (JSONObject p : server.posts) {
				if (p.getInt("id") == id) {
					return p;
				}
			}
		}
		return null;
	}

	private ACSingleShuoshuo open(int id) {
		// The id travels as a string extra; the method returns once the detail text is non-empty,
		// which marks the post as loaded.
		ACSingleShuoshuo ac = Robolectric.buildActivity(ACSingleShuoshuo.class,
				new Intent(app, ACSingleShuoshuo.class).putExtra("shuoshuoId", "" + id)).setup().get();
		TextView detail = ac.findViewById(R.id.shuoshuo_detail);
		waitFor(() -> detail.getText().length() > 0);
		return ac;
	}

	/**
	 * Depth-first search that returns v itself if it has the type, otherwise the first match among
	 * its children in order, or null. It is used to reach the spinner that the shift dialog builds
	 * inside its body container.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	private static String shuoshuoId(Intent started) {
		// Checks that the intent targets the single-post screen before reading the id, so a wrong
		// screen fails here rather than surfacing later as a null id.
		assertEquals(ACSingleShuoshuo.class.getName(), started.getComponent().getClassName());
		return started.getStringExtra("shuoshuoId");
	}

	@Test
	public void writeStatusWithFaceAndTwoPhotosInAChannel() throws Exception {
		// the app started: the splash has read the phone (one without a device id)
		Robolectric.buildActivity(ACSplash.class).setup();
		String a = user("白白");
		signIn(a, PW);
		ACShuoshuo ac = Robolectric.buildActivity(ACShuoshuo.class).setup().get();
		// With an empty editor the post is refused with a toast, and nothing is sent.
		click(ac, R.id.btnShuoshuo);
		assertEquals(ac.getString(R.string.ac_shuoshuo_info_empty), toast());
		// no Weibo account: the sync switch stays off
		click(ac, R.id.btnWeiboSina);
		assertFalse(((CheckBox) ac.findViewById(R.id.btnWeiboSina)).isChecked());

		EditText editor = ac.findViewById(R.id.shuoshuo_editor);
		editor.setText("海边");
		editor.setSelection(editor.length());
		// The cursor sits at the end of the text, so the face picked next lands after it; the body
		// check below expects exactly that order.
		click(ac, R.id.btnFace);
		assertEquals(View.VISIBLE, ac.findViewById(R.id.faceList).getVisibility());
		((GridView) ac.findViewById(R.id.gvFace0)).performItemClick(null, 0, 0);
		((Spinner) ac.findViewById(R.id.sp1)).setSelection(2);

		// Two solid PNGs in different colours, so the two stored uploads can be told apart by
		// their source files.
		File[] photos = new File[2];
		for (int i = 0; i < 2; i++) {
			photos[i] = new File(app.getCacheDir(), "photo" + i + ".png");
			Files.write(photos[i].toPath(), Png.solid(0xFF00AA00 + i * 0x40));
		}
		// Chooser item 0 is the camera. ACCamera is asked for up to 5 photos, and its result
		// returns a file path in the data extra.
		click(ac, R.id.btnTakephoto);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(ac).getNextStartedActivityForResult();
		assertEquals(ACCamera.class.getName(), camera.intent.getComponent().getClassName());
		assertEquals(5, camera.intent.getIntExtra("maxPhotos", 0));
		shadowOf(ac).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photos[0].getPath()));
		waitFor(() -> ((LinearLayout) ac.findViewById(R.id.images)).getChildCount() == 1);
		click(ac, R.id.btnTakephoto);
		// Chooser item 1 is the gallery, whose result here carries a file Uri in its data.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult gallery = shadowOf(ac).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		shadowOf(ac).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photos[1])));
		waitFor(() -> ((LinearLayout) ac.findViewById(R.id.images)).getChildCount() == 2);
		// a document picker's photo has no file path: it is read through its provider
		File third = new File(app.getCacheDir(), "photo2.png");
		Files.write(third.toPath(), Png.solid(0xFF0000AA));
		Uri doc = RegTest.document(third);
		click(ac, R.id.btnTakephoto);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(ac).receiveResult(shadowOf(ac).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(doc));
		LinearLayout images = ac.findViewById(R.id.images);
		waitFor(() -> images.getChildCount() == 3);
		// the newest is removed; a long press on the strip then rotates the first
		images.getChildAt(0).performClick();
		ac.onContextItemSelected(new RoboMenuItem(0));
		// Removing the newest thumbnail leaves the two file-based photos; the rotate that follows
		// keeps the count at two.
		assertEquals(2, images.getChildCount());
		images.performLongClick();
		ac.onContextItemSelected(new RoboMenuItem(1));

		// On success the screen finishes and opens the new post; the id in that intent ties the
		// server record to this submission.
		click(ac, R.id.btnShuoshuo);
		waitFor(ac::isFinishing);
		int id = Integer.parseInt(shuoshuoId(nextStarted(ac)));
		JSONObject p = held(id);
		// Channel "2" comes from spinner position 2. The two remaining pics are checked in order
		// against their source files by size.
		assertEquals("海边[微笑]", p.getString("body"));
		assertEquals("2", p.getString("channel"));
		assertEquals(2, p.getJSONArray("pics").length());
		for (int i = 0; i < 2; i++) {
			assertEquals(photos[i].length(), new File(server.files, p.getJSONArray("pics").getString(i)).length());
		}
		// The toast names the 2.0 coins granted for the post, which the author's money then
		// equals; shuoshuoTotal counts the post.
		assertEquals(ac.getString(R.string.ac_shuoshuo_commit_success, 2.0), toast());
		assertEquals(2.0, u(a).getDouble("money"), 0);
		assertEquals(1, u(a).getInt("shuoshuoTotal"));
	}

	@Test
	public void theSameStatusAgainIsRefusedAndTheScreenStaysUsable() throws Exception {
		String a = user("阿重");
		// A post with this exact body already exists, so submitting the same text from the screen
		// is refused.
		post(a, "同一句话");
		signIn(a, PW);
		ACShuoshuo ac = Robolectric.buildActivity(ACShuoshuo.class).setup().get();
		((EditText) ac.findViewById(R.id.shuoshuo_editor)).setText("同一句话");
		click(ac, R.id.btnShuoshuo);
		waitFor(() -> ac.getString(R.string.ac_shuoshuo_commit_expire_error).equals(toast()));
		// After the refusal every progress dialog must be closed and the screen left open, with
		// the count still at 1.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}
		assertFalse(ac.isFinishing());
		assertEquals(1, u(a).getInt("shuoshuoTotal"));

		// synced to Weibo, which cannot be reached: the post waits for another tap
		((APP) app).setSinaToken("token");
		click(ac, R.id.btnWeiboSina);
		((EditText) ac.findViewById(R.id.shuoshuo_editor)).setText("另一句话");
		click(ac, R.id.btnShuoshuo);
		// Lets the background request run; the attempt ends with no dialog showing, and the screen
		// stays open for another tap.
		idleFor(100);
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		// the Weibo session is gone, as after a restart of the app: the post goes on without it
		Weibo.getInstance().setAccessToken(new AccessToken(""));
		// The checkbox is still on, yet with an empty access token this second tap posts without
		// Weibo and the screen finishes.
		assertTrue(((CheckBox) ac.findViewById(R.id.btnWeiboSina)).isChecked());
		click(ac, R.id.btnShuoshuo);
		idleFor(100);
		waitFor(ac::isFinishing);
		// Only the second submission reached the server: one earlier post plus this one makes two.
		assertEquals(2, u(a).getInt("shuoshuoTotal"));
	}

	@Test
	public void myListPagesAndDeletesMyOwn() throws Exception {
		String a = user("阿布"), other = user("阿东");
		// 21 own posts is one more than the first page of 20, so the footer's More button shows.
		// The other user's post must not appear in this list.
		for (int i = 1; i <= 21; i++) {
			post(a, "第" + i + "条");
		}
		post(other, "别人的");
		signIn(a, PW);
		ACShuoshuoList ac = Robolectric.buildActivity(ACShuoshuoList.class,
				new Intent(app, ACShuoshuoList.class).putExtra("userId", "" + Config.user_id)).setup().get();
		ListView lv = ac.findViewById(R.id.lvShuoshuo);
		waitFor(() -> lv.getAdapter().getCount() == 21); // 20 rows and the footer
		View footer = lv.getAdapter().getView(20, null, lv);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.findViewById(R.id.btnMore).performClick();
		// The second page brings the one remaining post (21 rows plus the footer makes 22); with
		// nothing left to load, the footer hides.
		waitFor(() -> lv.getAdapter().getCount() == 22);
		assertEquals(View.GONE, footer.getVisibility());

		View row = lv.getAdapter().getView(0, null, lv);
		// Row 0 is the newest post.
		assertEquals("第21条", ((TextView) row.findViewById(R.id.body)).getText().toString());
		lv.performItemClick(row, 0, lv.getAdapter().getItemId(0));
		int id = Integer.parseInt(shuoshuoId(nextStarted(ac)));
		// Deleting marks the post hidden on the server rather than dropping it, lowers the count
		// from 21 to 20, and removes the row so the next newest moves to the top.
		row.findViewById(R.id.btnDel).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 21);
		assertTrue(held(id).getBoolean("hidden"));
		assertEquals(20, u(a).getInt("shuoshuoTotal"));
		assertEquals("第20条", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.body)).getText().toString());

		// another user's list: no delete; the server refuses it too
		ACShuoshuoList theirs = Robolectric.buildActivity(ACShuoshuoList.class,
				new Intent(app, ACShuoshuoList.class).putExtra("userId", "" + u(other).getInt("userId"))).setup().get();
		ListView lv2 = theirs.findViewById(R.id.lvShuoshuo);
		// One post plus the footer.
		waitFor(() -> lv2.getAdapter().getCount() == 2);
		assertEquals(View.GONE, lv2.getAdapter().getView(0, null, lv2).findViewById(R.id.btnDel).getVisibility());
		// The delete button is hidden, and calling hideShuoshuo directly on someone else's post
		// returns code -2.
		assertEquals(-2, api(a, PW, "method", "hideShuoshuo", "shuoshuoId", "" + lv2.getAdapter().getItemId(0)).getInt("code"));
	}

	@Test
	public void onePostShowsLikesOnceAndCommentsWithPushNotices() throws Exception {
		String a = user("阿海"), c = user("阿晨"), b = user("阿北");
		// Two stored pictures joined by a comma form the post's pic field.
		String pics = server.store(Png.solid(0xFFFF0000), "png") + "," + server.store(Png.solid(0xFF0000FF), "png");
		int id = post(a, "看海[微笑]", pics);
		// A third user comments first, so the post already has one comment when the viewer opens
		// it.
		api(c, PW, "method", "addComment", "shuoshuoId", "" + id, "content", "真好看，门票[$5]", "comment2userId", "");
		signIn(b, PW);
		ACSingleShuoshuo ac = open(id);
		LinearLayout comments = ac.findViewById(R.id.lvComments);
		ViewFlipper pictures = ac.findViewById(R.id.ViewFlipper01);
		Spanned detail = (Spanned) ((TextView) ac.findViewById(R.id.shuoshuo_detail)).getText();
		assertTrue(detail.toString().startsWith("看海"));
		// The face code in the body becomes one ImageSpan, while the comment's [$5] stays plain
		// text.
		assertEquals(1, detail.getSpans(0, detail.length(), ImageSpan.class).length); // the face
		assertTrue(((TextView) ac.findViewById(R.id.nick_time)).getText().toString().startsWith("阿海"));
		assertEquals(2, pictures.getChildCount());
		assertEquals(1, comments.getChildCount());
		assertEquals("真好看，门票[$5]", ((TextView) comments.getChildAt(0).findViewById(R.id.body)).getText().toString());
		// Each flipper child's tag becomes "loaded" once its picture has arrived.
		waitFor(() -> "loaded".equals(pictures.getChildAt(0).getTag()) && "loaded".equals(pictures.getChildAt(1).getTag()));

		TextView like = ac.findViewById(R.id.btnShuoshuoUp);
		click(ac, R.id.btnShuoshuoUp);
		waitFor(() -> "1".equals(like.getText().toString()));
		click(ac, R.id.btnShuoshuoUp);
		// A second like from the same user is refused and the count stays 1. The author's money is
		// the 2.0 from posting plus 1.0 for the like.
		waitFor(() -> ac.getString(R.string.comment_vote_cheat_fail).equals(toast()));
		assertEquals("1", like.getText().toString());
		assertEquals(1, held(id).getInt("like"));
		assertEquals(1.0 + 2.0, u(a).getDouble("money"), 0);

		// the push server's chat1v1, recorded here
		List<Map<String, String>> pushes = record(server.push, "chat1v1", q -> Server.answer(1, null));
		EditText edit = ac.findViewById(R.id.comment);
		edit.setText("我也想去");
		edit.setSelection(edit.length());
		View faces = ac.findViewById(R.id.faceList);
		click(ac, R.id.btnFace);
		assertEquals(View.VISIBLE, faces.getVisibility());
		((GridView) ac.findViewById(R.id.gvFace0)).performItemClick(null, 1, 1);
		assertEquals("我也想去[撇嘴]", edit.getText().toString());
		click(ac, R.id.btnCommentCommit);
		waitFor(() -> comments.getChildCount() == 2 && pushes.size() == 1);
		assertEquals("我也想去[撇嘴]", server.comments.get(server.comments.size() - 1).getString("body"));
		edit.requestFocus();
		// Focusing the comment box closes the face panel.
		assertEquals(View.GONE, faces.getVisibility());
		// Tapping an earlier comment's popo starts a reply addressed to that comment's author.
		comments.getChildAt(0).findViewById(R.id.popo).performClick();
		assertEquals("@阿晨:", edit.getText().toString());
		edit.append("是的");
		click(ac, R.id.btnCommentCommit);
		waitFor(() -> comments.getChildCount() == 3 && pushes.size() == 2);
		// The first comment notifies the post's author and the reply notifies the commenter it
		// answers. Both come from the signed-in user, and each body carries the post id and group
		// 2.
		String[] to = { "" + u(a).getInt("userId"), "" + u(c).getInt("userId") };
		for (int i = 0; i < 2; i++) {
			assertEquals(to[i], pushes.get(i).get("toUser"));
			assertEquals("" + Config.user_id, pushes.get(i).get("fromUser"));
			assertTrue(pushes.get(i).get("body"), pushes.get(i).get("body").contains("msg_id:" + id + ",")
					&& pushes.get(i).get("body").contains("msg_group:2,"));
		}
		JSONObject reply = server.comments.get(server.comments.size() - 1);
		assertEquals("@阿晨:是的", reply.getString("body"));
		assertEquals(u(c).getInt("userId"), reply.getInt("toUserId"));
		// Both comments count for the viewer.
		assertEquals(2, u(b).getInt("commentTotal"));
	}

	@Test
	public void myCommentsOpenThePostsICommentedOn() throws Exception {
		String a = user("阿一"), b = user("阿二");
		int p1 = post(a, "一"), p2 = post(a, "二");
		post(a, "三");
		// Three comments on two posts: p1 twice and p2 once. The third post has none and must not
		// be listed.
		int[] on = { p1, p2, p1 };
		for (int i = 0; i < on.length; i++) {
			api(b, PW, "method", "addComment", "shuoshuoId", "" + on[i], "content", "评" + i, "comment2userId", "");
		}
		signIn(b, PW);
		ACMyCommentList ac = Robolectric.buildActivity(ACMyCommentList.class,
				new Intent(app, ACMyCommentList.class).putExtra("userId", "" + Config.user_id)).setup().get();
		ListView lv = ac.findViewById(R.id.lvShuoshuo);
		// Two posts plus the footer; a post commented on twice is listed once.
		waitFor(() -> lv.getAdapter().getCount() == 3); // two posts and the footer
		View row = lv.getAdapter().getView(0, null, lv);
		// The first row is p1, showing the commenter's 2 comments, and this list offers no delete.
		assertEquals("一", ((TextView) row.findViewById(R.id.body)).getText().toString());
		assertEquals("2", ((TextView) row.findViewById(R.id.commentsNum)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.btnDel).getVisibility());
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, lv.getAdapter().getItemId(1));
		assertEquals("" + p2, shuoshuoId(nextStarted(ac)));
	}

	@Test
	public void adminDeletesAndMovesOthersCannot() throws Exception {
		String a = user("阿广");
		int id = post(a, "广告");
		signIn(a, PW);
		ACSingleShuoshuo mine = open(id);
		// The author sees neither admin button, and the API answers adminShuoshuo type 1 from the
		// author with code 2.
		assertEquals(View.GONE, mine.findViewById(R.id.btnDel).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.btnShift).getVisibility());
		assertEquals(2, api(a, PW, "method", "adminShuoshuo", "type", "1", "shuoshuoId", "" + id).getInt("code"));

		// Signs in as the admin account, which does get the shift and delete buttons.
		signIn("10000000000", "admin123");
		ACSingleShuoshuo ac = open(id);
		click(ac, R.id.btnShift);
		Dialog d = dialog();
		// The spinner lives inside the dialog's body container, so it is found by type. Its tag
		// follows the selection, and waiting on the tag makes sure OK sends channel 3.
		Spinner channels = find(d.findViewById(R.id.bodyContainer), Spinner.class);
		channels.setSelection(3);
		waitFor(() -> "3".equals(channels.getTag()));
		d.findViewById(R.id.btnOk).performClick();
		waitFor(ac::isFinishing);
		assertEquals(ac.getString(R.string.admin_success), toast());
		assertEquals("3", held(id).getString("channel"));
		assertEquals(0.0, u(a).getDouble("money"), 0); // the post's coin taken back

		ac = open(id);
		click(ac, R.id.btnDel);
		// The delete dialog takes a log text before OK.
		d = dialog();
		((EditText) d.findViewById(R.id.adminLog)).setText("广告");
		d.findViewById(R.id.btnOk).performClick();
		waitFor(ac::isFinishing);
		// The admin delete hides the post, drops the author's count to 0, and getSingleShuoshuo
		// then returns code 0 for it.
		assertTrue(held(id).getBoolean("hidden"));
		assertEquals(0, u(a).getInt("shuoshuoTotal"));
		assertEquals(0, api(a, PW, "method", "getSingleShuoshuo", "shuoshuoId", "" + id).getInt("code"));
	}

	@Test
	public void copyPostTextFromItsContextMenu() throws Exception {
		String a = user("阿抄");
		int id = post(a, "抄我一句");
		signIn(a, PW);
		ACSingleShuoshuo ac = open(id);
		// A long press on the body opens a menu whose first item copies the text to the clipboard
		// and shows a toast.
		ac.findViewById(R.id.shuoshuo_detail).performLongClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("抄我一句", ((ClipboardManager) ac.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals(ac.getString(R.string.ac_singless_menu_copyed), toast());
	}
}
