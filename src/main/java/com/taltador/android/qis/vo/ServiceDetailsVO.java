/*
 * Reads one store service from the top level of a reply, together with the envelope, so the caller
 * can check isSuccess before showing it. Prices and duration stay as the display strings the
 * server sent, and nothing here does arithmetic on them.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * One service of a store. An empty discountPrice means the service has no discount.
 */
public class ServiceDetailsVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_STORE_ID = "storeId";
    private static final String KEY_NAME = "name";
    private static final String KEY_LOGO_URL = "logoUrl";
    private static final String KEY_DISPLAY_PRICE = "displayPrice";
    private static final String KEY_DISCOUNT_PRICE = "discountPrice";
    private static final String KEY_DISPLAY_DURATION = "displayDuration";
    private static final String KEY_DESCRIPTION = "description";

    /**
     * Kept as text even when the server sends a number, because getStringValue uses toString.
     */
    private String storeId;
    private String name;
    private String logoUrl;
    private String displayPrice;
    private String discountPrice;
    private String displayDuration;
    private String description;

    public static ServiceDetailsVO parseDetail(Object result) {
        JSONObject jObj = (JSONObject) result;
        ServiceDetailsVO vo = new ServiceDetailsVO();
        basicParse(vo, jObj);
        parseObject(vo, jObj);
        return vo;
    }

    private static void parseObject(ServiceDetailsVO vo, JSONObject jObj) {
        vo.storeId = getStringValue(KEY_STORE_ID, jObj);
        vo.name = getStringValue(KEY_NAME, jObj);
        vo.logoUrl = getStringValue(KEY_LOGO_URL, jObj);
        vo.displayPrice = getStringValue(KEY_DISPLAY_PRICE, jObj);
        // This is null when the key is absent, which differs from the empty string the class
        // comment reads as no discount, so a no-discount test has to cover both.
        vo.discountPrice = getStringValue(KEY_DISCOUNT_PRICE, jObj);
        vo.displayDuration = getStringValue(KEY_DISPLAY_DURATION, jObj);
        vo.description = getStringValue(KEY_DESCRIPTION, jObj);
    }

    public String getStoreId() {
        return storeId;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getDisplayPrice() {
        return displayPrice;
    }

    public String getDiscountPrice() {
        return discountPrice;
    }

    public String getDisplayDuration() {
        return displayDuration;
    }

    public String getDescription() {
        return description;
    }
}
