package com.taltador.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.util.List;

/**
 * Facts about the device and this app.
 */
public class SystemUtils {

	private static final String TAG = SystemUtils.class.getSimpleName();

	/**
	 * The app's cache folder on external storage, or null when that storage is not mounted.
	 */
	public static File getExternalCacheDir(Context context) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		return context.getExternalCacheDir();
	}

	/**
	 * The versionName of this app's package, or "" if it can't be read.
	 */
	public static String getAppVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(TAG, "Could not read the version name", e);
			return "";
		}
	}

	/**
	 * Whether a service of this class name is running now.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null || className == null)
			return false;
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		if (services == null)
			return false;
		for (ActivityManager.RunningServiceInfo info : services) {
			if (info.service != null && className.equals(info.service.getClassName()))
				return true;
		}
		return false;
	}
}
