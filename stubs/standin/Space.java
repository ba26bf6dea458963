// Stand-in backend: a user's page (space), their fans and who looked at their page.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
			int gifts = 0;
			for (JSONObject g : s.gifts) {
				gifts += g.getInt("toId") == id ? 1 : 0;
			}
			Object lat = People.lat(u), lng = People.lng(u);
			JSONObject r = Mine.extraInfo(u);
			r.put("userId", id).put("ih", u.optBoolean("ih")).put("fansNum", fans(id).size());
			r.put("nick", u.getString("nick")).put("sex", u.getBoolean("sex")).put("grade", u.getInt("grade"));
			r.put("logo", u.getString("logo")).put("mobile", me == null ? "" : u.getString("mobile"));
			r.put("giftNum", gifts).put("relation", People.relation(s, my, id)).put("loverId", u.optInt("loverId"));
			r.put("lastLocateTime", String.valueOf(u.optLong("posTime"))).put("lat", lat).put("lng", lng);
			r.put("position", lat == JSONObject.NULL ? "" : String.format(Locale.US, "%.4f,%.4f", lat, lng));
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
						.put("sex", u.getBoolean("sex")).put("logo", u.getString("logo")).put("relation", People.relation(s, q.uid(), u.getInt("userId"))));
			}
			return People.page(list, q.i("pageIndex"), q.i("pageSize"));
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
			return People.page(list, q.i("pageIndex"), q.i("pageSize"));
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
}
