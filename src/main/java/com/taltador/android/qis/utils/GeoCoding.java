package com.taltador.android.qis.utils;

import com.taltador.android.qis.vo.Response;

import net.minidev.json.JSONObject;

/**
 * The ZIP code of a reverse-geocoded position, which the reply carries at the top ("zipCode").
 */
public class GeoCoding {

	private String zipcode;

	public static GeoCoding parse(Object result) {
		GeoCoding geo = new GeoCoding();
		if (result instanceof JSONObject) {
			geo.zipcode = Response.getStringValue("zipCode", (JSONObject) result);
		}
		if (geo.zipcode == null) {
			geo.zipcode = "";
		}
		return geo;
	}

	public String getZipcode() {
		return zipcode;
	}
}
