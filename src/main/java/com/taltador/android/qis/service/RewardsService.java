package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * Rewards that points buy, the user's point history (type 1 received, 2 used), game coins to
 * points, and the stores a reward list can be narrowed to. rewardType 0 is all, 1 coupons, 2
 * merchandise; minVal and maxVal 0 mean no point range.
 */
public interface RewardsService extends RESTfulClientProxy {

	@Endpoint(method = HttpMethod.GET, uri = "/rewards/range/list?token={token}")
	AsyncOperation rewardsRange(AsyncCallback callback);

	@Endpoint(method = HttpMethod.GET, uri = "/rewards/list?token={token}&storeId={storeId}&minVal={minVal}&maxVal={maxVal}&rewardType={rewardType}&page={page}&pageSize={pageSize}")
	AsyncOperation rewardList(@PathVariable("storeId") String storeId, @PathVariable("minVal") int minVal, @PathVariable("maxVal") int maxVal,
			@PathVariable("rewardType") int rewardType, @PathVariable("page") int page, @PathVariable("pageSize") int pageSize, AsyncCallback callback);

	@Endpoint(method = HttpMethod.GET, uri = "/rewards/detail/{rewardId}?token={token}")
	AsyncOperation rewardDetail(@PathVariable("rewardId") String rewardId, AsyncCallback callback);

	/**
	 * Buys the reward with points; addressId names the delivery address of merchandise ("" for
	 * a coupon).
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/rewards/exchange?token={token}")
	AsyncOperation exchange(@Param("rewardId") String rewardId, @Param("addressId") String addressId, AsyncCallback callback);

	/**
	 * Same uri as StoreService.rewardStores.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/rewards/store/list?token={token}&keyword={keyword}&page={page}&pageSize={pageSize}")
	AsyncOperation getRewardStores(@PathVariable("keyword") String keyword, @PathVariable("page") int page, @PathVariable("pageSize") int pageSize,
			AsyncCallback callback);

	@Endpoint(method = HttpMethod.GET, uri = "/rewards/log/list?token={token}&type={type}&page={page}&pageSize={pageSize}")
	AsyncOperation getMyRewardLogs(@PathVariable("type") int type, @PathVariable("page") int page, @PathVariable("pageSize") int pageSize,
			AsyncCallback callback);

	/**
	 * The user's game coins and how many coins make one point.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/rewards/coins?token={token}")
	AsyncOperation getPoints(AsyncCallback callback);

	@Endpoint(method = HttpMethod.POST, uri = "/rewards/coins/exchange?token={token}")
	AsyncOperation exchangePoints(@Param("coin") int coin, AsyncCallback callback);
}
