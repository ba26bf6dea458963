// Stand-in backend: where users are (the position each call reports), people near a position, search by mobile or nick.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Nearby {

	private final Server s;

	Nearby(Server server) {
		s = server;
		s.api.put("searchUserNearby", this::searchUserNearby);
		s.api.put("searchUserByMobile", this::searchUserByMobile);
		s.api.put("getMyMapConcernById", this::getMyMapConcernById);
		s.api.put("updateLocation", this::updateLocation);
	}

	private static double number(Server.Req q, String name) {
		try {
			return Double.parseDouble(q.s(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The caller's lat/lng become his position; 0,0 is "unknown" and changes nothing. */
	private static void report(Server.Req q) throws Exception {
		double lat = number(q, "lat"), lng = number(q, "lng");
		if (q.user != null && (lat != 0 || lng != 0)) {
			q.user.put("lat", lat).put("lng", lng).put("posTime", Server.now());
		}
	}

	private static double meters(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private boolean follows(int userId, int hostId) throws Exception {
		for (JSONObject f : s.follows) {
			if (f.getInt("userId") == userId && f.getInt("hostId") == hostId) {
				return true;
			}
		}
		return false;
	}

	/** 1 each other, 2 me following him, 3 him following me, 0 none. */
	private int relation(int me, int him) throws Exception {
		boolean a = follows(me, him), b = follows(him, me);
		return a && b ? 1 : a ? 2 : b ? 3 : 0;
	}

	private static Object lat(JSONObject u) {
		return u.has("lat") ? u.opt("lat") : JSONObject.NULL;
	}

	private static Object lng(JSONObject u) {
		return u.has("lng") ? u.opt("lng") : JSONObject.NULL;
	}

	/** The place shown beside a position: the user's own address, else the coordinates; "" when unknown. */
	private static String place(JSONObject u) throws Exception {
		JSONObject extra = u.optJSONObject("extra");
		String a = extra == null ? "" : extra.optString("address");
		return !u.has("lat") ? "" : !a.isEmpty() ? a
				: String.format(Locale.ROOT, "%.3f,%.3f", u.getDouble("lat"), u.getDouble("lng"));
	}

	/** The user's latest post that is not hidden, or null. */
	private JSONObject lastPost(JSONObject u) throws Exception {
		JSONObject last = null;
		for (JSONObject p : s.posts) {
			if (p.getInt("userId") == u.getInt("userId") && !p.optBoolean("hidden")) {
				last = p;
			}
		}
		return last;
	}

	/** A user as the search and the map read him (long keys). */
	private JSONObject longRow(JSONObject u, int me) throws Exception {
		JSONObject p = lastPost(u);
		JSONArray pics = p == null ? null : p.optJSONArray("pics");
		return new JSONObject().put("userId", u.getInt("userId")).put("ih", false).put("fansNum", u.optInt("fansTotal"))
				.put("mobile", u.getString("mobile")).put("simMobile", u.optString("simMobile")).put("nick", u.getString("nick"))
				.put("sex", u.getBoolean("sex")).put("logo", u.getString("logo")).put("lat", lat(u)).put("lng", lng(u))
				.put("address", place(u)).put("shuoshuoId", p == null ? 0 : p.getInt("id"))
				.put("shuoshuo", p == null ? "" : p.getString("body"))
				.put("shuoshuoPic", pics == null ? "" : pics.join(",").replace("\"", ""))
				.put("relation", relation(me, u.getInt("userId"))).put("lastLocateTime", String.valueOf(u.optLong("posTime")));
	}

	/** Users with a known position, nearest to the caller's (just reported) position first, one page; sex filters. */
	private JSONObject searchUserNearby(Server.Req q) throws Exception {
		synchronized (s) {
			report(q);
			JSONObject me = q.user;
			double lat = me != null && me.has("lat") ? me.getDouble("lat") : number(q, "lat");
			double lng = me != null && me.has("lng") ? me.getDouble("lng") : number(q, "lng");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject u : s.users.values()) {
				if (u != me && u.has("lat") && (q.s("sex").isEmpty() || q.s("sex").equals(String.valueOf(u.getBoolean("sex"))))) {
					found.add(u);
				}
			}
			found.sort(Comparator.comparingDouble(u -> meters(lat, lng, u.optDouble("lat"), u.optDouble("lng"))));
			JSONArray list = new JSONArray();
			int size = q.i("pageSize");
			for (int i = Math.max(q.i("pageIndex") - 1, 0) * size; i < found.size() && list.length() < size; i++) {
				JSONObject u = found.get(i);
				list.put(new JSONObject().put("id", u.getInt("userId")).put("ui", u.getInt("userId")).put("ni", u.getString("nick"))
						.put("ih", false).put("fa", u.optInt("fansTotal")).put("ad", place(u)).put("se", u.getBoolean("sex"))
						.put("lo", u.getString("logo")).put("lat", u.getDouble("lat")).put("lng", u.getDouble("lng"))
						.put("la", String.valueOf(u.optLong("posTime"))).put("re", relation(q.uid(), u.getInt("userId"))));
			}
			return Server.answer(1, new JSONObject().put("count", found.size()).put("list", list));
		}
	}

	/** Users whose mobile is the key or whose nick holds it. */
	private JSONObject searchUserByMobile(Server.Req q) throws Exception {
		synchronized (s) {
			String key = q.s("mobile").trim();
			JSONArray r = new JSONArray();
			for (JSONObject u : s.users.values()) {
				if (u.getString("mobile").equals(key) || !key.isEmpty() && u.getString("nick").contains(key)) {
					r.put(longRow(u, q.uid()));
				}
			}
			return Server.answer(1, r);
		}
	}

	/** The user userId as the caller, who follows him, sees him on the map; none when he doesn't follow him. */
	private JSONObject getMyMapConcernById(Server.Req q) throws Exception {
		synchronized (s) {
			JSONObject u = s.users.get(q.i("userId"));
			JSONArray r = new JSONArray();
			if (u != null && follows(q.uid(), u.getInt("userId"))) {
				r.put(longRow(u, q.uid()));
			}
			return Server.answer(1, r);
		}
	}

	/** The position the location service reports when asked where its user is. */
	private JSONObject updateLocation(Server.Req q) throws Exception {
		synchronized (s) {
			report(q);
			return Server.answer(q.user == null ? -2 : 1, null);
		}
	}
}
