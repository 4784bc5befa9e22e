package com.taltador.android.utils.thread;

/**
 * A running asynchronous call. After cancel its callback is no longer told.
 */
public interface AsyncOperation {

	void cancel();

	boolean isCancelled();
}
