/*
 * Turns bulletin JSON into Bulletin objects and marks where each new time group begins.
 * parseBulletin handles one object and runs basicParse before parseValue. parseList walks the
 * response's result array, runs only parseValue on each element, and flags a bulletin whose group
 * time differs from the group time tracked before it.
 */
package com.taltador.android.qis.vo;

import com.taltador.android.qis.adapter.GroupListAdapter;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * getGroupTime fulfils GroupListAdapter.GroupTime by returning the groupTime string exactly as
 * parsed.
 */
public class Bulletin extends Response implements GroupListAdapter.GroupTime {
	private static final long serialVersionUID = 1L;
	private String title;
	private String bulletinId;
	private String storeName;
	private String displayTime;
	private String storeAddress;
	private String content;

	private String groupTime;
	/**
	 * Set on the first bulletin of each group of equal group times.
	 */
	private boolean isGroup;

	/**
	 * Casts its argument to JSONObject, so any other type throws ClassCastException; isGroup stays
	 * false because only parseList sets it.
	 */
	public static Bulletin parseBulletin(Object result) {
		Bulletin bulletin = new Bulletin();
		JSONObject jObj = (JSONObject) result;
		basicParse(bulletin, jObj);

		parseValue(bulletin, jObj);
		return bulletin;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBulletinId() {
		return bulletinId;
	}

	public void setBulletinId(String bulletinId) {
		this.bulletinId = bulletinId;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getDisplayTime() {
		return displayTime;
	}

	public void setDisplayTime(String displayTime) {
		this.displayTime = displayTime;
	}

	@Override
	public String getGroupTime() {
		return groupTime;
	}

	public void setGroupTime(String groupTime) {
		this.groupTime = groupTime;
	}

	public String getStoreAddress() {
		return storeAddress;
	}

	public void setStoreAddress(String storeAddress) {
		this.storeAddress = storeAddress;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Copies the seven text values by key and leaves isGroup untouched, so grouping is decided by
	 * the caller.
	 */
	public static void parseValue(Bulletin bulletin, JSONObject jObj) {
		bulletin.setBulletinId(getStringValue("bulletinId", jObj));
		bulletin.setGroupTime(getStringValue("groupTime", jObj));
		bulletin.setDisplayTime(getStringValue("displayTime", jObj));
		bulletin.setStoreName(getStringValue("storeName", jObj));
		bulletin.setTitle(getStringValue("title", jObj));
		bulletin.setStoreAddress(getStringValue("storeAddress", jObj));
		bulletin.setContent(getStringValue("content", jObj));
	}

	public boolean isGroup() {
		return isGroup;
	}

	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	/**
	 * Each bulletin is compared only with the last group time seen, so input must arrive sorted by
	 * group time: times A, A, B, A give flags true, false, true, true, and A shows up as two
	 * groups; an empty array gives an empty list.
	 */
	public static List<Bulletin> parseList(Response response) {
		String tempGroupTime;
		List<Bulletin> results = new ArrayList<Bulletin>();
		JSONArray jArray = response.getResultBody();
		tempGroupTime = "";
		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jObj = (JSONObject) jArray.get(i);

			Bulletin bulletin = new Bulletin();
			parseValue(bulletin, jObj);
			if (!tempGroupTime.equals(bulletin.getGroupTime())) {
				tempGroupTime = bulletin.getGroupTime();
				bulletin.setGroup(true);
			}
			results.add(bulletin);
		}

		return results;
	}
}
