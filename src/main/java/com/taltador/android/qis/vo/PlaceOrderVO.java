/*
 * Parses the reply that opens order placement into one value object with three nested lists.
 * parseDetail runs basicParse first and reads the rest only when isSuccess reports success. A
 * failed reply therefore leaves every order field at its Java default: null Strings and lists, 0
 * numbers and false flags. On success, parseObject reads the scalar fields, turns the two UTC time
 * strings into epoch milliseconds, and hands the three arrays to their parsers through the array
 * helper. The nested PlaceOrderCouponsVO and PlaceOrderDealsVO, like LoyaltyRewadrListVO, parse a
 * bare JSONArray rather than a reply.
 */
package com.taltador.android.qis.vo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * A booked time held for the user while the order is placed: store, service, stylist and time,
 * price and tax, what the order may use (tip, payment ways, coupon, promo code, loyalty points)
 * and the user's saved coupons, bought deals and loyalty choices ("couponsList", "dealsList",
 * "rewardList" arrays).
 */
public class PlaceOrderVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_MY_SERVICE_ID = "myServiceId";
    private static final String KEY_STORE_ID = "storeId";
    private static final String KEY_STORE_NAME = "storeName";
    private static final String KEY_STORE_ADDRESS = "storeAddress";
    private static final String KEY_STORE_PHONE = "storePhone";
    private static final String KEY_SERVICE_NAME = "serviceName";
    private static final String KEY_SERVICE_PRICE = "servicePrice";
    private static final String KEY_SERVICE_DISPLAY_PRICE = "serviceDisplayPrice";
    private static final String KEY_DISPLAY_DISCOUNT_PRICE = "displayDiscountPrice";
    private static final String KEY_STYLISTS_NAME = "stylistsName";
    private static final String KEY_DISPLAY_SERVICE_TIME = "displayServiceTime";
    private static final String KEY_SERVICE_BEGIN_UTC_TIME = "serviceBeginUtcTime";
    private static final String KEY_SERVICE_END_UTC_TIME = "serviceEndUtcTime";
    private static final String KEY_IS_SHOW_SYNC_BTN = "isShowSyncBtn";
    private static final String KEY_OPEN_TIP = "openTip";
    private static final String KEY_OPEN_TAX = "openTax";
    private static final String KEY_TAX_RATIO = "taxRatio";
    private static final String KEY_PAY_BY_STORE = "payByStore";
    private static final String KEY_PAY_BY_CREDIT = "payByCredit";
    private static final String KEY_PAY_BY_DEALS = "payByDeals";
    private static final String KEY_SUPPORT_COUPON = "supportCoupon";
    private static final String KEY_SUPPORT_PROMO = "supportPromo";
    private static final String KEY_SUPPORT_LOYALTY = "supportLoyalty";
    private static final String KEY_POINT = "point";
    private static final String KEY_POINTS_OF_PER_DOLLAR = "pointsOfPerDollar";
    private static final String KEY_COUPONS_LIST = "couponsList";
    private static final String KEY_DEALS_LIST = "dealsList";
    private static final String KEY_REWARD_LIST = "rewardList";

    private String myServiceId;
    private String storeId;
    private String storeName;
    private String storeAddress;
    private String storePhone;
    private String serviceName;
    /**
     * The numeric price, kept apart from serviceDisplayPrice, which is text to show as it is.
     */
    private double servicePrice;
    private String serviceDisplayPrice;
    private String displayDiscountPrice;
    private String stylistsName;
    private String displayServiceTime;
    /**
     * The raw UTC time strings as the reply sends them; the Milsec fields below hold the same
     * instants as epoch milliseconds.
     */
    private String serviceBeginUtcTime;
    private String serviceEndUtcTime;
    /**
     * These two are derived, not read from JSON: parseObject sets them from the two strings above,
     * and they stay 0 when a string does not parse.
     */
    private long serviceBeginUtcTimeMilsec;
    private long serviceEndUtcTimeMilsec;
    /**
     * This is an int, not a boolean like the other flags, so its values are passed on exactly as
     * read.
     */
    private int isShowSyncBtn;
    /**
     * Each of the following flags is read with getBooleanValue and tells which order options are
     * open.
     */
    private boolean openTip;
    private boolean openTax;
    /**
     * A double read with getDoubleValue; this class never applies it to servicePrice.
     */
    private double taxRatio;
    private boolean payByStore;
    private boolean payByCredit;
    private boolean payByDeals;
    private boolean supportCoupon;
    private boolean supportPromo;
    private boolean supportLoyalty;
    private int point;
    /**
     * Neither point value is combined with anything here. The dollar amounts in rewardList arrive
     * from the server as display text and are not computed from this rate.
     */
    private int pointsOfPerDollar;
    /**
     * These lists are filled only on success, by the two nested parsers and
     * LoyaltyRewadrListVO.parseList.
     */
    private List<PlaceOrderCouponsVO> couponsList;
    private List<PlaceOrderDealsVO> dealsList;
    private List<LoyaltyRewadrListVO> rewardList;

    /**
     * Fields are read only from a successful reply; the three lists are never null then.
     */
    public static PlaceOrderVO parseDetail(Object result) {
        JSONObject jObj = (JSONObject) result;
        PlaceOrderVO vo = new PlaceOrderVO();
        basicParse(vo, jObj);
        // Order matters here: the success check follows basicParse. On failure parseObject is
        // skipped, so every getter returns its default, and the three list getters return null.
        if (vo.isSuccess()) {
            parseObject(vo, jObj);
        }
        return vo;
    }

    private static void parseObject(PlaceOrderVO vo, JSONObject jObj) {
        vo.myServiceId = getStringValue(KEY_MY_SERVICE_ID, jObj);
        vo.storeId = getStringValue(KEY_STORE_ID, jObj);
        vo.storeName = getStringValue(KEY_STORE_NAME, jObj);
        vo.storeAddress = getStringValue(KEY_STORE_ADDRESS, jObj);
        vo.storePhone = getStringValue(KEY_STORE_PHONE, jObj);
        vo.serviceName = getStringValue(KEY_SERVICE_NAME, jObj);
        vo.servicePrice = getDoubleValue(KEY_SERVICE_PRICE, jObj);
        vo.serviceDisplayPrice = getStringValue(KEY_SERVICE_DISPLAY_PRICE, jObj);
        vo.displayDiscountPrice = getStringValue(KEY_DISPLAY_DISCOUNT_PRICE, jObj);
        vo.stylistsName = getStringValue(KEY_STYLISTS_NAME, jObj);
        vo.displayServiceTime = getStringValue(KEY_DISPLAY_SERVICE_TIME, jObj);
        vo.serviceBeginUtcTime = getStringValue(KEY_SERVICE_BEGIN_UTC_TIME, jObj);
        vo.serviceEndUtcTime = getStringValue(KEY_SERVICE_END_UTC_TIME, jObj);
        vo.isShowSyncBtn = getIntValue(KEY_IS_SHOW_SYNC_BTN, jObj);
        vo.openTip = getBooleanValue(KEY_OPEN_TIP, jObj);
        vo.openTax = getBooleanValue(KEY_OPEN_TAX, jObj);
        vo.taxRatio = getDoubleValue(KEY_TAX_RATIO, jObj);
        vo.payByStore = getBooleanValue(KEY_PAY_BY_STORE, jObj);
        vo.payByCredit = getBooleanValue(KEY_PAY_BY_CREDIT, jObj);
        vo.payByDeals = getBooleanValue(KEY_PAY_BY_DEALS, jObj);
        vo.supportCoupon = getBooleanValue(KEY_SUPPORT_COUPON, jObj);
        vo.supportPromo = getBooleanValue(KEY_SUPPORT_PROMO, jObj);
        vo.supportLoyalty = getBooleanValue(KEY_SUPPORT_LOYALTY, jObj);
        vo.point = getIntValue(KEY_POINT, jObj);
        vo.pointsOfPerDollar = getIntValue(KEY_POINTS_OF_PER_DOLLAR, jObj);
        // Begin and end are UTC times "yyyyMMddHHmmss"; a value that does not parse leaves 0.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // Without the UTC zone, the pattern would read the strings in the device's zone and shift
        // both instants by its offset. A formatter made per call is never shared between threads,
        // which matters because SimpleDateFormat is not thread-safe.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Both parses share one try. If begin fails, end is never attempted and stays 0 even
            // when its own string is valid; if only end fails, begin keeps its parsed value. A
            // null string makes parse throw NullPointerException, and the catch absorbs that too.
            vo.serviceBeginUtcTimeMilsec = sdf.parse(vo.serviceBeginUtcTime).getTime();
            vo.serviceEndUtcTimeMilsec = sdf.parse(vo.serviceEndUtcTime).getTime();
        } catch (Exception e) {
            // keep 0
        }
        // array() returns null for a missing key or a non-array value, and each parseList turns
        // null into an empty list. That is why the lists are never null after success.
        vo.couponsList = PlaceOrderCouponsVO.parseList(array(KEY_COUPONS_LIST, jObj));
        vo.dealsList = PlaceOrderDealsVO.parseList(array(KEY_DEALS_LIST, jObj));
        vo.rewardList = LoyaltyRewadrListVO.parseList(array(KEY_REWARD_LIST, jObj));
    }

    /**
     * JSONObject.get gives null for a missing key, and instanceof is false for null, so a missing
     * key returns null. A value that is present but has the wrong type, such as a string, also
     * becomes null instead of failing a cast.
     */
    private static JSONArray array(String key, JSONObject jObj) {
        Object v = jObj.get(key);
        return v instanceof JSONArray ? (JSONArray) v : null;
    }

    public String getMyServiceId() {
        return myServiceId;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreAddress() {
        return storeAddress;
    }

    public String getStorePhone() {
        return storePhone;
    }

    public String getServiceName() {
        return serviceName;
    }

    public double getServicePrice() {
        return servicePrice;
    }

    public String getServiceDisplayPrice() {
        return serviceDisplayPrice;
    }

    public String getDisplayDiscountPrice() {
        return displayDiscountPrice;
    }

    public String getStylistsName() {
        return stylistsName;
    }

    public String getDisplayServiceTime() {
        return displayServiceTime;
    }

    /**
     * Returns 0 when the time string was missing or did not parse, so a 0 here cannot be told
     * apart from the epoch itself.
     */
    public long getServiceBeginUtcTimeMilsec() {
        return serviceBeginUtcTimeMilsec;
    }

    public long getServiceEndUtcTimeMilsec() {
        return serviceEndUtcTimeMilsec;
    }

    public int getIsShowSyncBtn() {
        return isShowSyncBtn;
    }

    public boolean isOpenTip() {
        return openTip;
    }

    public boolean isOpenTax() {
        return openTax;
    }

    public double getTaxRatio() {
        return taxRatio;
    }

    public boolean isPayByStore() {
        return payByStore;
    }

    public boolean isPayByCredit() {
        return payByCredit;
    }

    public boolean isPayByDeals() {
        return payByDeals;
    }

    public boolean isSupportCoupon() {
        return supportCoupon;
    }

    public boolean isSupportPromo() {
        return supportPromo;
    }

    public boolean isSupportLoyalty() {
        return supportLoyalty;
    }

    public int getPoint() {
        return point;
    }

    public int getPointsOfPerDollar() {
        return pointsOfPerDollar;
    }

    /**
     * Returns the list field itself, not a copy, so changes a caller makes are seen by every later
     * caller.
     */
    public List<PlaceOrderCouponsVO> getCouponsList() {
        return couponsList;
    }

    public List<PlaceOrderDealsVO> getDealsList() {
        return dealsList;
    }

    public List<LoyaltyRewadrListVO> getRewardList() {
        return rewardList;
    }

    /**
     * A saved coupon the order may use (favoriteId names it).
     */
    public static class PlaceOrderCouponsVO extends Response {
        private static final long serialVersionUID = 1L;
        private static final String KEY_FAVORITE_ID = "favoriteId";
        private static final String KEY_NAME = "name";
        private static final String KEY_DISCOUNT_INFO = "discountInfo";

        private String favoriteId;
        private String name;
        private String discountInfo;

        /**
         * Follows the same pattern as the outer lists: a null array gives an empty list, elements
         * keep array order, and basicParse is never called for these rows.
         */
        public static List<PlaceOrderCouponsVO> parseList(JSONArray jArray) {
            List<PlaceOrderCouponsVO> results = new ArrayList<PlaceOrderCouponsVO>();
            if (jArray != null) {
                for (int i = 0; i < jArray.size(); i++) {
                    PlaceOrderCouponsVO vo = new PlaceOrderCouponsVO();
                    parseObject(vo, (JSONObject) jArray.get(i));
                    results.add(vo);
                }
            }
            return results;
        }

        private static void parseObject(PlaceOrderCouponsVO vo, JSONObject jObj) {
            // Unlike CouponVO, this reads no couponId, so favoriteId is the only id a row carries.
            vo.favoriteId = getStringValue(KEY_FAVORITE_ID, jObj);
            vo.name = getStringValue(KEY_NAME, jObj);
            vo.discountInfo = getStringValue(KEY_DISCOUNT_INFO, jObj);
        }

        public String getFavoriteId() {
            return favoriteId;
        }

        public String getName() {
            return name;
        }

        public String getDiscountInfo() {
            return discountInfo;
        }
    }

    /**
     * A bought deal the order may be paid with; its tip is fixed.
     */
    public static class PlaceOrderDealsVO extends Response {
        private static final long serialVersionUID = 1L;
        private static final String KEY_MY_PACKAGE_ID = "myPackageId";
        private static final String KEY_NAME = "name";
        private static final String KEY_TIP = "tip";

        private String myPackageId;
        private String name;
        /**
         * The tip is a double read with getDoubleValue. The class has no setter for it, so it
         * stays as the server sent it.
         */
        private double tip;

        public static List<PlaceOrderDealsVO> parseList(JSONArray jArray) {
            List<PlaceOrderDealsVO> results = new ArrayList<PlaceOrderDealsVO>();
            if (jArray != null) {
                for (int i = 0; i < jArray.size(); i++) {
                    PlaceOrderDealsVO vo = new PlaceOrderDealsVO();
                    parseObject(vo, (JSONObject) jArray.get(i));
                    results.add(vo);
                }
            }
            return results;
        }

        private static void parseObject(PlaceOrderDealsVO vo, JSONObject jObj) {
            // myPackageId is the only id a deal row carries; the packageId key that DealsItemVO
            // reads is not read here.
            vo.myPackageId = getStringValue(KEY_MY_PACKAGE_ID, jObj);
            vo.name = getStringValue(KEY_NAME, jObj);
            vo.tip = getDoubleValue(KEY_TIP, jObj);
        }

        public String getMyPackageId() {
            return myPackageId;
        }

        public String getName() {
            return name;
        }

        public double getTip() {
            return tip;
        }
    }
}
