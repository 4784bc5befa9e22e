package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * A checked promotion code: the code, its discount text and the promotion id (digits, sent back
 * as a number when the order is placed).
 */
public class PromoCodeVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_CODE = "code";
    private static final String KEY_DISCOUNT = "discount";
    private static final String KEY_PROMOTION_ID = "promotionId";

    private String code;
    private String discount;
    private String promotionId;

    public static PromoCodeVO parseAll(Object result) {
        JSONObject jObj = (JSONObject) result;
        PromoCodeVO vo = new PromoCodeVO();
        basicParse(vo, jObj);
        parseObject(vo, jObj);
        return vo;
    }

    private static void parseObject(PromoCodeVO vo, JSONObject jObj) {
        vo.code = getStringValue(KEY_CODE, jObj);
        vo.discount = getStringValue(KEY_DISCOUNT, jObj);
        vo.promotionId = getStringValue(KEY_PROMOTION_ID, jObj);
    }

    public String getCode() {
        return code;
    }

    public String getDiscount() {
        return discount;
    }

    public String getPromotionId() {
        return promotionId;
    }
}
