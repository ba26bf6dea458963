// Stand-in backend: accounts, sessions and a user's own data.
package standin;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Accounts {

	/** Channels of the talk lists: [id, label]; "0" is the general one. */
	public static final String CHANNELS = "[[\"0\",\"大厅\"],[\"1\",\"交友\"],[\"2\",\"美食\"],[\"3\",\"旅行\"],[\"4\",\"运动\"]]";

	private final Server s;

	Accounts(Server server) throws Exception {
		s = server;
		// the administrator (Config.ADMIN_user_id) and the sample users the splash screen shows
		s.newUser("10000000000", "管理员", Server.md5("admin123"), true).put("grade", 999).put("logo", "logo/1.png");
		s.write("logo/1.png", Png.solid(0xFF1565C0));
		String[] nicks = { "小雨", "阿杰", "晴天", "老王", "米粒", "大海", "青青", "阿飞" };
		for (int i = 0; i < nicks.length; i++) {
			JSONObject u = s.newUser("1380000000" + (i + 2), nicks[i], Server.md5("sample" + (i + 2)), i % 2 == 1);
			s.write("logo/" + (i + 2) + ".png", Png.solid(0xFF3366CC + i * 0x202000));
			u.put("logo", "logo/" + (i + 2) + ".png");
		}
		s.api.put("registerStep0", this::registerStep0);
		s.api.put("login", this::login);
		s.api.put("getMyInfo", this::getMyInfo);
	}

	private JSONObject registerStep0(Server.Req q) throws Exception {
		String mobile = q.s("username").trim();
		String nick = q.s("nickname").trim();
		String password = q.s("password");
		if (nick.isEmpty() || nick.length() > 12) {
			return Server.answer(2, null);
		}
		if (password.length() < 6 || password.length() > 16) {
			return Server.answer(3, null);
		}
		if (!mobile.matches("1\\d{10}")) {
			return Server.answer(4, null);
		}
		synchronized (s) {
			if (s.userByMobile(mobile) != null) {
				return Server.answer(5, null);
			}
			JSONObject u = s.newUser(mobile, nick, Server.md5(password), Boolean.parseBoolean(q.s("sex")));
			u.put("imei", q.s("imei"));
			return Server.answer(1, u.getInt("userId"));
		}
	}

	private JSONObject login(Server.Req q) throws Exception {
		synchronized (s) {
			JSONObject u = s.userByMobile(q.s("username"));
			if (u == null || !u.getString("password").equals(q.s("password"))) {
				return Server.answer(-2, null);
			}
			String session = UUID.randomUUID().toString().replace("-", "");
			s.sessions.put(session, u.getInt("userId"));
			return Server.answer(1, session);
		}
	}

	private JSONObject getMyInfo(Server.Req q) throws Exception {
		JSONObject u = q.user;
		if (u == null) {
			return Server.answer(-2, null);
		}
		if (u.optBoolean("banned")) {
			return Server.answer(-5, null);
		}
		JSONObject lover = s.user(u.optInt("loverId"));
		JSONObject r = new JSONObject();
		r.put("userId", u.getInt("userId"));
		r.put("nick", u.getString("nick"));
		r.put("mobile", u.getString("mobile"));
		r.put("sex", u.getBoolean("sex"));
		r.put("logo", u.getString("logo"));
		r.put("grade", u.getInt("grade"));
		r.put("loverId", lover == null ? 0 : lover.getInt("userId"));
		r.put("loverNick", lover == null ? "" : lover.getString("nick"));
		r.put("fansTotal", u.optInt("fansTotal"));
		r.put("shuoshuoTotal", u.optInt("shuoshuoTotal"));
		r.put("commentTotal", u.optInt("commentTotal"));
		r.put("config2", u.optString("config2", "{}"));
		r.put("albumMaxPhotoNum", u.optInt("albumMaxPhotoNum", 8));
		r.put("channel", new JSONArray(CHANNELS));
		r.put("money", u.getDouble("money"));
		return Server.answer(1, r);
	}
}
