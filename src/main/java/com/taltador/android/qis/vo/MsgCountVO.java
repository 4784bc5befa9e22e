/*
 * Reads the two badge counts from one reply object, with basicParse first filling the fields
 * shared with Response.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * Counts of unread news and new coupons for this device, shown as badges.
 */
public class MsgCountVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_NEWS_NUM = "newsNum";
    private static final String KEY_COUPON_NUM = "couponNum";

    private int newsNum;
    private int couponNum;

    public static MsgCountVO parseAll(Object result) {
        JSONObject jObj = (JSONObject) result;
        MsgCountVO vo = new MsgCountVO();
        basicParse(vo, jObj);
        parseObject(vo, jObj);
        return vo;
    }

    private static void parseObject(MsgCountVO vo, JSONObject jObj) {
        // Both counts are ints read by getIntValue; what a missing key yields depends on that
        // helper.
        vo.newsNum = getIntValue(KEY_NEWS_NUM, jObj);
        vo.couponNum = getIntValue(KEY_COUPON_NUM, jObj);
    }

    public int getNewsNum() {
        return newsNum;
    }

    public int getCouponNum() {
        return couponNum;
    }
}
