/*
 * Turns a JSON result into a service's id and its begin and end times, keeping both the raw UTC
 * strings and the epoch milliseconds parsed from them. parseTime runs the shared basicParse first,
 * then reads the time fields from the properties object through parseUtcTime, and only when that
 * object is present.
 */
package com.taltador.android.qis.vo;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import net.minidev.json.JSONObject;

public class ServiceUtcTimeVO extends Response {
    private String myServiceId;
    private String serviceBeginUtcTime;
    private String serviceEndUtcTime;
    private long serviceBeginUtcTimeMilsec;
    private long serviceEndUtcTimeMilsec;
    
    /**
     * result must be a JSONObject or the cast throws ClassCastException. When hasProperties is
     * false, the strings stay null and both millisecond fields stay 0.
     */
    public static ServiceUtcTimeVO parseTime(Object result) {
        JSONObject jObj = (JSONObject) result;
        ServiceUtcTimeVO store = new ServiceUtcTimeVO();
        basicParse(store, jObj);
        if(store.hasProperties()) {
            parseUtcTime(store, store.getPropertiesBoby());
        }
        return store;
    }

    protected static void parseUtcTime(ServiceUtcTimeVO voResult, JSONObject jObj) {
        voResult.myServiceId = getStringValue("myServiceId", jObj);
        voResult.serviceBeginUtcTime = getStringValue("serviceBeginUtcTime", jObj);
        voResult.serviceEndUtcTime = getStringValue("serviceEndUtcTime", jObj);
        
        // Expects fourteen digits: four for the year, then two each for month, day, hour, minute
        // and second. The format is lenient by default, so an out-of-range field such as minute 61
        // rolls over instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // Without this the strings would be read in the device's default zone, and the
        // milliseconds would be off by that zone's offset.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // A null or malformed begin string also skips the end parse, so both stay 0. A bad end
            // string alone leaves only the end at 0.
            voResult.serviceBeginUtcTimeMilsec = sdf.parse(voResult.serviceBeginUtcTime).getTime();
            voResult.serviceEndUtcTimeMilsec = sdf.parse(voResult.serviceEndUtcTime).getTime();
        } catch (Exception e) {
         // swallow
        }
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

    public String getMyServiceId() {
        return myServiceId;
    }

    public void setMyServiceId(String myServiceId) {
        this.myServiceId = myServiceId;
    }
}
