/*
 * Reads a JSON list of images into two parallel string lists. parseDetail runs basicParse, and
 * then parseObject walks the result body. For each element it copies the logo URL and the
 * description into logoUrlList and descList at the same index. Callers read the pairs back through
 * the two list getters.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class MenuPicVO extends Response {

    private static final String C_LOGOURL = "logoUrl";
    private static final String C_DESCRIPTION = "description";
    private static final String C_SMALLLOGOURL = "smallLogoUrl";

    private String smallLogoUrl;
    private String logoUrl;
    private String description;
    private ArrayList<String> logoUrlList;
    private ArrayList<String> descList;


    public static MenuPicVO parseDetail(Object result) {

        JSONObject jObj = (JSONObject) result;
        MenuPicVO store = new MenuPicVO();
        basicParse(store, jObj);
        // The only call on this instance before parseObject is basicParse, and parseObject reads
        // the array back through getResultBody, so the two calls must stay in this order.
        parseObject(store, jObj);
        return store;
    }

    private static void parseObject(MenuPicVO voResult, JSONObject jObj) {

        // Both lists are rebuilt on each parse, and every element adds one entry to each, so the
        // lists stay the same length and index i in both comes from the same element. For example,
        // a body of two elements gives two URLs and two descriptions, paired by position.
        voResult.logoUrlList = new ArrayList<>();
        voResult.descList = new ArrayList<>();
        MenuPicVO dVO;
        JSONArray jArray = voResult.getResultBody();
        for (int i = 0; i < jArray.size(); i++) {
            dVO = new MenuPicVO();
            JSONObject dObj = (JSONObject) jArray.get(i);

            dVO.logoUrl = getStringValue(C_LOGOURL, dObj);
            dVO.description = getStringValue(C_DESCRIPTION, dObj);
            dVO.smallLogoUrl = getStringValue(C_SMALLLOGOURL, dObj);

            voResult.logoUrlList.add(dVO.logoUrl);
            voResult.descList.add(dVO.description);
        }

    }

    public String getSmallLogoUrl() {
        return smallLogoUrl;
    }

    public void setSmallLogoUrl(String smallLogoUrl) {
        this.smallLogoUrl = smallLogoUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<String> getLogoUrlList() {
        return logoUrlList;
    }

    public void setLogoUrlList(ArrayList<String> logoUrlList) {
        this.logoUrlList = logoUrlList;
    }

    public ArrayList<String> getDescList() {
        return descList;
    }

    public void setDescList(ArrayList<String> descList) {
        this.descList = descList;
    }

}
