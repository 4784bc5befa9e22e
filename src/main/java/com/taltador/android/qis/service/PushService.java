package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * Counts of unread news and new coupons for a device, named by its push registration id (mac).
 */
public interface PushService extends RESTfulClientProxy {

	@Endpoint(method = HttpMethod.GET, uri = "/push/count?token={token}&mac={mac}")
	AsyncOperation getMsgCount(@PathVariable("mac") String mac, AsyncCallback callback);
}
