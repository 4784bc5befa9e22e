package com.taltador.android.qis.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row of the survey ("questionList"): type 1 is a choice question with its answers in
 * "list", type 2 a question answered with free text. The screen adds rows of type 3 (tip) and 4
 * (submit button) itself. editTextContent holds the text the user typed.
 */
public class SurveyQuestionVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String KEY_QUESTION_ID = "questionId";
    private static final String KEY_TYPE = "type";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_LIST = "list";

    private static final int TYPE_SELECT = 1;
    private static final int TYPE_DESCRIPTE = 2;

    private String questionId;
    private int type;
    private String description;
    private List<SurveyAnswerVO> list = new ArrayList<SurveyAnswerVO>();
    private String editTextContent;

    /**
     * A null array gives an empty list.
     */
    public static List<SurveyQuestionVO> parseList(JSONArray jArray) {
        List<SurveyQuestionVO> results = new ArrayList<SurveyQuestionVO>();
        if (jArray != null) {
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.optJSONObject(i);
                if (jObj == null) {
                    continue;
                }
                SurveyQuestionVO vo = new SurveyQuestionVO();
                vo.questionId = jObj.optString(KEY_QUESTION_ID);
                vo.type = jObj.optInt(KEY_TYPE);
                vo.description = jObj.optString(KEY_DESCRIPTION);
                vo.list = SurveyAnswerVO.parseList(jObj.optJSONArray(KEY_LIST));
                results.add(vo);
            }
        }
        return results;
    }

    public boolean isSelect() {
        return type == TYPE_SELECT;
    }

    public boolean isDescripte() {
        return type == TYPE_DESCRIPTE;
    }

    public String getQuestionId() {
        return questionId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public List<SurveyAnswerVO> getList() {
        return list;
    }

    public String getEditTextContent() {
        return editTextContent;
    }

    public void setEditTextContent(String editTextContent) {
        this.editTextContent = editTextContent;
    }
}
