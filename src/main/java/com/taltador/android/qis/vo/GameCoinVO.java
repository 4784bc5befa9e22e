/*
 * Reads the user's game coin balance, the coins-per-point rate and the point balance from one
 * reply object into a value object with getters only. basicParse fills the shared Response fields
 * first.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * Game coins the user owns, how many coins make one point, and the user's point balance (after
 * an exchange, the new balance).
 */
public class GameCoinVO extends Response {
    private static final long serialVersionUID = 1L;
    private static final String KEY_GAME_POINTS = "gamePoints";
    private static final String KEY_EXCHANGE_RATE = "exchangeRate";
    private static final String KEY_POINTS = "points";

    private int gamePoints;
    /**
     * Coins needed for one point: with a rate of 10, 50 coins would be worth 5 points. This class
     * stores the rate as read and never divides by it.
     */
    private int exchangeRate;
    private int points;

    public static GameCoinVO parseGameCoin(Object result) {
        JSONObject jObj = (JSONObject) result;
        GameCoinVO vo = new GameCoinVO();
        // basicParse runs before parseObject, so the shared reply fields are set before the coin
        // fields.
        basicParse(vo, jObj);
        parseObject(vo, jObj);
        return vo;
    }

    private static void parseObject(GameCoinVO vo, JSONObject jObj) {
        vo.gamePoints = getIntValue(KEY_GAME_POINTS, jObj);
        vo.exchangeRate = getIntValue(KEY_EXCHANGE_RATE, jObj);
        vo.points = getIntValue(KEY_POINTS, jObj);
    }

    public int getGamePoints() {
        return gamePoints;
    }

    public int getExchangeRate() {
        return exchangeRate;
    }

    public int getPoints() {
        return points;
    }
}
