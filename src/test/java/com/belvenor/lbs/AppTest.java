package com.belvenor.lbs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belvenor.lbs.io.LocalSettingManager;
import com.belvenor.lbs.util.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Server;

/** Base of the app's tests: the stand-in server runs in this JVM on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The server at Config.server (the pom gives the tests a free port); null where one runs outside. */
	protected static Server server;

	static {
		try {
			server = new Server(Integer.parseInt(Config.server.substring(Config.server.lastIndexOf(':') + 1)));
		} catch (java.net.BindException e) {
			server = null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Native graphics start on the main thread: a JVM whose first use of them is an image thread's decode aborts (JniConstants). */
	@Before
	public void nativeGraphicsOnMain() {
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
	}

	/** Runs the main looper until the condition holds (the server answers on other threads). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the main looper's clock run on by ms (delayed messages, animations). */
	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Calls the server's web API as the given mobile/password pair (null: anonymous). */
	protected static JSONObject api(String mobile, String password, String... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		if (mobile != null) {
			b.append("username=").append(mobile).append("&password=").append(Utils.str2md5(password));
		}
		for (int i = 0; i < kv.length; i += 2) {
			b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(Config.api_web_server).openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(b.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
			return new JSONObject(r.readLine());
		}
	}

	/** A new user on the server (registerStep0), answering its id. */
	protected static int newUser(String mobile, String nick, String password) throws Exception {
		return api(null, null, "method", "registerStep0", "username", mobile, "nickname", nick, "password", password,
				"sex", "true").getInt("result");
	}

	/** Signs in as the app does after login: the stored login, and Config filled from getMyInfo. */
	protected static void signIn(String mobile, String password) throws Exception {
		LocalSettingManager sm = new LocalSettingManager(RuntimeEnvironment.getApplication());
		sm.open();
		for (String[] kv : new String[][] { { "login_username", mobile }, { "login_password", Utils.str2md5(password) } }) {
			if (sm.get(kv[0]).getCount() == 0) {
				sm.insert(kv[0], kv[1]);
			} else {
				sm.update(kv[0], kv[1]);
			}
		}
		sm.close();
		JSONObject me = api(mobile, password, "method", "getMyInfo").getJSONObject("result");
		Config.user_id = me.getInt("userId");
		Config.user_nick = me.getString("nick");
		Config.user_mobile = me.getString("mobile");
		Config.user_sex = me.getBoolean("sex");
		Config.user_logo = me.getString("logo");
		Config.user_grade = me.getInt("grade");
		Config.CHANNEL_JSON_ARRAY = me.getJSONArray("channel");
		((APP) RuntimeEnvironment.getApplication()).setUMoney(me.getDouble("money"));
	}

	protected static String toast() {
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	protected static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
