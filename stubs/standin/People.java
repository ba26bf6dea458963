// Stand-in backend: follows, people near a position, events, the talk and picture lists, rankings.
package standin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class People {

	private final Server s;

	People(Server server) {
		s = server;
		s.api.put("getMyConcern", this::getMyConcern);
		s.api.put("addConcern", this::addConcern);
		s.api.put("delConcern", this::delConcern);
		s.api.put("searchUserByDistance", this::searchUserByDistance);
		s.api.put("getEvent", this::getEvent);
		s.api.put("getHuatiList", this::getHuatiList);
		s.api.put("getShuoShuoThumbList", this::getShuoShuoThumbList);
		s.api.put("getPaihangList2", this::getPaihangList2);
	}

	/** userId's follow of hostId, or null. */
	static JSONObject follow(Server s, int userId, int hostId) throws Exception {
		for (JSONObject f : s.follows) {
			if (f.getInt("userId") == userId && f.getInt("hostId") == hostId) {
				return f;
			}
		}
		return null;
	}

	/** As User.RELATION_*: 1 each other, 2 me following him, 3 him following me, 0 none. */
	static int relation(Server s, int me, int him) throws Exception {
		boolean a = follow(s, me, him) != null, b = follow(s, him, me) != null;
		return a && b ? 1 : a ? 2 : b ? 3 : 0;
	}

	/** The position of a user or a post; JSONObject.NULL when unknown (none, or 0,0). */
	static Object lat(JSONObject o) {
		return o.optDouble("lat", 0) != 0 || o.optDouble("lng", 0) != 0 ? o.opt("lat") : JSONObject.NULL;
	}

	static Object lng(JSONObject o) {
		return lat(o) == JSONObject.NULL ? JSONObject.NULL : o.opt("lng");
	}

	/** The place shown beside a position: the user's own address, else the coordinates; "" when unknown. */
	static String place(JSONObject u, Object lat, Object lng) {
		JSONObject extra = u.optJSONObject("extra");
		String a = extra == null ? "" : extra.optString("address");
		return lat == JSONObject.NULL ? "" : !a.isEmpty() ? a
				: String.format(Locale.ROOT, "%.3f,%.3f", ((Number) lat).doubleValue(), ((Number) lng).doubleValue());
	}

	static double meters(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	/** The caller's lat/lng become his position; 0,0 is "unknown" and changes nothing. */
	static void report(Server.Req q) throws Exception {
		double lat = q.d("lat"), lng = q.d("lng");
		if (q.user != null && (lat != 0 || lng != 0)) {
			q.user.put("lat", lat).put("lng", lng).put("posTime", Server.now());
		}
	}

	/** Users with a known position of the sex asked for ("true"/"false", "" any), nearest to lat/lng first. */
	static List<JSONObject> nearest(Server s, Server.Req q, double lat, double lng) throws Exception {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject u : s.users.values()) {
			if (u.has("lat") && (q.s("sex").isEmpty() || q.s("sex").equals(String.valueOf(u.getBoolean("sex"))))) {
				r.add(u);
			}
		}
		r.sort(Comparator.comparingDouble(u -> meters(lat, lng, u.optDouble("lat"), u.optDouble("lng"))));
		return r;
	}

	/** A user as the lists of people near a position read him (short keys). */
	static JSONObject nearRow(Server s, JSONObject u, int me) throws Exception {
		return new JSONObject().put("id", u.getInt("userId")).put("ui", u.getInt("userId")).put("ih", false)
				.put("fa", u.optInt("fansTotal")).put("ni", u.getString("nick")).put("se", u.getBoolean("sex"))
				.put("lat", u.getDouble("lat")).put("lng", u.getDouble("lng")).put("ad", place(u, lat(u), lng(u)))
				.put("lo", u.getString("logo")).put("re", relation(s, me, u.getInt("userId")))
				.put("la", String.valueOf(u.optLong("posTime")));
	}

	/** A user as the follows, the search and the map read him (long keys), with his latest post. */
	static JSONObject longRow(Server s, JSONObject u, int me) throws Exception {
		JSONObject last = null;
		for (JSONObject p : s.posts) {
			if (p.getInt("userId") == u.getInt("userId") && !p.optBoolean("hidden")) {
				last = p;
			}
		}
		return new JSONObject().put("userId", u.getInt("userId")).put("ih", false).put("fansNum", u.optInt("fansTotal"))
				.put("mobile", u.getString("mobile")).put("simMobile", u.optString("simMobile")).put("nick", u.getString("nick"))
				.put("sex", u.getBoolean("sex")).put("logo", u.getString("logo")).put("lat", lat(u)).put("lng", lng(u))
				.put("address", place(u, lat(u), lng(u))).put("shuoshuoId", last == null ? 0 : last.getInt("id"))
				.put("shuoshuo", last == null ? "" : last.getString("body")).put("shuoshuoPic", last == null ? "" : pics(last))
				.put("relation", relation(s, me, u.getInt("userId"))).put("lastLocateTime", String.valueOf(u.optLong("posTime")));
	}

	static String pics(JSONObject post) throws Exception {
		JSONArray a = post.optJSONArray("pics");
		return a == null ? "" : a.join(",").replace("\"", "");
	}

	/** One page (1-based) of a list, with the whole list's count. */
	static JSONObject page(List<JSONObject> all, int pageIndex, int pageSize) throws Exception {
		JSONArray list = new JSONArray();
		for (int i = Math.max(pageIndex - 1, 0) * pageSize; i < all.size() && list.length() < pageSize; i++) {
			list.put(all.get(i));
		}
		return Server.answer(1, new JSONObject().put("count", all.size()).put("list", list));
	}

	private JSONObject getMyConcern(Server.Req q) throws Exception {
		synchronized (s) {
			int me = q.i("hostId");
			JSONArray r = new JSONArray();
			for (JSONObject f : s.follows) {
				if (f.getInt("userId") == me) {
					r.put(longRow(s, s.users.get(f.getInt("hostId")), me).put("id", f.optInt("id")));
				}
			}
			return Server.answer(1, r);
		}
	}

	private JSONObject addConcern(Server.Req q) throws Exception {
		synchronized (s) {
			int me = q.i("hostId"), him = q.i("concernedUserId");
			JSONObject u = s.users.get(him);
			if (me == him || u == null || !s.users.containsKey(me) || follow(s, me, him) != null) {
				return Server.answer(0, null);
			}
			int id = s.nextId();
			s.follows.add(new JSONObject().put("id", id).put("userId", me).put("hostId", him).put("time", Server.now()));
			u.put("fansTotal", u.optInt("fansTotal") + 1);
			return Server.answer(1, id);
		}
	}

	private JSONObject delConcern(Server.Req q) throws Exception {
		synchronized (s) {
			int me = q.i("hostUserId"), him = q.i("concernedUserId");
			JSONObject f = follow(s, me, him);
			if (f == null) {
				return Server.answer(-1, null);
			}
			if (s.users.get(me).optInt("loverId") == him) {
				return Server.answer(-2, null);
			}
			s.follows.remove(f);
			JSONObject u = s.users.get(him);
			u.put("fansTotal", Math.max(u.optInt("fansTotal") - 1, 0));
			return Server.answer(1, null);
		}
	}

	/** Users within distance km of lat/lng (the caller's new position), nearest first; sex "true"/"false" filters. */
	private JSONObject searchUserByDistance(Server.Req q) throws Exception {
		synchronized (s) {
			double lat = q.d("lat"), lng = q.d("lng"), max = q.d("distance") * 1000;
			report(q);
			JSONArray r = new JSONArray();
			for (JSONObject u : nearest(s, q, lat, lng)) {
				if (meters(lat, lng, u.getDouble("lat"), u.getDouble("lng")) <= max) {
					r.put(nearRow(s, u, q.uid()));
				}
			}
			return Server.answer(1, r);
		}
	}

	/** An event row: who did it (u), at what position, with which body and first pictures. */
	private JSONObject event(int id, JSONObject u, int type, long to, String body, Object lat, Object lng, String pics,
			long time) throws Exception {
		return new JSONObject().put("id", id).put("hostId", u.getInt("userId")).put("ih", false).put("gr", u.getInt("grade"))
				.put("ni", u.getString("nick")).put("it", false).put("to", to).put("bo", body).put("la", lat).put("ln", lng)
				.put("ad", place(u, lat, lng)).put("et", type).put("lo", u.getString("logo")).put("cr", String.valueOf(time))
				.put("pi", pics);
	}

	/** Posts (1), comments (2) and follows (3) of everybody (type 0) or of the users hostId follows (type 1), newest first. */
	private JSONObject getEvent(Server.Req q) throws Exception {
		synchronized (s) {
			List<JSONObject> all = new ArrayList<JSONObject>();
			for (JSONObject p : s.posts) {
				if (!p.optBoolean("hidden")) {
					all.add(event(p.getInt("id"), s.users.get(p.getInt("userId")), 1, 0, p.getString("body"), lat(p), lng(p),
							pics(p), p.getLong("time")));
				}
			}
			for (JSONObject c : s.comments) {
				JSONObject p = s.post(c.getInt("postId")), u = s.users.get(c.getInt("userId"));
				if (p != null) {
					int to = c.optInt("toUserId") != 0 ? c.getInt("toUserId") : p.getInt("userId");
					all.add(event(c.getInt("id"), u, 2, to, "评论了" + s.users.get(to).getString("nick") + "：" + c.getString("body"),
							lat(u), lng(u), "", c.getLong("time")));
				}
			}
			for (JSONObject f : s.follows) {
				JSONObject u = s.users.get(f.getInt("userId"));
				all.add(event(f.optInt("id"), u, 3, f.getInt("hostId"), "关注了" + s.users.get(f.getInt("hostId")).getString("nick"),
						lat(u), lng(u), "", f.getLong("time")));
			}
			int me = q.i("hostId");
			List<JSONObject> shown = new ArrayList<JSONObject>();
			for (JSONObject e : all) {
				if (!"1".equals(q.s("type")) || follow(s, me, e.getInt("hostId")) != null) {
					shown.add(e);
				}
			}
			shown.sort(Comparator.comparingInt((JSONObject e) -> e.optInt("id")).reversed());
			int from = 0, last = q.i("lastItemId");
			while (last > 0 && from < shown.size() && shown.get(from).getInt("id") >= last) {
				from++;
			}
			JSONObject r = page(shown.subList(from, shown.size()), 1, q.i("pageSize"));
			r.getJSONObject("result").put("count", shown.size());
			return r;
		}
	}

	/** Posts of a channel; channel "-1" is all of the subscribed ones (all channels when none is). */
	private List<JSONObject> channelPosts(Server.Req q, boolean withPics) throws Exception {
		String channel = q.s("channelId");
		List<String> subscribed = Arrays.asList(q.s("subscribedChannelId").split(","));
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject p : s.posts) {
			String c = p.optString("channel");
			boolean in = "-1".equals(channel) ? q.s("subscribedChannelId").isEmpty() || subscribed.contains(c) : c.equals(channel);
			if (in && !p.optBoolean("hidden") && (!withPics || !pics(p).isEmpty())) {
				r.add(0, p);
			}
		}
		return r;
	}

	private JSONObject getHuatiList(Server.Req q) throws Exception {
		synchronized (s) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject p : channelPosts(q, false)) {
				JSONObject u = s.users.get(p.getInt("userId"));
				Object lat = lat(p), lng = lng(p);
				list.add(new JSONObject().put("userId", u.getInt("userId")).put("gr", u.getInt("grade")).put("ni", u.getString("nick"))
						.put("cr", String.valueOf(p.getLong("time"))).put("bo", p.getString("body")).put("la", lat).put("ln", lng)
						.put("ad", place(u, lat, lng)).put("lo", u.getString("logo")).put("sh", p.getInt("id"))
						.put("co", s.commentCount(p.getInt("id"))).put("pi", pics(p)));
			}
			return page(list, q.i("pageIndex"), q.i("pageSize"));
		}
	}

	private JSONObject getShuoShuoThumbList(Server.Req q) throws Exception {
		synchronized (s) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject p : channelPosts(q, true)) {
				JSONArray pics = p.getJSONArray("pics");
				String thumb = Server.thumb(pics.getString(0));
				File f = new File(s.files, thumb);
				BufferedImage img = f.isFile() ? ImageIO.read(f) : null;
				list.add(new JSONObject().put("id", p.getInt("id")).put("url", thumb)
						.put("ratio", img == null ? 1.0 : (double) img.getHeight() / img.getWidth()).put("num", pics.length()));
			}
			return page(list, q.i("pageIndex"), q.i("pageSize"));
		}
	}

	/** The 25 users with most fans (type 1), then the 25 with most coins (type 2), as many of each. */
	private JSONObject getPaihangList2(Server.Req q) throws Exception {
		synchronized (s) {
			List<JSONObject> users = new ArrayList<JSONObject>(s.users.values());
			JSONArray r = new JSONArray();
			for (int type = 1; type <= 2; type++) {
				String key = type == 1 ? "fansTotal" : "money";
				users.sort(Comparator.comparingDouble((JSONObject u) -> -u.optDouble(key, 0)));
				for (JSONObject u : users.subList(0, Math.min(25, users.size()))) {
					r.put(new JSONObject().put("userId", u.getInt("userId")).put("num", (int) u.optDouble(key, 0))
							.put("nick", u.getString("nick")).put("logo", u.getString("logo")).put("type", type));
				}
			}
			return Server.answer(1, r);
		}
	}
}
