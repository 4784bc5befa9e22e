package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * One line of the user's reward point history (received or used), shown as "prefix points
 * suffix" with its time, as a line of the loyalty point log. The lines come as the "results"
 * array of the reply.
 */
public class RewardLogVO extends CardLogVO {
    private static final long serialVersionUID = 1L;

    public static List<RewardLogVO> parseAll(Response response) {
        List<RewardLogVO> results = new ArrayList<RewardLogVO>();
        JSONArray jArray = response.getResultBody();
        for (int i = 0; i < jArray.size(); i++) {
            RewardLogVO vo = new RewardLogVO();
            parseObject(vo, (JSONObject) jArray.get(i));
            results.add(vo);
        }
        return results;
    }
}
