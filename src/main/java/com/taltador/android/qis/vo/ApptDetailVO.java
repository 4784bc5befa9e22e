/*
 * Holds one appointment order's details read from a JSON response. parseDetail runs the shared
 * base parsing and then copies each field by key from the same top-level object. Unlike the date
 * model, the field copy runs whether or not the response reports success, so a failed response
 * yields fields holding whatever the lookup helpers return for absent keys. Amounts, times and
 * status arrive as ready-to-show strings rather than numbers, so nothing here computes totals or
 * formats values.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

public class ApptDetailVO extends Response{
	/**
	 * Order identity: orderId and orderNum are kept as separate strings, each read from its own
	 * key.
	 */
	private String orderId;
	private String orderNum;
	private String displayTime;
	
	/**
	 * Price breakdown held only as text. Nothing in this class parses these strings, so they are
	 * shown exactly as received.
	 */
	private String displaySubTotal;
	private String displayTax;
	private String displayPayment;
	
	private String displayTip;
	private String displayDiscount;
	private String displayStatus;
	
	/**
	 * Store profile and contact fields, copied one-to-one from keys with the same names.
	 */
	private String storeName;
	private String storeLogoUrl;
	private String storeAddress;
	private String storePhone;
	
	private String storeEmail;
	private String storeDescription;
	
	/**
	 * Fields of the booked service. The stylistsName key keeps that exact spelling in the lookup
	 * below.
	 */
	private String serviceName;
	private String serviceDisplayPrice;
	private String stylistsName;
	private String serviceTime;
	/**
	 * Boolean read from the supportChangeTime key and exposed through isSupportChangeTime.
	 */
	private boolean supportChangeTime;
	
	/**
	 * Integer code read with getIntValue; nothing in this class interprets its values.
	 */
	private int paidType;
	
	private String paidInfo;
	
	
	/**
	 * Casts result to JSONObject, so any other type fails with a ClassCastException. Base parsing
	 * runs first, and the detail fields are then filled on the same object.
	 */
	public static ApptDetailVO parseDetail(Object result){
		JSONObject jObj = (JSONObject) result;
		ApptDetailVO store = new ApptDetailVO();
		basicParse(store, jObj);
		parseObject(store, jObj);
		return store;
	}
	
	/**
	 * Each key literal must match the response exactly, so renaming a field must leave its quoted
	 * key unchanged. Each assignment is independent of the others, so their order has no effect.
	 */
	private static void parseObject(ApptDetailVO voResult,JSONObject jObj){
		voResult.orderId = getStringValue("orderId",jObj);
		
		voResult.orderNum = getStringValue("orderNum",jObj);
		voResult.displayTime = getStringValue("displayTime",jObj);
		
		voResult.displaySubTotal = getStringValue("displaySubTotal",jObj);
		
		voResult.displayTax = getStringValue("displayTax",jObj);
		voResult.displayPayment = getStringValue("displayPayment",jObj);
		voResult.displayTip = getStringValue("displayTip",jObj);
		voResult.displayDiscount = getStringValue("displayDiscount",jObj);
		voResult.displayStatus = getStringValue("displayStatus",jObj);
		
		voResult.storeName = getStringValue("storeName",jObj);
		voResult.storeLogoUrl = getStringValue("storeLogoUrl",jObj);
		voResult.storeAddress = getStringValue("storeAddress",jObj);
		voResult.storePhone = getStringValue("storePhone",jObj);
		voResult.storeEmail = getStringValue("storeEmail",jObj);
		voResult.storeDescription = getStringValue("storeDescription",jObj);
		
		voResult.serviceName = getStringValue("serviceName",jObj);
		voResult.serviceDisplayPrice = getStringValue("serviceDisplayPrice",jObj);
		voResult.stylistsName = getStringValue("stylistsName",jObj);
		voResult.serviceTime = getStringValue("serviceTime",jObj);
		// supportChangeTime and paidType are the only values not read as strings; every other
		// field keeps the response text unchanged.
		voResult.supportChangeTime = getBooleanValue("supportChangeTime", jObj);
		
		voResult.paidType = getIntValue("paidType",jObj);
		voResult.paidInfo = getStringValue("paidInfo",jObj);
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public String getDisplayTime() {
		return displayTime;
	}

	public void setDisplayTime(String displayTime) {
		this.displayTime = displayTime;
	}

	public String getDisplaySubTotal() {
		return displaySubTotal;
	}

	public void setDisplaySubTotal(String displaySubTotal) {
		this.displaySubTotal = displaySubTotal;
	}

	public String getDisplayTax() {
		return displayTax;
	}

	public void setDisplayTax(String displayTax) {
		this.displayTax = displayTax;
	}

	public String getDisplayPayment() {
		return displayPayment;
	}

	public void setDisplayPayment(String displayPayment) {
		this.displayPayment = displayPayment;
	}

	public String getDisplayTip() {
		return displayTip;
	}

	public void setDisplayTip(String displayTip) {
		this.displayTip = displayTip;
	}

	public String getDisplayDiscount() {
		return displayDiscount;
	}

	public void setDisplayDiscount(String displayDiscount) {
		this.displayDiscount = displayDiscount;
	}

	public String getDisplayStatus() {
		return displayStatus;
	}

	public void setDisplayStatus(String displayStatus) {
		this.displayStatus = displayStatus;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getStoreLogoUrl() {
		return storeLogoUrl;
	}

	public void setStoreLogoUrl(String storeLogoUrl) {
		this.storeLogoUrl = storeLogoUrl;
	}

	public String getStoreAddress() {
		return storeAddress;
	}

	public void setStoreAddress(String storeAddress) {
		this.storeAddress = storeAddress;
	}

	public String getStorePhone() {
		return storePhone;
	}

	public void setStorePhone(String storePhone) {
		this.storePhone = storePhone;
	}

	public String getStoreEmail() {
		return storeEmail;
	}

	public void setStoreEmail(String storeEmail) {
		this.storeEmail = storeEmail;
	}

	public String getStoreDescription() {
		return storeDescription;
	}

	public void setStoreDescription(String storeDescription) {
		this.storeDescription = storeDescription;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceDisplayPrice() {
		return serviceDisplayPrice;
	}

	public void setServiceDisplayPrice(String serviceDisplayPrice) {
		this.serviceDisplayPrice = serviceDisplayPrice;
	}

	public String getStylistsName() {
		return stylistsName;
	}

	public void setStylistsName(String stylistsName) {
		this.stylistsName = stylistsName;
	}

	public String getServiceTime() {
		return serviceTime;
	}

	public void setServiceTime(String serviceTime) {
		this.serviceTime = serviceTime;
	}

	/**
	 * Boolean property getter, named with the is prefix as the bean convention expects.
	 */
	public boolean isSupportChangeTime() {
		return supportChangeTime;
	}

	public void setSupportChangeTime(boolean supportChangeTime) {
		this.supportChangeTime = supportChangeTime;
	}

	public int getPaidType() {
		return paidType;
	}

	public void setPaidType(int paidType) {
		this.paidType = paidType;
	}

	public String getPaidInfo() {
		return paidInfo;
	}

	public void setPaidInfo(String paidInfo) {
		this.paidInfo = paidInfo;
	}
	
	
}
