/*
 * Static helpers for preparing Apache HttpClient requests: a connectivity check, a chainable
 * parameter builder, an Accept: application/json header step, and form or multipart request
 * bodies. Callers build a ParamPair list with buildParams().add(...).build() and pass it to one of
 * the entity builders. PUT and DELETE are sent as form bodies carrying a _method field. serverUrl
 * and the two HandlerUri fields are process-wide static state that stays null until its setter
 * runs. DEBUG_ENABLED switches on logging of every header and parameter value.
 */
package com.taltador.android.utils.restful;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.taltador.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;

public class HttpAssistant {

	public static final String TAG = HttpAssistant.class.getSimpleName();
	public static boolean DEBUG_ENABLED = false;
	public static final String HTTP_CODING = "utf-8";
	public static final String FACK_HTTP_METHOD_PARAM = "_method";
	public static final String FACK_HTTP_DELETE_PARAM = "DELETE";
	public static final String FACK_HTTP_PUT_PARAM = "PUT";

	private static String serverUrl;
	private static HandlerUri handlerUri;

	private static HandlerUri handlerUri2;

	public static HandlerUri getHandlerUri() {
		return handlerUri;
	}

	public static void setHandlerUri(HandlerUri handlerUri) {
		HttpAssistant.handlerUri = handlerUri;
	}

	public static HandlerUri getHandlerUri2() {
		return handlerUri2;
	}

	public static void setHandlerUri2(HandlerUri handlerUri2) {
		HttpAssistant.handlerUri2 = handlerUri2;
	}

	public static boolean isNetworkAvailable(Context context) {

		ConnectivityManager mConnectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		// With no active network the lookup gives null, which is reported as offline rather than
		// throwing.
		return (info == null) ? false : info.isConnected();

	}

	public static HashElement buildParams() {
		return new HashElement();
	}

	public static class HashElement {
		private List<ParamPair> params;

		public HashElement() {
			params = new ArrayList<ParamPair>();
		}

		public HashElement add(String key, Object value) {
			params.add(new ParamPair(key, value));
			return this;
		}

		public HashElement add(ParamPair pair) {
			params.add(pair);
			return this;
		}

		public HashElement addAll(List<ParamPair> pairs) {
			this.params.addAll(pairs);
			return this;
		}

		/**
		 * Returns the builder's own list, not a copy, so later add calls on this builder also
		 * change the list already handed out.
		 */
		public List<ParamPair> build() {
			return this.params;
		}
	}

	// ================================== URL ============================
	public static void setServerURL(String url) {
		serverUrl = url;		
	}

	public static String getServerURL() {
		return serverUrl;
	}

	public static HttpUriRequest assemblingJSONRequest(
			HttpUriRequest httpRequest, List<HeaderParamPair> headerMap) {
		// setHeader replaces any earlier Accept value, while the extra headers use addHeader, so a
		// repeated name is sent twice. A null list adds nothing, and the same request object is
		// returned.
		httpRequest.setHeader("Accept", "application/json");
		if (headerMap != null) {
			for (HeaderParamPair header : headerMap) {
				httpRequest.addHeader(header.getName(), header.getStringValue());
				if (DEBUG_ENABLED)
					Logger.d(TAG, "HeaderKey: " + header.getName() + ", HeaderValue: "
							+ header.getStringValue());
			}
		}
		return httpRequest;
	}

	public static HttpEntity buildPUTHttpEntity(List<ParamPair> params) {
		// Appends to the caller's list, so that list is changed afterwards and a second call adds
		// a second _method pair. For example, [a=1] encodes as a=1&_method=PUT.
		params.add(new ParamPair(FACK_HTTP_METHOD_PARAM, FACK_HTTP_PUT_PARAM));
		return buildHttpEntity(params);
	}

	public static HttpEntity buildDELETEHttpEntity(List<ParamPair> params) {
		params.add(new ParamPair(FACK_HTTP_METHOD_PARAM, FACK_HTTP_DELETE_PARAM));
		return buildHttpEntity(params);
	}

	public static HttpEntity buildHttpEntity(List<ParamPair> params) {
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(transToNameValuePair(params),
					HTTP_CODING);
		} catch (Exception e) {
			// On failure the error is logged and null is returned, so callers must handle a
			// missing entity.
			Log.e(TAG, e.getMessage());
		}
		return entity;
	}

	public static List<NameValuePair> transToNameValuePair(
			List<ParamPair> params) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// The order of the pairs is kept, and each value is sent in the string form given by
		// getStringValue.
		for (ParamPair param : params) {
			nvps.add(new BasicNameValuePair(param.getName(), param
					.getStringValue()));
		}

		if (DEBUG_ENABLED) {
			for (ParamPair param : params) {
				Logger.d(TAG, "Key: " + param.getName() + ", Value: "
						+ param.getStringValue());
			}
		}

		return nvps;
	}

	// 上传文件
	public static MultipartEntity buildMultipartHttpEntity(List<ParamPair> params) {

		// BROWSER_COMPATIBLE mode writes the parts the way web browsers submit file forms.
		MultipartEntity multipartEntity =  
			       new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {  
			// A null list also lands in the catch below and yields null.
			for (ParamPair param : params) {
				// Every value must be a File. A non-File value stops the loop, the error is
				// logged and null is returned instead of a partial entity.
				File file = (File)param.getValue();
				FileBody body = new FileBody(file);
				multipartEntity.addPart(param.getName(), body);
			}
		} catch (Exception e) {  
			Log.e(TAG, "Failed to build multipart entity", e);
			return null;
		}		
		return multipartEntity;

	}

	public static String getUrl(String urlStr) {
		// Returns its argument unchanged; serverUrl is not joined to it here.
		return urlStr;
	}


}
