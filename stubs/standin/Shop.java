// Stand-in backend: the shop's items, buying and using them with the user's coins, gifts between users.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Shop {

	/** id, type (0 the buyer's own item, 1 flowers, 3 apple dress), name, price, detail; logo daoju/&lt;id&gt;.png. */
	private static final Object[][] ITEMS = { { 1, 0, "改昵称卡", 80, "修改你的昵称" },
			{ 2, 0, "改手机卡", 80, "修改你登录用的手机号" }, { 3, 0, "改性别卡", 100, "性别选错了？换成另一种" },
			{ 4, 0, "赠送金币", 20, "把你的金币送给别人（手续费20金币）" }, { 5, 0, "查看隐藏信息", 30, "查看别人隐藏的资料" },
			{ 6, 0, "大相册", 100, "相册多放5张照片" }, { 7, 0, "超大相册", 250, "相册多放15张照片" },
			{ 9, 0, "离婚证书", 200, "解除恋人关系" }, { 10, 0, "恢复名誉", 500, "设置你的荣誉称号，并获得荣誉勋章" },
			{ 11, 1, "玫瑰", 10, "送TA一枝玫瑰" }, { 12, 1, "百合", 10, "送TA一束百合" }, { 13, 1, "康乃馨", 10, "送TA一束康乃馨" },
			{ 14, 1, "郁金香", 20, "送TA一束郁金香" }, { 15, 1, "向日葵", 20, "送TA一束向日葵" }, { 31, 1, "蓝色妖姬", 50, "送TA一枝蓝色妖姬" },
			{ 39, 3, "红苹果", 5, "送TA一个红苹果" }, { 40, 3, "青苹果", 5, "送TA一个青苹果" }, { 41, 3, "金苹果", 100, "送TA一个金苹果" },
			{ 42, 3, "苹果帽", 30, "送TA一顶苹果帽" }, { 43, 3, "苹果衫", 30, "送TA一件苹果衫" }, { 44, 3, "苹果鞋", 30, "送TA一双苹果鞋" } };

	private final Server s;
	private final List<JSONObject> items = new ArrayList<JSONObject>();

	Shop(Server server) throws Exception {
		s = server;
		for (Object[] i : ITEMS) {
			String logo = "daoju/" + i[0] + ".png";
			s.write(logo, Png.solid(0xFFE91E63 + (Integer) i[0] * 0x0A1408));
			items.add(new JSONObject().put("id", i[0]).put("type", i[1]).put("name", i[2]).put("price", i[3])
					.put("detail", i[4]).put("logo", logo));
		}
		s.api.put("getDaoJuList", this::getDaoJuList);
		s.api.put("buyAndUseDaoju", this::buyAndUseDaoju);
		s.api.put("getUserGiftList", this::getUserGiftList);
	}

	private JSONObject item(int id) {
		for (JSONObject i : items) {
			if (i.optInt("id") == id) {
				return i;
			}
		}
		return null;
	}

	private JSONObject getDaoJuList(Server.Req q) throws Exception {
		return People.page(items, q.i("pageIndex"), q.i("pageSize"));
	}

	/**
	 * Takes the price (and for item 4 the coins given) from the buyer and applies the item as the client does;
	 * flowers, apples and coins go to receiverId. 0: not done; 1004: too few coins.
	 */
	private JSONObject buyAndUseDaoju(Server.Req q) throws Exception {
		synchronized (s) {
			JSONObject u = q.user, item = item(q.i("daojuId")), to = s.user(q.i("receiverId"));
			int id = q.i("daojuId"), money = id == 4 ? q.i("money") : 0;
			boolean gift = item != null && (item.getInt("type") > 0 || id == 4);
			if (u == null || q.uid() != q.i("hostId") || item == null || gift && to == null || id == 4 && money <= 0) {
				return Server.answer(0, null);
			}
			if (u.getDouble("money") < item.getInt("price") + money) {
				return Server.answer(1004, null);
			}
			String text = q.s(id == 1 ? "nick" : id == 2 ? "mobile" : "honour").trim();
			JSONObject other = s.userByMobile(text);
			if ((id == 1 || id == 10) && text.isEmpty() || id == 1 && text.length() > 12
					|| id == 2 && (!text.matches("1\\d{10}") || other != null && other != u)) {
				return Server.answer(0, null);
			}
			switch (id) {
			case 1:
				u.put("nick", text);
				break;
			case 2:
				u.put("mobile", text);
				break;
			case 3:
				u.put("sex", Boolean.parseBoolean(q.s("sex")));
				break;
			case 4:
				to.put("money", to.getDouble("money") + money);
				break;
			case 5:
				u.put("config2", new JSONObject(u.optString("config2", "{}")).put("1", "true").toString());
				break;
			case 6:
			case 7:
				u.put("albumMaxPhotoNum", u.optInt("albumMaxPhotoNum", 8) + (id == 6 ? 5 : 15));
				break;
			case 9:
				JSONObject lover = s.user(u.optInt("loverId"));
				if (lover != null && lover.optInt("loverId") == q.uid()) {
					lover.put("loverId", 0);
				}
				u.put("loverId", 0);
				break;
			case 10:
				u.put("grade", Math.max(997, u.getInt("grade")));
				Profile.extra(u).put("honour", text);
				break;
			}
			u.put("money", u.getDouble("money") - item.getInt("price") - money);
			s.gifts.add(new JSONObject().put("id", s.nextId()).put("fromId", q.uid()).put("toId", gift ? to.getInt("userId") : 0)
					.put("daojuId", id).put("time", Server.now()));
			return Server.answer(1, null);
		}
	}

	/** The gifts hostId received, newest first. */
	private JSONObject getUserGiftList(Server.Req q) throws Exception {
		synchronized (s) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = s.gifts.size() - 1; i >= 0; i--) {
				JSONObject g = s.gifts.get(i), item = item(g.getInt("daojuId")), from = s.user(g.getInt("fromId"));
				if (g.getInt("toId") == q.i("hostId") && q.i("hostId") != 0) {
					list.add(new JSONObject().put("senderId", g.getInt("fromId")).put("senderNick", from.getString("nick"))
							.put("daojuId", g.getInt("daojuId")).put("createTime", "" + g.getLong("time"))
							.put("giftLogo", item.getString("logo")).put("giftName", item.getString("name")));
				}
			}
			return People.page(list, q.i("pageIndex"), q.i("pageSize"));
		}
	}
}
