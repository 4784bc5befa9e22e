/*
 * Turns a server reply into the about page's text: parseVO runs the shared basicParse of Response
 * on the reply, then copies five string fields from its top level, each by a fixed key. The
 * getters hand those strings back unchanged.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * The brand's "about us" page: a description and the contact lines, read from the top level of
 * the reply. The phone key is spelled as its getter, "contactPone".
 */
public class AboutVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_CONTACT_PONE = "contactPone";
    private static final String KEY_CONTACT_EMAIL = "contactEmail";
    private static final String KEY_CONTACT_WEBSITE = "contactWebsite";
    private static final String KEY_CONTACT_ADDRESS = "contactAddress";

    private String description;
    private String contactPone;
    private String contactEmail;
    private String contactWebsite;
    private String contactAddress;

    public static AboutVO parseVO(Object result) {
        // The reply must be a JSONObject; any other type throws ClassCastException here.
        JSONObject jObj = (JSONObject) result;
        AboutVO vo = new AboutVO();
        basicParse(vo, jObj);
        // basicParse runs first, so the common reply fields are filled before the about fields.
        parseObject(vo, jObj);
        return vo;
    }

    private static void parseObject(AboutVO vo, JSONObject jObj) {
        // Each field takes whatever getStringValue gives for its key, so a key missing from the
        // reply is handled there, not here.
        vo.description = getStringValue(KEY_DESCRIPTION, jObj);
        vo.contactPone = getStringValue(KEY_CONTACT_PONE, jObj);
        vo.contactEmail = getStringValue(KEY_CONTACT_EMAIL, jObj);
        vo.contactWebsite = getStringValue(KEY_CONTACT_WEBSITE, jObj);
        vo.contactAddress = getStringValue(KEY_CONTACT_ADDRESS, jObj);
    }

    public String getDescription() {
        return description;
    }

    public String getContactPone() {
        return contactPone;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getContactWebsite() {
        return contactWebsite;
    }

    public String getContactAddress() {
        return contactAddress;
    }
}
