/*
 * Turns an order's loyalty choice array into value objects, one per element, each pairing a point
 * count with its display dollar amount. A caller passes the bare JSONArray, not the reply.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * One loyalty choice of an order: a number of points and the dollar amount they take off.
 */
public class LoyaltyRewadrListVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_PTS = "pts";
    private static final String KEY_DISPLAY_DOLLAR_AMOUNT = "displayDollarAmount";

    /**
     * pts is the only field with a setter, so it is the one value callers can change after
     * parsing. displayDollarAmount is not recomputed when pts changes.
     */
    private int pts;
    private String displayDollarAmount;

    /**
     * A null array gives an empty list.
     */
    public static List<LoyaltyRewadrListVO> parseList(JSONArray jArray) {
        List<LoyaltyRewadrListVO> results = new ArrayList<LoyaltyRewadrListVO>();
        if (jArray != null) {
            for (int i = 0; i < jArray.size(); i++) {
                LoyaltyRewadrListVO vo = new LoyaltyRewadrListVO();
                // Elements keep their array order. A null array is handled above, but a non-object
                // element throws ClassCastException.
                parseObject(vo, (JSONObject) jArray.get(i));
                results.add(vo);
            }
        }
        return results;
    }

    private static void parseObject(LoyaltyRewadrListVO vo, JSONObject jObj) {
        vo.pts = getIntValue(KEY_PTS, jObj);
        vo.displayDollarAmount = getStringValue(KEY_DISPLAY_DOLLAR_AMOUNT, jObj);
    }

    public int getPts() {
        return pts;
    }

    public void setPts(int pts) {
        this.pts = pts;
    }

    public String getDisplayDollarAmount() {
        return displayDollarAmount;
    }
}
