package com.taltador.stub;

import static com.taltador.stub.Data.bool;
import static com.taltador.stub.Data.money;
import static com.taltador.stub.Data.round2;
import static com.taltador.stub.Data.s;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Booking endpoints of the backend replacement (ScheduleService): services, stylists and their
 * free times, service orders (hold, price, submit, pay, cancel, reschedule), deals and deal
 * orders, stored TrustCommerce cards, the card gateways' customer ids, promotion codes.
 */
class BookingApi {

	static final int PAY_STORE = 1, PAY_CARD = 2, PAY_DEAL = 3;
	static final int CODE_COUPON = 1, CODE_PROMO = 2, CODE_LOYALTY = 3;

	private final Backend b;

	BookingApi(Backend b) {
		this.b = b;
	}

	private Data d() {
		return b.data;
	}

	void register() {
		String q = Backend.API;
		b.on("GET", q + "/products/service/list", this, "serviceList");
		b.on("GET", q + "/products/service/detail/{storeServiceId}", this, "serviceDetail");
		b.on("GET", q + "/stylists/list", this, "stylistList");
		b.on("GET", q + "/stylists/detail/{stylistsId}", this, "stylistDetail");
		b.on("GET", q + "/stylists/time/config", this, "dateConfig");
		b.on("GET", q + "/stylists/list/time", this, "times");
		b.on("POST", q + "/orders/service/checkout", this, "bookIt");
		b.on("GET", q + "/orders/getOrderTax", this, "orderTax");
		b.on("POST", q + "/orders/service/checkout/done", this, "submit");
		b.on("POST", q + "/orders/paid", this, "paid");
		b.on("GET", q + "/orders/service/cancel/order/{orderId}", this, "cancel");
		b.on("GET", q + "/orders/list/myservice", this, "myServices");
		b.on("GET", q + "/orders/detail/{orderId}", this, "orderDetail");
		b.on("POST", q + "/orders/service/recheckout/{orderId}", this, "reCheckout");
		b.on("POST", q + "/orders/service/change/time/{orderId}", this, "changeTime");
		b.on("GET", q + "/products/package_service/list", this, "packageList");
		b.on("GET", q + "/products/package_service/detail/{packageId}", this, "packageDetail");
		b.on("POST", q + "/orders/package/checkout", this, "packageCheckout");
		b.on("POST", q + "/orders/package/checkout/done", this, "packageSubmit");
		b.on("GET", q + "/orders/list/mypackage", this, "myPackages");
		b.on("GET", q + "/products/billingId/card/list", this, "trustCards");
		b.on("GET", q + "/products/billingId/add", this, "addTrustCard");
		b.on("GET", q + "/products/billingId/delete/{billingId}", this, "deleteTrustCard");
		b.on("GET", q + "/products/billingId/update", this, "editTrustCard");
		b.on("GET", q + "/products/billingId/getCustId", this, "trustIds");
		b.on("GET", q + "/users/getCustomerProfileId", this, "customerProfile");
		b.on("GET", q + "/promotioncode/check", this, "checkPromo");
		b.on("GET", q + "/orders/help", this, "help");
	}

	// ---------------------------------------------------------------- services

	static double price(JSONObject service) {
		double dp = Data.d(service, "discountPrice");
		return dp > 0 ? dp : Data.d(service, "price");
	}

	/** A service as lists and detail send it. */
	static JSONObject serviceItem(Backend b, JSONObject sv) {
		JSONObject o = Data.pick(sv, "storeServiceId", "serviceId", "storeId", "categoryId", "name", "description", "duration");
		o.put("logoUrl", b.base() + Backend.API + "/images/service" + s(sv, "storeServiceId") + ".png");
		o.put("price", Data.d(sv, "price"));
		o.put("displayPrice", money(Data.d(sv, "price")));
		o.put("discountPrice", Data.d(sv, "discountPrice") > 0 ? money(Data.d(sv, "discountPrice")) : "");
		o.put("displayDuration", s(sv, "duration") + " min");
		return o;
	}

	JSONObject serviceList(Req r) {
		JSONObject store = d().store(r.p("storeId"));
		String cat = r.p("categoryId"), name = r.p("name").toLowerCase();
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject sv : d().services)
			if (s(sv, "storeId").equals(s(store, "storeId")) && (cat.length() == 0 || cat.equals(s(sv, "categoryId")))
					&& s(sv, "name").toLowerCase().contains(name))
				list.add(sv);
		if ("price".equalsIgnoreCase(r.p("orderBy")))
			Collections.sort(list, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject c) {
					return Double.compare(price(a), price(c));
				}
			});
		else if ("name".equalsIgnoreCase(r.p("orderBy")))
			Collections.sort(list, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject c) {
					return s(a, "name").compareTo(s(c, "name"));
				}
			});
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (JSONObject sv : list)
			items.add(serviceItem(b, sv));
		JSONObject o = Backend.page("No services found.", items, r);
		o.put("storeName", s(store, "name"));
		o.put("storeAddress", StoreApi.detailAddress(store));
		return o;
	}

	JSONObject serviceDetail(Req r) {
		return Backend.ok("", serviceItem(b, Data.get(d().services, "storeServiceId", r.p("storeServiceId"), "service")));
	}

	// ---------------------------------------------------------------- stylists and times

	JSONObject stylistItem(JSONObject st) {
		JSONObject o = Data.pick(st, "stylistsId", "storeId", "name", "displayPosition", "description", "email", "phone");
		o.put("logoUrl", b.base() + Backend.API + "/images/stylist" + s(st, "stylistsId") + ".png");
		return o;
	}

	JSONObject stylistList(Req r) {
		JSONObject store = d().store(r.p("storeId"));
		String svc = r.p("storeServiceId");
		if (svc.length() > 0)
			Data.get(d().services, "storeServiceId", svc, "service");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject st : d().stylists)
			if (s(st, "storeId").equals(s(store, "storeId")) && (svc.length() == 0 || ((JSONArray) st.get("services")).contains(svc)))
				list.add(stylistItem(st));
		return Backend.page("No " + stylistWord().toLowerCase() + "s found.", list, r);
	}

	private String stylistWord() {
		return s((JSONObject) d().brand.get("settings"), "stylistName");
	}

	JSONObject stylistDetail(Req r) {
		JSONObject st = Data.get(d().stylists, "stylistsId", r.p("stylistsId"), stylistWord().toLowerCase());
		JSONObject o = Backend.ok("", stylistItem(st));
		JSONArray gallery = new JSONArray();
		int n = 0;
		for (Object caption : (JSONArray) st.get("gallery")) {
			JSONObject g = new JSONObject();
			g.put("logoUrl", b.base() + Backend.API + "/images/gallery" + s(st, "stylistsId") + "-" + (++n) + ".png");
			g.put("description", caption);
			gallery.add(g);
		}
		o.put("gallerys", gallery);
		return o;
	}

	/** The service and a stylist who offers it, or a Fail. */
	private JSONObject[] serviceAndStylist(String storeServiceId, String stylistsId) {
		JSONObject sv = Data.get(d().services, "storeServiceId", storeServiceId, "service");
		JSONObject st = Data.get(d().stylists, "stylistsId", stylistsId, stylistWord().toLowerCase());
		if (!((JSONArray) st.get("services")).contains(storeServiceId))
			throw new Backend.Fail(s(st, "name") + " does not offer " + s(sv, "name") + ".");
		return new JSONObject[] { sv, st };
	}

	/** Ends holds on orders that were never submitted or paid in time. */
	private void expireHolds() {
		long now = System.currentTimeMillis();
		for (JSONObject o : d().orders) {
			String st = s(o, "status");
			if (("pending".equals(st) || "unpaid".equals(st)) && "service".equals(s(o, "kind")) && Data.l(o, "holdUntil") < now)
				release(o, "expired");
		}
	}

	private static boolean holdsSlot(JSONObject o) {
		String st = s(o, "status");
		return "service".equals(s(o, "kind")) && ("pending".equals(st) || "unpaid".equals(st) || "booked".equals(st) || "paid".equals(st));
	}

	private boolean busy(String stylistsId, long from, long to, JSONObject except) {
		for (JSONObject o : d().orders)
			if (o != except && holdsSlot(o) && s(o, "stylistsId").equals(stylistsId) && Data.l(o, "begin") < to && from < Data.l(o, "end"))
				return true;
		return false;
	}

	/** Start and end (ms) of each slot of the day; empty when the store is closed. */
	private List<long[]> slots(JSONObject sv, Calendar day) {
		List<long[]> list = new ArrayList<long[]>();
		JSONObject h = StoreApi.hoursOn(d().store(s(sv, "storeId")), day.get(Calendar.DAY_OF_WEEK));
		if (h == null)
			return list;
		int step = Math.max(15, Data.i(d().brand, "slotMinutes"));
		int len = Math.max(15, Data.i(sv, "duration"));
		int close = StoreApi.minutes(s(h, "to"));
		for (int m = StoreApi.minutes(s(h, "from")); m + len <= close; m += step) {
			Calendar c = (Calendar) day.clone();
			c.set(Calendar.HOUR_OF_DAY, m / 60);
			c.set(Calendar.MINUTE, m % 60);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			list.add(new long[] { c.getTimeInMillis(), c.getTimeInMillis() + len * 60000L });
		}
		return list;
	}

	private boolean free(JSONObject stylist, long[] slot, JSONObject except) {
		return slot[0] > System.currentTimeMillis() && !busy(s(stylist, "stylistsId"), slot[0], slot[1], except);
	}

	private static Calendar today() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	JSONObject dateConfig(Req r) {
		expireHolds();
		JSONObject[] ss = serviceAndStylist(r.p("storeServiceId"), r.p("stylistsId"));
		int cycle = Math.max(1, Data.i(d().brand, "cycleDate"));
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
		Calendar day = today();
		String start = f.format(day.getTime()), first = null;
		for (int i = 0; i < cycle && first == null; i++, day.add(Calendar.DAY_OF_MONTH, 1))
			for (long[] slot : slots(ss[0], day))
				if (free(ss[1], slot, null)) {
					first = f.format(day.getTime());
					break;
				}
		JSONObject o = Backend.ok(first == null ? "No free time in the next " + cycle + " days." : "");
		o.put("startDate", start);
		o.put("defalutDate", first == null ? start : first);
		o.put("cycleDate", cycle);
		return o;
	}

	private static Calendar parseDay(String yyyyMMdd) {
		try {
			Calendar c = today();
			c.setTime(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(yyyyMMdd));
			return c;
		} catch (ParseException e) {
			throw new Backend.Fail("Invalid date: " + yyyyMMdd);
		}
	}

	JSONObject times(Req r) {
		expireHolds();
		JSONObject[] ss = serviceAndStylist(r.p("storeServiceId"), r.p("stylistsId"));
		List<long[]> slots = slots(ss[0], parseDay(r.need("date", "Please choose a date.")));
		JSONArray results = new JSONArray();
		int remain = 0;
		for (long[] slot : slots) {
			JSONObject t = new JSONObject();
			boolean free = free(ss[1], slot, null);
			remain += free ? 1 : 0;
			t.put("remain", free);
			t.put("fromMilSec", slot[0]);
			t.put("toMilSec", slot[1]);
			t.put("displayFromTime", Data.format("h:mm a", slot[0]));
			t.put("displayToTime", Data.format("h:mm a", slot[1]));
			results.add(t);
		}
		JSONObject o = Backend.ok("");
		o.put("results", results);
		o.put("totalPage", 1);
		o.put("currentPage", 1);
		JSONObject props = new JSONObject();
		props.put("tip", slots.isEmpty() ? "The store is closed on this day." : remain == 0 ? "No free time on this day." : "");
		o.put("properties", props);
		return o;
	}

	/** The slot of the service starting at date, or a Fail when there is none or it is taken. */
	private long[] slotAt(JSONObject sv, JSONObject stylist, long date, JSONObject except) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(date);
		for (long[] slot : slots(sv, day))
			if (slot[0] == date) {
				if (!free(stylist, slot, except))
					throw new Backend.Fail("Sorry, this time is no longer available. Please choose another time.");
				return slot;
			}
		throw new Backend.Fail("Please choose one of the listed times.");
	}

	// ---------------------------------------------------------------- service orders

	private JSONObject myOrder(JSONObject user, String orderId) {
		JSONObject o = Data.find(d().orders, "orderId", orderId);
		if (o == null)
			o = Data.find(d().orders, "myServiceId", orderId);
		if (o == null || !s(o, "userId").equals(s(user, "id")))
			throw new Backend.Fail(orderId.length() == 0 ? "Please choose an order." : "No order with id " + orderId + ".");
		return o;
	}

	private int setting(String key) {
		return Data.i(d().brand, key);
	}

	JSONObject bookIt(Req r) {
		JSONObject user = r.user();
		expireHolds();
		JSONObject[] ss = serviceAndStylist(r.p("storeServiceId"), r.p("stylistsId"));
		long[] slot = slotAt(ss[0], ss[1], r.l("date"), null);
		JSONObject store = d().store(s(ss[0], "storeId"));
		JSONObject o = new JSONObject();
		o.put("kind", "service");
		o.put("orderId", d().newId());
		o.put("myServiceId", d().newId());
		o.put("orderNum", "S" + s(o, "orderId"));
		o.put("userId", s(user, "id"));
		o.put("status", "pending");
		o.put("created", System.currentTimeMillis());
		o.put("holdUntil", System.currentTimeMillis() + setting("holdMinutes") * 60000L);
		o.put("storeId", s(store, "storeId"));
		o.put("storeServiceId", s(ss[0], "storeServiceId"));
		o.put("serviceId", s(ss[0], "serviceId"));
		o.put("stylistsId", s(ss[1], "stylistsId"));
		o.put("begin", slot[0]);
		o.put("end", slot[1]);
		o.put("price", price(ss[0]));
		d().orders.add(o);
		return Backend.ok("Your time is held for " + setting("holdMinutes") + " minutes.", placeOrder(o, user));
	}

	/** The place-order screen's data for a held order (PlaceOrderVO keys). */
	private JSONObject placeOrder(JSONObject order, JSONObject user) {
		JSONObject store = d().store(s(order, "storeId"));
		JSONObject sv = Data.get(d().services, "storeServiceId", s(order, "storeServiceId"), "service");
		JSONObject st = Data.get(d().stylists, "stylistsId", s(order, "stylistsId"), "stylist");
		JSONObject o = new JSONObject();
		o.put("myServiceId", s(order, "myServiceId"));
		o.put("orderId", s(order, "orderId"));
		o.put("storeId", s(store, "storeId"));
		o.put("storeName", s(store, "name"));
		o.put("storeAddress", StoreApi.detailAddress(store));
		o.put("storePhone", s(store, "phone"));
		o.put("serviceName", s(sv, "name"));
		o.put("servicePrice", price(sv));
		o.put("serviceDisplayPrice", money(Data.d(sv, "price")));
		o.put("displayDiscountPrice", Data.d(sv, "discountPrice") > 0 ? money(Data.d(sv, "discountPrice")) : "");
		o.put("stylistsName", s(st, "name"));
		o.put("displayServiceTime", serviceTime(order));
		o.put("serviceBeginUtcTime", Data.utc(Data.l(order, "begin")));
		o.put("serviceEndUtcTime", Data.utc(Data.l(order, "end")));
		o.put("userName", (s(user, "firstName") + " " + s(user, "lastName")).trim());
		o.put("userPhone", s(user, "phone"));
		o.put("isShowSyncBtn", 1);
		o.put("openTip", "1".equals(s((JSONObject) d().brand.get("settings"), "showTip")));
		o.put("openTax", Data.d(store, "taxRatio") > 0);
		o.put("taxRatio", Data.d(store, "taxRatio"));
		String option = s((JSONObject) d().brand.get("settings"), "paymentOption");
		o.put("payByStore", !"1".equals(option));
		o.put("payByCredit", !"2".equals(option));
		JSONArray coupons = new JSONArray();
		for (JSONObject f : d().savedCoupons) {
			JSONObject c = Data.find(d().coupons, "couponId", s(f, "couponId"));
			if (usableCoupon(f, user, c, s(store, "storeId"))) {
				JSONObject item = Data.pick(c, "couponId", "name", "discountInfo");
				item.put("favoriteId", s(f, "favoriteId"));
				coupons.add(item);
			}
		}
		o.put("couponsList", coupons);
		JSONArray deals = new JSONArray();
		for (JSONObject p : d().orders)
			if (remainingOf(p, user, s(order, "serviceId"), s(store, "storeId")) > 0) {
				JSONObject item = new JSONObject();
				item.put("myPackageId", s(p, "orderId"));
				item.put("name", s(p, "name"));
				item.put("tip", Data.d(p, "packageTip"));
				deals.add(item);
			}
		o.put("dealsList", deals);
		o.put("payByDeals", !deals.isEmpty());
		o.put("supportCoupon", true);
		o.put("supportPromo", "1".equals(s((JSONObject) d().brand.get("settings"), "isSupportCode")));
		o.put("supportLoyalty", true);
		int points = Data.i(user, "points"), perDollar = setting("pointsOfPerDollar");
		o.put("point", points);
		o.put("pointsOfPerDollar", perDollar);
		JSONArray rewards = new JSONArray();
		for (int pts = 100; pts <= points && perDollar > 0; pts += 100) {
			JSONObject item = new JSONObject();
			item.put("pts", pts);
			item.put("displayDollarAmount", money((double) pts / perDollar));
			rewards.add(item);
		}
		o.put("rewardList", rewards);
		return o;
	}

	private String serviceTime(JSONObject order) {
		return Data.format("EEE, MMM dd, yyyy h:mm a", Data.l(order, "begin")) + " - " + Data.format("h:mm a", Data.l(order, "end"));
	}

	/** Whether a saved coupon of the user can be used for a booking at the store. */
	boolean usableCoupon(JSONObject saved, JSONObject user, JSONObject coupon, String storeId) {
		return coupon != null && s(saved, "userId").equals(s(user, "id")) && !bool(saved, "used") && bool(coupon, "online")
				&& d().inStores(coupon, storeId) && RewardApi.valid(coupon);
	}

	/** Units left of a service in a paid deal order of the user, usable at the store. */
	private int remainingOf(JSONObject p, JSONObject user, String serviceId, String storeId) {
		if (!"package".equals(s(p, "kind")) || !"paid".equals(s(p, "status")) || !s(p, "userId").equals(s(user, "id")))
			return 0;
		JSONObject pkg = Data.find(d().packages, "packageId", s(p, "packageId"));
		if (pkg == null || !d().inStores(pkg, storeId))
			return 0;
		for (Object x : (JSONArray) p.get("services")) {
			JSONObject sv = (JSONObject) x;
			if (s(sv, "serviceId").equals(serviceId))
				return Data.i(sv, "quantity") - Data.i(sv, "used");
		}
		return 0;
	}

	/** The discount of one coupon, promotion or points choice on an order; a Fail when it can't apply. */
	private double discount(JSONObject order, JSONObject user, int codeType, String id, int points) {
		double price = Data.d(order, "price");
		switch (codeType) {
		case CODE_COUPON: {
			JSONObject saved = Data.find(d().savedCoupons, "favoriteId", id);
			JSONObject c = saved == null ? null : Data.find(d().coupons, "couponId", s(saved, "couponId"));
			if (saved == null || !usableCoupon(saved, user, c, s(order, "storeId")))
				throw new Backend.Fail("This coupon cannot be used for this order.");
			return Math.min(price, Data.d(c, "amount") + price * Data.d(c, "percent") / 100);
		}
		case CODE_PROMO: {
			JSONObject p = Data.find(d().promoCodes, "promotionId", id);
			if (p == null)
				throw new Backend.Fail("Invalid promotion code.");
			if (price < Data.d(p, "minTotal"))
				throw new Backend.Fail("This code needs an order of at least " + money(Data.d(p, "minTotal")) + ".");
			return Math.min(price, Data.d(p, "amount") + price * Data.d(p, "percent") / 100);
		}
		case CODE_LOYALTY: {
			if (points <= 0)
				throw new Backend.Fail("Please enter the points to use.");
			if (points > Data.i(user, "points"))
				throw new Backend.Fail("You have only " + Data.i(user, "points") + " points.");
			return Math.min(price, (double) points / Math.max(1, setting("pointsOfPerDollar")));
		}
		default:
			return 0;
		}
	}

	/** Price, discount, tax, tip and payment of an order. */
	private JSONObject totals(JSONObject order, double discount, double tip) {
		JSONObject store = d().store(s(order, "storeId"));
		double price = Data.d(order, "price");
		discount = round2(discount);
		double tax = round2((price - discount) * Data.d(store, "taxRatio") / 100);
		double payment = round2(price - discount + tax + tip);
		JSONObject o = new JSONObject();
		o.put("subTotal", price);
		o.put("displaySubTotal", money(price));
		o.put("discount", discount);
		o.put("displayDiscount", money(discount));
		o.put("tax", tax);
		o.put("displayTax", money(tax));
		o.put("tip", tip);
		o.put("dispalyTip", money(tip));
		o.put("displayTip", money(tip));
		o.put("deliveryFee", 0.0);
		o.put("displayDeliveryFee", money(0));
		o.put("payment", payment);
		o.put("displayPayment", money(payment));
		o.put("displayTotal", money(payment));
		return o;
	}

	JSONObject orderTax(Req r) {
		JSONObject user = r.user();
		JSONObject order = pendingOrder(user, r.p("myServiceId"));
		int codeType = r.i("codeType", 0);
		double discount = discount(order, user, codeType, r.p("favoriteId"), r.i("point", 0));
		return Backend.ok("", totals(order, discount, Math.max(0, r.d("tip"))));
	}

	private JSONObject pendingOrder(JSONObject user, String myServiceId) {
		expireHolds();
		JSONObject order = myOrder(user, myServiceId);
		if ("expired".equals(s(order, "status")))
			throw new Backend.Fail("Your held time has expired. Please book again.");
		if (!"pending".equals(s(order, "status")))
			throw new Backend.Fail("This order was already placed.");
		return order;
	}

	JSONObject submit(Req r) {
		JSONObject user = r.user();
		JSONObject order = pendingOrder(user, r.p("myServiceId"));
		String name = r.need("userName", "Please enter your name.");
		String phone = r.need("phone", "Please enter your phone number.");
		int payType = r.i("payType", 0);
		double tip = Math.max(0, r.d("tip"));
		String couponFav = r.p("favoriteId");
		long promotionId = r.l("promotionId");
		int points = r.i("loyaltyPoints", 0);
		int kinds = (couponFav.length() > 0 ? 1 : 0) + (promotionId > 0 ? 1 : 0) + (points > 0 ? 1 : 0);
		if (kinds > 1)
			throw new Backend.Fail("Only one discount can be used per order.");
		int codeType = couponFav.length() > 0 ? CODE_COUPON : promotionId > 0 ? CODE_PROMO : points > 0 ? CODE_LOYALTY : 0;
		String codeId = codeType == CODE_COUPON ? couponFav : String.valueOf(promotionId);
		double discount = discount(order, user, codeType, codeId, points);
		JSONObject deal = null;
		if (payType == PAY_DEAL) {
			deal = Data.find(d().orders, "orderId", r.p("payInfo"));
			if (deal == null || remainingOf(deal, user, s(order, "serviceId"), s(order, "storeId")) <= 0)
				throw new Backend.Fail("This deal cannot be used for this service.");
			discount = Data.d(order, "price");
		} else if (payType != PAY_STORE && payType != PAY_CARD) {
			throw new Backend.Fail("Please choose how to pay.");
		}
		JSONObject t = totals(order, discount, tip);
		order.putAll(t);
		order.put("userName", name);
		order.put("phone", phone);
		order.put("paidType", payType);
		order.put("codeType", codeType);
		order.put("codeId", codeId);
		order.put("usedPoints", codeType == CODE_LOYALTY ? points : 0);
		if (codeType == CODE_COUPON)
			Data.find(d().savedCoupons, "favoriteId", couponFav).put("used", true);
		if (codeType == CODE_LOYALTY)
			d().addPoints(user, -points, "Used on order " + s(order, "orderNum"), Data.LOG_USED);
		if (deal != null) {
			useDeal(deal, s(order, "serviceId"), 1);
			order.put("dealOrderId", s(deal, "orderId"));
			order.put("paidInfo", s(deal, "name"));
		}
		if (r.b("syncInfo"))
			syncUser(user, name, phone);
		if (payType == PAY_CARD) {
			order.put("status", "unpaid");
			order.put("holdUntil", System.currentTimeMillis() + setting("holdMinutes") * 60000L);
			order.put("paidInfo", "Credit card");
		} else {
			order.put("status", "booked");
			if (payType == PAY_STORE)
				order.put("paidInfo", "Pay in store");
			earn(user, order);
		}
		JSONObject o = Backend.ok(payType == PAY_CARD ? "Please pay to confirm your booking." : "Your appointment is booked.", t);
		o.put("orderId", s(order, "orderId"));
		o.put("source", 1);
		o.put("errorType", 0);
		return o;
	}

	private void useDeal(JSONObject deal, String serviceId, int n) {
		for (Object x : (JSONArray) deal.get("services")) {
			JSONObject sv = (JSONObject) x;
			if (s(sv, "serviceId").equals(serviceId))
				sv.put("used", Data.i(sv, "used") + n);
		}
	}

	private static void syncUser(JSONObject user, String name, String phone) {
		String[] parts = name.trim().split("\\s+", 2);
		user.put("firstName", parts[0]);
		user.put("lastName", parts.length > 1 ? parts[1] : "");
		user.put("phone", phone.replaceAll("[^0-9]", ""));
	}

	/** Points for the money paid on an order. */
	private void earn(JSONObject user, JSONObject order) {
		int pts = (int) Math.floor((Data.d(order, "subTotal") - Data.d(order, "discount")) * setting("earnPerDollar"));
		if (pts > 0) {
			d().addPoints(user, pts, "Earned on order " + s(order, "orderNum"), Data.LOG_EARNED);
			order.put("earnedPoints", pts);
		}
	}

	/** Puts back what an order used (coupon, points, deal unit) and frees its time. */
	private void release(JSONObject order, String status) {
		JSONObject user = Data.find(d().users, "id", s(order, "userId"));
		if (Data.i(order, "codeType") == CODE_COUPON) {
			JSONObject saved = Data.find(d().savedCoupons, "favoriteId", s(order, "codeId"));
			if (saved != null)
				saved.put("used", false);
		}
		if (Data.i(order, "usedPoints") > 0)
			d().addPoints(user, Data.i(order, "usedPoints"), "Returned from order " + s(order, "orderNum"), Data.LOG_EARNED);
		if (Data.i(order, "earnedPoints") > 0)
			d().addPoints(user, -Math.min(Data.i(user, "points"), Data.i(order, "earnedPoints")), "Taken back from order " + s(order, "orderNum"), Data.LOG_USED);
		JSONObject deal = Data.find(d().orders, "orderId", s(order, "dealOrderId"));
		if (deal != null)
			useDeal(deal, s(order, "serviceId"), -1);
		order.put("usedPoints", 0);
		order.put("earnedPoints", 0);
		order.put("codeType", 0);
		order.put("dealOrderId", "");
		order.put("status", status);
	}

	JSONObject paid(Req r) {
		JSONObject user = r.user();
		expireHolds();
		JSONObject order = myOrder(user, r.need("orderId", "Please choose an order."));
		String status = s(order, "status");
		if ("paid".equals(status))
			throw new Backend.Fail("This order is already paid.");
		if (!"unpaid".equals(status))
			throw new Backend.Fail("expired".equals(status) ? "Your held time has expired. Please book again." : "This order cannot be paid.");
		String tx = r.need("transactionId", "The payment has no transaction id.");
		double payment = Data.d(order, "payment");
		if ("free".equals(tx)) {
			if (payment > 0)
				throw new Backend.Fail("This order needs a payment of " + money(payment) + ".");
		} else {
			Double amount = d().transactions.get(tx);
			if (amount == null)
				throw new Backend.Fail("The card payment " + tx + " was not approved.");
			if (amount < payment - 0.005)
				throw new Backend.Fail("The card payment of " + money(amount) + " does not cover " + money(payment) + ".");
			d().transactions.remove(tx);
		}
		order.put("status", "paid");
		order.put("transactionId", tx);
		String card = r.p("cardNum");
		order.put("cardNum", card);
		order.put("paidInfo", card.length() >= 4 ? "Card ending " + card.substring(card.length() - 4) : "Credit card");
		order.put("fullName", (r.p("firstName") + " " + r.p("lastName")).trim());
		if ("service".equals(s(order, "kind")))
			earn(user, order);
		return Backend.ok("Thank you, your payment was received.");
	}

	JSONObject cancel(Req r) {
		JSONObject user = r.user();
		JSONObject order = myOrder(user, r.p("orderId"));
		String status = s(order, "status");
		if (!"service".equals(s(order, "kind")))
			throw new Backend.Fail("Deals cannot be cancelled.");
		if ("cancelled".equals(status) || "expired".equals(status))
			throw new Backend.Fail("This order is already cancelled.");
		release(order, "cancelled");
		return Backend.ok("Your order was cancelled.");
	}

	private static boolean booked(JSONObject o) {
		return "service".equals(s(o, "kind")) && ("booked".equals(s(o, "status")) || "paid".equals(s(o, "status")));
	}

	JSONObject myServices(Req r) {
		JSONObject user = r.user();
		final boolean upcoming = r.b("upcoming");
		long now = System.currentTimeMillis();
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject o : d().orders)
			if (s(o, "userId").equals(s(user, "id")) && booked(o) && (Data.l(o, "end") >= now) == upcoming)
				list.add(o);
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject c) {
				int x = Long.compare(Data.l(a, "begin"), Data.l(c, "begin"));
				return upcoming ? x : -x;
			}
		});
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (JSONObject o : list) {
			JSONObject sv = Data.find(d().services, "storeServiceId", s(o, "storeServiceId"));
			JSONObject st = Data.find(d().stylists, "stylistsId", s(o, "stylistsId"));
			JSONObject it = Data.pick(o, "orderId", "myServiceId");
			it.put("serviceName", s(sv, "name"));
			it.put("stylistsName", s(st, "name"));
			it.put("displayDate", Data.format("EEE, MMM dd, yyyy", Data.l(o, "begin")));
			it.put("displayServiceBegingDate", Data.format("MM/dd/yyyy h:mm a", Data.l(o, "begin")));
			it.put("displayServiceEndDate", Data.format("MM/dd/yyyy h:mm a", Data.l(o, "end")));
			it.put("displayStartTime", Data.format("h:mm a", Data.l(o, "begin")));
			it.put("displayEndTime", Data.format("h:mm a", Data.l(o, "end")));
			items.add(it);
		}
		return Backend.page(upcoming ? "You have no upcoming appointments." : "You have no past appointments.", items, r);
	}

	JSONObject orderDetail(Req r) {
		JSONObject user = r.user();
		JSONObject order = myOrder(user, r.p("orderId"));
		return "package".equals(s(order, "kind")) ? Backend.ok("", dealItem(order, true)) : Backend.ok("", apptDetail(order));
	}

	private JSONObject apptDetail(JSONObject o) {
		JSONObject store = d().store(s(o, "storeId"));
		JSONObject sv = Data.find(d().services, "storeServiceId", s(o, "storeServiceId"));
		JSONObject st = Data.find(d().stylists, "stylistsId", s(o, "stylistsId"));
		JSONObject it = Data.pick(o, "orderId", "orderNum", "myServiceId", "paidInfo", "storeServiceId", "stylistsId");
		it.putAll(totals(o, Data.d(o, "discount"), Data.d(o, "tip")));
		it.put("displayTime", Data.format("MM/dd/yyyy h:mm a", Data.l(o, "created")));
		String status = s(o, "status");
		String color = "cancelled".equals(status) || "expired".equals(status) ? "#c62828" : "#2e7d32";
		String label = "paid".equals(status) ? "Paid" : "booked".equals(status) ? "Booked" : "unpaid".equals(status) ? "Awaiting payment"
				: "pending".equals(status) ? "Held" : "cancelled".equals(status) ? "Cancelled" : "Expired";
		it.put("displayStatus", "<font color='" + color + "'>" + label + "</font>");
		it.put("status", status);
		it.put("storeId", s(store, "storeId"));
		it.put("storeName", s(store, "name"));
		it.put("storeLogoUrl", b.base() + Backend.API + "/images/store" + s(store, "storeId") + ".png");
		it.put("storeAddress", StoreApi.detailAddress(store));
		it.put("storePhone", s(store, "phone"));
		it.put("storeEmail", s(store, "email"));
		it.put("storeDescription", s(store, "description"));
		it.put("serviceName", s(sv, "name"));
		it.put("serviceDisplayPrice", money(Data.d(o, "price")));
		it.put("stylistsName", s(st, "name"));
		it.put("serviceTime", serviceTime(o));
		it.put("serviceBeginUtcTime", Data.utc(Data.l(o, "begin")));
		it.put("serviceEndUtcTime", Data.utc(Data.l(o, "end")));
		it.put("supportChangeTime", booked(o) && Data.l(o, "begin") > System.currentTimeMillis());
		it.put("paidType", Data.i(o, "paidType"));
		return it;
	}

	JSONObject reCheckout(Req r) {
		JSONObject user = r.user();
		JSONObject order = myOrder(user, r.p("orderId"));
		if (!"service".equals(s(order, "kind")))
			throw new Backend.Fail("Only appointments can be booked again.");
		int type = r.i("type", 1);
		if (type == 2 && !(booked(order) && Data.l(order, "begin") > System.currentTimeMillis()))
			throw new Backend.Fail("This appointment can no longer be changed.");
		Data.get(d().services, "storeServiceId", s(order, "storeServiceId"), "service");
		JSONObject o = Backend.ok("");
		o.put("serviceBeginUtcTime", Data.utc(Data.l(order, "begin")));
		o.put("serviceEndUtcTime", Data.utc(Data.l(order, "end")));
		JSONObject props = new JSONObject();
		props.put("storeServiceId", s(order, "storeServiceId"));
		props.put("stylistsId", s(order, "stylistsId"));
		o.put("properties", props);
		return o;
	}

	JSONObject changeTime(Req r) {
		JSONObject user = r.user();
		expireHolds();
		JSONObject order = myOrder(user, r.p("orderId"));
		if (!booked(order) || Data.l(order, "begin") <= System.currentTimeMillis())
			throw new Backend.Fail("This appointment can no longer be changed.");
		JSONObject[] ss = serviceAndStylist(s(order, "storeServiceId"), s(order, "stylistsId"));
		long[] slot = slotAt(ss[0], ss[1], r.l("date"), order);
		order.put("begin", slot[0]);
		order.put("end", slot[1]);
		JSONObject o = Backend.ok("Your appointment was moved to " + serviceTime(order) + ".");
		JSONObject props = new JSONObject();
		props.put("myServiceId", s(order, "myServiceId"));
		props.put("serviceBeginUtcTime", Data.utc(slot[0]));
		props.put("serviceEndUtcTime", Data.utc(slot[1]));
		o.put("properties", props);
		return o;
	}

	// ---------------------------------------------------------------- deals

	private JSONObject packageItem(JSONObject p) {
		JSONObject o = Data.pick(p, "packageId", "name", "description", "finePrint", "disclaimer");
		o.put("logoUrl", b.base() + Backend.API + "/images/deal" + s(p, "packageId") + ".png");
		o.put("price", Data.d(p, "price"));
		o.put("displayPrice", money(Data.d(p, "price")));
		o.put("displayOriginalPrice", money(Data.d(p, "originalPrice")));
		return o;
	}

	JSONObject packageList(Req r) {
		String storeId = r.p("storeId");
		if (storeId.length() > 0)
			d().store(storeId);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject p : d().packages)
			if (d().inStores(p, storeId))
				list.add(packageItem(p));
		return Backend.page("No deals right now.", list, r);
	}

	JSONObject packageDetail(Req r) {
		JSONObject p = Data.get(d().packages, "packageId", r.p("packageId"), "deal");
		JSONObject o = Backend.ok("", packageItem(p));
		o.put("isDelete", 0);
		JSONArray stores = new JSONArray();
		for (JSONObject st : d().stores)
			if (d().inStores(p, s(st, "storeId"))) {
				JSONObject it = Data.pick(st, "storeId", "name");
				it.put("detailAddress", StoreApi.detailAddress(st));
				double miles = StoreApi.distance(st, r.p("latlng"));
				it.put("distance", miles < 0 ? "" : String.format(Locale.US, "%.1f mi", miles));
				stores.add(it);
			}
		o.put("stores", stores);
		JSONArray services = new JSONArray();
		for (Object x : (JSONArray) p.get("services")) {
			JSONObject sv = (JSONObject) x;
			JSONObject it = Data.pick(sv, "serviceId", "name");
			it.put("quantity", s(sv, "quantity"));
			it.put("displayPrice", money(Data.d(sv, "price")));
			it.put("displayTotalPrice", money(Data.d(sv, "price") * Data.i(sv, "quantity")));
			services.add(it);
		}
		o.put("services", services);
		return o;
	}

	private int quantity(Req r) {
		int q = r.i("quantity", 0);
		if (q < 1)
			throw new Backend.Fail("Please choose a quantity of at least 1.");
		if (q > 20)
			throw new Backend.Fail("At most 20 deals can be bought at once.");
		return q;
	}

	private String firstStore(JSONObject p) {
		JSONArray ps = (JSONArray) p.get("stores");
		return ps == null || ps.isEmpty() ? s(d().stores.get(0), "storeId") : (String) ps.get(0);
	}

	JSONObject packageCheckout(Req r) {
		JSONObject user = r.user();
		JSONObject p = Data.get(d().packages, "packageId", r.p("packageId"), "deal");
		int q = quantity(r);
		double price = round2(Data.d(p, "price") * q);
		JSONObject o = Backend.ok("");
		o.put("packageId", s(p, "packageId"));
		o.put("name", s(p, "name"));
		o.put("quantity", q);
		o.put("price", price);
		o.put("displayPrice", money(price));
		o.put("userName", (s(user, "firstName") + " " + s(user, "lastName")).trim());
		o.put("userPhone", s(user, "phone"));
		o.put("openTip", "1".equals(s((JSONObject) d().brand.get("settings"), "showTip")));
		o.put("tax", 0.0);
		o.put("displayTax", money(0));
		o.put("isShowSyncBtn", 1);
		o.put("storeId", firstStore(p));
		return o;
	}

	JSONObject packageSubmit(Req r) {
		JSONObject user = r.user();
		JSONObject p = Data.get(d().packages, "packageId", r.p("packageId"), "deal");
		int q = quantity(r);
		String name = r.need("userName", "Please enter your name.");
		String phone = r.need("phone", "Please enter your phone number.");
		double tip = Math.max(0, r.d("tip"));
		double price = round2(Data.d(p, "price") * q);
		JSONObject o = new JSONObject();
		o.put("kind", "package");
		o.put("orderId", d().newId());
		o.put("orderNum", "D" + s(o, "orderId"));
		o.put("userId", s(user, "id"));
		o.put("status", "unpaid");
		o.put("created", System.currentTimeMillis());
		o.put("packageId", s(p, "packageId"));
		o.put("name", s(p, "name"));
		o.put("quantity", q);
		o.put("unitPrice", Data.d(p, "price"));
		o.put("packageTip", Data.d(p, "tip"));
		o.put("price", price);
		o.put("userName", name);
		o.put("phone", phone);
		o.put("storeId", firstStore(p));
		JSONArray services = new JSONArray();
		for (Object x : (JSONArray) p.get("services")) {
			JSONObject sv = Data.pick((JSONObject) x, "serviceId", "name");
			sv.put("quantity", Data.i((JSONObject) x, "quantity") * q);
			sv.put("used", 0);
			services.add(sv);
		}
		o.put("services", services);
		o.putAll(totals(o, 0, tip));
		o.put("tax", 0.0);
		o.put("displayTax", money(0));
		o.put("payment", round2(price + tip));
		o.put("displayPayment", money(price + tip));
		o.put("displayTotal", money(price + tip));
		d().orders.add(o);
		if (r.b("syncInfo"))
			syncUser(user, name, phone);
		JSONObject out = Backend.ok("Please pay to get your deal.", Data.pick(o, "orderId", "subTotal", "displaySubTotal", "tax", "displayTax",
				"displayTotal", "payment"));
		out.put("source", 2);
		out.put("errorType", 0);
		return out;
	}

	private JSONObject dealItem(JSONObject o, boolean withServices) {
		JSONObject it = Data.pick(o, "orderId", "orderNum", "packageId", "name", "cardNum", "fullName", "displaySubTotal", "displayTax",
				"displayPayment", "displayTip", "displayDiscount", "quantity");
		it.put("packageName", s(o, "name"));
		it.put("displayPackagePrice", money(Data.d(o, "unitPrice")));
		it.put("displayPrice", money(Data.d(o, "unitPrice")));
		it.put("displayTotalPrice", money(Data.d(o, "price")));
		it.put("displayDate", Data.format("MM/dd/yyyy", Data.l(o, "created")));
		it.put("displayTime", Data.format("MM/dd/yyyy h:mm a", Data.l(o, "created")));
		it.put("status", s(o, "status"));
		if (withServices) {
			JSONArray services = new JSONArray();
			for (Object x : (JSONArray) o.get("services"))
				services.add(Data.pick((JSONObject) x, "serviceId", "name", "quantity", "used"));
			it.put("services", services);
		}
		return it;
	}

	JSONObject myPackages(Req r) {
		JSONObject user = r.user();
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = d().orders.size() - 1; i >= 0; i--) {
			JSONObject o = d().orders.get(i);
			if ("package".equals(s(o, "kind")) && "paid".equals(s(o, "status")) && s(o, "userId").equals(s(user, "id")))
				list.add(dealItem(o, false));
		}
		return Backend.page("You have no deals yet.", list, r);
	}

	// ---------------------------------------------------------------- cards and gateway ids

	private JSONObject trustCardItem(JSONObject c) {
		JSONObject o = Data.pick(c, "billingId", "cc", "name", "address1", "city", "state", "zip", "phone");
		o.put("cardNumber", s(c, "cc"));
		o.put("address", s(c, "address1"));
		o.put("phoneNumber", s(c, "phone"));
		return o;
	}

	JSONObject trustCards(Req r) {
		JSONObject user = r.user();
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : d().trustCards)
			if (s(c, "userId").equals(s(user, "id")))
				list.add(trustCardItem(c));
		return Backend.page("You have no saved cards.", list, r);
	}

	JSONObject addTrustCard(Req r) {
		JSONObject user = r.user();
		String billingId = r.need("billingId", "The card has no billing id.");
		if (!d().trustBillings.containsKey(billingId))
			throw new Backend.Fail("The card gateway does not know billing id " + billingId + ".");
		JSONObject c = Data.find(d().trustCards, "billingId", billingId);
		if (c == null) {
			c = new JSONObject();
			c.put("billingId", billingId);
			c.put("userId", s(user, "id"));
			d().trustCards.add(c);
		} else if (!s(c, "userId").equals(s(user, "id"))) {
			throw new Backend.Fail("This card belongs to another account.");
		}
		c.put("cc", r.need("cc", "Please enter the card number."));
		fillCard(c, r);
		return Backend.ok("Your card was saved.", trustCardItem(c));
	}

	private static void fillCard(JSONObject c, Req r) {
		c.put("name", r.need("name", "Please enter the name on the card."));
		c.put("address1", r.need("address1", "Please enter the billing address."));
		c.put("city", r.need("city", "Please enter the city."));
		c.put("state", r.need("state", "Please choose the state."));
		c.put("zip", r.need("zip", "Please enter the ZIP code."));
		c.put("phone", r.p("phone"));
	}

	private JSONObject myCard(JSONObject user, String billingId) {
		JSONObject c = Data.find(d().trustCards, "billingId", billingId);
		if (c == null || !s(c, "userId").equals(s(user, "id")))
			throw new Backend.Fail("No saved card with billing id " + billingId + ".");
		return c;
	}

	JSONObject deleteTrustCard(Req r) {
		JSONObject c = myCard(r.user(), r.p("billingId"));
		d().trustCards.remove(c);
		d().trustBillings.remove(s(c, "billingId"));
		return Backend.ok("Your card was deleted.");
	}

	JSONObject editTrustCard(Req r) {
		JSONObject c = myCard(r.user(), r.p("billingId"));
		fillCard(c, r);
		JSONObject billing = d().trustBillings.get(s(c, "billingId"));
		if (billing != null)
			billing.put("name", s(c, "name"));
		return Backend.ok("Your card was updated.", trustCardItem(c));
	}

	/** TrustCommerce customer ids and passwords for the store (TrustVO keys). */
	JSONObject trustIds(Req r) {
		r.user();
		d().store(r.p("storeId"));
		JSONObject t = (JSONObject) ((JSONObject) d().brand.get("gateways")).get("trust");
		JSONObject o = Backend.ok("", t);
		o.put("master_custid", s(t, "master_custId"));
		o.put("custid", s(t, "custId"));
		return o;
	}

	/** The user's Authorize.Net CIM profile and ProPay payer, made on first use (CustomerProfileVO keys). */
	JSONObject customerProfile(Req r) {
		JSONObject user = r.user();
		if (r.p("storeId").length() > 0)
			d().store(r.p("storeId"));
		if (s(user, "customerProfileId").length() == 0) {
			String id = d().newId();
			JSONObject profile = new JSONObject();
			profile.put("customerProfileId", id);
			profile.put("merchantCustomerId", s(user, "id"));
			profile.put("email", s(user, "email"));
			profile.put("description", (s(user, "firstName") + " " + s(user, "lastName")).trim());
			profile.put("paymentProfiles", new JSONArray());
			d().cimProfiles.put(id, profile);
			user.put("customerProfileId", id);
		}
		if (s(user, "payerAccountId").length() == 0) {
			String payer = d().newId();
			d().propayMethods.put(payer, new ArrayList<JSONObject>());
			user.put("payerAccountId", payer);
		}
		JSONObject settings = (JSONObject) d().brand.get("settings");
		JSONObject propay = (JSONObject) ((JSONObject) d().brand.get("gateways")).get("propay");
		JSONObject o = Backend.ok("");
		o.put("customerProfileId", s(user, "customerProfileId"));
		o.put("authorizeLoginId", Data.encryptSetting(s(settings, "authorizeLoginId")));
		o.put("authorizeKey", Data.encryptSetting(s(settings, "authorizeKey")));
		o.put("authorizeUrl", Data.encryptSetting(s(settings, "authorizeUrl")));
		o.put("payerAccountId", s(user, "payerAccountId"));
		o.put("billerAccountId", s(propay, "billerAccountId"));
		o.put("authenticationToken", s(propay, "authenticationToken"));
		o.put("merchantProfileId", Data.i(propay, "merchantProfileId"));
		o.put("proPayUrl", b.base() + Backend.API + "/propay");
		return o;
	}

	JSONObject checkPromo(Req r) {
		r.user();
		String code = r.need("code", "Please enter a promotion code.");
		JSONObject p = null;
		for (JSONObject x : d().promoCodes)
			if (s(x, "code").equalsIgnoreCase(code))
				p = x;
		if (p == null)
			throw new Backend.Fail("Invalid promotion code.");
		d().store(r.p("storeId"));
		double total = r.d("totalPrice");
		if (total < Data.d(p, "minTotal"))
			throw new Backend.Fail("This code needs an order of at least " + money(Data.d(p, "minTotal")) + ".");
		double discount = round2(Math.min(total, Data.d(p, "amount") + total * Data.d(p, "percent") / 100));
		JSONObject o = Backend.ok("The code was applied.");
		o.put("code", s(p, "code"));
		o.put("promotionId", s(p, "promotionId"));
		o.put("discount", discount);
		o.put("displayDiscount", money(discount));
		return o;
	}

	String help(Req r) {
		return Outside.page(b, "Schedule Policy", "orders_help");
	}
}
