/*
 * Turns the result body of a reply into a list of stylists, one per array element. parseList is
 * the way in: it makes a fresh instance for each element, parseObject fills it key by key through
 * the inherited string helper, and the getters read the values back.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * One stylist of a store's stylist list.
 */
public class StylistVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_STYLISTS_ID = "stylistsId";
    private static final String KEY_NAME = "name";
    private static final String KEY_DISPLAY_POSITION = "displayPosition";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_LOGO_URL = "logoUrl";

    private String stylistsId;
    private String name;
    private String displayPosition;
    private String description;
    private String logoUrl;

    /**
     * The list keeps the array's order, and an empty array gives an empty list.
     */
    public static List<StylistVO> parseList(Response response) {
        List<StylistVO> results = new ArrayList<StylistVO>();
        JSONArray jArray = response.getResultBody();
        for (int i = 0; i < jArray.size(); i++) {
            StylistVO vo = new StylistVO();
            // Each element must be a JSON object; any other element makes the cast throw and ends
            // the whole parse.
            parseObject(vo, (JSONObject) jArray.get(i));
            results.add(vo);
        }
        return results;
    }

    /**
     * This writes straight into the private fields and does not call basicParse, so each list item
     * carries only the five values read here.
     */
    private static void parseObject(StylistVO vo, JSONObject jObj) {
        vo.stylistsId = getStringValue(KEY_STYLISTS_ID, jObj);
        vo.name = getStringValue(KEY_NAME, jObj);
        vo.displayPosition = getStringValue(KEY_DISPLAY_POSITION, jObj);
        vo.description = getStringValue(KEY_DESCRIPTION, jObj);
        vo.logoUrl = getStringValue(KEY_LOGO_URL, jObj);
    }

    public String getStylistsId() {
        return stylistsId;
    }

    public String getName() {
        return name;
    }

    public String getDisplayPosition() {
        return displayPosition;
    }

    public String getDescription() {
        return description;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
}
