package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * The game server's answer to registration: the id of the game app the user plays in. It goes
 * to the game screen as the "configVo" extra.
 */
public class GameConfigVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_APP_ID = "appId";

    private String appId;

    public static GameConfigVO parse(Object result) {
        JSONObject jObj = (JSONObject) result;
        GameConfigVO vo = new GameConfigVO();
        basicParse(vo, jObj);
        parseObject(vo, jObj);
        return vo;
    }

    private static void parseObject(GameConfigVO vo, JSONObject jObj) {
        vo.appId = getStringValue(KEY_APP_ID, jObj);
    }

    public String getAppId() {
        return appId;
    }
}
