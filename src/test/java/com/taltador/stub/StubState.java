package com.taltador.stub;

import net.minidev.json.JSONObject;

/**
 * Test access to the backend replacement's state: sets up what no app call can (a user's game
 * coins) and reads what the app's calls left behind.
 */
public class StubState {

	private static Data data() {
		return Backend.start(Backend.PORT).data;
	}

	private static JSONObject user(String email) {
		JSONObject u = data().userByEmail(email);
		if (u == null)
			throw new IllegalArgumentException("no user " + email);
		return u;
	}

	/**
	 * Changes one of the brand's settings (as /brands/param sends them, e.g. payType "1"
	 * Authorize.Net, "2" TrustCommerce, "3" ProPay).
	 */
	public static synchronized void brandSetting(String key, String value) {
		((JSONObject) data().brand.get("settings")).put(key, value);
	}

	public static synchronized void setGameCoins(String email, int coins) {
		user(email).put("gamePoints", coins);
	}

	public static synchronized int points(String email) {
		return Data.i(user(email), "points");
	}

	public static synchronized int gameCoins(String email) {
		return Data.i(user(email), "gamePoints");
	}

	/** Adds n point-log entries of one point each (received), as earning at a store does. */
	public static synchronized void earn(String email, int n) {
		for (int i = 0; i < n; i++)
			data().addPoints(user(email), 1, "Visit " + (i + 1), Data.LOG_EARNED);
	}

	/** The text of the last feedback sent by the user, or null. */
	public static synchronized String lastFeedback(String email) {
		String id = Data.s(user(email), "id");
		String text = null;
		for (JSONObject f : data().feedbacks)
			if (id.equals(Data.s(f, "userId")))
				text = Data.s(f, "content");
		return text;
	}

	/** The survey the user sent, as JSON text (ageRange, gender, storeId, answers), or null. */
	public static synchronized String survey(String email) {
		String id = Data.s(user(email), "id");
		for (JSONObject s : data().surveys)
			if (id.equals(Data.s(s, "userId")))
				return s.toJSONString();
		return null;
	}

	/** The number of the user's saved coupons with this coupon id. */
	public static synchronized int savedCoupons(String email, String couponId) {
		String id = Data.s(user(email), "id");
		int n = 0;
		for (JSONObject f : data().savedCoupons)
			if (id.equals(Data.s(f, "userId")) && couponId.equals(Data.s(f, "couponId")))
				n++;
		return n;
	}

	/** Gives the user a delivery address, as the address screen adds one; its id. */
	public static synchronized String addAddress(String email, String street, String city) {
		JSONObject a = new JSONObject();
		a.put("addressId", data().newId());
		a.put("userId", Data.s(user(email), "id"));
		a.put("firstName", "Test");
		a.put("lastName", "Member");
		a.put("phone", "4155550000");
		a.put("address", street);
		a.put("city", city);
		a.put("state", "CA");
		a.put("zipCode", "94105");
		a.put("isDefault", true);
		data().addresses.add(a);
		return Data.s(a, "addressId");
	}

	/** Opens or closes the brand's birthday club and text-alert programs. */
	public static synchronized void setBrandPrograms(boolean open) {
		data().brand.put("openHbc", open);
		data().brand.put("openSms", open);
	}
}
