package com.taltador.android.utils.restful;

/**
 * Supplies, at call time, the base URI of a service that is not on the app's own server.
 */
public interface OutsideProxy {

	String uri();
}
