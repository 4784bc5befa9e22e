/*
 * Reads a store's opening time ranges from a json-smart array. parseAll makes one instance per
 * element, and parseObject fills its two text fields.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * One opening time range of a store's day, as display text.
 */
public class WorkFromToVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_WORKING_FROM = "workingFrom";
    private static final String KEY_WORKING_TO = "workingTo";

    private String workingFrom;
    private String workingTo;

    /**
     * A null array gives an empty list.
     */
    public static List<WorkFromToVO> parseAll(JSONArray jArray) {
        // The list keeps the array's order.
        List<WorkFromToVO> results = new ArrayList<WorkFromToVO>();
        if (jArray != null) {
            for (int i = 0; i < jArray.size(); i++) {
                WorkFromToVO vo = new WorkFromToVO();
                // Each element must be a JSON object, or the cast throws and the whole parse ends.
                parseObject(vo, (JSONObject) jArray.get(i));
                results.add(vo);
            }
        }
        return results;
    }

    private static void parseObject(WorkFromToVO vo, JSONObject jObj) {
        // The times stay as display text; nothing here parses them or checks that from comes
        // before to.
        vo.workingFrom = getStringValue(KEY_WORKING_FROM, jObj);
        vo.workingTo = getStringValue(KEY_WORKING_TO, jObj);
    }

    public String getWorkingFrom() {
        return workingFrom;
    }

    public String getWorkingTo() {
        return workingTo;
    }
}
