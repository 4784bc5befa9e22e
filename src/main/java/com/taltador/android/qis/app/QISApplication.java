/*
 * Sets up process-wide services when the application starts and keeps shared state for the rest of
 * the app. onCreate publishes the instance, initializes image and server configuration, prepares a
 * cache directory, installs a crash handler unless DEVELOPER_MODE is set, and configures the image
 * loader. Analytics trackers are created lazily, one per TrackerName. Two activity lists let
 * callers finish groups of screens, and exit2 also ends the process.
 */
package com.taltador.android.qis.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.taltador.android.app.TaltadorApplication;
import com.taltador.android.app.CrashHandler;
import com.taltador.android.image.ImageClient;
import com.taltador.android.qis.R;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.SystemUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class QISApplication extends TaltadorApplication {
	private static final String TAG = QISApplication.class.getSimpleName();
	public static String FgiCacheDir;
	public static boolean DEVELOPER_MODE = false;

	private static QISApplication instance = null;
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}
	
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		 
		// Assigned first so getInstance returns this object during the rest of start-up; until
		// onCreate runs, getInstance returns null.
		instance = this;
		ImageClient.getInstance().init(this);
		// ServerConfig is initialized at start-up, and getTracker later reads
		// ServerConfig.GA_TRACKING_ID.
		ServerConfig.init(getApplicationContext());
		// set up cache directory
		initDir();		
		
		if (!DEVELOPER_MODE) {
			 // REPORT_PARAM is set before the handler is fetched and initialized.
			 CrashHandler.REPORT_PARAM="error_log";
			 CrashHandler crashHandler = CrashHandler.getInstance();
			 crashHandler.init(getApplicationContext());
		}
		
		// Images are cached on disk only. RGB_565 uses 2 bytes per pixel instead of the 4 that
		// ARGB_8888 uses, and IN_SAMPLE_INT decodes at an integer subsampling factor, both cutting
		// memory use.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.no_image)
				.showImageOnFail(R.drawable.no_image)
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		// Create global configuration and initialize ImageLoader with this
		// configuration
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions)
				.discCacheSize(100 * 1024 * 1024).discCacheFileCount(100)
				.writeDebugLogs().build();
		// The disk cache is capped at 100 * 1024 * 1024 = 104,857,600 bytes and 100 files; this
		// init must run before anything loads an image through ImageLoader.
		ImageLoader.getInstance().init(config);
		Logger.i(TAG, "App Start...");
	}
	
	/**
	 * Gets the {@link Tracker} for the given name, creating it on first use.
	 * 
	 * @return tracker
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		// The method is synchronized, so this check and the put happen together and each name gets
		// a single tracker; all three names use the same tracking id.
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = analytics.newTracker(ServerConfig.GA_TRACKING_ID);
			t.enableAutoActivityTracking(true);
			t.enableExceptionReporting(true);
			// A sample rate of 100.0 percent sends every hit.
			t.setSampleRate(100.0d);
			t.setSessionTimeout(-1);
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

 

	public static QISApplication getInstance() {
		return instance;
	}

	private void initDir() {
		File file = SystemUtils
				.getExternalCacheDir(getApplicationContext());
		String cacheDir;
		// The external cache is used when SystemUtils returns one; when it returns null, the
		// internal cache directory is used instead.
		if (file != null) {
			cacheDir = file.getAbsolutePath();
		} else {
			cacheDir = getApplicationContext().getCacheDir().getAbsolutePath();
		}

		// The resulting path ends with a separator, so callers can append a file name directly.
		FgiCacheDir = cacheDir + File.separator + "/fgi/logo/";

		File direct = null;
		direct = new File(FgiCacheDir);
		if (!direct.exists()) {
			direct.mkdirs();
		}

	}

	@Override
	public Intent getMainApplicationIntent() {
		return null;
	}

	/**
	 * Activities are added once each (contains check) and removed when they are destroyed.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();
	private List<Activity> activityList2 = new LinkedList<Activity>();
	private String userId; // login user id
	
	// get saved user id
	public String getUserId_2()
	{
	   return userId;
	}
	//save user id
	public void setUserId(String user_id){
		// The id is held only in this field, so it is lost when the process ends; getUserId_2
		// returns null until this is called.
		this.userId = user_id;
	}

	// add Activity
	public void addActivity(Activity activity) {
		// The contains check skips an activity that is already registered, so exit finishes it
		// only once.
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}
	public void addActivity2(Activity activity) {
		if (!activityList2.contains(activity)) {
			activityList2.add(activity);
		}
	}

	// remove Activity
	public void removeActivity(Activity activity) {
		// An activity can sit in both lists, so it is removed from each.
		activityList.remove(activity);
		activityList2.remove(activity);
	}

	// exit app
	public void exit() {
		// Finishes every activity in the first list but leaves the process running; each leaves
		// the list when it is destroyed.
		if (activityList != null && !activityList.isEmpty()) {
			for (Activity activity : activityList) {
				activity.finish();
			}
		}
	}
	public void exit2() {
		// System.exit(0) runs only when the list has activities; with an empty list nothing
		// happens and the process keeps running.
		if (activityList2 != null && !activityList2.isEmpty()) {
			for (Activity activity : activityList2) {
				activity.finish();
			}
			System.exit(0);
		}
	}
}
