/*
 * Holds the checkout summary for one deal: name, price and tax as both numbers and text, user name
 * and phone, tip and sync-button settings, and store id. parseAll casts its input to a JSONObject,
 * runs basicParse from the base class, then parseObject fills these fields with typed getters.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

public class DealsCheckoutVO extends Response {
	private String name;
	private double price;
	private String displayPrice;
	private String userName;
	private String userPhone;
	private boolean openTip;
	private String displayTax;
	private double tax;
	private int isShowSyncBtn;
	private String storeId;

	/**
	 * Input that is not a JSONObject throws ClassCastException at the cast, before any parsing.
	 */
	public static DealsCheckoutVO parseAll(Object response) {
		DealsCheckoutVO results = new DealsCheckoutVO();
		JSONObject jObj = (JSONObject) response;
		basicParse(results, jObj);
		parseObject(results, jObj);
		return results;
	}

	/**
	 * price and tax are read as double and openTip as boolean, while displayPrice and displayTax
	 * are separate text reads, so neither form is computed from the other here.
	 */
	private static void parseObject(DealsCheckoutVO cards, JSONObject jObj) {
		cards.name = getStringValue("name", jObj);
		cards.price = getDoubleValue("price", jObj);
		cards.displayPrice = getStringValue("displayPrice", jObj);
		cards.userName = getStringValue("userName", jObj);
		cards.userPhone = getStringValue("userPhone", jObj);
		cards.openTip = getBooleanValue("openTip", jObj);
		cards.displayTax = getStringValue("displayTax", jObj);
		cards.tax = getDoubleValue("tax", jObj);
		// Kept as an int rather than a boolean, so test it by comparing numbers instead of reading
		// it as a flag.
		cards.isShowSyncBtn = getIntValue("isShowSyncBtn", jObj);
		cards.storeId = getStringValue("storeId",jObj);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getDisplayPrice() {
		return displayPrice;
	}

	public void setDisplayPrice(String displayPrice) {
		this.displayPrice = displayPrice;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public boolean isOpenTip() {
		return openTip;
	}

	public void setOpenTip(boolean openTip) {
		this.openTip = openTip;
	}

	public String getDisplayTax() {
		return displayTax;
	}

	public void setDisplayTax(String displayTax) {
		this.displayTax = displayTax;
	}

	public double getTax() {
		return tax;
	}

	public void setTax(double tax) {
		this.tax = tax;
	}

	public int getIsShowSyncBtn() {
		return isShowSyncBtn;
	}

	public void setIsShowSyncBtn(int isShowSyncBtn) {
		this.isShowSyncBtn = isShowSyncBtn;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}
}
