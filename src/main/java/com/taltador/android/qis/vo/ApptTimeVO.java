/*
 * Parses a list of appointment time slots. After the shared base parsing, parseObject reads an
 * optional tip from the properties section and turns each element of the result array into a child
 * ApptTimeVO holding only slot data. The container's own slot fields stay at their defaults; only
 * tip and apptTimeList carry meaning on it.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class ApptTimeVO extends Response {
	
	
	private List<ApptTimeVO> apptTimeList;
	private String tip;
	private boolean remain;//该时间是否有所剩的余额
	/**
	 * The from and to bounds are longs read from their own keys; the display strings are read
	 * separately and are not formatted from these numbers.
	 */
	private long fromMilSec;//起始时间(毫秒)
	private long toMilSec;//结束时间(毫秒)
	private String displayFromTime;//显示的起始时间
	private String displayToTime;//显示的结束时间

	/**
	 * Runs slot parsing whatever the response's success flag says; casting result to JSONObject
	 * fails for any other type.
	 */
	public static ApptTimeVO parseDetail(Object result){
		JSONObject jObj = (JSONObject) result;
		ApptTimeVO apptDateVO = new ApptTimeVO();
		basicParse(apptDateVO, jObj);
		parseObject(apptDateVO);
		return apptDateVO;
	}
	
	private static void parseObject(ApptTimeVO apptDateVO){
		if(apptDateVO.hasProperties()){
			apptDateVO.tip = getStringValue("tip",apptDateVO.getPropertiesBoby());
		}
		// Created before the results check, so apptTimeList is never null after parsing, only
		// empty when there are no results.
		apptDateVO.apptTimeList = new ArrayList<ApptTimeVO>();
		if(apptDateVO.hasResults()){
			try {
				JSONArray jsonArray = apptDateVO.getResultBody();
				for(int i = 0; i < jsonArray.size();i++){
					// Each array element must be a JSON object. Any exception inside the loop,
					// such as a failed cast, is rethrown as a RuntimeException carrying only the
					// original message.
					JSONObject jObj = (JSONObject) jsonArray.get(i);
					ApptTimeVO vo = new ApptTimeVO();
					vo.remain = getBooleanValue("remain",jObj);
					vo.fromMilSec = getLongValue("fromMilSec",jObj);
					vo.toMilSec = getLongValue("toMilSec",jObj);
					vo.displayFromTime = getStringValue("displayFromTime",jObj);
					vo.displayToTime = getStringValue("displayToTime",jObj);
					apptDateVO.apptTimeList.add(vo);
				}
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}
		}
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public boolean isRemain() {
		return remain;
	}

	public void setRemain(boolean remain) {
		this.remain = remain;
	}

	public long getFromMilSec() {
		return fromMilSec;
	}

	public void setFromMilSec(long fromMilSec) {
		this.fromMilSec = fromMilSec;
	}

	public long getToMilSec() {
		return toMilSec;
	}

	public void setToMilSec(long toMilSec) {
		this.toMilSec = toMilSec;
	}

	public String getDisplayFromTime() {
		return displayFromTime;
	}

	public void setDisplayFromTime(String displayFromTime) {
		this.displayFromTime = displayFromTime;
	}

	public String getDisplayToTime() {
		return displayToTime;
	}

	public void setDisplayToTime(String displayToTime) {
		this.displayToTime = displayToTime;
	}

	public List<ApptTimeVO> getApptTimeList() {
		return apptTimeList;
	}

	public void setApptTimeList(List<ApptTimeVO> apptTimeList) {
		this.apptTimeList = apptTimeList;
	}
	
	
}
