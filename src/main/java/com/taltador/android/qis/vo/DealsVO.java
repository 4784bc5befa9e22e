/*
 * Builds DealsVO objects from JSON at two levels of detail. parseMyDealsAll walks the result body
 * of an already parsed Response and builds one summary DealsVO per element through parse.
 * parseDetail builds the same summary through fillIt and then adds the services found under the
 * "services" key. The nested DealsServiceVO follows the same parse-and-fillIt pattern for each
 * service entry.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class DealsVO extends Response {
    /**
     * Every string field starts as "", so any field that fillIt leaves untouched reads as an empty
     * string rather than null; quantity starts at 0.
     */
    private String orderId = "";
    private String orderNum = "";
    private String displaySubTotal = "";
    private String displayTax = "";
    private String displayPayment = "";
    private String displayTip = "";
    private String displayDiscount = "";
    private String cardNum = "";
    private String fullName = "";
    private String packageName = "";
    private String displayPackagePrice = "";
    private int quantity;
    private String displayDate = "";
    private String displayTotalPrice = "";
    private String name = "";
    private String packageId = "";
    private String displayTime = "";
    private String displayPrice = "";
    /**
     * Only parseDetail assigns this list, so an object built by parse or parseMyDealsAll returns
     * null from getServicesList unless setServicesList is called.
     */
    private List<DealsServiceVO> servicesList;

    /**
     * Makes one entry per result-body element, in array order. Three order objects give three
     * DealsVO in the same order, and an empty array gives an empty list. Each element must be a
     * JSONObject, or parse throws ClassCastException to the caller.
     */
    public static List<DealsVO> parseMyDealsAll(Response response) {
        List<DealsVO> list = new ArrayList<>();
        JSONArray jArray = response.getResultBody();
        for (int i = 0; i < jArray.size(); i++) {
            list.add(parse(jArray.get(i)));
        }
        return list;
    }

    public static DealsVO parse(Object obj) {
        DealsVO deals = new DealsVO();
        JSONObject jObj = (JSONObject) obj;
        fillIt(deals, jObj);
        return deals;
    }

    /**
     * Differs from parse only in the services step. The same JSONObject feeds both fillIt and the
     * service lookup, so the "services" array must sit on the order object itself.
     */
    public static DealsVO parseDetail(Object obj) {
        DealsVO deals = new DealsVO();
        JSONObject jObj = (JSONObject) obj;
        fillIt(deals, jObj);
        deals.servicesList = DealsServiceVO.parseDealsServiceAll(jObj);
        return deals;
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

    public String getCardNum() {
        return cardNum;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDisplayPackagePrice() {
        return displayPackagePrice;
    }

    public void setDisplayPackagePrice(String displayPackagePrice) {
        this.displayPackagePrice = displayPackagePrice;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getDisplayDate() {
        return displayDate;
    }

    public void setDisplayDate(String displayDate) {
        this.displayDate = displayDate;
    }

    public String getDisplayTotalPrice() {
        return displayTotalPrice;
    }

    public void setDisplayTotalPrice(String displayTotalPrice) {
        this.displayTotalPrice = displayTotalPrice;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayPrice() {
        return displayPrice;
    }

    public void setDisplayPrice(String displayPrice) {
        this.displayPrice = displayPrice;
    }

    public List<DealsServiceVO> getServicesList() {
        return servicesList;
    }

    public void setServicesList(List<DealsServiceVO> servicesList) {
        this.servicesList = servicesList;
    }

    public String getDisplayTime() {
        return displayTime;
    }

    public void setDisplayTime(String displayTime) {
        this.displayTime = displayTime;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    /**
     * One service within a deal order. quantity and used are ints that start at 0 and are filled
     * by fillIt, and name defaults to "" like the outer fields.
     */
    public static class DealsServiceVO extends Response {
        private int quantity;
        private int used;
        private String name = "";

        /**
         * Expects a JSONObject holding a "services" array and turns each element into one
         * DealsServiceVO, in array order. Nothing here catches a failed cast, so it reaches the
         * caller of parseDetail.
         */
        public static List<DealsServiceVO> parseDealsServiceAll(Object obj) {
            JSONObject jobj = (JSONObject) obj;
            List<DealsServiceVO> list = new ArrayList<>();
            JSONArray jArray = (JSONArray) jobj.get("services");
            for (int i = 0; i < jArray.size(); i++) {
                list.add(parse(jArray.get(i)));
            }
            return list;
        }

        public static DealsServiceVO parse(Object obj) {
            DealsServiceVO deals = new DealsServiceVO();
            JSONObject jObj = (JSONObject) obj;
            fillIt(deals, jObj);
            return deals;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public int getUsed() {
            return used;
        }

        public void setUsed(int used) {
            this.used = used;
        }

    }
}
