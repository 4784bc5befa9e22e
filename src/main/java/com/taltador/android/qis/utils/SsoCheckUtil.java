package com.taltador.android.qis.utils;

import android.app.Activity;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.vo.Response;

import net.minidev.json.JSONObject;

/**
 * An account may be signed in on one phone only. When the server answers respCode "9", the user
 * has signed in on another phone: this phone's session is over.
 */
public class SsoCheckUtil {

	public static final String LOGIN_OTHER_PHONE = "9";

	/**
	 * Returns true when the reply says the user signed in on another phone. The user is then
	 * told, the session is cleared and the sign-in screen opens; the caller drops the reply.
	 */
	public static boolean isLoginOtherPhone(Object result) {
		if (!(result instanceof JSONObject)) {
			return false;
		}
		JSONObject jObj = (JSONObject) result;
		if (!LOGIN_OTHER_PHONE.equals(Response.getStringValue("respCode", jObj))) {
			return false;
		}
		String desc = Response.getStringValue("respDesc", jObj);
		if (StringUtil.isEmpty(desc)) {
			desc = "Your account has been signed in on another phone. Please sign in again.";
		}
		App.toast(desc);
		Activity activity = App.getCurrentActivity();
		if (activity != null) {
			SessionManager.getInstance(activity.getApplicationContext()).clear(activity.getApplicationContext());
			NotifyHelper.clearWhenLogoOut();
			BaseNavigator.goToSignInActivity();
		}
		return true;
	}
}
