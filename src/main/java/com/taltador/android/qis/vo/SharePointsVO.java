/*
 * Reads the new point balance from the top-level "points" key after basicParse fills the envelope.
 * A missing or non-numeric balance reads as 0, so isSuccess tells a failed reply from a real zero.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * The user's point balance after points were added for sharing the app.
 */
public class SharePointsVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_POINTS = "points";

    private int points;

    public static SharePointsVO parseSharePoints(Object result) {
        JSONObject jObj = (JSONObject) result;
        SharePointsVO vo = new SharePointsVO();
        basicParse(vo, jObj);
        parseObject(vo, jObj);
        return vo;
    }

    private static void parseObject(SharePointsVO vo, JSONObject jObj) {
        vo.points = getIntValue(KEY_POINTS, jObj);
    }

    public int getPoints() {
        return points;
    }
}
