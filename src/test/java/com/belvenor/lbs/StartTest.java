/*
 * Robolectric tests of the app's opening screens: the splash with nothing saved, registration step
 * 0, first and automatic login, refused and banned logins, the help pager and the password request
 * by SMS. Each test builds an activity with Robolectric, types into its fields, clicks, and lets
 * the clock run with idleFor or waitFor. It then checks which views show, the last toast, the next
 * started intent, the Config statics, the values the APP object holds and the records in the
 * server object.
 */
package com.belvenor.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belvenor.lbs.message.WRUService;
import com.belvenor.lbs.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The start: splash, log in, register (step 0), help pages. */
public class StartTest extends AppTest {

	/**
	 * The application Robolectric runs is the app's APP, which holds the saved user name, the MD5
	 * password and the session ID that these tests check.
	 */
	private static APP app() {
		return (APP) RuntimeEnvironment.getApplication();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden; an id that is not in the
	 * layout throws a NullPointerException.
	 */
	private static boolean shows(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * setup() takes the activity through create, start and resume and makes it visible, so its
	 * views exist before a test reads them.
	 */
	private static ACSplash splash() {
		return Robolectric.buildActivity(ACSplash.class).setup().get();
	}

	/** The splash with the mobile and password typed and "log in" tapped. */
	private static ACSplash logIn(String mobile, String password) {
		ACSplash a = splash();
		type(a, R.id.username, mobile);
		type(a, R.id.password, password);
		click(a, R.id.btnLogin);
		return a;
	}

	@Test
	public void startWithNothingSaved() throws Exception {
		ACSplash a = splash();
		assertTrue(shows(a, R.id.modulLogin));
		assertFalse(shows(a, R.id.modulLoading));
		assertEquals("1.0", ((TextView) a.findViewById(R.id.version_name)).getText().toString());
		// Pins entries of Config's static tables, so any change to their content or order fails
		// here.
		assertEquals("f000", Config.FACES_JSON_OBJECT.getString("微笑"));
		assertEquals("f088", Config.FACES_JSON_ARRAY.getJSONArray(59).getString(1));
		assertEquals(20, Config.GAIN_MONEY.getInt(11));

		// Robolectric only records a started service, so the test builds WRUService itself and
		// runs one start command before checking that a receiver for the push action is
		// registered.
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(WRUService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(WRUService.class, service).create().startCommand(0, 1);
		assertFalse(shadowOf(app()).getReceiversForIntent(new Intent("action_init_push_message")).isEmpty());

		// The two seconds let the sample-user grid fill: eight cells, and cell 1 is the second
		// sample user, whose id the intent must carry as "3".
		idleFor(2000);
		GridView grid = (GridView) a.findViewById(R.id.user_logo_list);
		assertTrue(shows(a, R.id.user_logo_list));
		assertEquals(8, grid.getChildCount());
		View cell = grid.getChildAt(1);
		assertEquals("阿杰", ((TextView) cell.findViewById(R.id.daoju_name)).getText().toString());
		ImageView logo = (ImageView) cell.findViewById(R.id.daoju_logo);
		// The logo arrives later than the cell, so the test waits for its bitmap before tapping
		// it.
		waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);
		logo.performClick();
		idleFor(200);
		Intent it = nextStarted(a);
		assertEquals(ACUserInfo.class.getName(), it.getComponent().getClassName());
		assertEquals("3", it.getStringExtra("userId"));
		assertTrue(it.getBooleanExtra("AnonymousUser", false));
	}

	@Test
	public void registerStep0() throws Exception {
		ACSplash s = splash();
		click(s, R.id.btnReg);
		Intent it = nextStarted(s);
		// The default given here is true, so the check passes only if the extra is present and set
		// to false.
		assertFalse(it.getBooleanExtra("isUpgrade", true));
		assertTrue(s.isFinishing());
		ACRegStep0 a = Robolectric.buildActivity(ACRegStep0.class, it).setup().get();
		// Each tap adds one more field, and each toast must name the first one still wrong:
		// mobile, nick, password, then the two passwords that differ.
		click(a, R.id.btnFabu);
		assertEquals(a.getString(R.string.ac_my_profile_reg_step_0_error_0), toast());
		String m = mobile();
		type(a, R.id.username, m);
		click(a, R.id.btnFabu);
		assertEquals(a.getString(R.string.ac_my_profile_reg_step_0_error_1), toast());
		type(a, R.id.nick, "新人");
		click(a, R.id.btnFabu);
		assertEquals(a.getString(R.string.ac_my_profile_reg_step_0_error_2), toast());
		type(a, R.id.password, "secret1");
		type(a, R.id.password2, "secret2");
		click(a, R.id.btnFabu);
		assertEquals(a.getString(R.string.ac_my_profile_reg_step_0_error_3), toast());
		// None of these refusals reached the server, so no account exists for the number yet.
		assertNull(server.userByMobile(m));

		// Checking female must reach the server as sex false, and the password must be stored as
		// its MD5 both on the server and in APP.
		type(a, R.id.password2, "secret1");
		((RadioButton) a.findViewById(R.id.sex_female)).setChecked(true);
		click(a, R.id.btnFabu);
		waitFor(() -> a.isFinishing());
		JSONObject u = server.userByMobile(m);
		assertEquals("新人", u.getString("nick"));
		assertEquals(Utils.str2md5("secret1"), u.getString("password"));
		assertFalse(u.getBoolean("sex"));
		assertEquals(u.getInt("userId"), Config.user_id);
		assertEquals(m, app().getUName());
		assertEquals(Utils.str2md5("secret1"), app().getUPassword());
		assertEquals(ACRegStep1.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	@Test
	public void registerStep0ShowsServerCodes() throws Exception {
		// Each case must be refused by the server, and the screen turns its answer code into the
		// toast. The 13-character nick is over 12, the 5-character password is under 6, "1390003"
		// is not 11 digits, and 13800000002 already belongs to the first sample user.
		Intent it = new Intent(app(), ACRegStep0.class).putExtra("isUpgrade", false);
		ACRegStep0 a = Robolectric.buildActivity(ACRegStep0.class, it).setup().get();
		String m = mobile();
		String[][] cases = { { m, "一个非常非常非常长的昵称呀", "secret1", a.getString(R.string.myprofile_nick_format_error) },
				{ m, "短密码", "12345", a.getString(R.string.ac_my_profile_reg_step_0_error_2) },
				{ "1390003", "号码", "secret1", a.getString(R.string.myprofile_mobile_format_error) },
				{ "13800000002", "用过", "secret1", a.getString(R.string.myprofile_mobile_used) } };
		for (String[] c : cases) {
			type(a, R.id.username, c[0]);
			type(a, R.id.nick, c[1]);
			type(a, R.id.password, c[2]);
			type(a, R.id.password2, c[2]);
			click(a, R.id.btnFabu);
			// The answer comes back asynchronously, so the test waits for the toast. Resetting the
			// toasts keeps the next case from matching the one before it.
			waitFor(() -> c[3].equals(toast()));
			ShadowToast.reset();
		}
		assertNull(server.userByMobile(m));
		assertNull(server.userByMobile("1390003"));
		// After four refusals no account was made and the screen is still open.
		assertFalse(a.isFinishing());
	}

	@Test
	public void logInFirstTime() throws Exception {
		String m = mobile();
		int id = newUser(m, "登录者", "secret3");
		ACSplash a = logIn(m, "secret3");
		// The loading panel shows while the login runs, and Config.user_id changes only once the
		// user's info has arrived.
		assertTrue(shows(a, R.id.modulLoading));
		waitFor(() -> Config.user_id == id);
		assertEquals("登录者", Config.user_nick);
		assertEquals(m, Config.user_mobile);
		assertTrue(Config.user_sex);
		assertEquals(Utils.str2md5("secret3"), app().getUPassword());
		// The session the app keeps must be one that the server handed out at login.
		assertTrue(server.sessions.containsKey(app().getSessionID()));
		idleFor(2000);
		// A first login goes on to the help pages and closes the splash.
		assertEquals(ACHelp.class.getName(), nextStarted(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void autoLogin() throws Exception {
		String m = mobile();
		int id = newUser(m, "老用户", "secret4");
		// A saved name, MD5 password and is_first_time_1 set to false make the splash log in
		// without showing the form, and go to Main rather than ACHelp.
		setting("login_username", m);
		setting("login_password", Utils.str2md5("secret4"));
		setting("is_first_time_1", "false");
		ACSplash a = splash();
		assertFalse(shows(a, R.id.modulLogin));
		waitFor(() -> Config.user_id == id);
		idleFor(2000);
		assertEquals(Main.class.getName(), nextStarted(a).getComponent().getClassName());
		assertFalse(shows(a, R.id.modulLogin));
	}

	@Test
	public void logInRefused() throws Exception {
		String m = mobile();
		int id = newUser(m, "被封", "secret5");
		ACSplash a = logIn(m, "wrong");
		// A wrong password gives the refusal toast, keeps the form shown and saves no user name.
		waitFor(() -> "用户名或密码不对".equals(toast()));
		assertTrue(shows(a, R.id.modulLogin));
		assertEquals("", app().getUName());

		// A banned account can still log in, but its info request is refused. The splash must then
		// show the banned toast and clear the saved name and password that were set just above.
		server.user(id).put("banned", true);
		setting("login_username", m);
		setting("login_password", Utils.str2md5("secret5"));
		ShadowToast.reset();
		ACSplash b = splash();
		waitFor(() -> b.getString(R.string.splash_login_banned).equals(toast()));
		assertTrue(shows(b, R.id.modulLogin));
		assertEquals("", app().getUName());
		assertEquals("", app().getUPassword());
	}

	@Test
	public void helpLastPageStartsMain() {
		ACHelp a = Robolectric.buildActivity(ACHelp.class).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.awesomepager);
		LinearLayout footer = a.findViewById(R.id.footer);
		// Every page but the last leaves the activity open and starts nothing.
		for (int i = 0; i < pager.getAdapter().getCount() - 1; i++) {
			pager.setCurrentItem(i);
			idleFor(1000);
			assertFalse(a.isFinishing());
			assertNull(nextStarted(a));
			// the current page's dot shows on its page
			int dot = ((BitmapDrawable) ((ImageView) footer.getChildAt(i)).getDrawable()).getBitmap().getPixel(4, 4);
			int page = ((BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable()).getBitmap().getPixel(4, 4);
			assertTrue(i + ": " + Integer.toHexString(dot), dot != page);
		}
		// Selecting the last page starts Main and finishes the help screen.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		assertEquals(Main.class.getName(), nextStarted(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	private static void askPassword(ACSplash a, String phone) {
		idleFor(300);
		click(a, R.id.btnGetPassWord);
		Dialog d = dialog();
		((TextView) d.findViewById(R.id.get_password_phone)).setText(phone);
		idleFor(300);
		d.findViewById(R.id.btnOk).performClick();
	}

	@Test
	public void passwordBySms() {
		ACSplash a = splash();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// An empty number sends no SMS.
		askPassword(a, "");
		assertNull(sms.getLastSentTextMessageParams());
		// A number sends one SMS, with the number after "xh", to the destination checked below,
		// and then shows the sent toast.
		askPassword(a, "13900030006");
		assertEquals("10690000", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("xh13900030006", sms.getLastSentTextMessageParams().getText());
		assertEquals(a.getString(R.string.acsplash_getpassword_sended), toast());
	}
}
