/*
 * Parses the reply of the version check. parse casts the reply, lets basicParse read the shared
 * Response part, then parseObject reads the two flags, the message and the upgrade address. The
 * getters give these to the caller that decides what to show.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * The version check: whether this version must be replaced, whether a newer one exists, the
 * message to show and where to get the new version.
 */
public class VersionVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_NEED_UPDATE_TO_LATEST_VERSION = "needUpdateToLatestVersion";
    private static final String KEY_HAS_NEW_VERSION = "hasNewVersion";
    private static final String KEY_MSG = "msg";
    private static final String KEY_UPGRADE_URL = "upgradeUrl";

    private boolean needUpdateToLatestVersion;
    private boolean hasNewVersion;
    private String msg;
    private String upgradeUrl;

    /**
     * The result must be a json-smart JSONObject, or the cast throws; basicParse runs before
     * parseObject on the same object.
     */
    public static VersionVO parse(Object result) {
        JSONObject jObj = (JSONObject) result;
        VersionVO vo = new VersionVO();
        basicParse(vo, jObj);
        parseObject(vo, jObj);
        return vo;
    }

    private static void parseObject(VersionVO vo, JSONObject jObj) {
        // The two flags are read as independent values, and nothing here makes one imply the
        // other.
        vo.needUpdateToLatestVersion = getBooleanValue(KEY_NEED_UPDATE_TO_LATEST_VERSION, jObj);
        vo.hasNewVersion = getBooleanValue(KEY_HAS_NEW_VERSION, jObj);
        // msg and upgradeUrl are kept as text exactly as read.
        vo.msg = getStringValue(KEY_MSG, jObj);
        vo.upgradeUrl = getStringValue(KEY_UPGRADE_URL, jObj);
    }

    public boolean isNeedUpdateToLatestVersion() {
        return needUpdateToLatestVersion;
    }

    public boolean isHasNewVersion() {
        return hasNewVersion;
    }

    public String getMsg() {
        return msg;
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }
}
