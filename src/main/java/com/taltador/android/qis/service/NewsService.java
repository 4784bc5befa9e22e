/*
 * Declares the two bulletin endpoints, a paged list and one bulletin's detail, as annotated proxy
 * methods. Each @PathVariable fills the placeholder of the same name in its uri template.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * News (bulletins) of the brand and its stores. login is "Yes" or "No".
 */
public interface NewsService extends RESTfulClientProxy {

	/**
	 * page, pageSize and login all fill query placeholders, so the list is paged by the caller's
	 * numbers.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/bulletins/list?token={token}&page={page}&pageSize={pageSize}&login={login}")
	AsyncOperation getBulletinList(@PathVariable("page") int page, @PathVariable("pageSize") int pageSize, @PathVariable("login") String login,
			AsyncCallback callback);

	/**
	 * bulletinId fills a path segment, not a query value.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/bulletins/detail/{bulletinId}?token={token}")
	AsyncOperation getBulletinDetails(@PathVariable("bulletinId") String bulletinId, AsyncCallback callback);
}
