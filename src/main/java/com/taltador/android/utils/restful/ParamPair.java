/*
 * Name and value of one request field, fixed at construction; getStringValue renders a null value
 * as an empty string.
 */
package com.taltador.android.utils.restful;

public class ParamPair {

	private String name;
	private Object value;

	public ParamPair(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public String getStringValue() {
		return value == null ? "" : String.valueOf(value);
	}
}
