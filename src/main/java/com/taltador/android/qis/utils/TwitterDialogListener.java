package com.taltador.android.qis.utils;

import android.os.Bundle;

import com.sugree.twitter.Twitter;
import com.sugree.twitter.TwitterError;

/**
 * The outcome of a tweet in the app's terms: success, cancel, or an error message and code.
 */
public abstract class TwitterDialogListener implements Twitter.DialogListener {

	public abstract void success(Bundle values);

	public abstract void error(String message, int errorCode);

	@Override
	public void onComplete(Bundle values) {
		success(values);
	}

	@Override
	public void onTwitterError(TwitterError e) {
		error(e.getMessage(), e.getErrorCode());
	}
}
