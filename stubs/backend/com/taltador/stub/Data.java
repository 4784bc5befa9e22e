package com.taltador.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * The in-memory state of the backend replacement, seeded from seed.json: brand, stores, services,
 * stylists, deals, coupons, rewards, news, users, and everything the calls add (tokens, favorites,
 * orders, cards, addresses, point logs, gateway records). Records are plain JSON objects.
 */
class Data {

	static final String SEED = "seed.json";
	static final String DEFAULT_SERVICE_KEY = "qis2015k";

	final JSONObject brand;
	final List<JSONObject> stores, services, stylists, packages, coupons, promoCodes, rewards, news, users;

	final List<JSONObject> favorites = new ArrayList<JSONObject>();
	final List<JSONObject> savedCoupons = new ArrayList<JSONObject>();
	final List<JSONObject> orders = new ArrayList<JSONObject>();
	final List<JSONObject> addresses = new ArrayList<JSONObject>();
	final List<JSONObject> trustCards = new ArrayList<JSONObject>();
	final List<JSONObject> pointLogs = new ArrayList<JSONObject>();
	final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
	final List<JSONObject> surveys = new ArrayList<JSONObject>();
	final List<JSONObject> crashReports = new ArrayList<JSONObject>();
	final Map<String, String> tokens = new HashMap<String, String>();
	final Map<String, String> replacedTokens = new HashMap<String, String>();
	final Map<String, String> requestIds = new HashMap<String, String>();
	final Map<String, int[]> seenCounts = new HashMap<String, int[]>();
	// gateway stand-ins: Authorize.Net CIM profiles, TrustCommerce billing ids, ProPay payment
	// methods, and the transactions they approved (id -> amount in dollars)
	final Map<String, JSONObject> cimProfiles = new HashMap<String, JSONObject>();
	final Map<String, JSONObject> trustBillings = new HashMap<String, JSONObject>();
	final Map<String, List<JSONObject>> propayMethods = new HashMap<String, List<JSONObject>>();
	final Map<String, Double> transactions = new HashMap<String, Double>();

	private int nextId = 10001;
	private final SecureRandom random = new SecureRandom();

	Data(String base) {
		JSONObject seed = (JSONObject) JSONValue.parse(readSeed().replace("${base}", base));
		brand = (JSONObject) seed.get("brand");
		stores = list(seed, "stores");
		services = list(seed, "services");
		stylists = list(seed, "stylists");
		packages = list(seed, "packages");
		coupons = list(seed, "coupons");
		promoCodes = list(seed, "promoCodes");
		rewards = list(seed, "rewards");
		news = list(seed, "news");
		users = list(seed, "users");
		for (JSONObject u : users) {
			u.put("cardId", "L" + u.get("id"));
			for (Object storeId : (JSONArray) u.remove("favorites"))
				addFavorite(u, (String) storeId);
			for (Object couponId : (JSONArray) u.remove("savedCoupons"))
				saveCoupon(u, (String) couponId);
			for (Object a : (JSONArray) u.remove("addresses")) {
				JSONObject addr = (JSONObject) a;
				addr.put("addressId", newId());
				addr.put("userId", u.get("id"));
				addresses.add(addr);
			}
		}
	}

	private static List<JSONObject> list(JSONObject seed, String key) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray a = (JSONArray) seed.get(key);
		if (a != null)
			for (Object o : a)
				list.add((JSONObject) o);
		return list;
	}

	private static String readSeed() {
		try {
			InputStream in = Data.class.getResourceAsStream(SEED);
			if (in == null)
				throw new IllegalStateException("seed data not found: " + SEED);
			return readText(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			bos.write(buf, 0, n);
		in.close();
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- ids, users, tokens

	String newId() {
		return String.valueOf(nextId++);
	}

	String randomToken() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	JSONObject userByToken(String token) {
		String id = token == null || token.length() == 0 ? null : tokens.get(token);
		return id == null ? null : find(users, "id", id);
	}

	JSONObject userByEmail(String email) {
		for (JSONObject u : users)
			if (email.equalsIgnoreCase(s(u, "email")))
				return u;
		return null;
	}

	/** A new token for the user; the user's earlier tokens now answer "signed in on another phone". */
	String signIn(JSONObject user) {
		String id = s(user, "id");
		for (Map.Entry<String, String> e : new HashMap<String, String>(tokens).entrySet())
			if (e.getValue().equals(id)) {
				tokens.remove(e.getKey());
				replacedTokens.put(e.getKey(), id);
			}
		String t = randomToken();
		tokens.put(t, id);
		user.put("token", t);
		user.put("logId", newId());
		return t;
	}

	void signOut(String token) {
		tokens.remove(token);
	}

	/** Adds delta points (negative to spend) and records it in the user's point log. */
	int addPoints(JSONObject user, int delta, String what, int logType) {
		int points = i(user, "points") + delta;
		if (points < 0)
			throw new Backend.Fail("Not enough points.");
		user.put("points", points);
		if (delta != 0) {
			JSONObject log = new JSONObject();
			log.put("userId", user.get("id"));
			log.put("points", delta);
			log.put("what", what);
			log.put("type", logType);
			log.put("time", System.currentTimeMillis());
			pointLogs.add(0, log);
		}
		return points;
	}

	/** Point log types: earned and spent at stores, exchanged for rewards, game coins. */
	static final int LOG_EARNED = 1, LOG_USED = 2, LOG_REWARD = 3, LOG_GAME = 4;

	JSONObject addFavorite(JSONObject user, String storeId) {
		JSONObject f = new JSONObject();
		f.put("favoriteId", newId());
		f.put("userId", user.get("id"));
		f.put("storeId", storeId);
		favorites.add(f);
		return f;
	}

	JSONObject favoriteOf(JSONObject user, String storeId) {
		if (user == null)
			return null;
		for (JSONObject f : favorites)
			if (f.get("userId").equals(user.get("id")) && f.get("storeId").equals(storeId))
				return f;
		return null;
	}

	JSONObject saveCoupon(JSONObject user, String couponId) {
		JSONObject f = new JSONObject();
		f.put("favoriteId", newId());
		f.put("userId", user.get("id"));
		f.put("couponId", couponId);
		f.put("used", false);
		savedCoupons.add(f);
		return f;
	}

	// ---------------------------------------------------------------- look-ups

	static JSONObject find(List<JSONObject> list, String key, String value) {
		if (value == null || value.length() == 0)
			return null;
		for (JSONObject o : list)
			if (value.equals(s(o, key)))
				return o;
		return null;
	}

	/** The record, or a Fail naming the kind of thing when the id is empty or unknown. */
	static JSONObject get(List<JSONObject> list, String key, String value, String kind) {
		JSONObject o = find(list, key, value);
		if (o == null)
			throw new Backend.Fail(value == null || value.length() == 0 ? "Please choose a " + kind + "."
					: "No " + kind + " with id " + value + ".");
		return o;
	}

	/** The store; an empty id means the brand's first store (single-store mode). */
	JSONObject store(String storeId) {
		if (storeId == null || storeId.length() == 0)
			return stores.get(0);
		return get(stores, "storeId", storeId, "store");
	}

	boolean inStores(JSONObject o, String storeId) {
		JSONArray a = (JSONArray) o.get("stores");
		return storeId.length() == 0 || a == null || a.contains(storeId);
	}

	// ---------------------------------------------------------------- values

	static String s(JSONObject o, String key) {
		Object v = o == null ? null : o.get(key);
		return v == null ? "" : v.toString();
	}

	static int i(JSONObject o, String key) {
		Object v = o == null ? null : o.get(key);
		return v instanceof Number ? ((Number) v).intValue() : v == null || v.toString().length() == 0 ? 0 : (int) Double.parseDouble(v.toString());
	}

	static long l(JSONObject o, String key) {
		Object v = o == null ? null : o.get(key);
		return v instanceof Number ? ((Number) v).longValue() : 0;
	}

	static double d(JSONObject o, String key) {
		Object v = o == null ? null : o.get(key);
		return v instanceof Number ? ((Number) v).doubleValue() : v == null || v.toString().length() == 0 ? 0 : Double.parseDouble(v.toString());
	}

	static boolean bool(JSONObject o, String key) {
		Object v = o == null ? null : o.get(key);
		return v instanceof Boolean ? (Boolean) v : v != null && ("true".equals(v.toString()) || "1".equals(v.toString()));
	}

	static String money(double v) {
		return String.format(Locale.US, "$%.2f", v);
	}

	static double round2(double v) {
		return Math.round(v * 100) / 100.0;
	}

	/** A date days from today, as MM/dd/yyyy. */
	static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(c.getTime());
	}

	static String format(String pattern, long millis) {
		return new SimpleDateFormat(pattern, Locale.US).format(new java.util.Date(millis));
	}

	/** yyyyMMddHHmmss in UTC, as the order times travel. */
	static String utc(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return f.format(new java.util.Date(millis));
	}

	/** Copies the named keys of from into a new object ("" for absent ones). */
	static JSONObject pick(JSONObject from, String... keys) {
		JSONObject o = new JSONObject();
		for (String k : keys)
			o.put(k, from.containsKey(k) ? from.get(k) : "");
		return o;
	}

	// ---------------------------------------------------------------- brand settings cipher

	/**
	 * A brand setting as it travels: DES (ECB, PKCS5 padding, key = the first 8 bytes of
	 * SERVICE_KEY) of the UTF-8 text, Base64 encoded, and that text Base64 encoded again
	 * (ServerConfig decodes the outer Base64, then Des.decryptDES reads the inner one).
	 */
	static String encryptSetting(String plain) {
		if (plain == null || plain.length() == 0)
			return "";
		try {
			byte[] key = new byte[8];
			byte[] k = serviceKey().getBytes(StandardCharsets.UTF_8);
			System.arraycopy(k, 0, key, 0, Math.min(8, k.length));
			Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			String inner = java.util.Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
			return java.util.Base64.getEncoder().encodeToString(inner.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String serviceKey;

	/** SERVICE_KEY of the app's res/raw/config when it can be read, else the default. */
	static synchronized String serviceKey() {
		if (serviceKey == null) {
			String k = config("SERVICE_KEY");
			serviceKey = k == null || k.trim().length() == 0 ? DEFAULT_SERVICE_KEY : k.trim();
		}
		return serviceKey;
	}

	/** A value of the app's res/raw/config (read from the working folder), or null. */
	static String config(String key) {
		File f = new File("src/main/res/raw/config");
		if (!f.exists())
			return null;
		try {
			Properties p = new Properties();
			FileInputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
			return p.getProperty(key);
		} catch (IOException e) {
			return null;
		}
	}
}
