/*
 * Builds the user from a reply whose user values sit at the top level. parse casts the reply, lets
 * basicParse read the part every Response shares, then parseObject reads each key into its field:
 * text through getStringValue, three flags through getBooleanValue and the two birthday-club codes
 * through getIntValue. After parsing, setters change id, phone, zip code and the two codes in
 * place on the held instance.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * The signed-in user, as sign-in, sign-up and the user reload return it (the same reply also
 * carries token, logId, loginType and points, which SessionManager keeps). birthDate is
 * "MM/dd/yyyy". isGuidingHbc is 1 once the birthday club offer was shown, joinHbcStatus 1 once the
 * user joined it; authorityStatus of the text alerts is "pending" or "approved". singleStoreId is
 * the brand's store when the brand has only one.
 */
public class UserVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_ID = "id";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_FIRST_NAME = "firstName";
    private static final String KEY_LAST_NAME = "lastName";
    private static final String KEY_NICK_NAME = "nickName";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_ZIP_CODE = "zipCode";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_BIRTH_DATE = "birthDate";
    private static final String KEY_SINGLE_STORE_ID = "singleStoreId";
    private static final String KEY_OPEN_HBC = "openHbc";
    private static final String KEY_IS_GUIDING_HBC = "isGuidingHbc";
    private static final String KEY_JOIN_HBC_STATUS = "joinHbcStatus";
    private static final String KEY_OPEN_SMS = "openSms";
    private static final String KEY_AUTHORITY_STATUS = "authorityStatus";
    private static final String KEY_GUIDE_FAV = "guideFav";

    private String id;
    private String email;
    private String firstName;
    private String lastName;
    private String nickName;
    private String phone;
    private String zipCode;
    private String gender;
    private String birthDate;
    private String singleStoreId;
    /**
     * openHbc is a boolean, while isGuidingHbc and joinHbcStatus below are int codes that the
     * class comment compares with 1.
     */
    private boolean openHbc;
    private int isGuidingHbc;
    private int joinHbcStatus;
    private boolean openSms;
    private String authorityStatus;
    private boolean guideFav;

    /**
     * The user's values sit at the top level of the reply.
     */
    public static UserVO parse(Object result) {
        // The result must be a json-smart JSONObject, or the cast throws.
        JSONObject jObj = (JSONObject) result;
        UserVO vo = new UserVO();
        // basicParse runs first, on the same object, and then parseObject reads the user's own
        // values.
        basicParse(vo, jObj);
        parseObject(vo, jObj);
        return vo;
    }

    private static void parseObject(UserVO vo, JSONObject jObj) {
        vo.id = getStringValue(KEY_ID, jObj);
        vo.email = getStringValue(KEY_EMAIL, jObj);
        vo.firstName = getStringValue(KEY_FIRST_NAME, jObj);
        vo.lastName = getStringValue(KEY_LAST_NAME, jObj);
        vo.nickName = getStringValue(KEY_NICK_NAME, jObj);
        vo.phone = getStringValue(KEY_PHONE, jObj);
        vo.zipCode = getStringValue(KEY_ZIP_CODE, jObj);
        vo.gender = getStringValue(KEY_GENDER, jObj);
        // birthDate stays the reply's text; nothing here turns it into a date.
        vo.birthDate = getStringValue(KEY_BIRTH_DATE, jObj);
        vo.singleStoreId = getStringValue(KEY_SINGLE_STORE_ID, jObj);
        // Each key is read by the helper matching its field's type, so changing a field's type
        // means changing the helper used here as well.
        vo.openHbc = getBooleanValue(KEY_OPEN_HBC, jObj);
        vo.isGuidingHbc = getIntValue(KEY_IS_GUIDING_HBC, jObj);
        vo.joinHbcStatus = getIntValue(KEY_JOIN_HBC_STATUS, jObj);
        vo.openSms = getBooleanValue(KEY_OPEN_SMS, jObj);
        vo.authorityStatus = getStringValue(KEY_AUTHORITY_STATUS, jObj);
        vo.guideFav = getBooleanValue(KEY_GUIDE_FAV, jObj);
    }

    public String getId() {
        return id;
    }

    /**
     * Changes only this instance; nothing here sends the new value anywhere.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Changes only the held instance, as with the other setters.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getSingleStoreId() {
        return singleStoreId;
    }

    public boolean isOpenHbc() {
        return openHbc;
    }

    /**
     * Returns the raw code rather than a boolean, so callers compare it with 1.
     */
    public int getIsGuidingHbc() {
        return isGuidingHbc;
    }

    /**
     * Setting 1 here marks the offer as shown on this instance only.
     */
    public void setIsGuidingHbc(int isGuidingHbc) {
        this.isGuidingHbc = isGuidingHbc;
    }

    public int getJoinHbcStatus() {
        return joinHbcStatus;
    }

    /**
     * Setting 1 here marks the user as joined on this instance only.
     */
    public void setJoinHbcStatus(int joinHbcStatus) {
        this.joinHbcStatus = joinHbcStatus;
    }

    public boolean isOpenSms() {
        return openSms;
    }

    public String getAuthorityStatus() {
        return authorityStatus;
    }

    public boolean isGuideFav() {
        return guideFav;
    }
}
