/*
 * Builds one entry per element of the reply's "results" array, each with the network's name, logo
 * address and page address read as strings. The items skip basicParse, so only these three fields
 * are set.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * One social network link of the brand: its name, logo and page address.
 */
public class SocialNetworkVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_NAME = "name";
    private static final String KEY_LOGO_URL = "logoUrl";
    private static final String KEY_URL = "url";

    private String name;
    private String logoUrl;
    private String url;

    public static List<SocialNetworkVO> parseList(Response response) {
        List<SocialNetworkVO> results = new ArrayList<SocialNetworkVO>();
        JSONArray jArray = response.getResultBody();
        for (int i = 0; i < jArray.size(); i++) {
            SocialNetworkVO vo = new SocialNetworkVO();
            // Each element must be a JSON object, or the cast throws ClassCastException; an empty
            // or missing array gives an empty list.
            parseObject(vo, (JSONObject) jArray.get(i));
            results.add(vo);
        }
        return results;
    }

    private static void parseObject(SocialNetworkVO vo, JSONObject jObj) {
        vo.name = getStringValue(KEY_NAME, jObj);
        vo.logoUrl = getStringValue(KEY_LOGO_URL, jObj);
        vo.url = getStringValue(KEY_URL, jObj);
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getUrl() {
        return url;
    }
}
