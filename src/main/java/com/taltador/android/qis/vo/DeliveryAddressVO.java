/*
 * Holds the user's delivery addresses as value objects built from the reply's result array.
 * Besides parsing, it offers copyAddress to make a separate copy of an address and isSameAddress
 * to tell whether two addresses hold equal values. Together these let a screen work on a copy and
 * later compare it with the original. Equality goes by value over every field, including the
 * default flag, not by object identity.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * A delivery address of the user (for merchandise rewards). The default flag travels as
 * "isDefault", the name the add and update calls send it under.
 */
public class DeliveryAddressVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_ADDRESS_ID = "addressId";
    private static final String KEY_FIRST_NAME = "firstName";
    private static final String KEY_LAST_NAME = "lastName";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_CITY = "city";
    private static final String KEY_STATE = "state";
    private static final String KEY_ZIP_CODE = "zipCode";
    private static final String KEY_IS_DEFAULT = "isDefault";

    private String addressId;
    private String firstName;
    private String lastName;
    private String phone;
    private String address;
    private String city;
    private String state;
    private String zipCode;
    private boolean isDefault;

    /**
     * The addresses come as the "results" array of the reply.
     */
    public static List<DeliveryAddressVO> parseList(Response response) {
        // There is no basicParse call, so each row gets only its own fields, in array order.
        List<DeliveryAddressVO> results = new ArrayList<DeliveryAddressVO>();
        JSONArray jArray = response.getResultBody();
        for (int i = 0; i < jArray.size(); i++) {
            DeliveryAddressVO vo = new DeliveryAddressVO();
            parseObject(vo, (JSONObject) jArray.get(i));
            results.add(vo);
        }
        return results;
    }

    /**
     * A new object with the same values, so a screen can change its selection without touching the
     * address it was given.
     */
    public static DeliveryAddressVO copyAddress(DeliveryAddressVO src) {
        // Only the nine address fields are copied; inherited Response state is not carried over.
        // Sharing the String references is enough because Strings cannot change.
        DeliveryAddressVO vo = new DeliveryAddressVO();
        vo.addressId = src.addressId;
        vo.firstName = src.firstName;
        vo.lastName = src.lastName;
        vo.phone = src.phone;
        vo.address = src.address;
        vo.city = src.city;
        vo.state = src.state;
        vo.zipCode = src.zipCode;
        vo.isDefault = src.isDefault;
        return vo;
    }

    /**
     * True when both name the same address with the same values (two nulls count as the same).
     */
    public static boolean isSameAddress(DeliveryAddressVO a, DeliveryAddressVO b) {
        // The null cases are settled first. Both null gives true through a == b, and exactly one
        // null gives false, so the field checks below never see a null object.
        if (a == null || b == null) {
            return a == b;
        }
        // All nine fields must match, and && stops at the first difference. For example, two
        // copies that differ only in isDefault give false.
        return same(a.addressId, b.addressId) && same(a.firstName, b.firstName) && same(a.lastName, b.lastName)
                && same(a.phone, b.phone) && same(a.address, b.address) && same(a.city, b.city)
                && same(a.state, b.state) && same(a.zipCode, b.zipCode) && a.isDefault == b.isDefault;
    }

    private static boolean same(String a, String b) {
        // Null-safe string equality: null equals only null, and otherwise String.equals decides,
        // so "" and null count as different.
        return a == null ? b == null : a.equals(b);
    }

    private static void parseObject(DeliveryAddressVO vo, JSONObject jObj) {
        vo.addressId = getStringValue(KEY_ADDRESS_ID, jObj);
        vo.firstName = getStringValue(KEY_FIRST_NAME, jObj);
        vo.lastName = getStringValue(KEY_LAST_NAME, jObj);
        vo.phone = getStringValue(KEY_PHONE, jObj);
        vo.address = getStringValue(KEY_ADDRESS, jObj);
        vo.city = getStringValue(KEY_CITY, jObj);
        vo.state = getStringValue(KEY_STATE, jObj);
        vo.zipCode = getStringValue(KEY_ZIP_CODE, jObj);
        vo.isDefault = getBooleanValue(KEY_IS_DEFAULT, jObj);
    }

    public String getAddressId() {
        return addressId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
