package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * A store's service list (the reply) and each service in it (storeServiceId, name).
 */
public class ServiceVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_STORE_SERVICE_ID = "storeServiceId";
    private static final String KEY_NAME = "name";
    private static final String KEY_STORE_NAME = "storeName";

    private String storeServiceId;
    private String name;
    private String storeName;
    private List<ServiceVO> serviceList;

    /**
     * The reply names the store at its top level ("storeName") and lists its services in the
     * "results" array; paging comes with the envelope.
     */
    public static ServiceVO parseDetail(Object result) {
        JSONObject jObj = (JSONObject) result;
        ServiceVO vo = new ServiceVO();
        basicParse(vo, jObj);
        vo.storeName = getStringValue(KEY_STORE_NAME, jObj);
        vo.serviceList = new ArrayList<ServiceVO>();
        JSONArray jArray = vo.getResultBody();
        for (int i = 0; i < jArray.size(); i++) {
            ServiceVO service = new ServiceVO();
            parseObject(service, (JSONObject) jArray.get(i));
            vo.serviceList.add(service);
        }
        return vo;
    }

    private static void parseObject(ServiceVO vo, JSONObject jObj) {
        vo.storeServiceId = getStringValue(KEY_STORE_SERVICE_ID, jObj);
        vo.name = getStringValue(KEY_NAME, jObj);
    }

    public String getStoreServiceId() {
        return storeServiceId;
    }

    public String getName() {
        return name;
    }

    public String getStoreName() {
        return storeName;
    }

    public List<ServiceVO> getServiceList() {
        return serviceList;
    }
}
