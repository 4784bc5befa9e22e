/*
 * Builds the point log from a reply that Response has already parsed: parseList walks the array
 * from getResultBody in order and makes one CardLogVO per element, filling its four strings by
 * fixed keys. The list keeps the server's order, and an empty array gives an empty list.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * One line of the loyalty point log, shown as "prefix points suffix" with its time. The lines
 * come as the "results" array of the reply.
 */
public class CardLogVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_PREFIX_DESCRIPTION = "prefixDescription";
    private static final String KEY_POINTS = "points";
    private static final String KEY_SUFFIX_DESCRIPTION = "suffixDescription";
    private static final String KEY_DISPLAY_TIME = "displayTime";

    private String prefixDescription;
    private String points;
    private String suffixDescription;
    private String displayTime;

    public static List<CardLogVO> parseList(Response response) {
        List<CardLogVO> results = new ArrayList<CardLogVO>();
        JSONArray jArray = response.getResultBody();
        for (int i = 0; i < jArray.size(); i++) {
            CardLogVO vo = new CardLogVO();
            // Every element must be a JSONObject; another type throws ClassCastException and no
            // list is returned.
            parseObject(vo, (JSONObject) jArray.get(i));
            results.add(vo);
        }
        return results;
    }

    /**
     * Unlike AboutVO this skips basicParse, so only the four log fields are set on each line;
     * points is kept as the text the server sent.
     */
    static void parseObject(CardLogVO vo, JSONObject jObj) {
        vo.prefixDescription = getStringValue(KEY_PREFIX_DESCRIPTION, jObj);
        vo.points = getStringValue(KEY_POINTS, jObj);
        vo.suffixDescription = getStringValue(KEY_SUFFIX_DESCRIPTION, jObj);
        vo.displayTime = getStringValue(KEY_DISPLAY_TIME, jObj);
    }

    public String getPrefixDescription() {
        return prefixDescription;
    }

    public String getPoints() {
        return points;
    }

    public String getSuffixDescription() {
        return suffixDescription;
    }

    public String getDisplayTime() {
        return displayTime;
    }
}
