/*
 * Builds DealVO items holding package id, display price and name from a JSON array; parseDealAll
 * runs parse on each element in order, and parse leaves the filling of fields to fillIt from the
 * Response base.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class DealVO extends Response {
	/**
	 * Defaults are empty strings, so an object no parse step or setter has touched returns empty
	 * text, not null.
	 */
	private String packageId = "";
	private String displayPrice = "";
	private String name = "";

	/**
	 * Each element is cast to JSONObject, so a non-object element throws ClassCastException.
	 */
	public static List<DealVO> parseDealAll(JSONArray jArray) {
		List<DealVO> list = new ArrayList<DealVO>();
		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jobj = (JSONObject) jArray.get(i);
			list.add(parse(jobj));
		}
		return list;
	}

	public static DealVO parse(JSONObject jObj) {
		DealVO v = new DealVO();
		fillIt(v,jObj);
		return v;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getDisplayPrice() {
		return displayPrice;
	}

	public void setDisplayPrice(String displayPrice) {
		this.displayPrice = displayPrice;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
