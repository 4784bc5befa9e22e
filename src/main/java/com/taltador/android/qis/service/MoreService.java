/*
 * Declares the more-page endpoints as annotated methods of a RESTfulClientProxy. Each method names
 * its HTTP method and a uri template with {token} in the query, takes its AsyncCallback last and
 * returns an AsyncOperation.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * The "more" pages: about us, feedback, social network links and the survey. resultJson of a
 * survey is {"results":[{"questionId":..,"value":..},..]}.
 */
public interface MoreService extends RESTfulClientProxy {

	@Endpoint(method = HttpMethod.GET, uri = "/brands/about?token={token}")
	AsyncOperation getAboutUs(AsyncCallback callback);

	@Endpoint(method = HttpMethod.POST, uri = "/brands/feedback?token={token}")
	AsyncOperation reportFeedback(@Param("mobileInfo") String mobileInfo, @Param("content") String content, AsyncCallback callback);

	@Endpoint(method = HttpMethod.GET, uri = "/brands/social/list?token={token}")
	AsyncOperation getSocialNetwork(AsyncCallback callback);

	@Endpoint(method = HttpMethod.GET, uri = "/surveys/list?token={token}")
	AsyncOperation getSurveysList(AsyncCallback callback);

	/**
	 * storeId, ageRange, gender and resultJson are posted as named values, with all the answers
	 * packed into the single resultJson string in the shape the type comment gives.
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/surveys/add?token={token}")
	AsyncOperation addSurvey(@Param("storeId") String storeId, @Param("ageRange") String ageRange, @Param("gender") String gender,
			@Param("resultJson") String resultJson, AsyncCallback callback);
}
