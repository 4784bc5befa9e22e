package com.taltador.android.utils;

import android.util.Log;

/**
 * Log wrapper: v, d and i print only while DEBUG_ENABLED is set; w and e always print.
 */
public class Logger {

	public static boolean DEBUG_ENABLED = false;

	public static void v(String tag, String msg) {
		if (DEBUG_ENABLED)
			Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (DEBUG_ENABLED)
			Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (DEBUG_ENABLED)
			Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}
}
