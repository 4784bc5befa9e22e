/*
 * Keeps the email, zipcode, last location string and several GPS-prompt flags in one lazily
 * created instance. These are loaded from a private preferences file on the first
 * getInstance(Context) call and written back only when save() runs. Setters change memory alone,
 * so unsaved edits are lost if load runs again. The static getBoolean and setBoolean read and
 * write any key in the same file directly, bypassing the instance, and clear wipes that file and
 * forces the next getInstance(Context) to reload.
 */
package com.taltador.android.qis.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltador.android.qis.app.App;
import com.taltador.utils.StringTools;

/**
 * Single shared instance backed by the "com.taltador" preferences file. Its fields stay null or
 * false until load runs.
 */
public class Profile {
	private static final String SHARD_PREFS = "com.taltador";

	private static final String SHARD_PREF_EMAIL = "sp_email";
	private static final String SHARD_PREF_PASSWORD = "sp_password";
	private static final String SHARD_PREF_LATLNG = "sp_latlng";
	private static final String SHARD_PREF_ZIPCODE = "sp_zipcode";

	private static final String SHARD_PREF_ABORT_GPS = "sp_abort_gps";
	private static final String SHARD_PREF_ABORT_ALERT_GPS = "sp_abort_alert_gps";
	private static final String SHARD_PREF_ABORT_PARTIC_GPS = "sp_abort_partic_gps";
	private static final String SHARD_PREF_ABORT_COUPON_GPS = "sp_abort_coupon_gps";
	private static final String SHARD_PREF_ABORT_DEAL_GPS = "sp_abort_deal_gps";

	/**
	 * Public so callers can pass them to getBoolean and setBoolean; load and save never touch
	 * these keys.
	 */
	public static final String SHARD_PREF_ABORT_MENU_ALERT = "sp_abort_menu_alert";
	public static final String SHARD_PREF_ABORT_MENU_CATEGORY_ALERT = "sp_abort_menu_category_alert";

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static Profile instance;

	private Profile() {
	}

	private String email;
	private String password;
	private String zipcode;

	private boolean abortGps;	
	private boolean abortAlertGps;
	private boolean abortParticGps;//供店铺信息
	private boolean abortCouponGps;//供优会券信息
	private boolean abortDealGps;//在线交易信息
	private boolean abortMenuStores; // 供是否越过选择常去商店
	/**
	 * Starts as "", so hasLocation is false until load or setCacheLatLng supplies a non-empty
	 * value.
	 */
	private String cacheLatLng = "";//缓存上次使用位置坐标

	/**
	 * Set by load and reset by clear; getInstance(Context) reloads whenever it is false.
	 */
	private boolean loaded = false;
	/**
	 * Never loaded or saved, so it is null in each new process until setUserId runs.
	 */
	private String userId;

	public String getCacheLatLng() {
		return cacheLatLng;
	}

	public void setCacheLatLng(String cacheLatLng) {
		this.cacheLatLng = cacheLatLng;
	}

	/**
	 * Returns the instance whether or not it has been loaded; only the Context overload triggers
	 * load.
	 */
	@Deprecated
	public static Profile getInstance() {
		if (instance == null)
			instance = new Profile();

		return instance;
	}

	public static Profile getInstance(Context context) {
		if (instance == null)
			instance = new Profile();

		if (!instance.loaded)
			instance.load(context);

		return instance;
	}

	/**
	 * Missing keys fall back to "" or false, and every field read here is overwritten, discarding
	 * unsaved changes. Because save removes the password key, password comes back as "" when load
	 * follows any save.
	 */
	public void load(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		email = sp.getString(SHARD_PREF_EMAIL, "");
		password = sp.getString(SHARD_PREF_PASSWORD, "");
		zipcode = sp.getString(SHARD_PREF_ZIPCODE, "");
		cacheLatLng = sp.getString(SHARD_PREF_LATLNG, "");
		abortGps = sp.getBoolean(SHARD_PREF_ABORT_GPS, false);
		abortAlertGps = sp.getBoolean(SHARD_PREF_ABORT_ALERT_GPS, false);
		abortParticGps = sp.getBoolean(SHARD_PREF_ABORT_PARTIC_GPS, false);
		abortCouponGps = sp.getBoolean(SHARD_PREF_ABORT_COUPON_GPS, false);
		abortDealGps = sp.getBoolean(SHARD_PREF_ABORT_DEAL_GPS, false);
		loaded = true;
	}

	public void save() {
		// Uses the current activity from App as the Context for the preferences file.
		save(App.getCurrentActivity());
	}
	
	public boolean hasLocation() {
		// True for any non-empty cacheLatLng; the format of the string is not checked.
		return !StringTools.isEmpty(cacheLatLng);
	}

	/**
	 * userId, password and abortMenuStores are kept only in memory and are never written here; a
	 * password that an earlier save stored is removed.
	 */
	private void save(Context context) {
		getSharedPreferences(context).edit()
				.putString(SHARD_PREF_EMAIL, email)
				.remove(SHARD_PREF_PASSWORD)
				.putString(SHARD_PREF_ZIPCODE, zipcode)
				.putString(SHARD_PREF_LATLNG, cacheLatLng)
				.putBoolean(SHARD_PREF_ABORT_GPS, abortGps)
				.putBoolean(SHARD_PREF_ABORT_ALERT_GPS, abortAlertGps)
				.putBoolean(SHARD_PREF_ABORT_PARTIC_GPS, abortParticGps)
				.putBoolean(SHARD_PREF_ABORT_COUPON_GPS, abortCouponGps)
				.putBoolean(SHARD_PREF_ABORT_DEAL_GPS, abortDealGps)
				.commit();		
	}

	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(SHARD_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Wipes the whole "com.taltador" file, including keys set through setBoolean. In-memory fields
	 * keep their values until the next getInstance(Context) reloads them.
	 */
	public void clear(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		sp.edit().clear().commit();
		sp.edit().commit();

		// The fields are not reset here; the reload in getInstance(Context) then sets them to the
		// defaults "" and false.
		loaded = false;
	}

	/**
	 * Returns false for a key that was never set or that clear removed.
	 */
	public static boolean getBoolean(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(SHARD_PREFS,
				Context.MODE_PRIVATE);

		return sp.getBoolean(key, false);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		SharedPreferences sp = context.getSharedPreferences(SHARD_PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously; the instance fields are not updated by this call.
		editor.commit();
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isAutoLogin() {
		// Depends only on the in-memory userId, so it is false after a restart until setUserId is
		// called with a non-empty value.
		return !StringTools.isEmpty(userId);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public boolean isAbortGps() {
		return abortGps;
	}

	public void setAbortGps(boolean abortGps) {
		this.abortGps = abortGps;
	}

	public boolean isAbortAlertGps() {
		return abortAlertGps;
	}

	public void setAbortAlertGps(boolean abortAlertGps) {
		this.abortAlertGps = abortAlertGps;
	}

	public boolean isAbortParticGps() {
		return abortParticGps;
	}

	public void setAbortParticGps(boolean abortParticGps) {
		this.abortParticGps = abortParticGps;
	}

	public boolean isAbortCouponGps() {
		return abortCouponGps;
	}

	public void setAbortCouponGps(boolean abortCouponGps) {
		this.abortCouponGps = abortCouponGps;
	}

	public boolean isAbortDealGps() {
		return abortDealGps;
	}

	public void setAbortDealGps(boolean abortDealGps) {
		this.abortDealGps = abortDealGps;
	}

	public boolean isAbortMenuStores() {
		return abortMenuStores;
	}

	public void setAbortMenuStores(boolean abortMenuStores) {
		this.abortMenuStores = abortMenuStores;
	}
}
