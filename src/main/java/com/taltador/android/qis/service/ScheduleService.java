/*
 * Declares the REST calls for booking and paying for services and packages, listing stylists and
 * services, managing saved cards, and checking coupons and promotion codes. Each method returns an
 * AsyncOperation, and the response or failure arrives through the AsyncCallback it is given. Names
 * in braces in each uri are filled from the @PathVariable of the same name; the POST methods pass
 * their remaining values through @Param. Every uri carries a {token} placeholder that has no
 * matching parameter, so callers never supply it.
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
 * 类说明: 预约module
 */
public interface ScheduleService extends RESTfulClientProxy {

	/**
	 * Pages through the user's service orders; the upcoming flag is sent as the upcoming query
	 * value.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/orders/list/myservice?token={token}&upcoming={upcoming}&page={page}&pageSize={pageSize}")
	AsyncOperation apptslist(@PathVariable("upcoming") boolean upcoming, @PathVariable("page") int page, @PathVariable("pageSize") int pageSize,
			AsyncCallback callback);

	/**
	 * The order id goes into the path; the request is identical to dealsDetail.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/orders/detail/{orderId}?token={token}")
	AsyncOperation apptsDetail(@PathVariable("orderId") String orderId, AsyncCallback callback);

	/**
	 * Pages through the user's package orders.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/orders/list/mypackage?token={token}&page={page}&pageSize={pageSize}")
	AsyncOperation dealslist(@PathVariable("page") int page, @PathVariable("pageSize") int pageSize, AsyncCallback callback);

	/**
	 * Same uri as apptsDetail, so both return the same order detail for a given id.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/orders/detail/{orderId}?token={token}")
	AsyncOperation dealsDetail(@PathVariable("orderId") String orderId, AsyncCallback callback);

	/**
	 * All five values (code type, favorite id, tip, points and my-service id) are sent as query
	 * values to the order tax endpoint.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/orders/getOrderTax?token={token}&codeType={codeType}&favoriteId={favoriteId}&tip={tip}&point={point}&myServiceId={myServiceId}")
	AsyncOperation getCouponPromoLoyaltyUse(@PathVariable("codeType") int codeType, @PathVariable("favoriteId") String favoriteId, @PathVariable("tip") double tip, @PathVariable("point") int point,
			@PathVariable("myServiceId") String myServiceId, AsyncCallback callback);

	/**
	 * Completes a service checkout; it takes the myServiceId, payment type and info, contact
	 * details, discounts and tip.
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/orders/service/checkout/done?token={token}")
	AsyncOperation submit(@Param("myServiceId") String myServiceId, @Param("payType") int payType, @Param("payInfo") String payInfo, @Param("userName") String userName, @Param("phone") String phone,
			@Param("syncInfo") boolean syncInfo, @Param("favoriteId") String favoriteId, @Param("promotionId") long promotionId, @Param("loyaltyPoints") int loyaltyPoints, @Param("tip") double tip,
			AsyncCallback callback);

	/**
	 * Completes a package checkout, passing quantity, contact details and tip.
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/orders/package/checkout/done?token={token}")
	AsyncOperation dealSubmit(@Param("packageId") String packageId, @Param("quantity") int quantity, @Param("userName") String userName, @Param("phone") String phone, @Param("syncInfo") boolean syncInfo,
			@Param("tip") double tip, AsyncCallback callback);

	/**
	 * Starts a service checkout for a service and stylist pair; the date is passed as a long.
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/orders/service/checkout?token={token}")
	AsyncOperation bookIt(@Param("storeServiceId") String storeServiceId, @Param("stylistsId") String stylistsId, @Param("date") long date, AsyncCallback callback);

	/**
	 * Fetches the time configuration for one service and stylist pair.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stylists/time/config?token={token}&storeServiceId={storeServiceId}&stylistsId={stylistsId}")
	AsyncOperation getApptDate(@PathVariable("storeServiceId") String storeServiceId, @PathVariable("stylistsId") String stylistsId, AsyncCallback callback);

	/**
	 * Lists the times for a service, stylist and date; here the date is a String, while bookIt and
	 * changeTime take a long.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stylists/list/time?token={token}&storeServiceId={storeServiceId}&stylistsId={stylistsId}&date={date}")
	AsyncOperation getApptTime(@PathVariable("storeServiceId") String storeServiceId, @PathVariable("stylistsId") String stylistsId, @PathVariable("date") String date, AsyncCallback callback);

	/**
	 * Cancellation is sent as a GET with the order id in the path.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/orders/service/cancel/order/{orderId}?token={token}")
	AsyncOperation cancleOrder(@PathVariable("orderId") String orderId, AsyncCallback callback);

	/**
	 * Checks out an existing order again; the order id goes in the path and type is sent as a
	 * parameter.
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/orders/service/recheckout/{orderId}?token={token}")
	AsyncOperation reCheckout(@PathVariable("orderId") String orderId, @Param("type") int type, AsyncCallback callback);

	/**
	 * Moves an order to a new date, given as a long.
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/orders/service/change/time/{orderId}?token={token}")
	AsyncOperation changeTime(@PathVariable("orderId") String orderId, @Param("date") long date, AsyncCallback callback);

	/**
	 * Pages through a store's stylists, with storeServiceId also sent as a query value.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stylists/list?token={token}&storeId={storeId}&page={page}&pageSize={pageSize}&storeServiceId={storeServiceId}")
	AsyncOperation getStylists(@PathVariable("storeId") String storeId, @PathVariable("page") int page, @PathVariable("pageSize") int pageSize, @PathVariable("storeServiceId") String storeServiceId,
			AsyncCallback callback);

	/**
	 * StylistDetailActivity.loadData calls this and parses the result with
	 * StylistDetailsVO.parseDetail.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/stylists/detail/{stylistsId}?token={token}")
	AsyncOperation getStylistsDetails(@PathVariable("stylistsId") String stylistsId, AsyncCallback callback);

	/**
	 * Pages a store's services, filtered by category and name and sorted by orderBy.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/products/service/list?token={token}&storeId={storeId}&page={page}&pageSize={pageSize}&categoryId={categoryId}&name={name}&orderBy={orderBy}")
	AsyncOperation getServiceList(@PathVariable("storeId") String storeId, @PathVariable("page") int page, @PathVariable("pageSize") int pageSize, @PathVariable("categoryId") String categoryId,
			@PathVariable("name") String name, @PathVariable("orderBy") String orderBy, AsyncCallback callback);

	/**
	 * Pages through a store's packages.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/products/package_service/list?token={token}&storeId={storeId}&page={page}&pageSize={pageSize}")
	AsyncOperation getDealslist(@PathVariable("storeId") String storeId, @PathVariable("page") int page, @PathVariable("pageSize") int pageSize, AsyncCallback callback);

	/**
	 * Detail of one store service, with its id in the path.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/products/service/detail/{storeServiceId}?token={token}")
	AsyncOperation getServiceDetails(@PathVariable("storeServiceId") String storeServiceId, AsyncCallback callback);

	/**
	 * Detail of one package, with its id in the path.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/products/package_service/detail/{packageId}?token={token}")
	AsyncOperation getDealsDetails(@PathVariable("packageId") String packageId, AsyncCallback callback);

	/**
	 * Starts a package checkout for a quantity; dealSubmit completes it.
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/orders/package/checkout?token={token}")
	AsyncOperation dealCheckout(@Param("packageId") String packageId, @Param("quantity") int quantity, AsyncCallback callback);

	/**
	 * Records payment for an order, sending card, customer profile, contact, address and billing
	 * id values as POST parameters.
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/orders/paid?token={token}")
	AsyncOperation paidOrderCIM(@Param("orderId") String orderId, @Param("cardNum") String cardNum, @Param("transactionId") String transactionId, @Param("customerProfileId") String customerProfileId,
			@Param("customerPaymentProfileId") String customerPaymentProfileId, @Param("firstName") String firstName, @Param("lastName") String lastName, @Param("phone") String phone,
			@Param("address") String address, @Param("zipCode") String zipCode, @Param("city") String city, @Param("state") String state, @Param("billingId") String billingId, AsyncCallback callback);

	/**
	 * Lists the saved cards; only the token is needed.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/products/billingId/card/list?token={token}")
	AsyncOperation getTrustCardList(AsyncCallback callback);

	/**
	 * Adds a card through a GET, with card number, holder and address as query values.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/products/billingId/add?token={token}&billingId={billingId}&cc={cc}&cvv={cvv}&name={name}&address1={address1}&city={city}&state={state}&zip={zip}&phone={phone}")
	AsyncOperation addTrustCard(@PathVariable("billingId") String billingId, @PathVariable("cc") String cc, @PathVariable("name") String name, @PathVariable("address1") String address1,
			@PathVariable("city") String city, @PathVariable("state") String state, @PathVariable("zip") String zip, @PathVariable("phone") String phone, AsyncCallback callback);

	/**
	 * Removes a saved card by its billing id, which goes in the path.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/products/billingId/delete/{billingId}?token={token}")
	AsyncOperation deleteTrustCard(@PathVariable("billingId") String billingId, AsyncCallback callback);

	/**
	 * Updates holder and address details of a saved card; no card number is sent.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/products/billingId/update?token={token}&billingId={billingId}&name={name}&address1={address1}&city={city}&state={state}&zip={zip}&phone={phone}")
	AsyncOperation editTrustCard(@PathVariable("billingId") String billingId, @PathVariable("name") String name, @PathVariable("address1") String address1, @PathVariable("city") String city,
			@PathVariable("state") String state, @PathVariable("zip") String zip, @PathVariable("phone") String phone, AsyncCallback callback);

	/**
	 * Looks up a customer id for one store.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/products/billingId/getCustId?token={token}&storeId={storeId}")
	AsyncOperation getCustId(@PathVariable("storeId") String storeId, AsyncCallback callback);

	/**
	 * Same path as getCustomerProfileId, but also sends a storeId.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/users/getCustomerProfileId?token={token}&storeId={storeId}")
	AsyncOperation getCustomerProfileIdWithStoreId(@PathVariable("storeId") String storeId, AsyncCallback callback);

	@Endpoint(method = HttpMethod.GET, uri = "/users/getCustomerProfileId?token={token}")
	AsyncOperation getCustomerProfileId(AsyncCallback callback);

	/**
	 * Pages through the user's coupons for a store, filtered by the online flag.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/coupons/list/my?token={token}&online={online}&storeId={storeId}&page={page}&pageSize={pageSize}")
	AsyncOperation loadCoupon(@PathVariable("online") boolean online, @PathVariable("storeId") String storeId, @PathVariable("page") int page, @PathVariable("pageSize") int pageSize, AsyncCallback callback);

	/**
	 * Checks a promotion code against a total price and store.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/promotioncode/check?token={token}&code={code}&totalPrice={totalPrice}&storeId={storeId}")
	AsyncOperation checkPromotioncode(@PathVariable("code") String code, @PathVariable("totalPrice") double totalPrice, @PathVariable("storeId") String storeId, AsyncCallback callback);
}
