/*
 * Reads a response that carries a service's begin and end times and two ids. parseDetail runs
 * basicParse and then parseObject on one new instance. The times are kept both as raw strings and
 * as millisecond values. The store-service and stylist ids come from a separate properties object,
 * read only when hasProperties() returns true.
 */
package com.taltador.android.qis.vo;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import net.minidev.json.JSONObject;

public class ReCheckoutVO extends Response {
    /**
     * Both ids stay null when the response has no properties, because only the hasProperties()
     * branch assigns them.
     */
    private String storeServiceId;
    private String stylistsId;
    private String serviceBeginUtcTime;
    private String serviceEndUtcTime;
    /**
     * Milliseconds since the Unix epoch, as returned by Date.getTime(); on a new object the value
     * that failed parsing leaves behind is 0.
     */
    private long serviceBeginUtcTimeMilsec;
    private long serviceEndUtcTimeMilsec;


    public static ReCheckoutVO parseDetail(Object result) {

        JSONObject jObj = (JSONObject) result;
        ReCheckoutVO store = new ReCheckoutVO();
        basicParse(store, jObj);
        parseObject(store, jObj);
        return store;
    }

    private static void parseObject(ReCheckoutVO voResult, JSONObject jObj) {
        voResult.serviceBeginUtcTime = getStringValue("serviceBeginUtcTime", jObj);
        voResult.serviceEndUtcTime = getStringValue("serviceEndUtcTime", jObj);
        // The pattern takes exactly year through second as 14 digits with no separators. The
        // formatter reads the times in UTC. A local instance is
        // used because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Begin is parsed and assigned before end is parsed, so a valid begin with a bad end
            // leaves begin set and end still 0. SimpleDateFormat is lenient by default, so an
            // out-of-range field such as month 13 rolls into the next year instead of failing.
            voResult.serviceBeginUtcTimeMilsec = sdf.parse(voResult.serviceBeginUtcTime).getTime();
            voResult.serviceEndUtcTimeMilsec = sdf.parse(voResult.serviceEndUtcTime).getTime();
        } catch (Exception e) {
            // unparsable times keep their previous millisecond values
        }

        if (voResult.hasProperties()) {
            // The ids are read from the properties body, not from the top-level object that held
            // the times.
            voResult.storeServiceId = getStringValue("storeServiceId", voResult.getPropertiesBoby());
            voResult.stylistsId = getStringValue("stylistsId", voResult.getPropertiesBoby());
        }

    }

    public String getStoreServiceId() {
        return storeServiceId;
    }

    public void setStoreServiceId(String storeServiceId) {
        this.storeServiceId = storeServiceId;
    }

    public String getStylistsId() {
        return stylistsId;
    }

    public void setStylistsId(String stylistsId) {
        this.stylistsId = stylistsId;
    }

    public String getServiceBeginUtcTime() {
        return serviceBeginUtcTime;
    }

    public void setServiceBeginUtcTime(String serviceBeginUtcTime) {
        this.serviceBeginUtcTime = serviceBeginUtcTime;
    }

    public String getServiceEndUtcTime() {
        return serviceEndUtcTime;
    }

    public void setServiceEndUtcTime(String serviceEndUtcTime) {
        this.serviceEndUtcTime = serviceEndUtcTime;
    }

    public long getServiceBeginUtcTimeMilsec() {
        return serviceBeginUtcTimeMilsec;
    }

    public void setServiceBeginUtcTimeMilsec(long serviceBeginUtcTimeMilsec) {
        this.serviceBeginUtcTimeMilsec = serviceBeginUtcTimeMilsec;
    }

    public long getServiceEndUtcTimeMilsec() {
        return serviceEndUtcTimeMilsec;
    }

    public void setServiceEndUtcTimeMilsec(long serviceEndUtcTimeMilsec) {
        this.serviceEndUtcTimeMilsec = serviceEndUtcTimeMilsec;
    }

}
