/*
 * Turns the result array of an appointments response into a flat list of items tagged for grouped
 * display. parseList first parses every element and marks each item whose displayDate differs from
 * the previous item's as the start of a group. A second pass then sets each item's group-end flag
 * from the next item's group-start flag. Items are never reordered or merged; grouping shows only
 * through the two flags.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class ApptsItemVO extends Response {
	private String myServiceId;	//服务Id
	private String serviceName;		//string 服务名称
	private String displayServiceBegingDate;	//string, 服务开始时间
	private String displayServiceEndDate;		//string,	服务结束时间
	private String stylistsName;	//string 技师名称	
	private String orderId;	//orderId
	private String displayDate;
	private String displayStartTime;
	private String displayEndTime;
	private boolean isGroup;//是否是整个group中的第一个
	private boolean isGroupEnd;//是否处理group中的最后一个
	
	/**
	 * Copies the item's display fields by key from one array element; the group flags are left for
	 * parseList to set.
	 */
	private static void parseValue(ApptsItemVO bulletin,JSONObject jObj){
		bulletin.myServiceId = getStringValue("myServiceId",jObj);
		bulletin.serviceName = getStringValue("serviceName",jObj);
		bulletin.displayServiceBegingDate = getStringValue("displayServiceBegingDate",jObj);
		bulletin.displayServiceEndDate = getStringValue("displayServiceEndDate",jObj);
		bulletin.displayDate = getStringValue("displayDate",jObj);
		bulletin.displayStartTime = getStringValue("displayStartTime",jObj);
		bulletin.displayEndTime = getStringValue("displayEndTime",jObj);
		bulletin.stylistsName = getStringValue("stylistsName",jObj);
		bulletin.orderId = getStringValue("orderId",jObj);
	}
	
	/**
	 * Grouping only compares neighbours, so items with equal displayDate share a group only when
	 * they are adjacent; a repeated date further down starts a new group. An empty result array
	 * yields an empty list.
	 */
	public static List<ApptsItemVO> parseList(Response response){
		List<ApptsItemVO> results = new ArrayList<ApptsItemVO>();
		JSONArray jArray = response.getResultBody();
		
		// Holds the displayDate of the current group; comparing against it marks the first item of
		// each run of equal dates as isGroup.
		String tempGroupTime = "";
		for(int i = 0; i < jArray.size(); i++){
			JSONObject jObj = (JSONObject) jArray.get(i);
			ApptsItemVO bulletin = new ApptsItemVO();
			parseValue(bulletin,jObj);
			if(tempGroupTime.equals(bulletin.displayDate)){
				bulletin.isGroup = false;
			}else{
				tempGroupTime = bulletin.displayDate;
				bulletin.isGroup = true;
			}
			results.add(bulletin);
		}
		// Second pass: an item ends its group exactly when the next item starts one. With dates A,
		// A, B, isGroup is true, false, true and isGroupEnd is false, true, true.
		if(results.size() > 0){
			List<ApptsItemVO> groupList = new ArrayList<ApptsItemVO>();
			if(results.size() > 1){
				for(int i = 1; i < results.size(); i++){
					ApptsItemVO lastVO = results.get(i-1);
					ApptsItemVO nextVO = results.get(i);
					lastVO.isGroupEnd = nextVO.isGroup;
					groupList.add(lastVO);
					// The last item has no successor, so it is always marked as a group end and
					// appended here.
					if(i == results.size() - 1){
						nextVO.isGroupEnd = true;
						groupList.add(nextVO);
					}
				}
			}else{
				// A single item both starts and ends its own group.
				ApptsItemVO v = results.get(0);
				v.isGroupEnd = true;
				groupList.add(v);
			}
			// groupList holds the same objects in the same order; it replaces results only after
			// the flags are set.
			results = groupList;
		}
		return results;
	}

	public String getMyServiceId() {
		return myServiceId;
	}

	public void setMyServiceId(String myServiceId) {
		this.myServiceId = myServiceId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getDisplayServiceBegingDate() {
		return displayServiceBegingDate;
	}

	public void setDisplayServiceBegingDate(String displayServiceBegingDate) {
		this.displayServiceBegingDate = displayServiceBegingDate;
	}

	public String getDisplayServiceEndDate() {
		return displayServiceEndDate;
	}

	public void setDisplayServiceEndDate(String displayServiceEndDate) {
		this.displayServiceEndDate = displayServiceEndDate;
	}

	public String getStylistsName() {
		return stylistsName;
	}

	public void setStylistsName(String stylistsName) {
		this.stylistsName = stylistsName;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getDisplayDate() {
		return displayDate;
	}

	public void setDisplayDate(String displayDate) {
		this.displayDate = displayDate;
	}

	public String getDisplayStartTime() {
		return displayStartTime;
	}

	public void setDisplayStartTime(String displayStartTime) {
		this.displayStartTime = displayStartTime;
	}

	public String getDisplayEndTime() {
		return displayEndTime;
	}

	public void setDisplayEndTime(String displayEndTime) {
		this.displayEndTime = displayEndTime;
	}

	public boolean isGroup() {
		return isGroup;
	}

	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	public boolean isGroupEnd() {
		return isGroupEnd;
	}

	public void setGroupEnd(boolean isGroupEnd) {
		this.isGroupEnd = isGroupEnd;
	}
	
	
}
