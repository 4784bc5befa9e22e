package com.taltador.stub;

import static com.taltador.stub.Data.bool;
import static com.taltador.stub.Data.s;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Coupon, loyalty, reward, news and "more" endpoints of the backend replacement (CouponService,
 * LoyaltyService, RewardsService, NewsService, MoreService): saving and redeeming coupons, the
 * loyalty card and point log, rewards bought with points, game coins, news, about, feedback,
 * social links and the survey.
 */
class RewardApi {

	private final Backend b;

	RewardApi(Backend b) {
		this.b = b;
	}

	private Data d() {
		return b.data;
	}

	void register() {
		String q = Backend.API;
		b.on("GET", q + "/coupons/list", this, "coupons");
		b.on("GET", q + "/coupons/list/my", this, "myCoupons");
		b.on("GET", q + "/coupons/detail/{couponId}", this, "couponDetail");
		b.on("GET", q + "/coupons/detail/my/{favoriteId}", this, "myCouponDetail");
		b.on("POST", q + "/coupons/addFav", this, "saveCoupon");
		b.on("POST", q + "/coupons/use", this, "useCoupon");
		b.on("POST", q + "/coupons/use/my", this, "useSaved");
		b.on("GET", q + "/loyalty/qrcode", this, "qrcode");
		b.on("GET", q + "/loyalty/card/detail/{favoriteId}", this, "card");
		b.on("GET", q + "/loyalty/card/log", this, "cardLog");
		b.on("GET", q + "/rewards/range/list", this, "ranges");
		b.on("GET", q + "/rewards/list", this, "rewards");
		b.on("GET", q + "/rewards/detail/{rewardId}", this, "rewardDetail");
		b.on("POST", q + "/rewards/exchange", this, "exchange");
		b.on("GET", q + "/rewards/log/list", this, "rewardLog");
		b.on("GET", q + "/rewards/coins", this, "coins");
		b.on("POST", q + "/rewards/coins/exchange", this, "exchangeCoins");
		b.on("GET", q + "/bulletins/list", this, "news");
		b.on("GET", q + "/bulletins/detail/{bulletinId}", this, "newsDetail");
		b.on("GET", q + "/brands/about", this, "about");
		b.on("POST", q + "/brands/feedback", this, "feedback");
		b.on("GET", q + "/brands/social/list", this, "social");
		b.on("GET", q + "/surveys/list", this, "survey");
		b.on("POST", q + "/surveys/add", this, "addSurvey");
	}

	// ---------------------------------------------------------------- coupons

	/** Whether today lies in the coupon's or reward's days (fromDay..toDay from today). */
	static boolean valid(JSONObject o) {
		return Data.i(o, "fromDay") <= 0 && Data.i(o, "toDay") >= 0;
	}

	private JSONObject couponItem(JSONObject c, JSONObject saved) {
		JSONObject o = Data.pick(c, "couponId", "name", "discountInfo", "description", "finePrint", "disclaimer");
		o.put("favoriteId", saved == null ? "" : s(saved, "favoriteId"));
		o.put("validBeginDate", Data.day(Data.i(c, "fromDay")));
		o.put("validEndDate", Data.day(Data.i(c, "toDay")));
		o.put("logoUrl", b.base() + Backend.API + "/images/coupon" + s(c, "couponId") + ".png");
		o.put("online", bool(c, "online"));
		o.put("saveBtnDesc", saved == null ? "Save for Later" : "Saved");
		o.put("redeemBtnDesc", saved != null && bool(saved, "used") ? "Redeemed" : "Redeem Now");
		return o;
	}

	/** The user's unused saved copy of the coupon, or null. */
	private JSONObject savedOf(JSONObject user, String couponId) {
		if (user == null)
			return null;
		for (JSONObject f : d().savedCoupons)
			if (s(f, "userId").equals(s(user, "id")) && s(f, "couponId").equals(couponId) && !bool(f, "used"))
				return f;
		return null;
	}

	JSONObject coupons(Req r) {
		JSONObject user = r.userOrNull();
		String storeId = r.p("storeId");
		if (storeId.length() > 0)
			d().store(storeId);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : d().coupons)
			if (bool(c, "public") && valid(c) && d().inStores(c, storeId))
				list.add(couponItem(c, savedOf(user, s(c, "couponId"))));
		return Backend.page("No coupons right now.", list, r);
	}

	/** The user's saved, unused, valid coupons; online and storeId narrow them when given. */
	JSONObject myCoupons(Req r) {
		JSONObject user = r.user();
		String storeId = r.p("storeId");
		boolean onlineOnly = r.b("online");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = d().savedCoupons.size() - 1; i >= 0; i--) {
			JSONObject f = d().savedCoupons.get(i);
			JSONObject c = Data.find(d().coupons, "couponId", s(f, "couponId"));
			if (c != null && s(f, "userId").equals(s(user, "id")) && !bool(f, "used") && valid(c) && d().inStores(c, storeId)
					&& (!onlineOnly || bool(c, "online")))
				list.add(couponItem(c, f));
		}
		return Backend.page("You have no saved coupons.", list, r);
	}

	JSONObject couponDetail(Req r) {
		JSONObject user = r.userOrNull();
		JSONObject c = Data.get(d().coupons, "couponId", r.p("couponId"), "coupon");
		JSONObject saved = savedOf(user, s(c, "couponId"));
		if (!bool(c, "public") && saved == null)
			throw new Backend.Fail("No coupon with id " + r.p("couponId") + ".");
		if (!valid(c))
			throw new Backend.Fail("This coupon has expired.");
		return Backend.ok("", couponItem(c, saved));
	}

	private JSONObject mySaved(JSONObject user, String favoriteId) {
		JSONObject f = Data.find(d().savedCoupons, "favoriteId", favoriteId);
		if (f == null || !s(f, "userId").equals(s(user, "id")))
			throw new Backend.Fail(favoriteId.length() == 0 ? "Please choose a coupon." : "No saved coupon with id " + favoriteId + ".");
		return f;
	}

	JSONObject myCouponDetail(Req r) {
		JSONObject f = mySaved(r.user(), r.p("favoriteId"));
		return Backend.ok("", couponItem(Data.get(d().coupons, "couponId", s(f, "couponId"), "coupon"), f));
	}

	JSONObject saveCoupon(Req r) {
		JSONObject user = r.user();
		JSONObject c = Data.get(d().coupons, "couponId", r.p("couponId"), "coupon");
		if (!bool(c, "public") || !valid(c))
			throw new Backend.Fail("This coupon can't be saved.");
		if (savedOf(user, s(c, "couponId")) != null)
			throw new Backend.Fail("You already saved this coupon.");
		JSONObject f = d().saveCoupon(user, s(c, "couponId"));
		JSONObject o = Backend.ok("The coupon was saved to My Coupons.");
		o.put("favoriteId", s(f, "favoriteId"));
		return o;
	}

	/**
	 * Step "0" checks that the coupon can be redeemed at the store, step "1" redeems it there
	 * (UseCouponVO keys).
	 */
	private JSONObject use(JSONObject c, JSONObject saved, JSONObject user, Req r) {
		if (!valid(c))
			throw new Backend.Fail("This coupon has expired.");
		if (saved != null && bool(saved, "used"))
			throw new Backend.Fail("This coupon was already redeemed.");
		String step = r.p("step");
		String storeId = r.p("storeId");
		JSONObject store = storeId.length() == 0 ? null : Data.get(d().stores, "storeId", storeId, "store");
		if (store != null && !d().inStores(c, storeId))
			throw new Backend.Fail("This coupon can't be used at " + s(store, "name") + ".");
		if ("0".equals(step))
			return Backend.ok("Show this coupon to the cashier to redeem it.");
		if (!"1".equals(step))
			throw new Backend.Fail("Unknown step " + step + ".");
		if (store == null)
			throw new Backend.Fail("Please choose the store where you redeem the coupon.");
		if (user != null) {
			if (saved == null)
				saved = d().saveCoupon(user, s(c, "couponId"));
			saved.put("used", true);
			saved.put("usedAt", storeId);
		}
		JSONObject o = Backend.ok("The coupon was redeemed.");
		o.put("redemptionCode", "R" + d().newId());
		o.put("redeemedAt", s(store, "name"));
		o.put("redeemedOn", Data.format("MM/dd/yyyy h:mm a", System.currentTimeMillis()));
		o.put("countDown", 300);
		return o;
	}

	JSONObject useCoupon(Req r) {
		JSONObject user = r.userOrNull();
		JSONObject c = Data.get(d().coupons, "couponId", r.p("couponId"), "coupon");
		if (!bool(c, "public"))
			throw new Backend.Fail("No coupon with id " + r.p("couponId") + ".");
		if (user != null && savedOf(user, s(c, "couponId")) == null)
			for (JSONObject f : d().savedCoupons)
				if (s(f, "userId").equals(s(user, "id")) && s(f, "couponId").equals(s(c, "couponId")) && bool(f, "used"))
					throw new Backend.Fail("You already redeemed this coupon.");
		return use(c, savedOf(user, s(c, "couponId")), user, r);
	}

	JSONObject useSaved(Req r) {
		JSONObject user = r.user();
		JSONObject f = mySaved(user, r.p("favoriteId"));
		return use(Data.get(d().coupons, "couponId", s(f, "couponId"), "coupon"), f, user, r);
	}

	// ---------------------------------------------------------------- loyalty

	JSONObject qrcode(Req r) {
		JSONObject user = r.user();
		JSONObject o = Backend.ok("");
		o.put("codeUrl", b.base() + Backend.API + "/images/qr-" + s(user, "cardId") + ".png");
		o.put("favoriteId", s(user, "cardId"));
		int earn = Data.i(d().brand, "earnPerDollar");
		o.put("tip", "Earn " + earn + (earn == 1 ? " point" : " points") + " for every dollar you spend. You have " + Data.i(user, "points") + " points.");
		o.put("points", Data.i(user, "points"));
		return o;
	}

	JSONObject card(Req r) {
		JSONObject user = r.user();
		if (!r.p("favoriteId").equals(s(user, "cardId")))
			throw new Backend.Fail("No loyalty card with id " + r.p("favoriteId") + ".");
		JSONObject o = Backend.ok("");
		o.put("point", Data.i(user, "points"));
		o.put("tip", "Every " + Data.i(d().brand, "perCardPoint") + " points fill a stamp.");
		o.put("perCardPoint", Data.i(d().brand, "perCardPoint"));
		o.put("maxCardPoint", Data.i(d().brand, "maxCardPoint"));
		return o;
	}

	/** The user's point log; type 1 received, 2 used, anything else both. */
	private List<JSONObject> log(JSONObject user, int type) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject l : d().pointLogs) {
			int pts = Data.i(l, "points");
			if (!s(l, "userId").equals(s(user, "id")) || (type == 1 && pts < 0) || (type == 2 && pts > 0))
				continue;
			JSONObject o = new JSONObject();
			o.put("prefixDescription", pts > 0 ? "Received" : "Used");
			o.put("points", (pts > 0 ? "+" : "") + pts);
			o.put("suffixDescription", s(l, "what"));
			o.put("displayTime", Data.format("MM/dd/yyyy h:mm a", Data.l(l, "time")));
			list.add(o);
		}
		return list;
	}

	JSONObject cardLog(Req r) {
		JSONObject user = r.user();
		return Backend.page("No points yet.", log(user, r.i("type", 0)), r);
	}

	// ---------------------------------------------------------------- rewards

	private JSONObject rewardItem(JSONObject rw) {
		JSONObject o = Data.pick(rw, "rewardId", "rewardName", "discountInfo", "description", "finePrint", "disclaimer", "relatedId");
		o.put("type", Data.i(rw, "type"));
		o.put("points", Data.i(rw, "points"));
		o.put("logoUrl", b.base() + Backend.API + "/images/reward" + s(rw, "rewardId") + ".png");
		o.put("validBeginDate", Data.day(Data.i(rw, "fromDay")));
		o.put("validEndDate", Data.day(Data.i(rw, "toDay")));
		return o;
	}

	JSONObject ranges(Req r) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Object o : (JSONArray) d().brand.get("rewardRanges"))
			list.add((JSONObject) o);
		return Backend.page("", list, r);
	}

	JSONObject rewards(Req r) {
		JSONObject user = r.userOrNull();
		String storeId = r.p("storeId");
		if (storeId.length() > 0)
			d().store(storeId);
		int min = r.i("minVal", 0), max = r.i("maxVal", 0), type = r.i("rewardType", 0);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject rw : d().rewards) {
			int pts = Data.i(rw, "points");
			if (valid(rw) && d().inStores(rw, storeId) && (type == 0 || type == Data.i(rw, "type")) && (max <= 0 || (pts >= min && pts <= max)))
				list.add(rewardItem(rw));
		}
		JSONObject o = Backend.page("No rewards match.", list, r);
		o.put("points", Data.i(user, "points"));
		return o;
	}

	JSONObject rewardDetail(Req r) {
		return Backend.ok("", rewardItem(Data.get(d().rewards, "rewardId", r.p("rewardId"), "reward")));
	}

	JSONObject exchange(Req r) {
		JSONObject user = r.user();
		JSONObject rw = Data.get(d().rewards, "rewardId", r.p("rewardId"), "reward");
		if (!valid(rw))
			throw new Backend.Fail("This reward is no longer offered.");
		int cost = Data.i(rw, "points");
		if (Data.i(user, "points") < cost)
			throw new Backend.Fail("You need " + cost + " points; you have " + Data.i(user, "points") + ".");
		String desc;
		if (Data.i(rw, "type") == 2) {
			JSONObject a = Data.find(d().addresses, "addressId", r.p("addressId"));
			if (a == null || !s(a, "userId").equals(s(user, "id")))
				throw new Backend.Fail("Please choose a delivery address.");
			desc = s(rw, "rewardName") + " will be sent to " + s(a, "address") + ", " + s(a, "city") + ".";
		} else {
			Data.get(d().coupons, "couponId", s(rw, "relatedId"), "coupon");
			d().saveCoupon(user, s(rw, "relatedId"));
			desc = s(rw, "rewardName") + " was added to My Coupons.";
		}
		int points = d().addPoints(user, -cost, "Reward: " + s(rw, "rewardName"), Data.LOG_REWARD);
		JSONObject o = Backend.ok(desc);
		o.put("points", points);
		return o;
	}

	JSONObject rewardLog(Req r) {
		JSONObject user = r.user();
		JSONObject o = Backend.page("No points yet.", log(user, r.i("type", 0)), r);
		o.put("points", Data.i(user, "points"));
		return o;
	}

	private JSONObject coinReply(String desc, JSONObject user) {
		JSONObject o = Backend.ok(desc);
		o.put("gamePoints", Data.i(user, "gamePoints"));
		o.put("exchangeRate", Data.i(d().brand, "exchangeRate"));
		o.put("points", Data.i(user, "points"));
		return o;
	}

	JSONObject coins(Req r) {
		return coinReply("", r.user());
	}

	/** Trades game coins for points, exchangeRate coins a point; left-over coins stay. */
	JSONObject exchangeCoins(Req r) {
		JSONObject user = r.user();
		int coin = r.i("coin", 0);
		int rate = Math.max(1, Data.i(d().brand, "exchangeRate"));
		if (coin <= 0)
			throw new Backend.Fail("Please enter the coins to trade.");
		if (coin > Data.i(user, "gamePoints"))
			throw new Backend.Fail("You have only " + Data.i(user, "gamePoints") + " coins.");
		int points = coin / rate;
		if (points == 0)
			throw new Backend.Fail(rate + " coins make one point.");
		user.put("gamePoints", Data.i(user, "gamePoints") - points * rate);
		d().addPoints(user, points, "Game coins", Data.LOG_GAME);
		return coinReply("You got " + points + " points for " + points * rate + " coins.", user);
	}

	// ---------------------------------------------------------------- news

	private JSONObject bulletin(JSONObject n) {
		JSONObject store = Data.find(d().stores, "storeId", s(n, "storeId"));
		JSONObject o = Data.pick(n, "bulletinId", "title", "content");
		int days = Data.i(n, "daysAgo");
		long time = System.currentTimeMillis() - days * 86400000L;
		o.put("groupTime", days == 0 ? "Today" : Data.format("MM/dd/yyyy", time));
		o.put("displayTime", Data.format("MM/dd/yyyy", time));
		o.put("storeName", store == null ? d().brand.get("name") : s(store, "name"));
		o.put("storeAddress", store == null ? "" : StoreApi.detailAddress(store));
		return o;
	}

	JSONObject news(Req r) {
		List<JSONObject> sorted = new ArrayList<JSONObject>(d().news);
		java.util.Collections.sort(sorted, new java.util.Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject c) {
				return Data.i(a, "daysAgo") - Data.i(c, "daysAgo");
			}
		});
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject n : sorted)
			list.add(bulletin(n));
		return Backend.page("No news yet.", list, r);
	}

	JSONObject newsDetail(Req r) {
		return Backend.ok("", bulletin(Data.get(d().news, "bulletinId", r.p("bulletinId"), "news item")));
	}

	// ---------------------------------------------------------------- more

	JSONObject about(Req r) {
		JSONObject a = (JSONObject) d().brand.get("about");
		JSONObject o = Backend.ok("", a);
		o.put("contactPone", s(a, "contactPhone"));
		return o;
	}

	JSONObject feedback(Req r) {
		JSONObject f = new JSONObject();
		f.put("content", r.need("content", "Please write your feedback."));
		f.put("mobileInfo", r.p("mobileInfo"));
		JSONObject user = r.userOrNull();
		f.put("userId", user == null ? "" : s(user, "id"));
		f.put("time", System.currentTimeMillis());
		d().feedbacks.add(f);
		return Backend.ok("Thank you for your feedback!");
	}

	JSONObject social(Req r) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Object o : (JSONArray) d().brand.get("socialNetworks"))
			list.add((JSONObject) o);
		return Backend.page("", list, r);
	}

	private boolean surveyed(JSONObject user) {
		for (JSONObject s : d().surveys)
			if (s(s, "userId").equals(s(user, "id")))
				return true;
		return false;
	}

	JSONObject survey(Req r) {
		JSONObject user = r.user();
		if (surveyed(user))
			throw new Backend.Fail("You have already taken the survey. Thank you!");
		JSONObject o = Backend.ok("Tell us about your visit and earn " + Data.i(d().brand, "surveyPoints") + " points.");
		o.put("ageRangeList", d().brand.get("ageRangeList"));
		o.put("questionList", d().brand.get("questionList"));
		return o;
	}

	JSONObject addSurvey(Req r) {
		JSONObject user = r.user();
		if (surveyed(user))
			throw new Backend.Fail("You have already taken the survey. Thank you!");
		Data.get(d().stores, "storeId", r.p("storeId"), "store");
		String age = r.need("ageRange", "Please choose your age.");
		boolean ageOk = false;
		for (Object a : (JSONArray) d().brand.get("ageRangeList"))
			ageOk |= age.equals(s((JSONObject) a, "value")) || age.equals(s((JSONObject) a, "name"));
		if (!ageOk)
			throw new Backend.Fail("Please choose your age.");
		Object parsed = JSONValue.parse(r.need("resultJson", "Please answer the questions."));
		Object results = parsed instanceof JSONObject ? ((JSONObject) parsed).get("results") : null;
		if (!(results instanceof JSONArray))
			throw new Backend.Fail("Please answer the questions.");
		JSONObject answers = new JSONObject();
		for (Object x : (JSONArray) results)
			if (x instanceof JSONObject)
				answers.put(s((JSONObject) x, "questionId"), s((JSONObject) x, "value"));
		for (Object x : (JSONArray) d().brand.get("questionList")) {
			JSONObject q = (JSONObject) x;
			if (Data.i(q, "type") != 1)
				continue;
			String v = s(answers, s(q, "questionId"));
			boolean ok = false;
			for (Object a : (JSONArray) q.get("list"))
				ok |= v.equals(s((JSONObject) a, "value")) || v.equals(s((JSONObject) a, "name"));
			if (!ok)
				throw new Backend.Fail("Please answer: " + s(q, "description"));
		}
		JSONObject sv = new JSONObject();
		sv.put("userId", s(user, "id"));
		sv.put("storeId", r.p("storeId"));
		sv.put("ageRange", age);
		sv.put("gender", r.p("gender"));
		sv.put("answers", answers);
		d().surveys.add(sv);
		int points = d().addPoints(user, Data.i(d().brand, "surveyPoints"), "Survey", Data.LOG_EARNED);
		JSONObject o = Backend.ok("Thanks! You earned " + Data.i(d().brand, "surveyPoints") + " points.");
		o.put("points", points);
		return o;
	}
}
