/*
 * Reads the survey's age ranges from an org.json array into name and value pairs. parseList builds
 * each instance, and the getters read it back. The class stands on its own as Serializable rather
 * than extending Response.
 */
package com.taltador.android.qis.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One age range the survey offers ("ageRangeList"): the text shown and the value sent back.
 */
public class SurveyAgeVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";

    private String name;
    private String value;

    /**
     * A null array gives an empty list.
     */
    public static List<SurveyAgeVO> parseList(JSONArray jArray) {
        List<SurveyAgeVO> results = new ArrayList<SurveyAgeVO>();
        if (jArray != null) {
            for (int i = 0; i < jArray.length(); i++) {
                // optJSONObject gives null for an element that is not an object, so such elements
                // are skipped and the result can be shorter than the array.
                JSONObject jObj = jArray.optJSONObject(i);
                if (jObj == null) {
                    continue;
                }
                SurveyAgeVO vo = new SurveyAgeVO();
                // optString gives an empty string for a missing key, so parsed items never hold
                // null here.
                vo.name = jObj.optString(KEY_NAME);
                vo.value = jObj.optString(KEY_VALUE);
                results.add(vo);
            }
        }
        return results;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
