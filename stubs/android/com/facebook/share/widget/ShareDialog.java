package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * Stand-in for the Facebook SDK's ShareDialog (see com.facebook.FacebookSdk). show opens nothing:
 * it answers on the main thread with the outcome set in nextResult (success by default); a test
 * can set cancel or error. lastContent keeps what was shared.
 */
public class ShareDialog {

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_CANCEL = 1;
	public static final int RESULT_ERROR = 2;

	/**
	 * The outcome of the next shares.
	 */
	public static int nextResult = RESULT_SUCCESS;

	public static ShareLinkContent lastContent;

	private FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Activity activity) {
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		this.callback = callback;
	}

	public void show(ShareLinkContent content) {
		lastContent = content;
		final int result = nextResult;
		final FacebookCallback<Sharer.Result> target = callback;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (target == null) {
					return;
				}
				if (result == RESULT_CANCEL) {
					target.onCancel();
				} else if (result == RESULT_ERROR) {
					target.onError(new FacebookException("The post could not be shared."));
				} else {
					target.onSuccess(new Sharer.Result());
				}
			}
		});
	}
}
