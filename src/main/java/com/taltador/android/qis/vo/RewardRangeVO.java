/*
 * Turns the "results" array of a reply into reward point ranges, one per element, each with a
 * label and an integer minimum and maximum. The list parser never calls basicParse on the items,
 * so their envelope fields stay unset.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * One point range of the rewards filter, with its label and bounds.
 */
public class RewardRangeVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_NAME = "name";
    private static final String KEY_MIN_VALUE = "minValue";
    private static final String KEY_MAX_VALUE = "maxValue";

    private String name;
    private int minValue;
    private int maxValue;

    public static List<RewardRangeVO> parseAll(Response response) {
        List<RewardRangeVO> results = new ArrayList<RewardRangeVO>();
        JSONArray jArray = response.getResultBody();
        for (int i = 0; i < jArray.size(); i++) {
            RewardRangeVO vo = new RewardRangeVO();
            parseObject(vo, (JSONObject) jArray.get(i));
            results.add(vo);
        }
        return results;
    }

    private static void parseObject(RewardRangeVO vo, JSONObject jObj) {
        vo.name = getStringValue(KEY_NAME, jObj);
        // Bounds go through getIntValue, so a missing or non-numeric bound becomes 0 and a
        // fractional one is truncated, for example 99.5 to 99.
        vo.minValue = getIntValue(KEY_MIN_VALUE, jObj);
        vo.maxValue = getIntValue(KEY_MAX_VALUE, jObj);
    }

    public String getName() {
        return name;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }
}
