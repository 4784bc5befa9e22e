package com.sugree.twitter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the sugree Twitter Android library (com.sugree.twitter), which is not available
 * to this build: only the members the app uses, and no network. tweet answers on the main thread
 * with the outcome set in nextResult (success by default, with the tweet's parameters as values);
 * a test can set cancel or error.
 */
public class Twitter {

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_CANCEL = 1;
	public static final int RESULT_ERROR = 2;

	/**
	 * The outcome of the next tweets.
	 */
	public static int nextResult = RESULT_SUCCESS;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onTwitterError(TwitterError e);

		void onCancel();
	}

	private String accessToken;
	private String secretToken;

	public Twitter(int icon) {
	}

	/**
	 * Posts params ("text", "via", "url") for the user, who signs in with the app's consumer key
	 * and secret first.
	 */
	public void tweet(Activity activity, final Bundle params, String consumerKey, String consumerSecret,
			final DialogListener listener) {
		final int result = nextResult;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (result == RESULT_CANCEL) {
					listener.onCancel();
				} else if (result == RESULT_ERROR) {
					listener.onTwitterError(new TwitterError("The tweet could not be sent.", "standin", 500));
				} else {
					listener.onComplete(params == null ? new Bundle() : new Bundle(params));
				}
			}
		});
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setSecretToken(String secretToken) {
		this.secretToken = secretToken;
	}

	public boolean isSessionValid() {
		return accessToken != null && secretToken != null;
	}

	public String logout(Context context) {
		accessToken = null;
		secretToken = null;
		return "true";
	}
}
