/*
 * Maps store JSON into StoreVO objects at two levels of detail. parseAll turns each object in a
 * response's result array into a store that holds only the flat fields read by parseObject.
 * parseDetail handles one store: after basicParse and the same flat fields, it adds opening hours
 * decoded from a JSON string into WorkHoursVO entries, the hours tip, and the deal list and
 * moreDeals flag taken from the nested properties object. Failures in the hours and deals steps
 * are logged and leave those fields unset, so callers must handle null lists.
 */
package com.taltador.android.qis.vo;

import com.taltador.android.utils.Logger;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class StoreVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String COLUMN_STORE_ID = "storeId";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_LOGO_URL = "logoUrl";
    private static final String COLUMN_DETAIL_ADDRESS = "detailAddress";
    private static final String COLUMN_DISTANCE = "distance";
    private static final String COLUMN_PHONE = "phone";
    private static final String COLUMN_EMAIL = "email";
    private static final String COLUMN_DESCRIPTION = "description";
    private static final String COLUMN_WORKINGFLAG = "workingFlag";
    public static final String COLUMN_FAVORITE_ID = "favoriteId";
    private static final String COLUMN_STATUS = "status";
    private static final String COLUMN_DELIVERYINSTRUCTION = "deliveryInstruction";
    private static final String COLUMN_ORDERINGTIP = "orderingTip";
    private static final String COLUMN_ORDERTYPE = "orderType";
    private static final String COLUMN_ADDRESS = "address";
    private static final String COLUMN_CITY = "city";
    private static final String COLUMN_STATE = "state";
    private static final String COLUMN_ZIPCODE = "zipCode";
    private static final String COLUMN_WORKING_HOURS = "workingHours";     
    private static final String COLUMN_HOURS_TIP = "hoursTip";       
    
    private static final String OPENNING = "openning";  
    private static final String OPENINFO = "openInfo";
    private static final String ORDERTYPE = "orderType";
    private static final String ORDERINGTIP = "orderingTip";
    private static final String DELIVERYFEE = "deliveryFee";
    private static final String AUTH = "auth";
    
    /**
     * Key of the array inside the decoded working-hours string, not a key of the outer response.
     */
    private static final String COLUMN_RESULT = "result";
    /**
     * The only status value, compared ignoring case, that isEnabled treats as enabled.
     */
    private static final String STATUS_ENABLE = "1";
    private String storeId;
    private String name;
    private String logoUrl;
    private String detailAddress;
    
    /**
     * Kept as the string the server sends; no number is parsed from it here.
     */
    private String distance;

    private String phone;
    private String email;
    private String description;
    private int workingFlag;

    private String favoriteId;
    private String status;           
    private String deliveryInstruction;
    private String orderingTip;
    private String orderType;
    private String address;
    private String city;
    private String state;
    private String zipcode;
    /**
     * Null unless parseDetail finds a non-empty workingHours string that decodes. It is an empty
     * list when that string decodes to an object with no result array, because
     * WorkHoursVO.parseAll returns an empty list for null.
     */
    private List<WorkHoursVO> workingHours;
    private String hoursTip;
    private String openInfo;
    private boolean openning;
    private String deliveryFee;
    private boolean auth;
    /**
     * moreDeals and dealsList are filled only by parseDetail, from the properties object; stores
     * from parseAll keep false and null.
     */
    private boolean moreDeals;
    private List<DealVO> dealsList;
    /**
     * Read as a raw string; nothing here interprets it as a time zone.
     */
    private String displayTimeZone;
    
    /**
     * The result body must be a JSONArray of JSONObjects, or a ClassCastException reaches the
     * caller. A null body gives an empty list. basicParse is not run per element, and hours, tip
     * and deals are not read, so list entries carry only flat fields.
     */
    public static List<StoreVO> parseAll(Response response) {
        List<StoreVO> results = new ArrayList<StoreVO>();
	    JSONArray jArray = (JSONArray) response.getResultBody();
	    if (jArray != null) {
	        for (int i = 0; i < jArray.size(); i++) {
	            JSONObject jObj = (JSONObject) jArray.get(i);
	            StoreVO store = new StoreVO();
	            parseObject(store, jObj);
	            results.add(store);
	        }
	    }
	    return results;
	}

    /**
     * Copies flat fields by key and fills no lists, which lets parseAll and parseDetail share it.
     * How a missing key is treated is decided by the Response helpers it calls.
     */
    private static void parseObject(StoreVO store, JSONObject jObj) {
        store.storeId = getStringValue(COLUMN_STORE_ID, jObj);
        store.name = getStringValue(COLUMN_NAME, jObj);
        store.logoUrl = getStringValue(COLUMN_LOGO_URL, jObj);
        store.detailAddress = getStringValue(COLUMN_DETAIL_ADDRESS, jObj);
        
        store.distance = getStringValue(COLUMN_DISTANCE, jObj);
        store.phone = getStringValue(COLUMN_PHONE, jObj);
        store.email = getStringValue(COLUMN_EMAIL, jObj);
        store.description = getStringValue(COLUMN_DESCRIPTION, jObj);

        store.favoriteId = getStringValue(COLUMN_FAVORITE_ID, jObj);
        store.status = getStringValue(COLUMN_STATUS, jObj);
        store.deliveryInstruction = getStringValue(COLUMN_DELIVERYINSTRUCTION, jObj);
        store.orderingTip = getStringValue(COLUMN_ORDERINGTIP, jObj);
        store.orderType = getStringValue(COLUMN_ORDERTYPE, jObj);
        store.address = getStringValue(COLUMN_ADDRESS, jObj);
        store.city = getStringValue(COLUMN_CITY, jObj);
        store.state = getStringValue(COLUMN_STATE, jObj);
        store.zipcode = getStringValue(COLUMN_ZIPCODE, jObj);
        store.openning = getBooleanValue(OPENNING, jObj);
        store.openInfo = getStringValue(OPENINFO, jObj);
        store.orderType = getStringValue(ORDERTYPE, jObj);
        store.orderingTip = getStringValue(ORDERINGTIP, jObj);
        store.deliveryFee = getStringValue(DELIVERYFEE, jObj);
        store.displayTimeZone = getStringValue("displayTimeZone", jObj);
        store.workingFlag = getIntValue(COLUMN_WORKINGFLAG, jObj);
        store.auth = getBooleanValue(AUTH, jObj);
    }
    
    /**
     * result must be a JSONObject. basicParse fills the shared response fields first, then
     * parseObject reads the flat fields from the same object; hours, tip and deals are read last.
     */
    public static StoreVO parseDetail(Object result) {
        JSONObject jObj = (JSONObject) result;
        StoreVO store = new StoreVO();
        basicParse(store, jObj);
        parseObject(store, jObj);
        // Working hours arrive as a string, not a nested array; a null or empty string leaves
        // workingHours null.
        String wh = getStringValue(COLUMN_WORKING_HOURS, jObj);
        if(!StringTools.isEmpty(wh)) {
            parseWorkHours(wh, store);
        }
        
        store.hoursTip = getStringValue(COLUMN_HOURS_TIP, jObj);
        // Deals and moreDeals sit under properties rather than at the top level of the store
        // object.
        JSONObject dealProperty = (JSONObject) jObj.get("properties");
        store.moreDeals = getBooleanValue("moreDeals", dealProperty);
        
        // If properties is absent, dealProperty is null and the get inside parseDeals throws
        // NullPointerException. That exception is caught and logged there, so dealsList stays
        // null.
        parseDeals(dealProperty, store);
        return store;
    }
    
   
    /**
     * Leaves dealsList untouched when there is no deals array. Any exception, including a cast
     * failure when deals is not an array, is logged and swallowed.
     */
    private static void parseDeals(JSONObject jObj, StoreVO store) {
        try {
            JSONArray jarray = (JSONArray) jObj.get("deals");
            if (jarray != null) {
                store.dealsList = DealVO.parseDealAll(jarray);
            }
        } catch (Exception e) {
            Logger.e("StoreVO","Parsing failed", e);
        }
    }
    
    // working hours arrive as a JSON string holding a "result" array
    private static void parseWorkHours(String hourStr, StoreVO store) {
        try {
            // Malformed JSON, or a value that is not an object holding an array under result,
            // throws here. The exception is logged below and workingHours keeps its previous
            // value.
            JSONArray jarray = (JSONArray) ((JSONObject) JSONValue.parse(hourStr))
                    .get(COLUMN_RESULT);
            List<WorkHoursVO> hours = WorkHoursVO.parseAll(jarray);
            store.workingHours = hours;
        } catch (Exception e) {
            Logger.e("StoreVO","Parsing failed", e);
        }
    }
    
    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    
    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }
    
    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getWorkingFlag() {
        return workingFlag;
    }

    public void setWorkingFlag(int workingFlag) {
        this.workingFlag = workingFlag;
    }

    public String getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(String favoriteId) {
        this.favoriteId = favoriteId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }
    
    /**
     * True only for status "1". Null, or any other value such as "0", gives false, because
     * equalsIgnoreCase returns false for null.
     */
    public boolean isEnabled() {
        return STATUS_ENABLE.equalsIgnoreCase(status);
    }

    /**
     * May return null; see the workingHours field for when it is null and when it is empty.
     */
    public List<WorkHoursVO> getWorkingHours() {
        return workingHours;
    }

    public void setWorkingHours(List<WorkHoursVO> workingHours) {
        this.workingHours = workingHours;
    }

    public String getDeliveryInstruction() {
        return deliveryInstruction;
    }

    public void setDeliveryInstruction(String deliveryInstruction) {
        this.deliveryInstruction = deliveryInstruction;
    }

    public String getOrderingTip() {
        return orderingTip;
    }

    public void setOrderingTip(String orderingTip) {
        this.orderingTip = orderingTip;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getHoursTip() {
        return hoursTip;
    }

    public void setHoursTip(String hoursTip) {
        this.hoursTip = hoursTip;
    }

    public boolean isOpenning() {
        return openning;
    }

    public void setOpenning(boolean openning) {
        this.openning = openning;
    }

    public String getOpenInfo() {
        return openInfo;
    }

    public void setOpenInfo(String openInfo) {
        this.openInfo = openInfo;
    }

    public String getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(String deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    /**
     * Null for stores built by parseAll, and for details where no deals array was found.
     */
    public List<DealVO> getDealsList() {
        return dealsList;
    }

    public void setDealsList(List<DealVO> dealsList) {
        this.dealsList = dealsList;
    }

    public boolean isMoreDeals() {
        return moreDeals;
    }

    public void setMoreDeals(boolean moreDeals) {
        this.moreDeals = moreDeals;
    }

    public String getDisplayTimeZone() {
        return displayTimeZone;
    }

    public void setDisplayTimeZone(String displayTimeZone) {
        this.displayTimeZone = displayTimeZone;
    }
}
