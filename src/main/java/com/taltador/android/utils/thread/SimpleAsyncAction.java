package com.taltador.android.utils.thread;

/**
 * A piece of background work with no result: act runs on a worker thread, then success (with a
 * null result) or error is called on the main thread. Run it with TaskFactory.excuteAsyTask.
 */
public abstract class SimpleAsyncAction implements AsyncCallback<Object> {

	public abstract void act(Object... args) throws Exception;
}
