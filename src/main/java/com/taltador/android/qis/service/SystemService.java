package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * Brand settings, the version check and points for sharing the app. addPoint sends the channel
 * ("shareAppFaceBook", "shareAppTwitter", "app", "store") and the request id that getRequestId
 * gave, in Base64 of DES.
 */
public interface SystemService extends RESTfulClientProxy {

	@Endpoint(method = HttpMethod.GET, uri = "/brands/param?token={token}")
	AsyncOperation getBrandsParam(AsyncCallback callback);

	@Endpoint(method = HttpMethod.GET, uri = "/system/version/check?token={token}&platform=android&version={version}")
	AsyncOperation checkUpVersion(@PathVariable("version") String version, AsyncCallback callback);

	@Endpoint(method = HttpMethod.GET, uri = "/system/requestId?token={token}")
	AsyncOperation getRequestId(AsyncCallback callback);

	@Endpoint(method = HttpMethod.POST, uri = "/system/addPoint?token={token}")
	AsyncOperation addPoint(@Param("channel") String channel, @Param("requestToken") String requestToken, AsyncCallback callback);
}
