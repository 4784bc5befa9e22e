package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Outside;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * The game server, at the base that GameOutsideProxy supplies. While the user is in the game,
 * {token} is the game token. register answers with the GameConfigVO keys.
 */
@Outside(proxy = GameOutsideProxy.class)
public interface GameService extends RESTfulClientProxy {

	/**
	 * Registers the brand's user with the game (gameKey is the brand's GAME_KEY, platform
	 * "android"); nickName and photoUrl may be empty.
	 */
	@Endpoint(method = HttpMethod.POST, uri = "/users/register?token={token}")
	AsyncOperation register(@Param("userId") String userId, @Param("gameKey") String gameKey, @Param("email") String email,
			@Param("platform") String platform, @Param("nickName") String nickName, @Param("photoUrl") String photoUrl, AsyncCallback callback);
}
