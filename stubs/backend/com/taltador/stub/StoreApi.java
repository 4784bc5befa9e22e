package com.taltador.stub;

import static com.taltador.stub.Data.bool;
import static com.taltador.stub.Data.s;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Store endpoints of the backend replacement (StoreService, StoreLocatorService): store lists with
 * distance, detail with hours and deals, favorites, default store, SMS-alert stores.
 */
class StoreApi {

	private final Backend b;

	StoreApi(Backend b) {
		this.b = b;
	}

	private Data d() {
		return b.data;
	}

	void register() {
		String q = Backend.API;
		b.on("GET", q + "/stores/list", this, "list");
		b.on("GET", q + "/stores/list/guideFav", this, "guideFav");
		b.on("GET", q + "/stores/list/coupon", this, "couponStores");
		b.on("GET", q + "/stores/list/coupon/{couponId}", this, "couponDetailStores");
		b.on("GET", q + "/stores/list/package", this, "packageStores");
		b.on("GET", q + "/stores/list/chooseHome", this, "chooseHome");
		b.on("GET", q + "/stores/list/{userId}", this, "myStores");
		b.on("GET", q + "/rewards/store/list", this, "rewardStores");
		b.on("GET", q + "/stores/detail", this, "detail");
		b.on("POST", q + "/stores/addFav", this, "addFav");
		b.on("POST", q + "/stores/addFav/stores", this, "addMoreFav");
		b.on("DELETE", q + "/stores/fav/{favoriteId}", this, "deleteFav");
		b.on("DELETE", q + "/stores/unFav/{favId}", this, "deleteFav");
		b.on("GET", q + "/stores/get/default", this, "getDefault");
		b.on("GET", q + "/stores/set/default/{storeId}", this, "setDefault");
		b.on("POST", q + "/stores/auth/list", this, "authStores");
		b.on("POST", q + "/stores/updateAuth/stores", this, "updateAuth");
	}

	// ---------------------------------------------------------------- store objects

	static final String[] WEEK = { "", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

	/** The store's hours on a Calendar.DAY_OF_WEEK (1 = Sunday), or null when closed. */
	static JSONObject hoursOn(JSONObject store, int day) {
		for (Object o : (JSONArray) store.get("hours"))
			if (Data.i((JSONObject) o, "day") == day)
				return (JSONObject) o;
		return null;
	}

	/** Minutes after midnight of "HH:mm". */
	static int minutes(String hhmm) {
		String[] p = hhmm.split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	/** 9:30 AM for 570 minutes. */
	static String clock(int minutes) {
		int h = minutes / 60, m = minutes % 60;
		return String.format(Locale.US, "%d:%02d %s", h % 12 == 0 ? 12 : h % 12, m, h < 12 ? "AM" : "PM");
	}

	static boolean openNow(JSONObject store) {
		Calendar c = Calendar.getInstance();
		JSONObject h = hoursOn(store, c.get(Calendar.DAY_OF_WEEK));
		int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		return h != null && now >= minutes(s(h, "from")) && now < minutes(s(h, "to"));
	}

	/** Miles between "lat,lng" and the store, or -1 without a location. */
	static double distance(JSONObject store, String latlng) {
		String[] p = latlng.split(",");
		if (p.length != 2)
			return -1;
		try {
			double lat1 = Math.toRadians(Double.parseDouble(p[0].trim())), lng1 = Math.toRadians(Double.parseDouble(p[1].trim()));
			double lat2 = Math.toRadians(Data.d(store, "lat")), lng2 = Math.toRadians(Data.d(store, "lng"));
			double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lng2 - lng1) / 2), 2);
			return 3958.8 * 2 * Math.asin(Math.sqrt(a));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static String detailAddress(JSONObject store) {
		return s(store, "address") + ", " + s(store, "city") + ", " + s(store, "state") + " " + s(store, "zipCode");
	}

	/** A store as the lists and the detail send it (StoreVO keys). */
	JSONObject item(JSONObject store, JSONObject user, String latlng) {
		JSONObject o = Data.pick(store, "storeId", "name", "address", "city", "state", "zipCode", "phone", "email", "description");
		o.put("logoUrl", b.base() + Backend.API + "/images/store" + s(store, "storeId") + ".png");
		o.put("detailAddress", detailAddress(store));
		double miles = distance(store, latlng);
		o.put("distance", miles < 0 ? "" : String.format(Locale.US, "%.1f mi", miles));
		JSONObject fav = d().favoriteOf(user, s(store, "storeId"));
		o.put("favoriteId", fav == null ? "" : s(fav, "favoriteId"));
		o.put("status", "1");
		o.put("deliveryInstruction", "");
		o.put("orderingTip", "");
		o.put("orderType", "");
		o.put("deliveryFee", "");
		Calendar c = Calendar.getInstance();
		int today = c.get(Calendar.DAY_OF_WEEK);
		JSONObject h = hoursOn(store, today);
		o.put("openning", openNow(store));
		o.put("openInfo", h == null ? "Closed today" : "Open today " + clock(minutes(s(h, "from"))) + " - " + clock(minutes(s(h, "to"))));
		o.put("displayTimeZone", java.util.TimeZone.getDefault().getDisplayName(false, java.util.TimeZone.SHORT, Locale.US));
		o.put("workingFlag", today);
		o.put("auth", user != null && ((JSONArray) user.get("authStores")).contains(s(store, "storeId")));
		return o;
	}

	/** Stores matching keyword, nearest first when latlng is given. */
	List<JSONObject> items(List<JSONObject> stores, JSONObject user, Req r) {
		final String latlng = r.p("latlng");
		String kw = r.p("keyword").toLowerCase();
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject st : stores) {
			String text = (s(st, "name") + " " + detailAddress(st)).toLowerCase();
			if (kw.length() == 0 || text.contains(kw))
				list.add(st);
		}
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject c) {
				return Double.compare(distance(a, latlng), distance(c, latlng));
			}
		});
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject st : list)
			out.add(item(st, user, latlng));
		return out;
	}

	private JSONObject storeList(List<JSONObject> stores, Req r) {
		return Backend.page("No stores found.", items(stores, r.userOrNull(), r), r);
	}

	// ---------------------------------------------------------------- lists

	JSONObject list(Req r) {
		if ("nearby".equalsIgnoreCase(r.p("type")))
			return nearby(r);
		return storeList(d().stores, r);
	}

	static final double NEARBY_MILES = 25;

	/** Stores within NEARBY_MILES of latlng; none without a position. */
	private JSONObject nearby(Req r) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject st : d().stores) {
			double miles = distance(st, r.p("latlng"));
			if (miles >= 0 && miles <= NEARBY_MILES)
				list.add(st);
		}
		return Backend.page(r.p("latlng").length() == 0 ? "Turn on location to see the stores near you."
				: "No stores within " + (int) NEARBY_MILES + " miles.", items(list, r.userOrNull(), r), r);
	}

	/** Stores offered when a new user picks favorites: those not yet a favorite. */
	JSONObject guideFav(Req r) {
		JSONObject user = r.userOrNull();
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject st : d().stores)
			if (d().favoriteOf(user, s(st, "storeId")) == null)
				list.add(st);
		return storeList(list, r);
	}

	/** Stores where at least one public coupon is valid. */
	JSONObject couponStores(Req r) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject st : d().stores)
			for (JSONObject c : d().coupons)
				if (bool(c, "public") && d().inStores(c, s(st, "storeId"))) {
					list.add(st);
					break;
				}
		return storeList(list, r);
	}

	JSONObject couponDetailStores(Req r) {
		JSONObject coupon = Data.get(d().coupons, "couponId", r.p("couponId"), "coupon");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject st : d().stores)
			if (d().inStores(coupon, s(st, "storeId")))
				list.add(st);
		return storeList(list, r);
	}

	JSONObject packageStores(Req r) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject st : d().stores)
			for (JSONObject p : d().packages)
				if (d().inStores(p, s(st, "storeId"))) {
					list.add(st);
					break;
				}
		return storeList(list, r);
	}

	JSONObject chooseHome(Req r) {
		JSONObject o = Backend.page("No stores found.", items(d().stores, r.userOrNull(), r), r);
		o.put("tipMsg", "Choose your home store.");
		return o;
	}

	List<JSONObject> favoriteStores(JSONObject user) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject f : d().favorites)
			if (f.get("userId").equals(user.get("id")))
				list.add(d().store(s(f, "storeId")));
		return list;
	}

	/** The user's favorite stores. */
	JSONObject myStores(Req r) {
		JSONObject user = r.user();
		if (r.p("userId").length() > 0 && !r.p("userId").equals(s(user, "id")))
			throw new Backend.Fail("You can only list your own stores.");
		return Backend.page("You have no favorite stores yet.", items(favoriteStores(user), user, r), r);
	}

	/** Stores where rewards can be picked up. */
	JSONObject rewardStores(Req r) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject st : d().stores)
			for (JSONObject rw : d().rewards)
				if (d().inStores(rw, s(st, "storeId"))) {
					list.add(st);
					break;
				}
		return storeList(list, r);
	}

	// ---------------------------------------------------------------- detail

	JSONObject detail(Req r) {
		JSONObject store = d().store(r.p("storeId"));
		JSONObject o = Backend.ok("", item(store, r.userOrNull(), r.p("latlng")));
		JSONArray days = new JSONArray();
		int[] order = { 2, 3, 4, 5, 6, 7, 1 };
		for (int day : order) {
			JSONObject h = hoursOn(store, day);
			JSONObject w = new JSONObject();
			w.put("flag", day);
			w.put("isOpen", h != null);
			w.put("weekDisplay", WEEK[day]);
			// a closed day carries one empty range, which the app shows as "Closed"
			JSONArray times = new JSONArray();
			JSONObject t = new JSONObject();
			t.put("workingFrom", h == null ? "" : clock(minutes(s(h, "from"))));
			t.put("workingTo", h == null ? "" : clock(minutes(s(h, "to"))));
			times.add(t);
			w.put("workingHours", times);
			days.add(w);
		}
		JSONObject hours = new JSONObject();
		hours.put("result", days);
		o.put("workingHours", hours.toJSONString());
		o.put("hoursTip", s(store, "hoursTip"));
		JSONArray deals = new JSONArray();
		for (JSONObject p : d().packages)
			if (d().inStores(p, s(store, "storeId"))) {
				JSONObject deal = Data.pick(p, "packageId", "name");
				deal.put("displayPrice", Data.money(Data.d(p, "price")));
				deals.add(deal);
			}
		JSONObject props = new JSONObject();
		props.put("moreDeals", deals.size() > 2);
		while (deals.size() > 2)
			deals.remove(2);
		props.put("deals", deals);
		o.put("properties", props);
		return o;
	}

	// ---------------------------------------------------------------- favorites, default store

	JSONObject addFav(Req r) {
		JSONObject user = r.user();
		JSONObject store = Data.get(d().stores, "storeId", r.p("storeId"), "store");
		if (d().favoriteOf(user, s(store, "storeId")) != null)
			throw new Backend.Fail(s(store, "name") + " is already a favorite.");
		JSONObject f = d().addFavorite(user, s(store, "storeId"));
		int points = d().addPoints(user, Data.i(d().brand, "favoritePoints"), "Favorite store " + s(store, "name"), Data.LOG_EARNED);
		JSONObject o = Backend.ok(s(store, "name") + " was added to your favorites.");
		o.put("favoriteId", s(f, "favoriteId"));
		o.put("points", points);
		return o;
	}

	/** Adds each of the comma-separated storeIds as a favorite; isAuth also allows text alerts from them. */
	JSONObject addMoreFav(Req r) {
		JSONObject user = r.user();
		String ids = r.p("storeIds");
		int added = 0;
		for (String id : ids.split(",")) {
			id = id.trim();
			if (id.length() == 0)
				continue;
			JSONObject store = Data.get(d().stores, "storeId", id, "store");
			if (d().favoriteOf(user, id) == null) {
				d().addFavorite(user, id);
				d().addPoints(user, Data.i(d().brand, "favoritePoints"), "Favorite store " + s(store, "name"), Data.LOG_EARNED);
				added++;
			}
			if (r.b("isAuth") && !((JSONArray) user.get("authStores")).contains(id))
				((JSONArray) user.get("authStores")).add(id);
		}
		user.put("guideFav", false);
		JSONObject o = Backend.ok(added == 0 ? "No new favorite stores." : added + " store(s) added to your favorites.");
		o.put("points", Data.i(user, "points"));
		return o;
	}

	JSONObject deleteFav(Req r) {
		JSONObject user = r.user();
		String id = r.p("favoriteId").length() > 0 ? r.p("favoriteId") : r.p("favId");
		JSONObject f = Data.find(d().favorites, "favoriteId", id);
		if (f == null || !f.get("userId").equals(user.get("id")))
			throw new Backend.Fail("No favorite with id " + id + ".");
		d().favorites.remove(f);
		return Backend.ok("The store was removed from your favorites.");
	}

	JSONObject getDefault(Req r) {
		JSONObject user = r.user();
		JSONObject store = Data.find(d().stores, "storeId", s(user, "defaultStoreId"));
		JSONObject o = Backend.ok(store == null ? "No home store yet." : "");
		o.put("storeId", store == null ? "" : s(store, "storeId"));
		o.put("name", store == null ? "" : s(store, "name"));
		o.put("address", store == null ? "" : detailAddress(store));
		return o;
	}

	JSONObject setDefault(Req r) {
		JSONObject user = r.user();
		JSONObject store = Data.get(d().stores, "storeId", r.p("storeId"), "store");
		user.put("defaultStoreId", s(store, "storeId"));
		return Backend.ok(s(store, "name") + " is now your home store.");
	}

	// ---------------------------------------------------------------- text-alert stores

	JSONObject authStores(Req r) {
		JSONObject user = r.user();
		JSONObject o = Backend.page("No stores found.", items(d().stores, user, r), r);
		o.put("tipMsg", "Choose up to " + s((JSONObject) d().brand.get("settings"), "maxAuthorzieStoreNum") + " stores.");
		return o;
	}

	/** Sets the stores that may send the user text alerts (comma-separated addStoreIds). */
	JSONObject updateAuth(Req r) {
		JSONObject user = r.user();
		JSONArray ids = new JSONArray();
		for (String id : r.p("addStoreIds").split(",")) {
			id = id.trim();
			if (id.length() > 0) {
				Data.get(d().stores, "storeId", id, "store");
				if (!ids.contains(id))
					ids.add(id);
			}
		}
		int max = Data.i((JSONObject) d().brand.get("settings"), "maxAuthorzieStoreNum");
		if (max > 0 && ids.size() > max)
			throw new Backend.Fail("You can choose at most " + max + " stores.");
		user.put("authStores", ids);
		return Backend.ok("Your text alert stores were saved.");
	}
}
