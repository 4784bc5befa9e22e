/*
 * Reads the user's payment-gateway profile from a single reply object into a value object with
 * getters only. parseAll runs basicParse for the fields shared with Response and then parseObject
 * for the gateway fields. One object therefore holds the settings of both gateways named below,
 * and callers read whichever set they need.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * The user's payment profile at the brand's gateway. Authorize.Net: the customer profile id and
 * the gateway login, key and url (each Base64 of DES text, as brand settings are). ProPay: payer
 * and biller accounts, the authentication token, the merchant profile and the gateway url.
 */
public class CustomerProfileVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_CUSTOMER_PROFILE_ID = "customerProfileId";
    private static final String KEY_AUTHORIZE_LOGIN_ID = "authorizeLoginId";
    private static final String KEY_AUTHORIZE_KEY = "authorizeKey";
    private static final String KEY_AUTHORIZE_URL = "authorizeUrl";
    private static final String KEY_PAYER_ACCOUNT_ID = "payerAccountId";
    private static final String KEY_BILLER_ACCOUNT_ID = "billerAccountId";
    private static final String KEY_AUTHENTICATION_TOKEN = "authenticationToken";
    private static final String KEY_MERCHANT_PROFILE_ID = "merchantProfileId";
    private static final String KEY_PRO_PAY_URL = "proPayUrl";

    private String customerProfileId;
    private String authorizeLoginId;
    private String authorizeKey;
    private String authorizeUrl;
    private String payerAccountId;
    private String billerAccountId;
    private String authenticationToken;
    /**
     * This is the only numeric field. It is read with getIntValue, so it is an int, while the
     * other gateway values are Strings.
     */
    private int merchantProfileId;
    private String proPayUrl;

    public static CustomerProfileVO parseAll(Object result) {
        // The cast assumes the reply is a JSON object; a reply of another type throws
        // ClassCastException before any field is parsed.
        JSONObject jObj = (JSONObject) result;
        CustomerProfileVO vo = new CustomerProfileVO();
        basicParse(vo, jObj);
        parseObject(vo, jObj);
        return vo;
    }

    private static void parseObject(CustomerProfileVO vo, JSONObject jObj) {
        // Fields of both gateways are read on every call. The values for the gateway a brand does
        // not use are simply whatever the reply holds under those keys.
        vo.customerProfileId = getStringValue(KEY_CUSTOMER_PROFILE_ID, jObj);
        vo.authorizeLoginId = getStringValue(KEY_AUTHORIZE_LOGIN_ID, jObj);
        // The login, key and url are stored in the form the reply sends; nothing in this class
        // decodes them.
        vo.authorizeKey = getStringValue(KEY_AUTHORIZE_KEY, jObj);
        vo.authorizeUrl = getStringValue(KEY_AUTHORIZE_URL, jObj);
        vo.payerAccountId = getStringValue(KEY_PAYER_ACCOUNT_ID, jObj);
        vo.billerAccountId = getStringValue(KEY_BILLER_ACCOUNT_ID, jObj);
        vo.authenticationToken = getStringValue(KEY_AUTHENTICATION_TOKEN, jObj);
        vo.merchantProfileId = getIntValue(KEY_MERCHANT_PROFILE_ID, jObj);
        vo.proPayUrl = getStringValue(KEY_PRO_PAY_URL, jObj);
    }

    public String getCustomerProfileId() {
        return customerProfileId;
    }

    public String getAuthorizeLoginId() {
        return authorizeLoginId;
    }

    public String getAuthorizeKey() {
        return authorizeKey;
    }

    public String getAuthorizeUrl() {
        return authorizeUrl;
    }

    public String getPayerAccountId() {
        return payerAccountId;
    }

    public String getBillerAccountId() {
        return billerAccountId;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public int getMerchantProfileId() {
        return merchantProfileId;
    }

    public String getProPayUrl() {
        return proPayUrl;
    }
}
