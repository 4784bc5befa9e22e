package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * Coupons of the brand and the ones the user saved. step is "0" to check a coupon before it is
 * redeemed and "1" to redeem it at storeId.
 */
public interface CouponService extends RESTfulClientProxy {

	@Endpoint(method = HttpMethod.GET, uri = "/coupons/list?token={token}&storeId={storeId}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}")
	AsyncOperation allCouponList(@PathVariable("storeId") String storeId, @PathVariable("latlng") String latlng, @PathVariable("zipCode") String zipCode,
			@PathVariable("page") int page, @PathVariable("pageSize") int pageSize, AsyncCallback callback);

	@Endpoint(method = HttpMethod.GET, uri = "/coupons/list/my?token={token}&page={page}&pageSize={pageSize}")
	AsyncOperation myCouponList(@PathVariable("page") int page, @PathVariable("pageSize") int pageSize, AsyncCallback callback);

	@Endpoint(method = HttpMethod.GET, uri = "/coupons/detail/{couponId}?token={token}")
	AsyncOperation couponDetail(@PathVariable("couponId") String couponId, AsyncCallback callback);

	/**
	 * A saved coupon, named by its favoriteId.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/coupons/detail/my/{favoriteId}?token={token}")
	AsyncOperation myCouponDetail(@PathVariable("favoriteId") String favoriteId, AsyncCallback callback);

	/**
	 * Saves the coupon for later use.
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/coupons/addFav?token={token}")
	AsyncOperation addFav(@Param("couponId") String couponId, AsyncCallback callback);

	@Endpoint(method = HttpMethod.POST, uri = "/coupons/use?token={token}")
	AsyncOperation useCoupon(@Param("couponId") String couponId, @Param("step") String step, @Param("storeId") String storeId, AsyncCallback callback);

	/**
	 * Redeems a saved coupon, named by its favoriteId.
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/coupons/use/my?token={token}")
	AsyncOperation useFav(@Param("favoriteId") String favoriteId, @Param("step") String step, @Param("storeId") String storeId, AsyncCallback callback);
}
