/*
 * Reads the JSON reply to a deal order submission into a DealsSubmitVO. parseAll runs basicParse
 * and then parseObject on one new object and returns that object. Each amount arrives twice, as a
 * double and as a display string, and both are copied as given with nothing recomputed here.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

public class DealsSubmitVO extends SubmitVO {
    private double subTotal;
    private String displaySubTotal;
    private double tax;
    private String displayTax;
    private String displayTotal;
    /**
     * source and errorType are stored as the raw ints from the reply; this class gives them no
     * meaning.
     */
    private int source;
    private int errorType;

    /**
     * No success check guards parseObject, so all nine keys are read even from an error reply.
     * Keys that are absent get whatever getStringValue, getDoubleValue and getIntValue return for
     * them.
     */
    public static DealsSubmitVO parseAll(Object response) {
        DealsSubmitVO results = new DealsSubmitVO();

        JSONObject jObj = (JSONObject) response;
        basicParse(results, jObj);
        parseObject(results, jObj);
        return results;
    }

    private static void parseObject(DealsSubmitVO cards, JSONObject jObj) {
        // orderId and payment are not declared in this class and have no getters here; they are
        // inherited fields set on the same object.
        cards.orderId = getStringValue("orderId", jObj);
        cards.subTotal = getDoubleValue("subTotal", jObj);
        cards.displaySubTotal = getStringValue("displaySubTotal", jObj);
        cards.tax = getDoubleValue("tax", jObj);
        cards.displayTax = getStringValue("displayTax", jObj);
        cards.displayTotal = getStringValue("displayTotal", jObj);
        cards.payment = getDoubleValue("payment", jObj);
        cards.source = getIntValue("source", jObj);
        cards.errorType = getIntValue("errorType", jObj);

    }

    public double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    public String getDisplaySubTotal() {
        return displaySubTotal;
    }

    public void setDisplaySubTotal(String displaySubTotal) {
        this.displaySubTotal = displaySubTotal;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public String getDisplayTax() {
        return displayTax;
    }

    public void setDisplayTax(String displayTax) {
        this.displayTax = displayTax;
    }

    public String getDisplayTotal() {
        return displayTotal;
    }

    public void setDisplayTotal(String displayTotal) {
        this.displayTotal = displayTotal;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }
}
