/*
 * Maps each HTTP method and path to a handler on Backend through register, so register must run
 * before any of these handlers can be reached. Each handler reads a Req, reads or changes the
 * shared Data that d() returns, and answers with a JSON object from Backend.ok or Backend.page, or
 * throws Backend.Fail with the message the app shows. Most handlers begin with r.user(), which
 * finds the signed-in user for the request. signIn and signUp pass the user to d().signIn. An id
 * from requestId can earn sharing points in addPoint just once, because addPoint removes it from
 * d().requestIds after decryptToken has turned the sent token back into that id.
 */
package com.taltador.stub;

import static com.taltador.stub.Data.s;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Account endpoints of the backend replacement (UserService, SystemService, MeService,
 * PushService, AddressService): sign-in and sign-up with tokens, profile, password, text-alert
 * consent, birthday club, addresses, brand settings, version check, points for sharing, home
 * banners, message counts.
 */
class AccountApi {

	private final Backend b;

	AccountApi(Backend b) {
		this.b = b;
	}

	private Data d() {
		return b.data;
	}

	void register() {
		String q = Backend.API;
		b.on("POST", q + "/users/signin", this, "signIn");
		b.on("POST", q + "/users/signup", this, "signUp");
		b.on("GET", q + "/users/load", this, "load");
		b.on("POST", q + "/users/logout", this, "logout");
		b.on("POST", q + "/users/password/forgot", this, "forgot");
		b.on("POST", q + "/users/password/change", this, "changePassword");
		b.on("POST", q + "/users/modify", this, "modify");
		b.on("POST", q + "/users/modify/phone", this, "modifyPhone");
		b.on("POST", q + "/users/auth", this, "auth");
		b.on("POST", q + "/users/hbc/skip", this, "skipHbc");
		b.on("POST", q + "/users/hbc/add", this, "addHbc");
		b.on("GET", q + "/users/hbc/list", this, "hbcList");
		b.on("GET", q + "/users/shoppingcart/list", this, "cart");
		b.on("GET", q + "/users/address/list", this, "addresses");
		b.on("DELETE", q + "/users/address/{addressId}", this, "deleteAddress");
		b.on("POST", q + "/users/address/add", this, "addAddress");
		b.on("POST", q + "/users/address/update/{addressId}", this, "updateAddress");
		b.on("GET", q + "/brands/param", this, "brandParams");
		b.on("GET", q + "/system/version/check", this, "version");
		b.on("GET", q + "/system/requestId", this, "requestId");
		b.on("POST", q + "/system/addPoint", this, "addPoint");
		b.on("GET", q + "/brands/desktop/pic", this, "desktopPics");
		b.on("GET", q + "/push/count", this, "msgCount");
	}

	// ---------------------------------------------------------------- users

	/** The user as sign-in, sign-up and load answer (UserVO and SessionManager keys). */
	private JSONObject userReply(String desc, JSONObject u) {
		JSONObject o = Backend.ok(desc, Data.pick(u, "id", "email", "firstName", "lastName", "nickName", "phone", "zipCode", "gender",
				"birthDate", "authorityStatus", "token", "logId"));
		o.put("singleStoreId", s(u, "defaultStoreId").length() > 0 ? s(u, "defaultStoreId") : s(d().stores.get(0), "storeId"));
		o.put("openHbc", Data.bool(d().brand, "openHbc"));
		o.put("isGuidingHbc", Data.i(u, "isGuidingHbc"));
		o.put("joinHbcStatus", Data.i(u, "joinHbcStatus"));
		o.put("openSms", Data.bool(d().brand, "openSms"));
		o.put("guideFav", Data.bool(u, "guideFav"));
		o.put("points", Data.i(u, "points"));
		o.put("loginType", "local");
		return o;
	}

	/** The text of a Base64 password; a Fail when it is not Base64. */
	private static String password(Req r, String name, String emptyMessage) {
		String v = r.need(name, emptyMessage);
		try {
			return new String(java.util.Base64.getDecoder().decode(v.replace(' ', '+')), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new Backend.Fail("The password must be sent in Base64.");
		}
	}

	private static String email(Req r) {
		String email = r.need("email", "Please enter your email.");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			throw new Backend.Fail("Please enter a valid email.");
		return email;
	}

	JSONObject signIn(Req r) {
		String email = email(r);
		String pw = password(r, "password", "Please enter your password.");
		JSONObject u = d().userByEmail(email);
		if (u == null || !pw.equals(s(u, "password")))
			throw new Backend.Fail("Incorrect email or password.");
		u.put("mac", r.p("mac"));
		d().signIn(u);
		return userReply("Welcome back, " + (s(u, "firstName").length() > 0 ? s(u, "firstName") : s(u, "email")) + "!", u);
	}

	JSONObject signUp(Req r) {
		String email = email(r);
		String pw = password(r, "password", "Please enter a password.");
		if (pw.length() < 6)
			throw new Backend.Fail("The password needs at least 6 characters.");
		String zip = r.p("zipCode");
		if (zip.length() > 0 && !zip.matches("\\d{5}"))
			throw new Backend.Fail("Please enter a 5-digit ZIP code.");
		if (d().userByEmail(email) != null)
			throw new Backend.Fail("An account with this email already exists.");
		JSONObject u = new JSONObject();
		u.put("id", d().newId());
		u.put("email", email);
		u.put("password", pw);
		u.put("openId", r.p("openId"));
		u.put("firstName", "");
		u.put("lastName", "");
		u.put("nickName", email.substring(0, email.indexOf('@')));
		u.put("phone", "");
		u.put("zipCode", zip);
		u.put("gender", "");
		u.put("birthDate", "");
		u.put("points", 0);
		u.put("gamePoints", 0);
		u.put("isGuidingHbc", 0);
		u.put("joinHbcStatus", 0);
		u.put("authorityStatus", "pending");
		u.put("guideFav", true);
		u.put("defaultStoreId", "");
		u.put("authStores", new JSONArray());
		u.put("hbc", new JSONArray());
		u.put("cardId", "L" + s(u, "id"));
		u.put("mac", r.p("mac"));
		d().users.add(u);
		d().addPoints(u, Data.i(d().brand, "signUpPoints"), "Welcome gift", Data.LOG_EARNED);
		d().signIn(u);
		return userReply("Welcome! Your account was created.", u);
	}

	JSONObject load(Req r) {
		JSONObject u = r.user();
		if (r.p("mac").length() > 0)
			u.put("mac", r.p("mac"));
		return userReply("", u);
	}

	JSONObject logout(Req r) {
		JSONObject u = r.user();
		if (r.p("logId").length() > 0 && !r.p("logId").equals(s(u, "logId")))
			throw new Backend.Fail("This session is not signed in.");
		d().signOut(r.token());
		return Backend.ok("You are signed out.");
	}

	JSONObject forgot(Req r) {
		String email = email(r);
		JSONObject u = d().userByEmail(email);
		if (u == null)
			throw new Backend.Fail("No account uses " + email + ".");
		u.put("resetRequests", Data.i(u, "resetRequests") + 1);
		return Backend.ok("We sent password reset instructions to " + email + ".");
	}

	JSONObject changePassword(Req r) {
		JSONObject u = r.user();
		if (r.p("userId").length() > 0 && !r.p("userId").equals(s(u, "id")))
			throw new Backend.Fail("You can only change your own password.");
		String old = password(r, "oldPassword", "Please enter your current password.");
		String pw = password(r, "newPassword", "Please enter a new password.");
		if (!old.equals(s(u, "password")))
			throw new Backend.Fail("Your current password is not correct.");
		if (pw.length() < 6)
			throw new Backend.Fail("The new password needs at least 6 characters.");
		u.put("password", pw);
		return Backend.ok("Your password was changed.");
	}

	private static String phone(String v, boolean required) {
		String digits = v.replaceAll("[^0-9]", "");
		if ((required || v.length() > 0) && digits.length() != 10)
			throw new Backend.Fail("Please enter a 10-digit phone number.");
		return digits;
	}

	private static String zip(String v) {
		if (v.length() > 0 && !v.matches("\\d{5}"))
			throw new Backend.Fail("Please enter a 5-digit ZIP code.");
		return v;
	}

	JSONObject modify(Req r) {
		JSONObject u = r.user();
		String birth = r.p("birthDate");
		if (birth.length() > 0) {
			SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
			f.setLenient(false);
			try {
				f.parse(birth);
			} catch (ParseException e) {
				throw new Backend.Fail("Please enter the birth date as MM/dd/yyyy.");
			}
		}
		String zip = zip(r.p("zipCode"));
		String phone = phone(r.p("phone"), false);
		u.put("firstName", r.need("firstName", "Please enter your first name."));
		u.put("lastName", r.p("lastName"));
		// the display name follows the name once it is given
		u.put("nickName", (s(u, "firstName") + " " + s(u, "lastName")).trim());
		u.put("zipCode", zip);
		u.put("phone", phone);
		u.put("gender", r.p("gender"));
		u.put("birthDate", birth);
		return userReply("Your profile was saved.", u);
	}

	JSONObject modifyPhone(Req r) {
		JSONObject u = r.user();
		if (r.p("userId").length() > 0 && !r.p("userId").equals(s(u, "id")))
			throw new Backend.Fail("You can only change your own account.");
		u.put("phone", phone(r.p("phone"), true));
		if (r.p("zipCode").length() > 0)
			u.put("zipCode", zip(r.p("zipCode")));
		return userReply("Your phone number was saved.", u);
	}

	JSONObject auth(Req r) {
		JSONObject u = r.user();
		if ("1".equals(r.p("auth"))) {
			email(r);
			u.put("phone", phone(r.p("phone"), true));
			u.put("authorityStatus", "approved");
			return Backend.ok("Thanks! You will get text alerts from your stores. " + s((JSONObject) d().brand.get("settings"), "msgRates"));
		}
		u.put("authorityStatus", "declined");
		return Backend.ok("You will not get text alerts.");
	}

	JSONObject skipHbc(Req r) {
		JSONObject u = r.user();
		u.put("isGuidingHbc", 1);
		return Backend.ok("You can join the birthday club later from your profile.");
	}

	JSONObject addHbc(Req r) {
		JSONObject u = r.user();
		Object parsed = JSONValue.parse(r.need("hbc", "Please add at least one member."));
		if (!(parsed instanceof JSONArray) || ((JSONArray) parsed).isEmpty())
			throw new Backend.Fail("Please add at least one member.");
		JSONObject settings = (JSONObject) d().brand.get("settings");
		int maxFamily = Data.i(settings, "maxNumOfFamilyMember");
		boolean family = "1".equals(s(settings, "allowFamilyMember"));
		JSONArray members = new JSONArray();
		int self = 0, others = 0;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		f.setLenient(false);
		for (Object x : (JSONArray) parsed) {
			if (!(x instanceof JSONObject))
				throw new Backend.Fail("Each member must be an object.");
			JSONObject m = (JSONObject) x;
			int type = Data.i(m, "type");
			if (type == 1)
				self++;
			else if (type == 2)
				others++;
			else
				throw new Backend.Fail("A member's type must be 1 or 2.");
			if (s(m, "firstName").trim().length() == 0)
				throw new Backend.Fail("Please enter each member's first name.");
			try {
				f.parse(s(m, "birthday"));
			} catch (ParseException e) {
				throw new Backend.Fail("Please enter each member's birthday.");
			}
			JSONObject member = Data.pick(m, "firstName", "lastName", "phone", "zipCode", "birthday");
			member.put("type", type);
			members.add(member);
		}
		if (self > 1)
			throw new Backend.Fail("Only one member can be you.");
		if (others > 0 && !family)
			throw new Backend.Fail("Family members can't join.");
		if (others > maxFamily)
			throw new Backend.Fail("At most " + maxFamily + " family members can join.");
		u.put("hbc", members);
		u.put("joinHbcStatus", 1);
		u.put("isGuidingHbc", 1);
		return Backend.ok("Welcome to the birthday club!");
	}

	JSONObject hbcList(Req r) {
		JSONObject u = r.user();
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Object x : (JSONArray) u.get("hbc")) {
			JSONObject m = Data.pick((JSONObject) x, "type", "firstName", "lastName", "phone", "zipCode", "birthday");
			String[] ymd = s(m, "birthday").split("-");
			m.put("displayBirthdate", ymd.length == 3 ? ymd[1] + "/" + ymd[2] + "/" + ymd[0] : "");
			list.add(m);
		}
		return Backend.page("You have not joined the birthday club yet.", list, r);
	}

	/** The shopping cart: this brand sells no goods, so it is always empty. */
	JSONObject cart(Req r) {
		r.user();
		JSONObject o = Backend.page("Your cart is empty.", new ArrayList<JSONObject>(), r);
		o.put("allRow", 0);
		return o;
	}

	// ---------------------------------------------------------------- addresses

	private List<JSONObject> addressesOf(JSONObject u) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject a : d().addresses)
			if (s(a, "userId").equals(s(u, "id")))
				list.add(a);
		return list;
	}

	private JSONObject addressItem(JSONObject a) {
		JSONObject o = Data.pick(a, "addressId", "firstName", "lastName", "phone", "address", "city", "state", "zipCode");
		o.put("isDefault", Data.bool(a, "isDefault"));
		return o;
	}

	JSONObject addresses(Req r) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject a : addressesOf(r.user()))
			list.add(addressItem(a));
		return Backend.page("You have no addresses yet.", list, r);
	}

	JSONObject myAddress(JSONObject u, String addressId) {
		JSONObject a = Data.find(d().addresses, "addressId", addressId);
		if (a == null || !s(a, "userId").equals(s(u, "id")))
			throw new Backend.Fail(addressId.length() == 0 ? "Please choose an address." : "No address with id " + addressId + ".");
		return a;
	}

	JSONObject deleteAddress(Req r) {
		JSONObject u = r.user();
		JSONObject a = myAddress(u, r.p("addressId"));
		d().addresses.remove(a);
		List<JSONObject> rest = addressesOf(u);
		if (Data.bool(a, "isDefault") && !rest.isEmpty())
			rest.get(0).put("isDefault", true);
		return Backend.ok("The address was deleted.");
	}

	private void fillAddress(JSONObject u, JSONObject a, Req r) {
		a.put("firstName", r.need("firstName", "Please enter the name."));
		a.put("lastName", r.p("lastName"));
		a.put("phone", phone(r.p("phone"), true));
		a.put("address", r.need("address", "Please enter the address."));
		a.put("city", r.need("city", "Please enter the city."));
		a.put("state", r.need("state", "Please choose the state."));
		a.put("zipCode", zip(r.need("zipCode", "Please enter the ZIP code.")));
		List<JSONObject> others = addressesOf(u);
		others.remove(a);
		boolean isDefault = r.b("isDefault") || others.isEmpty();
		if (isDefault)
			for (JSONObject other : others)
				other.put("isDefault", false);
		a.put("isDefault", isDefault);
	}

	JSONObject addAddress(Req r) {
		JSONObject u = r.user();
		if (r.p("userId").length() > 0 && !r.p("userId").equals(s(u, "id")))
			throw new Backend.Fail("You can only add your own addresses.");
		JSONObject a = new JSONObject();
		fillAddress(u, a, r);
		a.put("addressId", d().newId());
		a.put("userId", s(u, "id"));
		d().addresses.add(a);
		return Backend.ok("The address was saved.", addressItem(a));
	}

	JSONObject updateAddress(Req r) {
		JSONObject u = r.user();
		JSONObject a = myAddress(u, r.p("addressId"));
		fillAddress(u, a, r);
		return Backend.ok("The address was saved.", addressItem(a));
	}

	// ---------------------------------------------------------------- system

	/** Brand settings, each Base64 of DES as ServerConfig.updateServicData reads them. */
	JSONObject brandParams(Req r) {
		JSONObject o = Backend.ok("");
		for (Map.Entry<String, Object> e : ((JSONObject) d().brand.get("settings")).entrySet())
			o.put(e.getKey(), Data.encryptSetting(String.valueOf(e.getValue())));
		return o;
	}

	/** Compares dotted version numbers. */
	static int compareVersions(String a, String c) {
		String[] x = a.split("\\."), y = c.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? parseInt(x[i]) : 0, q = i < y.length ? parseInt(y[i]) : 0;
			if (p != q)
				return p < q ? -1 : 1;
		}
		return 0;
	}

	private static int parseInt(String s) {
		String digits = s.replaceAll("\\D.*", "");
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}

	JSONObject version(Req r) {
		String v = r.need("version", "Please send the app version.");
		JSONObject ver = (JSONObject) d().brand.get("version");
		boolean must = compareVersions(v, s(ver, "lowest")) < 0;
		boolean newer = compareVersions(v, s(ver, "latest")) < 0;
		JSONObject o = Backend.ok(must ? "Please upgrade to continue." : newer ? s(ver, "msg") : "You have the latest version.");
		o.put("needUpdateToLatestVersion", must);
		o.put("hasNewVersion", newer);
		o.put("msg", must || newer ? s(ver, "msg") : "");
		o.put("upgradeUrl", s(ver, "upgradeUrl"));
		o.put("latestVersion", s(ver, "latest"));
		return o;
	}

	JSONObject requestId(Req r) {
		JSONObject u = r.user();
		String id = d().randomToken();
		d().requestIds.put(id, s(u, "id"));
		JSONObject o = Backend.ok("");
		o.put("requestId", id);
		return o;
	}

	static final String[] CHANNELS = { "shareAppFaceBook", "shareAppTwitter", "shareAppEmail", "app", "store" };

	/** Points for sharing: requestToken is Base64 of the DES text of a request id from requestId. */
	JSONObject addPoint(Req r) {
		JSONObject u = r.user();
		String channel = r.need("channel", "Please name where the app was shared.");
		if (!java.util.Arrays.asList(CHANNELS).contains(channel))
			throw new Backend.Fail("Unknown share channel " + channel + ".");
		String requestId = decryptToken(r.need("requestToken", "The request has no token."));
		if (requestId == null || !s(u, "id").equals(d().requestIds.get(requestId)))
			throw new Backend.Fail("This share request is not valid.");
		d().requestIds.remove(requestId);
		int points = d().addPoints(u, Data.i(d().brand, "sharePoints"), "Shared the app (" + channel + ")", Data.LOG_EARNED);
		JSONObject o = Backend.ok("Thanks for sharing! You earned " + Data.i(d().brand, "sharePoints") + " points.");
		o.put("points", points);
		return o;
	}

	/** Reverses AccessToken.getBase64Des: Base64 of the Base64 DES text; null when it is not one. */
	static String decryptToken(String token) {
		try {
			String inner = new String(java.util.Base64.getDecoder().decode(token.replace(' ', '+')), StandardCharsets.UTF_8);
			byte[] key = new byte[8];
			byte[] k = Data.serviceKey().getBytes(StandardCharsets.UTF_8);
			System.arraycopy(k, 0, key, 0, Math.min(8, k.length));
			Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
			return new String(c.doFinal(java.util.Base64.getMimeDecoder().decode(inner)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	JSONObject desktopPics(Req r) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Object o : (JSONArray) d().brand.get("desktopPics"))
			list.add((JSONObject) o);
		return Backend.page("", list, r);
	}

	/** News and coupons the device (its push id, mac) has not been told of yet. */
	JSONObject msgCount(Req r) {
		String mac = r.p("mac");
		int coupons = 0;
		for (JSONObject c : d().coupons)
			if (Data.bool(c, "public") && RewardApi.valid(c))
				coupons++;
		int[] seen = d().seenCounts.get(mac);
		JSONObject o = Backend.ok("");
		o.put("newsNum", Math.max(0, d().news.size() - (seen == null ? 0 : seen[0])));
		o.put("couponNum", Math.max(0, coupons - (seen == null ? 0 : seen[1])));
		if (mac.length() > 0)
			d().seenCounts.put(mac, new int[] { d().news.size(), coupons });
		return o;
	}
}
