package com.taltador.stub;

import static com.taltador.stub.Data.s;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * The coupons of the running backend replacement, as the coupon tests extend them: more public
 * coupons than one page holds.
 */
public class CouponState {

	private static Data data() {
		return Backend.start(Backend.PORT).data;
	}

	/** Adds count public coupons valid today at every store ("Extra Coupon n"); their ids. */
	public static synchronized List<String> addCoupons(int count) {
		List<String> ids = new ArrayList<String>();
		for (int i = 1; i <= count; i++) {
			JSONObject c = new JSONObject();
			c.put("couponId", data().newId());
			c.put("name", "Extra Coupon " + i);
			c.put("discountInfo", "$1 OFF");
			c.put("amount", 1.0);
			c.put("percent", 0);
			c.put("public", true);
			c.put("online", false);
			c.put("stores", new JSONArray());
			c.put("fromDay", 0);
			c.put("toDay", 10);
			c.put("description", "");
			c.put("finePrint", "");
			c.put("disclaimer", "");
			data().coupons.add(c);
			ids.add(s(c, "couponId"));
		}
		return ids;
	}

	public static synchronized void removeCoupons(List<String> ids) {
		for (String id : ids)
			data().coupons.remove(Data.find(data().coupons, "couponId", id));
	}
}
