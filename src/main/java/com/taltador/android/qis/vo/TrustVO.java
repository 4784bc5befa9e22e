/*
 * Reads the reply that holds the brand's and the store's account credentials. parseVo casts the
 * reply, lets basicParse fill the part every Response shares, then parseObject reads the four
 * keys, and the getters hand the values out.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * TrustCommerce account of the brand (master) and of the store, used to store cards and to
 * charge them. The keys are spelled as the getters.
 */
public class TrustVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_MASTER_CUST_ID = "master_custId";
    private static final String KEY_MASTER_PASSWORD = "master_password";
    private static final String KEY_CUST_ID = "custId";
    private static final String KEY_PASSWORD = "password";

    private String master_custId;
    private String master_password;
    private String custId;
    private String password;

    /**
     * The result must be a json-smart JSONObject, or the cast throws. basicParse runs before
     * parseObject, on the same instance.
     */
    public static TrustVO parseVo(Object result) {
        JSONObject jObj = (JSONObject) result;
        TrustVO vo = new TrustVO();
        basicParse(vo, jObj);
        parseObject(vo, jObj);
        return vo;
    }

    private static void parseObject(TrustVO vo, JSONObject jObj) {
        // The master pair belongs to the brand and the plain pair to the store; each pair is read
        // separately, so one can be present without the other.
        vo.master_custId = getStringValue(KEY_MASTER_CUST_ID, jObj);
        vo.master_password = getStringValue(KEY_MASTER_PASSWORD, jObj);
        vo.custId = getStringValue(KEY_CUST_ID, jObj);
        vo.password = getStringValue(KEY_PASSWORD, jObj);
    }

    public String getMaster_custId() {
        return master_custId;
    }

    public String getMaster_password() {
        return master_password;
    }

    public String getCustId() {
        return custId;
    }

    public String getPassword() {
        return password;
    }
}
