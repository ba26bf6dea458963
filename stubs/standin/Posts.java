// Stand-in backend: status posts ("shuoshuo"), their comments and votes.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Posts {

	/** Coins, as strings.xml's gain_money_json_array gives them: [2] a post, [3] a post with pictures, [10] the author per vote. */
	static final double GAIN_POST = 1, GAIN_POST_PICS = 2, GAIN_VOTE = 1;

	private final Server s;
	/** "postId:userId" of every vote cast. */
	private final Set<String> votes = new HashSet<String>();

	Posts(Server server) {
		s = server;
		s.api.put("addShuoShuo", this::addShuoShuo);
		s.api.put("getShuoshuoList", this::getShuoshuoList);
		s.api.put("hideShuoshuo", this::hideShuoshuo);
		s.api.put("getMyCommentList", this::getMyCommentList);
		s.api.put("getSingleShuoshuo", this::getSingleShuoshuo);
		s.api.put("likeOrHateShuoshuo", this::likeOrHateShuoshuo);
		s.api.put("addComment", this::addComment);
		s.api.put("adminShuoshuo", this::adminShuoshuo);
	}

	private JSONObject addShuoShuo(Server.Req q) throws Exception {
		JSONObject u = q.user;
		String body = q.s("body").trim();
		if (u == null || body.isEmpty()) {
			return Server.answer(2, null);
		}
		synchronized (s) {
			for (int i = s.posts.size() - 1; i >= 0; i--) {
				JSONObject last = s.posts.get(i);
				if (last.getInt("userId") == q.uid()) {
					// the same text again within a minute: too often
					if (last.getString("body").equals(body) && Server.now() - last.getLong("time") < 60) {
						return Server.answer(3, null);
					}
					break;
				}
			}
			JSONArray pics = new JSONArray();
			for (String pic : q.s("pic").split(",")) {
				if (!pic.isEmpty()) {
					pics.put(pic);
				}
			}
			JSONObject p = new JSONObject().put("id", s.nextId()).put("userId", q.uid()).put("body", body)
					.put("channel", q.s("channelId").isEmpty() ? "0" : q.s("channelId")).put("pics", pics)
					.put("lat", u.optDouble("lat", 0)).put("lng", u.optDouble("lng", 0)).put("time", Server.now())
					.put("hidden", false).put("like", 0).put("hate", 0);
			s.posts.add(p);
			u.put("shuoshuoTotal", u.optInt("shuoshuoTotal") + 1);
			u.put("money", u.getDouble("money") + gain(p));
			return Server.answer(1, p.getInt("id"));
		}
	}

	private JSONObject getShuoshuoList(Server.Req q) throws Exception {
		synchronized (s) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = s.posts.size() - 1; i >= 0; i--) {
				JSONObject p = s.posts.get(i);
				if (p.getInt("userId") == q.i("hostId") && !p.getBoolean("hidden")) {
					list.add(p);
				}
			}
			return page(list, q);
		}
	}

	private JSONObject hideShuoshuo(Server.Req q) throws Exception {
		synchronized (s) {
			JSONObject p = s.post(q.i("shuoshuoId"));
			if (p == null) {
				return Server.answer(-3, null);
			}
			if (p.getInt("userId") != q.uid()) {
				return Server.answer(-2, null);
			}
			hide(p);
			return Server.answer(1, null);
		}
	}

	/** The posts the user commented on, the latest comment first. */
	private JSONObject getMyCommentList(Server.Req q) throws Exception {
		synchronized (s) {
			Set<JSONObject> list = new LinkedHashSet<JSONObject>();
			for (int i = s.comments.size() - 1; i >= 0; i--) {
				JSONObject c = s.comments.get(i);
				JSONObject p = s.post(c.getInt("postId"));
				if (c.getInt("userId") == q.i("hostId") && p != null) {
					list.add(p);
				}
			}
			return page(new ArrayList<JSONObject>(list), q);
		}
	}

	/** The post, then its comments oldest first. */
	private JSONObject getSingleShuoshuo(Server.Req q) throws Exception {
		synchronized (s) {
			JSONObject p = s.post(q.i("shuoshuoId"));
			if (p == null) {
				return Server.answer(0, null);
			}
			StringBuilder pi = new StringBuilder();
			JSONArray pics = p.getJSONArray("pics");
			for (int i = 0; i < pics.length(); i++) {
				pi.append(i > 0 ? "," : "").append(Server.thumb(pics.getString(i)));
			}
			JSONObject host = s.user(p.getInt("userId"));
			JSONArray r = new JSONArray().put(by(host, p.getInt("id"), p.getString("body"), p.getLong("time"))
					.put("pi", pi.toString()).put("se", host.getBoolean("sex")).put("ln", p.getInt("like"))
					.put("hn", p.getInt("hate")));
			for (JSONObject c : s.comments) {
				if (c.getInt("postId") == p.getInt("id")) {
					r.put(by(s.user(c.getInt("userId")), c.getInt("id"), c.getString("body"), c.getLong("time"))
							.put("ln", 0).put("hn", 0));
				}
			}
			return Server.answer(1, r);
		}
	}

	private JSONObject likeOrHateShuoshuo(Server.Req q) throws Exception {
		synchronized (s) {
			JSONObject p = s.post(q.i("shuoshuoId"));
			if (q.user == null || p == null) {
				return Server.answer(0, null);
			}
			if (!votes.add(p.getInt("id") + ":" + q.uid())) {
				return Server.answer(2, null);
			}
			String key = "true".equals(q.s("isLike")) ? "like" : "hate";
			p.put(key, p.getInt(key) + 1);
			JSONObject host = s.user(p.getInt("userId"));
			host.put("money", host.getDouble("money") + GAIN_VOTE);
			return Server.answer(1, null);
		}
	}

	private JSONObject addComment(Server.Req q) throws Exception {
		String body = q.s("content").trim();
		synchronized (s) {
			JSONObject p = s.post(q.i("shuoshuoId"));
			if (q.user == null || p == null || body.isEmpty()) {
				return Server.answer(0, null);
			}
			for (JSONObject c : s.comments) {
				// the same comment again within a minute: too often
				if (c.getInt("postId") == p.getInt("id") && c.getInt("userId") == q.uid()
						&& c.getString("body").equals(body) && Server.now() - c.getLong("time") < 60) {
					return Server.answer(2, null);
				}
			}
			JSONObject c = new JSONObject().put("id", s.nextId()).put("postId", p.getInt("id")).put("userId", q.uid())
					.put("toUserId", q.i("comment2userId")).put("body", body).put("time", Server.now());
			s.comments.add(c);
			q.user.put("commentTotal", q.user.optInt("commentTotal") + 1);
			return Server.answer(1, c.getInt("id"));
		}
	}

	/** type 1 deletes the post, type 2 moves it to channelId; isPunish takes back the coins it gained. */
	private JSONObject adminShuoshuo(Server.Req q) throws Exception {
		synchronized (s) {
			if (q.user == null || q.user.getInt("grade") < 999) {
				return Server.answer(2, null);
			}
			JSONObject p = s.post(q.i("shuoshuoId"));
			if (p == null) {
				return Server.answer(0, null);
			}
			if (q.s("type").equals("1")) {
				hide(p);
			} else if (q.s("type").equals("2") && Accounts.CHANNELS.contains("[\"" + q.s("channelId") + "\",")) {
				p.put("channel", q.s("channelId"));
			} else {
				return Server.answer(0, null);
			}
			if (q.s("isPunish").equals("true")) {
				JSONObject host = s.user(p.getInt("userId"));
				host.put("money", host.getDouble("money") - gain(p));
			}
			return Server.answer(1, null);
		}
	}

	private void hide(JSONObject p) throws Exception {
		p.put("hidden", true);
		JSONObject host = s.user(p.getInt("userId"));
		host.put("shuoshuoTotal", host.optInt("shuoshuoTotal") - 1);
	}

	private static double gain(JSONObject p) throws Exception {
		return p.getJSONArray("pics").length() > 0 ? GAIN_POST_PICS : GAIN_POST;
	}

	/** One page of posts: {count, list[{id, bo, cr, co, ln, hn}]}. */
	private JSONObject page(List<JSONObject> posts, Server.Req q) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject p : posts) {
			rows.add(new JSONObject().put("id", p.getInt("id")).put("bo", p.getString("body")).put("cr", "" + p.getLong("time"))
					.put("co", s.commentCount(p.getInt("id"))).put("ln", p.getInt("like")).put("hn", p.getInt("hate")));
		}
		return People.page(rows, q.i("pageIndex"), q.i("pageSize"));
	}

	/** What the post and comment rows share: who wrote it {us, ni, lo, gr}, and {id, bo, cr}. */
	private static JSONObject by(JSONObject u, int id, String body, long time) throws Exception {
		return new JSONObject().put("us", u.getInt("userId")).put("ni", u.getString("nick")).put("lo", u.getString("logo"))
				.put("gr", u.getInt("grade")).put("id", id).put("bo", body).put("cr", "" + time);
	}
}
