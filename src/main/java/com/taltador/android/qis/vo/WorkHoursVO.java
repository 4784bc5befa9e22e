/*
 * Parses an array of per-day opening entries, each with an int flag, an open flag, a display label
 * and a list of from/to time ranges parsed by WorkFromToVO.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class WorkHoursVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String COLUMN_FLAG = "flag";
    private static final String COLUMN_WEEK_DISPLAY = "weekDisplay";
    private static final String COLUMN_WORKING_TIME_LIST = "workingHours";
    
    private int flag;
    private String weekDisplay;
    private List<WorkFromToVO> workingTimeList;
    private boolean isOpen;

	/**
	 * A null array gives an empty list. Each element must be a JSONObject, or a ClassCastException
	 * reaches the caller.
	 */
	public static List<WorkHoursVO> parseAll(JSONArray jArray) {
	    List<WorkHoursVO> results = new ArrayList<WorkHoursVO>();
	    if (jArray != null) {
	        for (int i = 0; i < jArray.size(); i++) {
	            JSONObject jObj = (JSONObject) jArray.get(i);
	            WorkHoursVO hour = new WorkHoursVO();
	            parseObject(hour, jObj);
	            results.add(hour);
	        }
	    }
	    return results;
	}

    private static void parseObject(WorkHoursVO hour, JSONObject jObj) {
        hour.flag = getIntValue(COLUMN_FLAG, jObj);
        hour.isOpen = getBooleanValue("isOpen", jObj);
        hour.weekDisplay = getStringValue(COLUMN_WEEK_DISPLAY, jObj);
        // Created before the try, so workingTimeList is never null after parsing, only possibly
        // empty.
        hour.workingTimeList = new ArrayList<WorkFromToVO>();
        try {
            // A non-array workingHours value throws ClassCastException, which is swallowed. An
            // exception from WorkFromToVO.parseAll is handled the same way. Either exception comes
            // before addAll runs, so the list stays empty.
            JSONArray jarray = (JSONArray) jObj.get(COLUMN_WORKING_TIME_LIST);
            hour.workingTimeList.addAll(WorkFromToVO.parseAll(jarray));
        } catch (Exception e) {
         // swallow
        }
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getWeekDisplay() {
        return weekDisplay;
    }

    public void setWeekDisplay(String weekDisplay) {
        this.weekDisplay = weekDisplay;
    }

    public List<WorkFromToVO> getWorkingTimeList() {
        return workingTimeList;
    }

    public void setWorkingTimeList(List<WorkFromToVO> workingTimeList) {
        this.workingTimeList = workingTimeList;
    }
}
