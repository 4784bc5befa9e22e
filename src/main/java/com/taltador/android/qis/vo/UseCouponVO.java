package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * The reply to saving or redeeming a coupon. A redemption also carries what the redemption
 * screen shows: the code, the store it was redeemed at, when, and the seconds the code stays on
 * screen.
 */
public class UseCouponVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_REDEMPTION_CODE = "redemptionCode";
    private static final String KEY_REDEEMED_AT = "redeemedAt";
    private static final String KEY_REDEEMED_ON = "redeemedOn";
    private static final String KEY_COUNT_DOWN = "countDown";

    private String redemptionCode;
    private String redeemedAt;
    private String redeemedOn;
    private int countDown;

    public static UseCouponVO parseVO(Object result) {
        JSONObject jObj = (JSONObject) result;
        UseCouponVO vo = new UseCouponVO();
        basicParse(vo, jObj);
        parseObject(vo, jObj);
        return vo;
    }

    private static void parseObject(UseCouponVO vo, JSONObject jObj) {
        vo.redemptionCode = getStringValue(KEY_REDEMPTION_CODE, jObj);
        vo.redeemedAt = getStringValue(KEY_REDEEMED_AT, jObj);
        vo.redeemedOn = getStringValue(KEY_REDEEMED_ON, jObj);
        vo.countDown = getIntValue(KEY_COUNT_DOWN, jObj);
    }

    public String getRedemptionCode() {
        return redemptionCode;
    }

    public String getRedeemedAt() {
        return redeemedAt;
    }

    public String getRedeemedOn() {
        return redeemedOn;
    }

    public int getCountDown() {
        return countDown;
    }
}
