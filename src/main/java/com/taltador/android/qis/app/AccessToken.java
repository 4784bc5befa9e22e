package com.taltador.android.qis.app;

import android.content.Context;
import android.util.Base64;

import com.taltador.android.utils.Logger;

/**
 * The tokens that requests carry in their {token} value, and the encoding of values the backend
 * must be able to trust (see Des).
 */
public class AccessToken {

	/**
	 * The game's app id, given by the game registration.
	 */
	public static String gameAppId;

	/**
	 * The signed-in user's token, empty for a guest.
	 */
	public static String getToken() {
		Context context = App.getAppContext();
		if (context == null) {
			return "";
		}
		String token = SessionManager.getInstance(context).getToken();
		return token == null ? "" : token;
	}

	/**
	 * Requests made for the game carry the same user token; the game's app id travels on its
	 * own (gameAppId).
	 */
	public static String getGameToken() {
		return getToken();
	}

	/**
	 * The id the backend knows this phone by: its push registration id (the same value the
	 * other requests send as "mac").
	 */
	public static String getDeviceId(Context context) {
		return ServerConfig.getMacAddress(context);
	}

	/**
	 * Base64 of the DES cipher text of value (which is Base64 itself), key SERVICE_KEY; "" when it
	 * cannot be made.
	 */
	public static String getBase64Des(String value) {
		if (value == null) {
			return "";
		}
		try {
			return Base64.encodeToString(Des.encryptDES(value, Constants.getServiceKey()).getBytes("UTF-8"),
					Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.e(AccessToken.class.getSimpleName(), "Could not encode the value", e);
			return "";
		}
	}
}
