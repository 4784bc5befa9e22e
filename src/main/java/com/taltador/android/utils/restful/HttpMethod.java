/*
 * Request kinds for @Endpoint; RESTfulClient sends every one but GET as POST.
 */
package com.taltador.android.utils.restful;

public enum HttpMethod {
	GET, POST, PUT, DELETE, MultipartPOST
}
