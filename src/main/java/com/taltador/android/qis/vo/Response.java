/*
 * Parses each reply into its envelope fields and gives subclasses the typed readers for their own
 * values. A subclass's static parser calls basicParse first, which keeps the whole object for
 * getParam and fills the envelope. It then reads its own keys with getStringValue, getIntValue and
 * the like, or by field name with fillIt. The readers accept a null object and missing or
 * malformed values, returning null, 0 or false instead of throwing.
 */
package com.taltador.android.qis.vo;

import java.io.Serializable;
import java.lang.reflect.Field;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * The envelope of every reply: respCode ("0" is success), respDesc, a "results" array for lists,
 * a "properties" object, the paging ints totalPage and currentPage, and tipMsg. Any other
 * top-level value is read through getParam.
 */
public class Response implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String SUCCESS = "0";

	/**
	 * The whole reply, kept so getParam can reach any top-level key; it is null when parse
	 * received null.
	 */
	JSONObject jObj;
	private String respCode;
	private String respDesc;
	private String tipMsg;
	private int totalPage;
	private int currentPage;
	private JSONArray resultBody;
	private JSONObject propertiesBody;

	public static Response parse(Object result) {
		Response response = new Response();
		basicParse(response, (JSONObject) result);
		return response;
	}

	public static Response parseOther(Object result) {
		return parse(result);
	}

	/**
	 * A null jObj is accepted and leaves every field empty, but resultBody still becomes an empty
	 * array, so callers can loop over getResultBody without a null check.
	 */
	public static void basicParse(Response response, JSONObject jObj) {
		response.jObj = jObj;
		response.respCode = getStringValue("respCode", jObj);
		response.respDesc = getStringValue("respDesc", jObj);
		response.tipMsg = getStringValue("tipMsg", jObj);
		response.totalPage = getIntValue("totalPage", jObj);
		response.currentPage = getIntValue("currentPage", jObj);
		Object results = jObj == null ? null : jObj.get("results");
		response.resultBody = results instanceof JSONArray ? (JSONArray) results : new JSONArray();
		Object properties = jObj == null ? null : jObj.get("properties");
		response.propertiesBody = properties instanceof JSONObject ? (JSONObject) properties : null;
	}

	/**
	 * Sets each declared field of vo whose name is a key of jObj, converted to the field's type.
	 */
	public static void fillIt(Object vo, JSONObject jObj) {
		// Walks from the runtime class up and stops before Response, so only subclass fields are
		// filled and the envelope is never overwritten; jObj must be non-null because containsKey
		// is called on it.
		for (Class<?> c = vo.getClass(); c != null && c != Response.class && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || !jObj.containsKey(f.getName()))
					continue;
				f.setAccessible(true);
				String name = f.getName();
				Class<?> t = f.getType();
				try {
					if (t == String.class)
						f.set(vo, getStringValue(name, jObj));
					else if (t == int.class || t == Integer.class)
						f.set(vo, getIntValue(name, jObj));
					else if (t == long.class || t == Long.class)
						f.set(vo, getLongValue(name, jObj));
					else if (t == double.class || t == Double.class)
						f.set(vo, getDoubleValue(name, jObj));
					else if (t == boolean.class || t == Boolean.class)
						f.set(vo, getBooleanValue(name, jObj));
					else if (t.isInstance(jObj.get(name)))
						f.set(vo, jObj.get(name));
				} catch (IllegalAccessException e) {
					// Cannot normally happen after setAccessible(true), so it is rethrown
					// unchecked.
					throw new IllegalStateException(e);
				}
			}
		}
	}

	public static String getStringValue(String key, JSONObject jObj) {
		Object v = jObj == null ? null : jObj.get(key);
		// Any non-null value becomes its toString, so the number 5 gives "5" and a nested object
		// gives its JSON text.
		return v == null ? null : v.toString();
	}

	public static int getIntValue(String key, JSONObject jObj) {
		// Truncates toward zero through double: "12.9" gives 12, and a missing key or "abc" gives
		// 0.
		return (int) getDoubleValue(key, jObj);
	}

	public static long getLongValue(String key, JSONObject jObj) {
		Object v = jObj == null ? null : jObj.get(key);
		if (v instanceof Number)
			return ((Number) v).longValue();
		try {
			return v == null ? 0 : (long) Double.parseDouble(v.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static double getDoubleValue(String key, JSONObject jObj) {
		Object v = jObj == null ? null : jObj.get(key);
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		try {
			return v == null ? 0 : Double.parseDouble(v.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean getBooleanValue(String key, JSONObject jObj) {
		Object v = jObj == null ? null : jObj.get(key);
		if (v instanceof Boolean)
			return (Boolean) v;
		// True only for Boolean true, "true" in any case, or a value whose text is exactly "1";
		// Integer 1 passes, but 1.0 (text "1.0") and "yes" give false.
		return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
	}

	public boolean isSuccess() {
		// The comparison is on text, so a numeric respCode 0 also passes because getStringValue
		// turned it into "0".
		return SUCCESS.equals(respCode);
	}

	public String getRespDesc() {
		return respDesc;
	}

	public String getTipMsg() {
		return tipMsg;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public boolean hasResults() {
		return !resultBody.isEmpty();
	}

	public JSONArray getResultBody() {
		return resultBody;
	}

	public boolean hasProperties() {
		return propertiesBody != null;
	}

	public JSONObject getPropertiesBoby() {
		return propertiesBody;
	}

	/**
	 * A top-level value of the reply; whole numbers come back as Long.
	 */
	public Object getParam(String key) {
		Object v = jObj == null ? null : jObj.get(key);
		// An Integer is widened so a caller's (Long) cast works whatever size the parser chose;
		// every other type, including Double, passes through unchanged.
		return v instanceof Integer ? Long.valueOf((Integer) v) : v;
	}
}
