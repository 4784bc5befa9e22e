package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * Home screen content: the banner pictures (logoUrl, smallLogoUrl, description rows in
 * "results").
 */
public interface MeService extends RESTfulClientProxy {

	@Endpoint(method = HttpMethod.GET, uri = "/brands/desktop/pic?token={token}")
	AsyncOperation getDesktopPic(AsyncCallback callback);
}
