/*
 * Declares the REST calls for finding stores, reading one store and adding or removing a favorite.
 * Each returns an AsyncOperation and reports through its AsyncCallback.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * 类说明: 店铺Locator Module
 */
public interface StoreLocatorService extends RESTfulClientProxy {

	/**
	 * Location is given as a latlng string or a zip code, narrowed by type and keyword, and paged.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stores/list?token={token}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}&type={type}&keyword={keyword}")
	AsyncOperation getStoreList(@PathVariable("latlng") String latlng, @PathVariable("zipCode") String zipCode, @PathVariable("page") int page, @PathVariable("pageSize") int pageSize, @PathVariable("type") String type,
			@PathVariable("keyword") String keyword, AsyncCallback callback);

	/**
	 * The store id is sent as a query value, not in the path.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stores/detail?token={token}&storeId={storeId}")
	AsyncOperation getStoreDetail(@PathVariable("storeId") String storeId, AsyncCallback callback);

	/**
	 * Adds a favorite by sending storeId and userId as POST parameters.
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/stores/addFav?token={token}")
	AsyncOperation addFav(@Param("storeId") String storeId, @Param("userId") String userId, AsyncCallback callback);

	/**
	 * Removes a favorite with an HTTP DELETE, using the favorite id rather than the store id.
	 */
	@Endpoint(method = HttpMethod.DELETE, uri = "/stores/unFav/{favId}?token={token}")
	AsyncOperation deleteFav(@PathVariable("favId") String favId, AsyncCallback callback);

}
