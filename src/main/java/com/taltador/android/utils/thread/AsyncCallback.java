package com.taltador.android.utils.thread;

/**
 * Receives the outcome of an asynchronous call on the main thread. The id is the cookie that
 * identifies the call. The type of the result may be named (new AsyncCallback<Object>()); used
 * raw, it is Object.
 */
public interface AsyncCallback<T> {

	void success(T result, Object id);

	void error(Exception e, Object id);
}
