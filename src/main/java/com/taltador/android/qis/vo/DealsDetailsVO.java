/*
 * Turns one deal-detail JSON response into a DealsDetailsVO that holds the deal's own fields and
 * two child lists, with one entry per store and one per service. parseDetail is the entry point.
 * It runs basicParse on a new object, then fills the deal fields only when isSuccess() returns
 * true, so for a failed response every field and both lists stay null. The nested store and
 * service types are plain holders. parseObject writes their private fields directly, which Java
 * allows because they are nested in this class.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class DealsDetailsVO extends Response {
    private String packageId;
    private String name;
    private String displayPrice;
    private String displayOriginalPrice;
    private String description;
    private String finePrint;
    private String disclaimer;
    private List<DealsDetailsStoreVO> dealStoreList;
    private List<DealsDetailsServiceVO> dealServiceList;
    /**
     * Kept as the raw int read from "isDelete" and never interpreted here; it stays 0 when
     * parseObject is skipped for an unsuccessful response.
     */
    private int isDelete;

    /**
     * The argument must be a JSONObject, or the cast throws ClassCastException before anything is
     * parsed. basicParse has to run first because isSuccess() is then checked on the same
     * instance.
     */
    public static DealsDetailsVO parseDetail(Object result) {

        JSONObject jObj = (JSONObject) result;
        DealsDetailsVO ddVO = new DealsDetailsVO();
        basicParse(ddVO, jObj);
        if (ddVO.isSuccess()) {
            parseObject(ddVO, jObj);
        }
        return ddVO;
    }

    /**
     * The top-level deal fields are read outside any try block and before either array, so a fault
     * inside the arrays cannot lose them.
     */
    private static void parseObject(DealsDetailsVO ddVO, JSONObject jObj) {
        ddVO.packageId = getStringValue("packageId", jObj);
        ddVO.name = getStringValue("name", jObj);
        ddVO.displayPrice = getStringValue("displayPrice", jObj);
        ddVO.displayOriginalPrice = getStringValue("displayOriginalPrice", jObj);
        ddVO.description = getStringValue("description", jObj);
        ddVO.finePrint = getStringValue("finePrint", jObj);
        ddVO.disclaimer = getStringValue("disclaimer", jObj);
        ddVO.isDelete = getIntValue("isDelete", jObj);
        // The list is created before the "stores" check, so a successful response without that key
        // still gives getDealStoreList an empty list rather than null.
        ddVO.dealStoreList = new ArrayList<>();

        // store JSONArray storeArray
        if (jObj.containsKey("stores")) {
            JSONArray storesArray;
            JSONObject dObj;
            DealsDetailsStoreVO dVO;
            // One try covers the whole loop, and the exception is only printed. If an element is
            // not a JSONObject, the loop stops there: stores added earlier are kept and later ones
            // are dropped. For example, a three-element array whose second entry is a string
            // leaves one store in the list.
            try {
                storesArray = (JSONArray) jObj.get("stores");
                for (int i = 0; i < storesArray.size(); i++) {
                    dObj = (JSONObject) storesArray.get(i);
                    dVO = new DealsDetailsStoreVO();
                    dVO.storeId = getStringValue("storeId", dObj);
                    dVO.name = getStringValue("name", dObj);
                    dVO.detailAddress = getStringValue("detailAddress", dObj);
                    dVO.distance = getStringValue("distance", dObj);
                    ddVO.dealStoreList.add(dVO);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // service JSONArray serviceArray
        ddVO.dealServiceList = new ArrayList<>();

        if (jObj.containsKey("services")) {
            JSONArray servicesArray;
            JSONObject dObj;
            DealsDetailsServiceVO dVO;
            try {
                // Follows the same partial-result rule as the stores: a bad element ends the loop,
                // earlier services stay in the list, and the exception is printed rather than
                // passed to the caller.
                servicesArray = (JSONArray) jObj.get("services");
                for (int i = 0; i < servicesArray.size(); i++) {
                    dObj = (JSONObject) servicesArray.get(i);
                    dVO = new DealsDetailsServiceVO();
                    dVO.serviceId = getStringValue("serviceId", dObj);
                    dVO.name = getStringValue("name", dObj);
                    dVO.quantity = getStringValue("quantity", dObj);
                    dVO.displayPrice = getStringValue("displayPrice", dObj);
                    // The quantity and both prices are kept as the strings getStringValue returns;
                    // nothing here checks that the total equals price times quantity.
                    dVO.displayTotalPrice = getStringValue("displayTotalPrice", dObj);

                    ddVO.dealServiceList.add(dVO);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayPrice() {
        return displayPrice;
    }

    public void setDisplayPrice(String displayPrice) {
        this.displayPrice = displayPrice;
    }

    public String getDisplayOriginalPrice() {
        return displayOriginalPrice;
    }

    public void setDisplayOriginalPrice(String displayOriginalPrice) {
        this.displayOriginalPrice = displayOriginalPrice;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFinePrint() {
        return finePrint;
    }

    public void setFinePrint(String finePrint) {
        this.finePrint = finePrint;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public List<DealsDetailsStoreVO> getDealStoreList() {
        return dealStoreList;
    }

    public void setDealStoreList(List<DealsDetailsStoreVO> dealStoreList) {
        this.dealStoreList = dealStoreList;
    }

    public List<DealsDetailsServiceVO> getDealServiceList() {
        return dealServiceList;
    }

    public void setDealServiceList(List<DealsDetailsServiceVO> dealServiceList) {
        this.dealServiceList = dealServiceList;
    }

    public int getIsDelete() {
        return isDelete;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    /**
     * Holds one store of a deal. Although it extends Response, parseObject never calls basicParse
     * on it, so only its four string fields are set from the JSON.
     */
    public static class DealsDetailsStoreVO extends Response {
        private String storeId;
        private String name;
        private String detailAddress;
        private String distance;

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
    }

    /**
     * Holds one service line of a deal. Like the store holder it extends Response, but parseObject
     * fills only its five string fields.
     */
    public static class DealsDetailsServiceVO extends Response {
        private String serviceId;
        private String name;
        private String quantity;
        private String displayPrice;
        private String displayTotalPrice;

        public String getServiceId() {
            return serviceId;
        }

        public void setServiceId(String serviceId) {
            this.serviceId = serviceId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getQuantity() {
            return quantity;
        }

        public void setQuantity(String quantity) {
            this.quantity = quantity;
        }

        public String getDisplayPrice() {
            return displayPrice;
        }

        public void setDisplayPrice(String displayPrice) {
            this.displayPrice = displayPrice;
        }

        public String getDisplayTotalPrice() {
            return displayTotalPrice;
        }

        public void setDisplayTotalPrice(String displayTotalPrice) {
            this.displayTotalPrice = displayTotalPrice;
        }
    }

}
