// Stand-in backend: a user's logo, cover, extra information and photos.
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile {

	private final Server s;

	Profile(Server server) {
		s = server;
		s.api.put("registerStep1", this::registerStep1);
		s.api.put("setMyLogo", this::setMyLogo);
		s.api.put("setMyInfo", this::setMyInfo);
		s.api.put("setMyExtraInfo", this::setMyExtraInfo);
		s.api.put("addOrEditPhoto", this::addOrEditPhoto);
	}

	/** The user's extra information (the keys getMyExtraInfo answers), made on first use. */
	static JSONObject extra(JSONObject u) throws Exception {
		if (!u.has("extra")) {
			u.put("extra", new JSONObject());
		}
		return u.getJSONObject("extra");
	}

	private static void setCover(JSONObject u, String cover) throws Exception {
		u.put("cover", cover);
		extra(u).put("cover", cover);
	}

	private JSONObject registerStep1(Server.Req q) throws Exception {
		if (q.user == null) {
			return Server.answer(-2, null);
		}
		synchronized (s) {
			setCover(q.user, q.s("cover"));
		}
		return Server.answer(1, null);
	}

	private JSONObject setMyLogo(Server.Req q) throws Exception {
		if (q.user == null) {
			return Server.answer(-2, null);
		}
		if (q.s("logo").isEmpty()) {
			return Server.answer(0, null);
		}
		synchronized (s) {
			q.user.put("logo", q.s("logo"));
		}
		return Server.answer(1, null);
	}

	/** Nick, mobile and sex with the cover; the codes of registerStep0 for a bad nick or mobile. */
	private JSONObject setMyInfo(Server.Req q) throws Exception {
		JSONObject u = q.user;
		if (u == null) {
			return Server.answer(-2, null);
		}
		String nick = q.s("nick").trim(), mobile = q.s("mobile").trim();
		if (nick.isEmpty() || nick.length() > 12) {
			return Server.answer(2, null);
		}
		if (!mobile.matches("1\\d{10}")) {
			return Server.answer(4, null);
		}
		synchronized (s) {
			JSONObject other = s.userByMobile(mobile);
			if (other != null && other != u) {
				return Server.answer(5, null);
			}
			u.put("nick", nick).put("mobile", mobile).put("sex", Boolean.parseBoolean(q.s("sex")));
			setCover(u, q.s("cover"));
		}
		return Server.answer(1, null);
	}

	/** Birthday comes as "Y-M-D" and is kept as unix seconds; character, height, education as ch, he, ed. */
	private JSONObject setMyExtraInfo(Server.Req q) throws Exception {
		if (q.user == null) {
			return Server.answer(-2, null);
		}
		double birthday = 0;
		if (!q.s("birthday").isEmpty()) {
			try {
				birthday = new SimpleDateFormat("yyyy-M-d").parse(q.s("birthday")).getTime() / 1000;
			} catch (ParseException e) {
				return Server.answer(0, null);
			}
		}
		synchronized (s) {
			JSONObject e = extra(q.user);
			for (String k : new String[] { "mark", "nativePlace", "address", "profession", "purpose", "interest" }) {
				e.put(k, q.s(k));
			}
			if (!q.s("birthday").isEmpty()) {
				e.put("birthday", birthday);
			}
			e.put("ch", q.s("character")).put("he", q.i("height")).put("ed", q.s("education"));
		}
		return Server.answer(1, null);
	}

	/** A new photo (no photoId) while fewer than maxPhotos are held, or a new url for one held. */
	private JSONObject addOrEditPhoto(Server.Req q) throws Exception {
		JSONObject u = q.user;
		if (u == null) {
			return Server.answer(-2, null);
		}
		if (q.s("url").isEmpty()) {
			return Server.answer(0, null);
		}
		synchronized (s) {
			if (!u.has("photos")) {
				u.put("photos", new JSONArray());
			}
			JSONArray photos = u.getJSONArray("photos");
			if (q.s("photoId").isEmpty()) {
				int max = q.i("maxPhotos") > 0 ? q.i("maxPhotos") : u.optInt("albumMaxPhotoNum", 8);
				if (photos.length() >= max) {
					return Server.answer(2, null);
				}
				int id = s.nextId();
				photos.put(new JSONObject().put("id", id).put("url", q.s("url")));
				return Server.answer(1, String.valueOf(id));
			}
			for (int i = 0; i < photos.length(); i++) {
				if (photos.getJSONObject(i).getInt("id") == q.i("photoId")) {
					photos.getJSONObject(i).put("url", q.s("url"));
					return Server.answer(1, q.s("photoId"));
				}
			}
			return Server.answer(0, null);
		}
	}
}
