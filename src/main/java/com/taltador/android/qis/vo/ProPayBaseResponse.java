package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * A reply of the ProPay gateway. It has no respCode envelope: success is
 * RequestResult.ResultValue "SUCCESS", and RequestResult.ResultMessage says why a call failed.
 * Other top-level values (for example "Transaction") are read with getParam.
 */
public class ProPayBaseResponse extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_REQUEST_RESULT = "RequestResult";
    private static final String KEY_RESULT_VALUE = "ResultValue";
    private static final String KEY_RESULT_MESSAGE = "ResultMessage";
    private static final String RESULT_SUCCESS = "SUCCESS";

    private String resultValue;
    private String resultMessage;

    public static ProPayBaseResponse parse(Object result) {
        JSONObject jObj = (JSONObject) result;
        ProPayBaseResponse vo = new ProPayBaseResponse();
        basicParse(vo, jObj);
        Object rr = jObj == null ? null : jObj.get(KEY_REQUEST_RESULT);
        if (rr instanceof JSONObject) {
            JSONObject requestResult = (JSONObject) rr;
            vo.resultValue = getStringValue(KEY_RESULT_VALUE, requestResult);
            vo.resultMessage = getStringValue(KEY_RESULT_MESSAGE, requestResult);
        }
        return vo;
    }

    @Override
    public boolean isSuccess() {
        return RESULT_SUCCESS.equalsIgnoreCase(resultValue);
    }

    public String getResultMessage() {
        return resultMessage;
    }
}
