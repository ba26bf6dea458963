// Stand-in backend: where users are (the position each call reports), people near a position, search by mobile or nick.
package standin;

import java.util.ArrayList;
import java.util.List;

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

	/** Users with a known position, nearest to the caller's (just reported) position first, one page; sex filters. */
	private JSONObject searchUserNearby(Server.Req q) throws Exception {
		synchronized (s) {
			People.report(q);
			JSONObject me = q.user;
			double lat = me != null && me.has("lat") ? me.getDouble("lat") : q.d("lat");
			double lng = me != null && me.has("lng") ? me.getDouble("lng") : q.d("lng");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject u : People.nearest(s, q, lat, lng)) {
				if (u != me) {
					found.add(People.nearRow(s, u, q.uid()));
				}
			}
			return People.page(found, q.i("pageIndex"), q.i("pageSize"));
		}
	}

	/** Users whose mobile is the key or whose nick holds it. */
	private JSONObject searchUserByMobile(Server.Req q) throws Exception {
		synchronized (s) {
			String key = q.s("mobile").trim();
			JSONArray r = new JSONArray();
			for (JSONObject u : s.users.values()) {
				if (u.getString("mobile").equals(key) || !key.isEmpty() && u.getString("nick").contains(key)) {
					r.put(People.longRow(s, u, q.uid()));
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
			if (u != null && People.follow(s, q.uid(), u.getInt("userId")) != null) {
				r.put(People.longRow(s, u, q.uid()));
			}
			return Server.answer(1, r);
		}
	}

	/** The position the location service reports when asked where its user is. */
	private JSONObject updateLocation(Server.Req q) throws Exception {
		synchronized (s) {
			People.report(q);
			return Server.answer(q.user == null ? -2 : 1, null);
		}
	}
}
