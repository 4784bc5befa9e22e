package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook Android SDK (4.x), which is not available to this build: only the
 * members the app's FacebookManager uses, and no network.
 */
public final class FacebookSdk {

	private static Context applicationContext;

	public static synchronized void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
	}

	public static synchronized boolean isInitialized() {
		return applicationContext != null;
	}
}
