package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * The user's loyalty stamp card: points collected, the tip text, and how many points one stamp
 * and the whole card hold. All values sit at the top level of the reply.
 */
public class CardDetailVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_POINT = "point";
    private static final String KEY_TIP = "tip";
    private static final String KEY_PER_CARD_POINT = "perCardPoint";
    private static final String KEY_MAX_CARD_POINT = "maxCardPoint";

    private int point;
    private String tip;
    private int perCardPoint;
    private int maxCardPoint;

    public static CardDetailVO parseVO(Object result) {
        JSONObject jObj = (JSONObject) result;
        CardDetailVO vo = new CardDetailVO();
        basicParse(vo, jObj);
        parseObject(vo, jObj);
        return vo;
    }

    private static void parseObject(CardDetailVO vo, JSONObject jObj) {
        vo.point = getIntValue(KEY_POINT, jObj);
        vo.tip = getStringValue(KEY_TIP, jObj);
        vo.perCardPoint = getIntValue(KEY_PER_CARD_POINT, jObj);
        vo.maxCardPoint = getIntValue(KEY_MAX_CARD_POINT, jObj);
    }

    public int getPoint() {
        return point;
    }

    public String getTip() {
        return tip;
    }

    public int getPerCardPoint() {
        return perCardPoint;
    }

    public int getMaxCardPoint() {
        return maxCardPoint;
    }
}
