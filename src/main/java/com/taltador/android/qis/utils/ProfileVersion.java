/*
 * Keeps two timestamps in a private preferences file behind one shared instance. The setters
 * change only the in-memory fields. save writes both back, and load rereads them, which drops any
 * value set but not saved. A time of 0 is what a key that was never saved reads as.
 */
package com.taltador.android.qis.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * When the app last checked its version and last reloaded the user, so each happens once a day.
 */
public class ProfileVersion {

	private static final String SP_NAME = "profile_version";
	private static final String KEY_LATEST_UPDATE_TIME = "latest_update_time";
	private static final String KEY_LATEST_UPDATE_USER_TIME = "latest_update_user_time";

	private static ProfileVersion instance;

	private SharedPreferences sp;
	private long latestUpdateTime;
	private long latestUpdateUserTime;

	private ProfileVersion(Context context) {
		// The application context is kept, so the lasting singleton never holds on to the activity
		// that first asked for it.
		sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		load();
	}

	public static synchronized ProfileVersion getInstance(Context context) {
		if (instance == null) {
			instance = new ProfileVersion(context);
		}
		return instance;
	}

	public void load() {
		latestUpdateTime = sp.getLong(KEY_LATEST_UPDATE_TIME, 0);
		latestUpdateUserTime = sp.getLong(KEY_LATEST_UPDATE_USER_TIME, 0);
	}

	public void save() {
		// commit writes synchronously on the calling thread.
		sp.edit().putLong(KEY_LATEST_UPDATE_TIME, latestUpdateTime)
				.putLong(KEY_LATEST_UPDATE_USER_TIME, latestUpdateUserTime).commit();
	}

	public long getLatestUpdateTime() {
		return latestUpdateTime;
	}

	public void setLatestUpdateTime(long latestUpdateTime) {
		this.latestUpdateTime = latestUpdateTime;
	}

	public long getLatestUpdateUserTime() {
		return latestUpdateUserTime;
	}

	public void setLatestUpdateUserTime(long latestUpdateUserTime) {
		this.latestUpdateUserTime = latestUpdateUserTime;
	}
}
