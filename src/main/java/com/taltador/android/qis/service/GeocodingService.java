package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * Reverse geocoding by the app's own server: the zip code of a place, read by GeoCoding.
 */
public interface GeocodingService extends RESTfulClientProxy {

	@Endpoint(method = HttpMethod.GET, uri = "/geocoding/zipcode?token={token}&latlng={lat},{lng}")
	AsyncOperation getFromLocation(@PathVariable("lat") double lat, @PathVariable("lng") double lng, AsyncCallback callback);
}
