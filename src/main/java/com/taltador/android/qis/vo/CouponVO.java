/*
 * Turns coupon JSON from the server into value objects that offer only getters once parsed.
 * parseAll builds one object per element of the reply's result array. parseDetail reads a single
 * object from the top level of the reply, and it first lets basicParse fill the fields shared with
 * Response. Both paths end in the same parseObject, so a list row and a detail reply fill the same
 * twelve fields from the same keys.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * A coupon of the brand, or one the user saved (then favoriteId names the saved copy). Detail
 * replies add the three text tabs and the captions of the save and redeem buttons (empty: the
 * screen's own captions).
 */
public class CouponVO extends Response {
    private static final long serialVersionUID = 1L;
    /**
     * The KEY_ constants are the JSON field names the server sends; changing one changes which
     * reply field fills the matching member.
     */
    private static final String KEY_COUPON_ID = "couponId";
    private static final String KEY_FAVORITE_ID = "favoriteId";
    private static final String KEY_NAME = "name";
    private static final String KEY_DISCOUNT_INFO = "discountInfo";
    private static final String KEY_VALID_BEGIN_DATE = "validBeginDate";
    private static final String KEY_VALID_END_DATE = "validEndDate";
    private static final String KEY_LOGO_URL = "logoUrl";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_FINE_PRINT = "finePrint";
    private static final String KEY_DISCLAIMER = "disclaimer";
    private static final String KEY_SAVE_BTN_DESC = "saveBtnDesc";
    private static final String KEY_REDEEM_BTN_DESC = "redeemBtnDesc";

    private String couponId;
    private String favoriteId;
    private String name;
    private String discountInfo;
    private String validBeginDate;
    private String validEndDate;
    private String logoUrl;
    private String description;
    private String finePrint;
    private String disclaimer;
    private String saveBtnDesc;
    private String redeemBtnDesc;

    /**
     * List rows come from the "results" array; a saved coupon also carries its favoriteId.
     */
    public static List<CouponVO> parseAll(Response response) {
        // List rows skip basicParse, so each row holds only coupon fields, and the reply status
        // stays on the Response passed in. Rows keep the order of the array. Each element is cast
        // to JSONObject, so an element of another type ends the parse with a ClassCastException.
        List<CouponVO> results = new ArrayList<CouponVO>();
        JSONArray jArray = response.getResultBody();
        for (int i = 0; i < jArray.size(); i++) {
            CouponVO vo = new CouponVO();
            parseObject(vo, (JSONObject) jArray.get(i));
            results.add(vo);
        }
        return results;
    }

    /**
     * One coupon, read from the top level of the reply.
     */
    public static CouponVO parseDetail(Object result) {
        // The cast assumes the reply is a JSON object. basicParse runs before parseObject, so the
        // shared Response fields are set before the coupon fields.
        JSONObject jObj = (JSONObject) result;
        CouponVO vo = new CouponVO();
        basicParse(vo, jObj);
        parseObject(vo, jObj);
        return vo;
    }

    private static void parseObject(CouponVO vo, JSONObject jObj) {
        // Every key is read on every call, whichever path calls it, so list rows also carry
        // whatever the row holds under the tab and caption keys. A key the reply lacks gets
        // whatever getStringValue yields for a missing key.
        vo.couponId = getStringValue(KEY_COUPON_ID, jObj);
        vo.favoriteId = getStringValue(KEY_FAVORITE_ID, jObj);
        vo.name = getStringValue(KEY_NAME, jObj);
        vo.discountInfo = getStringValue(KEY_DISCOUNT_INFO, jObj);
        vo.validBeginDate = getStringValue(KEY_VALID_BEGIN_DATE, jObj);
        vo.validEndDate = getStringValue(KEY_VALID_END_DATE, jObj);
        vo.logoUrl = getStringValue(KEY_LOGO_URL, jObj);
        vo.description = getStringValue(KEY_DESCRIPTION, jObj);
        vo.finePrint = getStringValue(KEY_FINE_PRINT, jObj);
        vo.disclaimer = getStringValue(KEY_DISCLAIMER, jObj);
        vo.saveBtnDesc = getStringValue(KEY_SAVE_BTN_DESC, jObj);
        vo.redeemBtnDesc = getStringValue(KEY_REDEEM_BTN_DESC, jObj);
    }

    public String getCouponId() {
        return couponId;
    }

    public String getFavoriteId() {
        return favoriteId;
    }

    public String getName() {
        return name;
    }

    public String getDiscountInfo() {
        return discountInfo;
    }

    public String getValidBeginDate() {
        return validBeginDate;
    }

    public String getValidEndDate() {
        return validEndDate;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getFinePrint() {
        return finePrint;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public String getSaveBtnDesc() {
        return saveBtnDesc;
    }

    public String getRedeemBtnDesc() {
        return redeemBtnDesc;
    }
}
