package com.taltador.android.utils;

import android.content.Context;

import com.taltador.android.app.TaltadorApplication;
import com.taltador.android.db.DBAsyncQueryHandler;
import com.taltador.android.image.ImageCache;

import java.util.concurrent.ExecutorService;

/**
 * Shortcuts to shared objects owned by the application instance.
 */
public class TaltadorUtils {
	
	public static TaltadorApplication getTaltadorApplication(Context context) {
		// Any Context works because it resolves to the application context. The cast fails with
		// ClassCastException if the application is not a TaltadorApplication.
		return (TaltadorApplication) context.getApplicationContext();
	}

	public static ImageCache getImageCache(Context context) {
		return getTaltadorApplication(context).getImageCache();
	}

	public static DBAsyncQueryHandler getAsyncQueryHandler(Context context){
		return getTaltadorApplication(context).getAsyncQueryHandler();
	}

	public static void freeAsyncQueryHandler(Context context,
			DBAsyncQueryHandler asyncQueryHandler) {
		getTaltadorApplication(context).freeAsyncQueryHandler(asyncQueryHandler);
	}
	
	public static ExecutorService getExecutor(Context context){
		return getTaltadorApplication(context).getExecutor();
	}
	
	
}
