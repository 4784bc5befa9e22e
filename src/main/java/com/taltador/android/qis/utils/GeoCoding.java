package com.taltador.android.qis.utils;

import com.taltador.android.qis.vo.Response;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * The ZIP code of a reverse-geocoded position. The reply either carries it at the top
 * ("zipCode") or, as geocoders answer, in the address components of its first result whose
 * types include "postal_code".
 */
public class GeoCoding {

	private String zipcode;

	public static GeoCoding parse(Object result) {
		GeoCoding geo = new GeoCoding();
		if (result instanceof JSONObject) {
			JSONObject jObj = (JSONObject) result;
			geo.zipcode = Response.getStringValue("zipCode", jObj);
			if (StringUtil.isEmpty(geo.zipcode)) {
				geo.zipcode = findPostalCode(jObj.get("results"));
			}
		}
		if (geo.zipcode == null) {
			geo.zipcode = "";
		}
		return geo;
	}

	private static String findPostalCode(Object results) {
		if (!(results instanceof JSONArray)) {
			return null;
		}
		for (Object item : (JSONArray) results) {
			if (!(item instanceof JSONObject)) {
				continue;
			}
			Object components = ((JSONObject) item).get("address_components");
			if (!(components instanceof JSONArray)) {
				continue;
			}
			for (Object c : (JSONArray) components) {
				if (!(c instanceof JSONObject)) {
					continue;
				}
				Object types = ((JSONObject) c).get("types");
				if (types instanceof JSONArray && ((JSONArray) types).contains("postal_code")) {
					return Response.getStringValue("long_name", (JSONObject) c);
				}
			}
		}
		return null;
	}

	public String getZipcode() {
		return zipcode;
	}
}
