/*
 * Turns the deals-list reply into a list of small value objects, one per element of the reply's
 * result array, each holding a package id, a name and a display price.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * One deal package of the deals list: its id, name and display price. A reply without results
 * gives an empty list.
 */
public class DealsItemVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_PACKAGE_ID = "packageId";
    private static final String KEY_NAME = "name";
    private static final String KEY_DISPLAY_PRICE = "displayPrice";

    private String packageId;
    private String name;
    /**
     * The price stays a display String, so this class does no arithmetic on it.
     */
    private String displayPrice;

    public static List<DealsItemVO> parseAll(Response response) {
        // Rows keep the array's order. basicParse is not called, so rows carry no reply status of
        // their own.
        List<DealsItemVO> results = new ArrayList<DealsItemVO>();
        JSONArray jArray = response.getResultBody();
        for (int i = 0; i < jArray.size(); i++) {
            DealsItemVO vo = new DealsItemVO();
            parseObject(vo, (JSONObject) jArray.get(i));
            results.add(vo);
        }
        return results;
    }

    private static void parseObject(DealsItemVO vo, JSONObject jObj) {
        vo.packageId = getStringValue(KEY_PACKAGE_ID, jObj);
        vo.name = getStringValue(KEY_NAME, jObj);
        vo.displayPrice = getStringValue(KEY_DISPLAY_PRICE, jObj);
    }

    public String getPackageId() {
        return packageId;
    }

    public String getName() {
        return name;
    }

    public String getDisplayPrice() {
        return displayPrice;
    }
}
