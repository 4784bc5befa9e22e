/*
 * Reads rewards from a reply in two shapes. parseAll builds one reward for each element of the
 * "results" array. parseDetail reads a single reward from the top level and also fills the
 * envelope. Both share parseObject, which maps each key to its field, so a missing key leaves a
 * string null and an int 0. Only the detail form can answer isSuccess, because list items never
 * pass through basicParse.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * A reward that points buy. type 1 is a coupon (relatedId is that coupon's id), type 2 is
 * merchandise sent to a delivery address.
 */
public class RewardVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_REWARD_ID = "rewardId";
    private static final String KEY_TYPE = "type";
    private static final String KEY_REWARD_NAME = "rewardName";
    private static final String KEY_LOGO_URL = "logoUrl";
    private static final String KEY_POINTS = "points";
    private static final String KEY_DISCOUNT_INFO = "discountInfo";
    private static final String KEY_VALID_BEGIN_DATE = "validBeginDate";
    private static final String KEY_VALID_END_DATE = "validEndDate";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_FINE_PRINT = "finePrint";
    private static final String KEY_DISCLAIMER = "disclaimer";
    private static final String KEY_RELATED_ID = "relatedId";

    private String rewardId;
    /**
     * 1 and 2 are the kinds the class comment names; any other number, including 0 from a missing
     * key, matches neither.
     */
    private int type;
    private String rewardName;
    private String logoUrl;
    /**
     * Point price, read through getIntValue, so it is truncated to a whole number and is 0 when
     * missing.
     */
    private int points;
    private String discountInfo;
    /**
     * Both dates keep the text the server sent; nothing here parses or compares them.
     */
    private String validBeginDate;
    private String validEndDate;
    private String description;
    private String finePrint;
    private String disclaimer;
    /**
     * Holds the coupon's id for type 1 rewards.
     */
    private String relatedId;

    /**
     * Catalogue rows come from the "results" array.
     */
    public static List<RewardVO> parseAll(Response response) {
        List<RewardVO> results = new ArrayList<RewardVO>();
        JSONArray jArray = response.getResultBody();
        for (int i = 0; i < jArray.size(); i++) {
            // List items skip basicParse, so their envelope fields stay at their defaults.
            RewardVO vo = new RewardVO();
            parseObject(vo, (JSONObject) jArray.get(i));
            results.add(vo);
        }
        return results;
    }

    /**
     * One reward, read from the top level of the reply.
     */
    public static RewardVO parseDetail(Object result) {
        JSONObject jObj = (JSONObject) result;
        RewardVO vo = new RewardVO();
        // The envelope is parsed too, so callers can check isSuccess and respDesc of this reply
        // before using the reward.
        basicParse(vo, jObj);
        parseObject(vo, jObj);
        return vo;
    }

    private static void parseObject(RewardVO vo, JSONObject jObj) {
        vo.rewardId = getStringValue(KEY_REWARD_ID, jObj);
        vo.type = getIntValue(KEY_TYPE, jObj);
        vo.rewardName = getStringValue(KEY_REWARD_NAME, jObj);
        vo.logoUrl = getStringValue(KEY_LOGO_URL, jObj);
        vo.points = getIntValue(KEY_POINTS, jObj);
        vo.discountInfo = getStringValue(KEY_DISCOUNT_INFO, jObj);
        vo.validBeginDate = getStringValue(KEY_VALID_BEGIN_DATE, jObj);
        vo.validEndDate = getStringValue(KEY_VALID_END_DATE, jObj);
        vo.description = getStringValue(KEY_DESCRIPTION, jObj);
        vo.finePrint = getStringValue(KEY_FINE_PRINT, jObj);
        vo.disclaimer = getStringValue(KEY_DISCLAIMER, jObj);
        vo.relatedId = getStringValue(KEY_RELATED_ID, jObj);
    }

    public String getRewardId() {
        return rewardId;
    }

    public int getType() {
        return type;
    }

    public String getRewardName() {
        return rewardName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public int getPoints() {
        return points;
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

    public String getDescription() {
        return description;
    }

    public String getFinePrint() {
        return finePrint;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public String getRelatedId() {
        return relatedId;
    }
}
