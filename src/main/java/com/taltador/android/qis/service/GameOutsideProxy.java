package com.taltador.android.qis.service;

import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.utils.restful.OutsideProxy;

/**
 * Supplies the game server's base URI, ServerConfig.GAME_BASE_URL (res/raw/config).
 */
public class GameOutsideProxy implements OutsideProxy {
    @Override
    public String uri() {
        return ServerConfig.GAME_BASE_URL;
    }
}
