/*
 * Caches one store id string in a private preferences file named "cache_store_id". A
 * SharedPreferences handle is opened lazily and shared across calls. Writes commit synchronously,
 * and reads return "" when nothing has been stored.
 */
package com.taltador.android.qis.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class ChangeStoreConst {
	public static final String SP_STORE_ID = "storeId";
	public static final String EXTRA_FROM_TYPE = "fromType";
	public static final String EXTRA_TEMP_CHANGE = "tempChange";
	public static final int REQUEST_CODE_CHOOSE_STORE = 4728;

	public static final int FROM_TYPE_MY_PROFILE = 0x0001;
	public static final int FROM_TYPE_SCHEDULE = 0x0002;
	public static final int FROM_TYPE_SERVICE = 0x0003;

	/**
	 * Opened on the first call and then reused, so the Context passed on that first call is the
	 * one used for the rest of the process.
	 */
	private static SharedPreferences mSP;

	public static void cacheStoreId(Context context, String storeId) {
		initStoreSP(context);

		SharedPreferences.Editor editor = mSP.edit();
		editor.putString(SP_STORE_ID, storeId);
		editor.commit();
	}

	public static String getCacheStoreId(Context context) {
		initStoreSP(context);

		return mSP.getString(SP_STORE_ID, "");
	}

	private static void initStoreSP(Context context) {
		if (mSP == null) {
			mSP = context.getSharedPreferences("cache_store_id", Context.MODE_PRIVATE);
			// Above API 9 the handle is fetched again in multi-process mode, replacing the
			// private-mode handle fetched just before.
			if (Build.VERSION.SDK_INT > 9) {
				mSP = context.getSharedPreferences("cache_store_id", Context.MODE_MULTI_PROCESS);
			}
		}
	}
}
