package com.taltador.android.utils.thread;

/**
 * A piece of background work with a result: act runs on a worker thread and what it returns is
 * handed to success on the main thread; a thrown exception goes to error. Run it with
 * TaskFactory.excuteAsyTask2.
 */
public abstract class SimpleAsyncAction2 implements AsyncCallback<Object> {

	public abstract Object act(Object... args) throws Exception;
}
