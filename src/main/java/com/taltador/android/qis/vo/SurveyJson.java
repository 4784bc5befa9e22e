package com.taltador.android.qis.vo;

import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

/**
 * One answer the survey sends: {"questionId": ..., "value": ...} inside the "results" array of
 * resultJson. It writes itself, so json-smart needs no bean access.
 */
public class SurveyJson implements JSONAware {
    private static final String KEY_QUESTION_ID = "questionId";
    private static final String KEY_VALUE = "value";

    private final String questionId;
    private final String value;

    public SurveyJson(String questionId, String value) {
        this.questionId = questionId;
        this.value = value;
    }

    @Override
    public String toJSONString() {
        JSONObject jObj = new JSONObject();
        jObj.put(KEY_QUESTION_ID, questionId);
        jObj.put(KEY_VALUE, value);
        return jObj.toJSONString();
    }
}
