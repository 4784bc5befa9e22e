package com.taltador.android.qis.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small flags and values of the screens (banners closed, remembered sign-in name...), kept in
 * their own preferences file. A flag never set reads true, so a banner shows until it is closed.
 */
public class SharedPreferencesUtils {

	private static final String SP_NAME = "qis_settings";

	private static SharedPreferencesUtils instance;

	private SharedPreferences sp;

	private SharedPreferencesUtils(Context context) {
		sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized SharedPreferencesUtils getInstent(Context context) {
		if (instance == null) {
			instance = new SharedPreferencesUtils(context);
		}
		return instance;
	}

	public void setSP(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public String getSP(String key) {
		return sp.getString(key, "");
	}

	public void setBooleanSP(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public boolean getBooleanSP(String key) {
		return sp.getBoolean(key, true);
	}
}
