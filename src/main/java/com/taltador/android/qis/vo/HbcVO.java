/*
 * Turns the birthday club member array into value objects, one per element, each holding the
 * member type, name, phone, zip code and a birthdate ready for display. Unlike the parsers that
 * take a reply, parseList takes the JSONArray itself, so the caller picks it out of the reply.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * One member of the user's birthday club entry: type 1 is the user, type 2 a family member.
 */
public class HbcVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_TYPE = "type";
    private static final String KEY_FIRST_NAME = "firstName";
    private static final String KEY_LAST_NAME = "lastName";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_ZIP_CODE = "zipCode";
    private static final String KEY_DISPLAY_BIRTHDATE = "displayBirthdate";

    /**
     * Only 1 and 2 are given a meaning; the int is stored as read, so any other number passes
     * through unchanged.
     */
    private int type;
    private String firstName;
    private String lastName;
    private String phone;
    private String zipCode;
    /**
     * Kept as display text; the birthdate is not parsed into a date here.
     */
    private String displayBirthdate;

    /**
     * A null array gives an empty list.
     */
    public static List<HbcVO> parseList(JSONArray jArray) {
        List<HbcVO> results = new ArrayList<HbcVO>();
        if (jArray != null) {
            for (int i = 0; i < jArray.size(); i++) {
                HbcVO vo = new HbcVO();
                // Each element is cast to JSONObject. A non-object element throws
                // ClassCastException, and no list is returned.
                parseObject(vo, (JSONObject) jArray.get(i));
                results.add(vo);
            }
        }
        return results;
    }

    private static void parseObject(HbcVO vo, JSONObject jObj) {
        vo.type = getIntValue(KEY_TYPE, jObj);
        vo.firstName = getStringValue(KEY_FIRST_NAME, jObj);
        vo.lastName = getStringValue(KEY_LAST_NAME, jObj);
        vo.phone = getStringValue(KEY_PHONE, jObj);
        vo.zipCode = getStringValue(KEY_ZIP_CODE, jObj);
        vo.displayBirthdate = getStringValue(KEY_DISPLAY_BIRTHDATE, jObj);
    }

    public int getType() {
        return type;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getDisplayBirthdate() {
        return displayBirthdate;
    }
}
