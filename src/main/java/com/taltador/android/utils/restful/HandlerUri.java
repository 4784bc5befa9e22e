package com.taltador.android.utils.restful;

import java.util.Map;

/**
 * Adjusts an endpoint before it is sent: it may put values into the variables that fill the
 * {name} placeholders, and returns the URI to use.
 */
public interface HandlerUri {

	String handler(String uri, Map<String, Object> variables);
}
