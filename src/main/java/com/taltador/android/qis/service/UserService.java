package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * Accounts: sign-in and sign-up (passwords are Base64 of their UTF-8 text; deviceType
 * "android"; sign-up's loginType is "local" for an email account; mac is the device's push
 * registration id), the user reload, profile and password changes, text-alert consent, the
 * birthday club (HBC) and sign-out. Sign-in, sign-up and loadUser answer with the UserVO keys.
 */
public interface UserService extends RESTfulClientProxy {

	/**
	 * Signs in with email and password (a local account).
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/users/signin?token={token}")
	AsyncOperation signIn(@Param("email") String email, @Param("password") String password, @Param("deviceType") String deviceType,
			@Param("phoneInfo") String phoneInfo, @Param("mac") String mac, AsyncCallback callback);

	/**
	 * openId is the id of an outside account; it is empty for a local sign-up.
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/users/signup?token={token}")
	AsyncOperation signUp(@Param("openId") String openId, @Param("email") String email, @Param("password") String password,
			@Param("zipCode") String zipCode, @Param("deviceType") String deviceType, @Param("loginType") String loginType,
			@Param("phoneInfo") String phoneInfo, @Param("mac") String mac, AsyncCallback callback);

	@Endpoint(method = HttpMethod.GET, uri = "/users/load?token={token}&mac={mac}")
	AsyncOperation loadUser(@PathVariable("mac") String mac, AsyncCallback callback);

	@Endpoint(method = HttpMethod.POST, uri = "/users/logout?token={token}")
	AsyncOperation logout(@Param("logId") String logId, AsyncCallback callback);

	@Endpoint(method = HttpMethod.POST, uri = "/users/password/forgot?token={token}")
	AsyncOperation forgotPassword(@Param("email") String email, AsyncCallback callback);

	@Endpoint(method = HttpMethod.POST, uri = "/users/password/change?token={token}")
	AsyncOperation changePassword(@Param("userId") String userId, @Param("oldPassword") String oldPassword, @Param("newPassword") String newPassword,
			AsyncCallback callback);

	/**
	 * Edits the signed-in user's profile; birthDate is "MM/dd/yyyy".
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/users/modify?token={token}")
	AsyncOperation modifyUser(@Param("firstName") String firstName, @Param("lastName") String lastName, @Param("zipCode") String zipCode,
			@Param("phone") String phone, @Param("gender") String gender, @Param("birthDate") String birthDate, AsyncCallback callback);

	/**
	 * Completes a new account with its zip code and phone (digits only).
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/users/modify/phone?token={token}")
	AsyncOperation modifyFBUser(@Param("userId") String userId, @Param("zipCode") String zipCode, @Param("phone") String phone, AsyncCallback callback);

	/**
	 * Text-alert consent: auth "1" accepts with email and phone, "0" declines; source names the
	 * place it was given.
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/users/auth?token={token}")
	AsyncOperation setAuth(@Param("auth") String auth, @Param("email") String email, @Param("phone") String phone, @Param("source") String source,
			AsyncCallback callback);

	@Endpoint(method = HttpMethod.POST, uri = "/users/hbc/skip?token={token}")
	AsyncOperation skipHbc(AsyncCallback callback);

	/**
	 * hbc is a JSON array of members: firstName, lastName, birthday "yyyy-MM-dd", zipCode, phone
	 * and type ("1" the user, "2" a family member).
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/users/hbc/add?token={token}")
	AsyncOperation addHBC(@Param("hbc") String hbc, AsyncCallback callback);

	@Endpoint(method = HttpMethod.GET, uri = "/users/hbc/list?token={token}")
	AsyncOperation getHbcList(AsyncCallback callback);

	/**
	 * The user's shopping cart; the reply's top-level "allRow" is the number of its rows.
	 */
	@Endpoint(method = HttpMethod.GET, uri = "/users/shoppingcart/list?token={token}&page={page}")
	AsyncOperation getShoppingCarList(@PathVariable("page") int page, AsyncCallback callback);
}
