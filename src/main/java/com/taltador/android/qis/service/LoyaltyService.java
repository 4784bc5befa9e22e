package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * The user's loyalty card: the QR code to show at the store, the stamp card and the point log
 * (type 1 received, 2 used).
 */
public interface LoyaltyService extends RESTfulClientProxy {

	@Endpoint(method = HttpMethod.GET, uri = "/loyalty/qrcode?token={token}")
	AsyncOperation getUserQrcode(AsyncCallback callback);

	@Endpoint(method = HttpMethod.GET, uri = "/loyalty/card/detail/{favoriteId}?token={token}")
	AsyncOperation getUserCardDetail(@PathVariable("favoriteId") String favoriteId, AsyncCallback callback);

	@Endpoint(method = HttpMethod.GET, uri = "/loyalty/card/log?token={token}&page={page}&pageSize={pageSize}&type={type}")
	AsyncOperation getUserCardLog(@PathVariable("page") int page, @PathVariable("pageSize") int pageSize, @PathVariable("type") int type, AsyncCallback callback);
}
