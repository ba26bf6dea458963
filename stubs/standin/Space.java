// Stand-in backend: a user's page (space), their fans and who looked at their page.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Space {

	private final Server s;
	// {userId, hostId, times, time}: userId looked at hostId's page, the latest last
	private final List<JSONObject> views = new ArrayList<JSONObject>();

	Space(Server server) {
		s = server;
		s.api.put("getUserSpace", q -> q.user == null ? Server.answer(-2, null) : space(q.i("userId"), q.user));
		s.api.put("getUserSpaceByAnonymous", q -> space(q.i("userId"), null));
		s.api.put("getFans", this::getFans);
		s.api.put("getWhoSeeMe", this::getWhoSeeMe);
	}

	/** The page of user id as seen by me (null: an anonymous visitor); a signed-in visitor's view is counted. */
	private JSONObject space(int id, JSONObject me) throws Exception {
		synchronized (s) {
			JSONObject u = s.user(id);
			if (u == null) {
				return Server.answer(0, null);
			}
			int my = me == null ? 0 : me.getInt("userId");
			if (me != null && my != id) {
				JSONObject v = null;
				for (JSONObject x : views) {
					if (x.getInt("userId") == my && x.getInt("hostId") == id) {
						v = x;
					}
				}
				if (v == null) {
					v = new JSONObject().put("userId", my).put("hostId", id);
				} else {
					views.remove(v);
				}
				views.add(v);
				v.put("times", v.optInt("times") + 1).put("time", Server.now());
			}
			JSONObject ex = u.optJSONObject("extra") == null ? new JSONObject() : u.optJSONObject("extra");
			int gifts = 0;
			for (JSONObject g : s.gifts) {
				gifts += g.getInt("toId") == id ? 1 : 0;
			}
			StringBuilder photos = new StringBuilder();
			JSONArray ph = u.optJSONArray("photos") == null ? new JSONArray() : u.optJSONArray("photos");
			for (int i = 0; i < ph.length(); i++) {
				photos.append(i == 0 ? "" : ",").append(ph.getJSONObject(i).get("id")).append('_')
						.append(ph.getJSONObject(i).getString("url"));
			}
			boolean located = u.has("posTime");
			JSONObject r = new JSONObject();
			r.put("userId", id).put("ih", u.optBoolean("ih")).put("fansNum", fans(id).size());
			r.put("nick", u.getString("nick")).put("sex", u.getBoolean("sex")).put("grade", u.getInt("grade"));
			r.put("logo", u.getString("logo")).put("mobile", me == null ? "" : u.getString("mobile"));
			r.put("he", ex.optInt("he")).put("ch", ex.optString("ch")).put("ed", ex.optString("ed"));
			r.put("giftNum", gifts).put("relation", relation(my, id)).put("loverId", u.optInt("loverId"));
			r.put("lastLocateTime", String.valueOf(u.optLong("posTime")));
			r.put("lat", located ? u.getDouble("lat") : JSONObject.NULL).put("lng", located ? u.getDouble("lng") : JSONObject.NULL);
			r.put("position", located ? String.format(Locale.US, "%.4f,%.4f", u.getDouble("lat"), u.getDouble("lng")) : "");
			r.put("birthday", ex.optDouble("birthday", 0)).put("birthdayType", ex.optBoolean("birthdayType"));
			for (String k : new String[] { "mark", "nativePlace", "address", "profession", "purpose", "interest", "honour" }) {
				r.put(k, ex.optString(k));
			}
			r.put("cover", u.optString("cover", ex.optString("cover"))).put("photos", photos.toString());
			return Server.answer(1, r);
		}
	}

	private JSONObject getFans(Server.Req q) throws Exception {
		if (q.user == null) {
			return Server.answer(-2, null);
		}
		synchronized (s) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject f : fans(q.i("hostId"))) {
				JSONObject u = s.user(f.getInt("userId"));
				list.add(new JSONObject().put("userId", u.getInt("userId")).put("nick", u.getString("nick"))
						.put("sex", u.getBoolean("sex")).put("logo", u.getString("logo")).put("relation", relation(q.uid(), u.getInt("userId"))));
			}
			return page(q, list);
		}
	}

	private JSONObject getWhoSeeMe(Server.Req q) throws Exception {
		if (q.user == null) {
			return Server.answer(-2, null);
		}
		synchronized (s) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = views.size() - 1; i >= 0; i--) {
				if (views.get(i).getInt("hostId") == q.i("hostId")) {
					JSONObject u = s.user(views.get(i).getInt("userId"));
					list.add(new JSONObject().put("userId", u.getInt("userId")).put("nick", u.getString("nick"))
							.put("logo", u.getString("logo")).put("times", views.get(i).getInt("times")));
				}
			}
			return page(q, list);
		}
	}

	/** The follows of id's fans, the newest first. */
	private List<JSONObject> fans(int id) {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (int i = s.follows.size() - 1; i >= 0; i--) {
			if (s.follows.get(i).optInt("hostId") == id && s.user(s.follows.get(i).optInt("userId")) != null) {
				r.add(s.follows.get(i));
			}
		}
		return r;
	}

	/** From a's side: 1 both follow, 2 a follows b, 3 b follows a, 0 neither. */
	private int relation(int a, int b) {
		boolean ab = false, ba = false;
		for (JSONObject f : s.follows) {
			ab |= f.optInt("userId") == a && f.optInt("hostId") == b;
			ba |= f.optInt("userId") == b && f.optInt("hostId") == a;
		}
		return ab && ba ? 1 : ab ? 2 : ba ? 3 : 0;
	}

	/** Page pageIndex (from 1) of pageSize items: {count, list}. */
	private static JSONObject page(Server.Req q, List<JSONObject> all) throws Exception {
		int size = Math.max(1, q.i("pageSize")), from = (Math.max(1, q.i("pageIndex")) - 1) * size;
		JSONArray list = new JSONArray();
		for (int i = from; i < all.size() && i < from + size; i++) {
			list.put(all.get(i));
		}
		return Server.answer(1, new JSONObject().put("count", all.size()).put("list", list));
	}
}
