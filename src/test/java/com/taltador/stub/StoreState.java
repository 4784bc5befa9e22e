package com.taltador.stub;

import static com.taltador.stub.Data.s;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * The store state of the running backend replacement, as the store tests read and extend it: more
 * stores than one page holds, a user's home store and favorite stores.
 */
public class StoreState {

	private static Data data() {
		return Backend.start(Backend.PORT).data;
	}

	/**
	 * Adds count stores far from the seed stores (named "Branch n", in Sacramento) and returns
	 * their ids; removeStores takes them away again.
	 */
	public static List<String> addStores(int count) {
		List<String> ids = new ArrayList<String>();
		for (int i = 1; i <= count; i++) {
			JSONObject st = new JSONObject();
			st.put("storeId", data().newId());
			st.put("name", "Demo Salon Branch " + i);
			st.put("address", (100 + i) + " K St");
			st.put("city", "Sacramento");
			st.put("state", "CA");
			st.put("zipCode", "95814");
			st.put("phone", "916-555-01" + (10 + i));
			st.put("email", "branch" + i + "@example.com");
			st.put("description", "");
			st.put("lat", 38.58 + i / 1000.0);
			st.put("lng", -121.49);
			st.put("hoursTip", "");
			st.put("hours", new JSONArray());
			data().stores.add(st);
			ids.add(s(st, "storeId"));
		}
		return ids;
	}

	public static void removeStores(List<String> ids) {
		for (String id : ids)
			data().stores.remove(Data.find(data().stores, "storeId", id));
		for (JSONObject sv : new ArrayList<JSONObject>(data().services))
			if (ids.contains(s(sv, "storeId")))
				data().services.remove(sv);
	}

	/** Adds count services ("Extra Service n", like the first seed service) to the store. */
	public static void addServices(String storeId, int count) {
		for (int i = 1; i <= count; i++) {
			JSONObject sv = new JSONObject(data().services.get(0));
			sv.put("storeServiceId", data().newId());
			sv.put("storeId", storeId);
			sv.put("name", "Extra Service " + i);
			data().services.add(sv);
		}
	}

	/** The home store id of the user with this e-mail, "" when none. */
	public static String defaultStoreOf(String email) {
		return s(data().userByEmail(email), "defaultStoreId");
	}

	/** The ids of the user's favorite stores, in the order they were added. */
	public static List<String> favoriteStoresOf(String email) {
		JSONObject user = data().userByEmail(email);
		List<String> ids = new ArrayList<String>();
		for (JSONObject f : data().favorites)
			if (f.get("userId").equals(user.get("id")))
				ids.add(s(f, "storeId"));
		return ids;
	}
}
