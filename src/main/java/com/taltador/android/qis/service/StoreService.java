/*
 * Declares the store-related REST calls as annotated interface methods, for use through the
 * RESTfulClientProxy type this interface extends. Each @Endpoint pairs an HTTP method with a URI
 * template. The braced names in the template match the @PathVariable names on the method's
 * parameters, while @Param marks values of POST calls that do not appear in the URI at all. Every
 * method returns an AsyncOperation and takes its AsyncCallback as the last argument. Every URI
 * also contains a {token} placeholder that no parameter supplies.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

public interface StoreService extends RESTfulClientProxy {
	/**
	 * Only this listing carries a type placeholder. Paging is positional through page and
	 * pageSize, so with page 2 and pageSize 20 the query ends in page=2&pageSize=20. A caller who
	 * changes parameter order must keep each annotation name matched to its braced placeholder.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stores/list?token={token}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}&type={type}&keyword={keyword}")
	AsyncOperation allStoreList(@PathVariable("latlng") String latlng,
			@PathVariable("zipCode") String zipCode, @PathVariable("page") int page,
			@PathVariable("pageSize") int pageSize, @PathVariable("type") String type, @PathVariable("keyword") String keyword,AsyncCallback callback);
	/**
	 * Same query shape as allStoreList but without type, on the guideFav sub-path.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stores/list/guideFav?token={token}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}&keyword={keyword}")
	AsyncOperation allGuideStoreFavList(@PathVariable("latlng") String latlng,
			@PathVariable("zipCode") String zipCode, @PathVariable("page") int page,
			@PathVariable("pageSize") int pageSize, @PathVariable("keyword") String keyword,AsyncCallback callback);
	/**
	 * Targets the same path and placeholder set as couponStoreList; only the Java parameter order
	 * differs.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stores/list/coupon?token={token}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}&keyword={keyword}")
	AsyncOperation allCouponStoreList(@PathVariable("latlng") String latlng,
			@PathVariable("zipCode") String zipCode, @PathVariable("page") int page,
			@PathVariable("pageSize") int pageSize, @PathVariable("keyword") String keyword,AsyncCallback callback);

	/**
	 * Single-record lookup that has no paging or location placeholders.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stores/detail?token={token}&storeId={storeId}")
	AsyncOperation storeDetail(@PathVariable("storeId") String storeId,
			AsyncCallback callback);	
	
	/**
	 * userId fills a path segment rather than a query value.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stores/list/{userId}?token={token}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}")
	AsyncOperation myStoreList(@PathVariable("userId") String userId,@PathVariable("latlng") String latlng,
			@PathVariable("zipCode") String zipCode, @PathVariable("page") int page, 
			@PathVariable("pageSize") int pageSize, AsyncCallback callback);
	
	/**
	 * keyword comes first here, unlike allCouponStoreList, but its annotation still names the same
	 * placeholder.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stores/list/coupon?token={token}&keyword={keyword}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}")
	AsyncOperation couponStoreList(@PathVariable("keyword") String keyword, @PathVariable("latlng") String latlng,
			@PathVariable("zipCode") String zipCode, @PathVariable("page") int page, @PathVariable("pageSize") int pageSize, AsyncCallback callback);
	
	/**
	 * couponId is substituted into the path, and the remaining values fill the query.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stores/list/coupon/{couponId}?token={token}&keyword={keyword}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}")
	AsyncOperation couponDetailStoreList(@PathVariable("couponId") String couponId,  @PathVariable("keyword") String keyword,
			@PathVariable("latlng") String latlng, @PathVariable("zipCode") String zipCode, @PathVariable("page") int page, 
			@PathVariable("pageSize") int pageSize, AsyncCallback callback);
	
	/**
	 * Uses the /tablet/card prefix instead of /stores, with cardId as a path segment.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/tablet/card/store/list/{cardId}?token={token}&keyword={keyword}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}")
	AsyncOperation cardDetailStoreList(@PathVariable("cardId") String cardId,  @PathVariable("keyword") String keyword,
			@PathVariable("latlng") String latlng, @PathVariable("zipCode") String zipCode, @PathVariable("page") int page, 
			@PathVariable("pageSize") int pageSize, AsyncCallback callback);
	
	/**
	 * Query shape matches couponStoreList, on the package sub-path.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stores/list/package?token={token}&keyword={keyword}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}")
	AsyncOperation dealsStoreList(@PathVariable("keyword") String keyword, @PathVariable("latlng") String latlng,
			@PathVariable("zipCode") String zipCode, @PathVariable("page") int page, @PathVariable("pageSize") int pageSize, AsyncCallback callback);
	
	/**
	 * Only storeId, in the path, plus the token.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stores/service/list/{storeId}?token={token}")
	AsyncOperation getServiceList(@PathVariable("storeId") String storeId, AsyncCallback callback);
	
	@Endpoint(method = HttpMethod.POST, uri = "/stores/addFav?token={token}")
	AsyncOperation addFav(@Param("storeId") String storeId,@Param("userId") String userId, AsyncCallback callback);
	/**
	 * storeIds and isAuth are passed as plain strings. Any list format inside storeIds is left to
	 * the caller and the server.
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/stores/addFav/stores?token={token}")
	AsyncOperation addMoreFav(@Param("storeIds") String storeIds,@Param("isAuth") String isAuth, AsyncCallback callback);

	/**
	 * Paged by page and pageSize in the same way as flavorList and myRecipeList.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stores/recipe/list/{storeId}?token={token}&page={page}&pageSize={pageSize}")
	AsyncOperation recipeList(@PathVariable("storeId") String storeId,@PathVariable("page") int page,
			@PathVariable("pageSize") int pageSize,
			AsyncCallback callback);
	
	@Endpoint(method = HttpMethod.GET, uri = "/stores/flavor/list/{storeId}?token={token}&page={page}&pageSize={pageSize}")
	AsyncOperation flavorList(@PathVariable("storeId") String storeId,@PathVariable("page") int page,
			@PathVariable("pageSize") int pageSize,
			AsyncCallback callback);
	
	/**
	 * Uses the /users prefix, keyed by userId rather than storeId.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/users/recipe/list/{userId}?token={token}&page={page}&pageSize={pageSize}")
	AsyncOperation myRecipeList(@PathVariable("userId") String userId,@PathVariable("page") int page,
			@PathVariable("pageSize") int pageSize, AsyncCallback callback);
	
	/**
	 * recipeId is taken as a string and placed in the path.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stores/recipe/{recipeId}?token={token}")
	AsyncOperation recipeDetail(@PathVariable("recipeId") String recipeId, AsyncCallback callback);
	
	/**
	 * Uses the DELETE method, keyed by a favorite id, not a store id.
	 */
	@Endpoint(method = HttpMethod.DELETE, uri = "/stores/fav/{favoriteId}?token={token}")
	AsyncOperation deleteFav(@PathVariable("favoriteId") String favoriteId, AsyncCallback callback);
	
	/**
	 * Takes no arguments besides the callback.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stores/get/default?token={token}")
	AsyncOperation getDefaultStore(AsyncCallback callback);
	
	/**
	 * Declared as GET, with the store id carried in the path.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stores/set/default/{storeId}?token={token}")
	AsyncOperation setDefaultStore(@PathVariable("storeId") String storeId,AsyncCallback callback);

	/**
	 * isMenu is a String that is substituted into the query as given.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stores/list/chooseHome?token={token}&latlng={latlng}&isMenu={isMenu}")
	AsyncOperation selectHomeStoreList(@PathVariable("latlng") String latlng,@PathVariable("isMenu") String isMenu, AsyncCallback callback);
	
	@Endpoint(method = HttpMethod.POST, uri = "/stores/addRecipe?token={token}")
	AsyncOperation addRecipe(@Param("storeId") String storeId, @Param("userId") String userId, @Param("title") String title, @Param("content") String content, AsyncCallback callback);	

	/**
	 * Two path segments, filled in the order recipeId then userId.
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/stores/recipe/facebook/{recipeId}/{userId}?token={token}")
	AsyncOperation updateRecipeShare(@PathVariable("recipeId") String recipeId, @PathVariable("userId") String userId, AsyncCallback callback);
	
	@Endpoint(method = HttpMethod.POST, uri = "/stores/auth/list?token={token}")
	AsyncOperation getSmsAuthStores(@Param("latlng") String latlng, AsyncCallback callback);
	
	@Endpoint(method = HttpMethod.POST, uri = "/stores/updateAuth/stores?token={token}")
	AsyncOperation updateSmsAuthStores(@Param("addStoreIds") String addStoreIds,AsyncCallback callback);
	
	/**
	 * Unlike the other listings, this one has no latlng or zipCode placeholders.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/rewards/store/list?token={token}&keyword={keyword}&page={page}&pageSize={pageSize}")
	AsyncOperation rewardStores(@PathVariable("keyword") String keyword, @PathVariable("page") int page, @PathVariable("pageSize") int pageSize, AsyncCallback callback);

}
