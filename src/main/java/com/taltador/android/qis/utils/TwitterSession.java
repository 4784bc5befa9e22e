/*
 * Reads a Twitter access token and secret token from their own private preferences file and hands
 * them to a Twitter object on restore; clear wipes both at once.
 */
package com.taltador.android.qis.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sugree.twitter.Twitter;

/**
 * The Twitter sign-in kept on the phone (preferences "twitter_session").
 */
public class TwitterSession {

	private static final String PREFS = "twitter_session";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_SECRET_TOKEN = "secret_token";

	/**
	 * Gives twitter the kept sign-in.
	 * 
	 * @return whether there was one
	 */
	public static boolean restore(Twitter twitter, Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String accessToken = sp.getString(KEY_ACCESS_TOKEN, null);
		String secretToken = sp.getString(KEY_SECRET_TOKEN, null);
		// Both tokens must be present: one without the other counts as no sign-in, and twitter is
		// left untouched.
		if (accessToken == null || secretToken == null) {
			return false;
		}
		twitter.setAccessToken(accessToken);
		twitter.setSecretToken(secretToken);
		// Once both tokens are found they are set on twitter even when this returns false, since
		// the result is the Twitter object's own check of the session.
		return twitter.isSessionValid();
	}

	public static void clear(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
