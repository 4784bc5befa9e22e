package com.taltador.android.app;

import android.app.Application;
import android.content.Intent;

import com.taltador.android.db.DBAsyncQueryHandler;
import com.taltador.android.image.ImageCache;
import com.taltador.android.utils.thread.TaskFactory;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;

/**
 * Base of the apps: owns the objects shared by all screens (image cache, background executor,
 * a pool of query handlers). Reach them through TaltadorUtils.
 */
public abstract class TaltadorApplication extends Application {

	private static final int MAX_POOLED_HANDLERS = 4;

	private final LinkedList<DBAsyncQueryHandler> queryHandlers = new LinkedList<DBAsyncQueryHandler>();

	/**
	 * The intent of the app's main screen.
	 */
	public abstract Intent getMainApplicationIntent();

	public ImageCache getImageCache() {
		return ImageCache.from(this);
	}

	public ExecutorService getExecutor() {
		return TaskFactory.getExecutor();
	}

	/**
	 * A query handler from the pool, or a new one when the pool is empty. Give it back with
	 * freeAsyncQueryHandler.
	 */
	public DBAsyncQueryHandler getAsyncQueryHandler() {
		synchronized (queryHandlers) {
			if (!queryHandlers.isEmpty())
				return queryHandlers.removeFirst();
		}
		return new DBAsyncQueryHandler(getContentResolver());
	}

	public void freeAsyncQueryHandler(DBAsyncQueryHandler handler) {
		// Only plain handlers are pooled; a subclass carries its owner's callbacks.
		if (handler == null || handler.getClass() != DBAsyncQueryHandler.class)
			return;
		synchronized (queryHandlers) {
			if (queryHandlers.size() < MAX_POOLED_HANDLERS && !queryHandlers.contains(handler))
				queryHandlers.addLast(handler);
		}
	}
}
