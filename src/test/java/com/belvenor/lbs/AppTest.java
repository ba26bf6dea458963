package com.belvenor.lbs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.io.LocalSettingManager;
import com.belvenor.lbs.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Server;

/** Base of the app's tests: the stand-in server runs in this JVM on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The server at Config.server (the pom gives the tests a free port); null where one runs outside. */
	protected static Server server;
	/** What each test starts from: Config's fields as the app starts, the server's methods as it starts. */
	private static final Map<Field, Object> CONFIG = new HashMap<Field, Object>();
	private static final Map<String, Server.Api> API = new HashMap<String, Server.Api>();
	private static final Map<String, Server.Api> PUSH = new HashMap<String, Server.Api>();
	private static int mobiles;
	private static boolean graphics;
	/** The phone's SD card: one folder for the whole run, as the app keeps paths on it in static fields. */
	private static File sd;

	static {
		try {
			server = new Server(Integer.parseInt(Config.server.substring(Config.server.lastIndexOf(':') + 1)));
			API.putAll(server.api);
			PUSH.putAll(server.push);
		} catch (java.net.BindException e) {
			server = null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		for (Field f : Config.class.getFields()) {
			if (!Modifier.isFinal(f.getModifiers())) {
				try {
					CONFIG.put(f, f.get(null));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/**
	 * One process's start for each test: Config (its JSON fields start empty, and the app fills some in place),
	 * the shared lists, the image loader's lists and traffic switch, the phone's last SMS, the server's methods a
	 * test replaced; a phone with its SD card emptied.
	 */
	@Before
	public void freshStart() throws Exception {
		// first: the app's classes take the card's path as they load
		if (sd == null) {
			sd = Files.createTempDirectory("lbs-sdcard").toFile();
		}
		try (Stream<Path> all = Files.walk(sd.toPath())) {
			all.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(sd.toPath())).forEach(p -> p.toFile().delete());
		}
		sdCard();
		if (!graphics) {
			// the native graphics' JNI set-up is not thread-safe: done here, before the app decodes on its threads
			File warm = File.createTempFile("warm", ".png");
			try (FileOutputStream out = new FileOutputStream(warm)) {
				Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			BitmapFactory.decodeFile(warm.getPath());
			graphics = warm.delete();
		}
		for (Map.Entry<Field, Object> e : CONFIG.entrySet()) {
			Object v = e.getValue();
			e.getKey().set(null, v instanceof JSONObject ? new JSONObject() : v instanceof JSONArray ? new JSONArray() : v);
		}
		DataList.mMyConcernUsers.clear();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		ImageManager.IMClear();
		ImageManager.setSaveLiuliang(false);
		if (server != null) {
			restore(server.api, API);
			restore(server.push, PUSH);
		}
	}

	private static void restore(Map<String, Server.Api> methods, Map<String, Server.Api> start) {
		methods.keySet().retainAll(start.keySet());
		methods.putAll(start);
	}

	/** The SD card mounted, with the app's folder that its image cache makes at the first start. */
	protected static void sdCard() {
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "WRU").mkdirs();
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

	/** Puts in the server's methods (api or push) one that records the parameters of each call, then answers as then does. */
	protected static List<Map<String, String>> record(Map<String, Server.Api> methods, String name, Server.Api then) {
		List<Map<String, String>> calls = new CopyOnWriteArrayList<Map<String, String>>();
		methods.put(name, q -> {
			calls.add(q.p);
			return then.call(q);
		});
		return calls;
	}

	/** A mobile that no user on the server has. */
	protected static String mobile() {
		String m;
		do {
			m = String.format("139%08d", ++mobiles);
		} while (server.userByMobile(m) != null);
		return m;
	}

	/** A new user on the server (registerStep0), answering its id. */
	protected static int newUser(String mobile, String nick, String password) throws Exception {
		return newUser(mobile, nick, password, true);
	}

	protected static int newUser(String mobile, String nick, String password, boolean male) throws Exception {
		return api(null, null, "method", "registerStep0", "username", mobile, "nickname", nick, "password", password,
				"sex", "" + male).getInt("result");
	}

	/** A value the app keeps in its local settings (LocalSettingManager), or null. */
	protected static String setting(String key) {
		LocalSettingManager sm = new LocalSettingManager(RuntimeEnvironment.getApplication());
		sm.open();
		Cursor c = sm.get(key);
		String v = c.moveToFirst() ? c.getString(2) : null;
		c.close();
		sm.close();
		return v;
	}

	protected static void setting(String key, String value) {
		LocalSettingManager sm = new LocalSettingManager(RuntimeEnvironment.getApplication());
		sm.open();
		Cursor c = sm.get(key);
		if (c.getCount() == 0) {
			sm.insert(key, value);
		} else {
			sm.update(key, value);
		}
		c.close();
		sm.close();
	}

	/** Signs in as the app does after login: the stored login, and Config filled from getMyInfo as ACSplash fills it. */
	protected static void signIn(String mobile, String password) throws Exception {
		setting("login_username", mobile);
		setting("login_password", Utils.str2md5(password));
		JSONObject me = api(mobile, password, "method", "getMyInfo").getJSONObject("result");
		Config.user_id = me.getInt("userId");
		Config.user_nick = me.getString("nick");
		Config.user_mobile = me.getString("mobile");
		Config.user_sex = me.getBoolean("sex");
		Config.user_logo = me.getString("logo");
		Config.user_grade = me.getInt("grade");
		Config.user_lover_id = me.getInt("loverId");
		Config.user_lover_nick = me.getString("loverNick");
		Config.user_fans_total = me.getInt("fansTotal");
		Config.user_shuoshuo_total = me.getInt("shuoshuoTotal");
		Config.user_comment_total = me.getInt("commentTotal");
		Config.user_config = new JSONObject(me.getString("config2"));
		Config.SPACE_MAX_PHOTOS = me.getInt("albumMaxPhotoNum");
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

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static void press(Dialog d, int id) {
		d.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
