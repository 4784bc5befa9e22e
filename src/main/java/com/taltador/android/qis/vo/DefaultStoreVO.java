/*
 * Reads the user's default store from a single reply object: basicParse fills the fields shared
 * with Response, then parseObject reads the store id, name and address.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * The user's default (home) store. An empty storeId means no store has been chosen yet.
 */
public class DefaultStoreVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_STORE_ID = "storeId";
    private static final String KEY_NAME = "name";
    private static final String KEY_ADDRESS = "address";

    private String storeId;
    private String name;
    private String address;

    public static DefaultStoreVO parseDetail(Object result) {
        // The cast assumes a JSON object. Name and address are read the same way whether or not a
        // store is set.
        JSONObject jObj = (JSONObject) result;
        DefaultStoreVO vo = new DefaultStoreVO();
        basicParse(vo, jObj);
        parseObject(vo, jObj);
        return vo;
    }

    private static void parseObject(DefaultStoreVO vo, JSONObject jObj) {
        vo.storeId = getStringValue(KEY_STORE_ID, jObj);
        vo.name = getStringValue(KEY_NAME, jObj);
        vo.address = getStringValue(KEY_ADDRESS, jObj);
    }

    public String getStoreId() {
        return storeId;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
