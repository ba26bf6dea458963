// Stand-in backend: the signed-in user's own extra info, password, the partner wanted, and SMS invitations.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mine {

	private static final String[] EXTRA_TEXT = { "mark", "nativePlace", "address", "profession", "purpose", "interest",
			"honour", "ch", "ed" };
	private static final String[] WANT = { "se", "ag", "he", "ad", "ch", "ed" };

	private final Server s;
	// {hostId, toMobile, time}: hostId has invited toMobile by SMS
	private final List<JSONObject> invites = new ArrayList<JSONObject>();

	Mine(Server server) {
		s = server;
		s.api.put("getMyExtraInfo", this::getMyExtraInfo);
		s.api.put("changePassword", this::changePassword);
		s.api.put("getUserWant", this::getUserWant);
		s.api.put("setUserWant", this::setUserWant);
		s.api.put("invite", this::invite);
		s.api.put("inviteFail", this::inviteFail);
	}

	private JSONObject getMyExtraInfo(Server.Req q) throws Exception {
		if (q.user == null) {
			return Server.answer(-2, null);
		}
		synchronized (s) {
			return Server.answer(1, extraInfo(q.user));
		}
	}

	/** User u's extra information and photos ("id_url,..."), as getMyExtraInfo and the user page answer them. */
	static JSONObject extraInfo(JSONObject u) throws Exception {
		JSONObject e = u.optJSONObject("extra");
		e = e == null ? new JSONObject() : e;
		JSONObject r = new JSONObject();
		for (String k : EXTRA_TEXT) {
			r.put(k, e.optString(k));
		}
		r.put("birthday", e.optDouble("birthday", 0));
		r.put("birthdayType", e.optBoolean("birthdayType"));
		r.put("he", e.optInt("he"));
		r.put("cover", u.optString("cover"));
		StringBuilder photos = new StringBuilder();
		JSONArray a = u.optJSONArray("photos");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject p = a.getJSONObject(i);
			photos.append(i == 0 ? "" : ",").append(p.get("id")).append('_').append(p.getString("url"));
		}
		return r.put("photos", photos.toString());
	}

	private JSONObject changePassword(Server.Req q) throws Exception {
		synchronized (s) {
			if (q.user == null || q.uid() != q.i("hostId") || q.s("newPassword").isEmpty()
					|| !q.user.getString("password").equals(Server.md5(q.s("oldPassword")))) {
				return Server.answer(0, null);
			}
			q.user.put("password", Server.md5(q.s("newPassword")));
			return Server.answer(1, null);
		}
	}

	private JSONObject getUserWant(Server.Req q) throws Exception {
		synchronized (s) {
			JSONObject u = s.user(q.i("userId"));
			JSONObject w = u == null ? null : u.optJSONObject("want");
			return w == null ? Server.answer(2, null) : Server.answer(1, new JSONObject(w.toString()));
		}
	}

	private JSONObject setUserWant(Server.Req q) throws Exception {
		if (q.user == null || q.uid() != q.i("hostId")) {
			return Server.answer(0, null);
		}
		JSONObject w = new JSONObject();
		for (String k : WANT) {
			w.put(k, q.s(k));
		}
		synchronized (s) {
			q.user.put("want", w);
		}
		return Server.answer(1, null);
	}

	private JSONObject invite(Server.Req q) throws Exception {
		if (q.user == null) {
			return Server.answer(-1, null);
		}
		String mobile = q.s("toMobile").trim();
		if (!mobile.matches("1\\d{10}")) {
			return Server.answer(2, null);
		}
		synchronized (s) {
			if (invited(q.uid(), mobile) != null) {
				return Server.answer(0, null);
			}
			invites.add(new JSONObject().put("hostId", q.uid()).put("toMobile", mobile).put("time", Server.now()));
			return Server.answer(1, null);
		}
	}

	/** The app could not send the SMS: the invitation is taken back, so it can be sent again. */
	private JSONObject inviteFail(Server.Req q) throws Exception {
		synchronized (s) {
			JSONObject i = q.user == null ? null : invited(q.uid(), q.s("toMobile").trim());
			invites.remove(i);
			return Server.answer(i == null ? 0 : 1, null);
		}
	}

	private JSONObject invited(int hostId, String mobile) {
		for (JSONObject i : invites) {
			if (i.optInt("hostId") == hostId && i.optString("toMobile").equals(mobile)) {
				return i;
			}
		}
		return null;
	}
}
