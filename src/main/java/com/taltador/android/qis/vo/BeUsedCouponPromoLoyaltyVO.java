/*
 * Reads an order's discount, tax, payment, tip and delivery-fee figures from a JSON response,
 * keeping numeric values alongside ready-to-show strings. parseAll runs the shared base parsing,
 * then parseCoupon copies each value by key from the same JSON object, whether or not the response
 * reports success.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

public class BeUsedCouponPromoLoyaltyVO  extends Response{
	private static final long serialVersionUID = 1L;
	/**
	 * The amounts are doubles. The display strings come from their own keys rather than being
	 * formatted from these numbers, so the two agree only as far as the response makes them agree.
	 */
	private double discount;
	private String displayTax;
	private String displayDiscount;
	private String displayPayment;
	private double payment;
	private String dispalyTip;
	
	private double tax;
	private double deliveryFee;
	private String displayDeliveryFee;
	
	/**
	 * Casts response to JSONObject, so any other type fails with a ClassCastException.
	 */
	public static BeUsedCouponPromoLoyaltyVO parseAll(Object response){
		BeUsedCouponPromoLoyaltyVO results = new BeUsedCouponPromoLoyaltyVO();
		JSONObject jObj = (JSONObject) response;
		basicParse(results, jObj);
		parseCoupon(results,jObj);
		return results;
	}
	
	private static void parseCoupon(BeUsedCouponPromoLoyaltyVO cards,JSONObject jObj){
		cards.displayTax = getStringValue("displayTax",jObj);
		cards.displayDiscount = getStringValue("displayDiscount",jObj);
		cards.displayPayment = getStringValue("displayPayment",jObj);
		cards.payment = getDoubleValue("payment",jObj);
		cards.discount = getDoubleValue("discount",jObj);
		// The key literal is spelled dispalyTip, like the field; it must stay exactly as written
		// for the value to be found. The tip is read only as text, with no numeric counterpart.
		cards.dispalyTip = getStringValue("dispalyTip",jObj);
		cards.tax = getDoubleValue("tax",jObj);
		cards.deliveryFee = getDoubleValue("deliveryFee",jObj);
		cards.displayDeliveryFee = getStringValue("displayDeliveryFee",jObj);
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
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

	public String getDisplayDiscount() {
		return displayDiscount;
	}

	public void setDisplayDiscount(String displayDiscount) {
		this.displayDiscount = displayDiscount;
	}

	public double getPayment() {
		return payment;
	}

	public void setPayment(double payment) {
		this.payment = payment;
	}

	public String getDispalyTip() {
		return dispalyTip;
	}

	public void setDispalyTip(String dispalyTip) {
		this.dispalyTip = dispalyTip;
	}

	public double getTax() {
		return tax;
	}

	public void setTax(double tax) {
		this.tax = tax;
	}

	public double getDeliveryFee() {
		return deliveryFee;
	}

	public void setDeliveryFee(double deliveryFee) {
		this.deliveryFee = deliveryFee;
	}

	public String getDisplayDeliveryFee() {
		return displayDeliveryFee;
	}

	public void setDisplayDeliveryFee(String displayDeliveryFee) {
		this.displayDeliveryFee = displayDeliveryFee;
	}
	
}
