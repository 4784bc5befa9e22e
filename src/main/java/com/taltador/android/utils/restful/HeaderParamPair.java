/*
 * A ParamPair subtype adding no fields or behaviour of its own.
 */
package com.taltador.android.utils.restful;

public class HeaderParamPair extends ParamPair {

	public HeaderParamPair(String name, Object value) {
		super(name, value);
	}
}
