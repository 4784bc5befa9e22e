package com.taltador.android.utils.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work on one shared background thread, one task after another, so replies come back in
 * the order the calls were made, and reports the outcome on the main thread. A cancelled
 * operation is not reported at all.
 */
public class TaskFactory {

	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "taltador-task-" + count.incrementAndGet());
			// Worker threads never keep the process alive on their own.
			t.setDaemon(true);
			return t;
		}
	});

	public static ExecutorService getExecutor() {
		return EXECUTOR;
	}

	public static AsyncOperation excuteAsyTask(final SimpleAsyncAction action) {
		return submit(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				action.act();
				return null;
			}
		}, action, null);
	}

	public static AsyncOperation excuteAsyTask2(final SimpleAsyncAction2 action) {
		return submit(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				return action.act();
			}
		}, action, null);
	}

	/**
	 * Runs job on the pool; its result goes to callback.success, an exception to callback.error,
	 * both on the main thread and with id as the cookie.
	 */
	@SuppressWarnings("rawtypes")
	public static AsyncOperation submit(Callable<?> job, AsyncCallback callback, Object id) {
		Operation operation = new Operation(job, callback, id);
		operation.future = EXECUTOR.submit(operation);
		return operation;
	}

	/**
	 * Posts r to the main thread's queue.
	 */
	public static void runOnMainThread(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static class Operation implements AsyncOperation, Runnable {
		private final Callable<?> job;
		private final AsyncCallback callback;
		private final Object id;
		private final AtomicBoolean cancelled = new AtomicBoolean(false);
		private volatile Future<?> future;

		Operation(Callable<?> job, AsyncCallback callback, Object id) {
			this.job = job;
			this.callback = callback;
			this.id = id;
		}

		@Override
		public void run() {
			if (cancelled.get())
				return;
			Object result = null;
			Exception failure = null;
			try {
				result = job.call();
			} catch (Exception e) {
				failure = e;
			} catch (Throwable t) {
				failure = new Exception(t);
			}
			final Object r = result;
			final Exception f = failure;
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (cancelled.get() || callback == null)
						return;
					if (f == null)
						callback.success(r, id);
					else
						callback.error(f, id);
				}
			});
		}

		@Override
		public void cancel() {
			if (cancelled.compareAndSet(false, true)) {
				Future<?> f = future;
				if (f != null)
					f.cancel(true);
			}
		}

		@Override
		public boolean isCancelled() {
			return cancelled.get();
		}
	}
}
