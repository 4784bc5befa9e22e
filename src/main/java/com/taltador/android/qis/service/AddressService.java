/*
 * Declares the delivery-address requests as annotated methods. Each uri placeholder except {token}
 * is filled from the argument whose @PathVariable has the same name; {token} has no argument here.
 * @Param arguments are sent as named fields, and each answer goes to the given AsyncCallback.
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
 * The user's delivery addresses (used when a merchandise reward is sent). The list comes as
 * DeliveryAddressVO rows in "results".
 */
public interface AddressService extends RESTfulClientProxy {

	/**
	 * The call takes no argument that names a user, so the list is chosen by the token alone.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/users/address/list?token={token}")
	AsyncOperation getDeliveryAddressList(AsyncCallback callback);

	/**
	 * The address is named only in the path, and the request has no fields.
	 */
	@Endpoint(method = HttpMethod.DELETE, uri = "/users/address/{addressId}?token={token}")
	AsyncOperation delDeliveryAddress(@PathVariable("addressId") String addressId, AsyncCallback callback);

	/**
	 * Adding an address sends userId explicitly, unlike update. isDefault is sent as a boolean
	 * field.
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/users/address/add?token={token}")
	AsyncOperation addDeliveryAddress(@Param("userId") String userId, @Param("firstName") String firstName, @Param("lastName") String lastName,
			@Param("phone") String phone, @Param("address") String address, @Param("city") String city, @Param("state") String state,
			@Param("zipCode") String zipCode, @Param("isDefault") boolean isDefault, AsyncCallback callback);

	/**
	 * The address to change is named in the path. Every field is sent again and userId is not
	 * sent.
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/users/address/update/{addressId}?token={token}")
	AsyncOperation updateDeliveryAddress(@PathVariable("addressId") String addressId, @Param("firstName") String firstName, @Param("lastName") String lastName,
			@Param("phone") String phone, @Param("address") String address, @Param("city") String city, @Param("state") String state,
			@Param("zipCode") String zipCode, @Param("isDefault") boolean isDefault, AsyncCallback callback);
}
