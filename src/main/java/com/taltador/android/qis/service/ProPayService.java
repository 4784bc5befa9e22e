package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Outside;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * The ProPay (ProtectPay) gateway, at the base that ProPayOutsideProxy supplies. Every call
 * carries "Authorization" ("Basic " + Base64 of billerAccountId:authenticationToken); create and
 * process send their JSON "body" (ProfilesVO.getProPayCreateBody / getProPayProcessBody). Replies
 * are read by ProPayBaseResponse.
 */
@Outside(proxy = ProPayOutsideProxy.class)
public interface ProPayService extends RESTfulClientProxy {

	@Endpoint(method = HttpMethod.GET, uri = "/Payers/{payerAccountId}/PaymentMethods/")
	AsyncOperation getPaymentMethods(@Param("Authorization") String authorization, @PathVariable("payerAccountId") String payerAccountId,
			AsyncCallback callback);

	@Endpoint(method = HttpMethod.PUT, uri = "/Payers/{payerAccountId}/PaymentMethods/")
	AsyncOperation createrPaymentMethod(@Param("Authorization") String authorization, @PathVariable("payerAccountId") String payerAccountId,
			@Param("body") String body, AsyncCallback callback);

	@Endpoint(method = HttpMethod.DELETE, uri = "/Payers/{payerAccountId}/PaymentMethods/{paymentMethodId}/")
	AsyncOperation deletePaymentMethod(@Param("Authorization") String authorization, @PathVariable("payerAccountId") String payerAccountId,
			@PathVariable("paymentMethodId") String paymentMethodId, AsyncCallback callback);

	/**
	 * Changes the holder and billing details of a stored payment method (PaymentMethodId in the
	 * body).
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/Payers/{payerAccountId}/PaymentMethods/")
	AsyncOperation editPaymentMethod(@Param("Authorization") String authorization, @PathVariable("payerAccountId") String payerAccountId,
			@Param("body") String body, AsyncCallback callback);

	/**
	 * Charges a stored payment method.
	 */
	@Endpoint(method = HttpMethod.PUT, uri = "/Payers/{payerAccountId}/PaymentMethods/ProcessedTransactions/")
	AsyncOperation processPaymentMethod(@Param("Authorization") String authorization, @PathVariable("payerAccountId") String payerAccountId,
			@Param("body") String body, AsyncCallback callback);
}
