/*
 * Wraps the Facebook SDK for sharing links and signing out. A single static CallbackManager, made
 * by initialize, is shared by every share dialog. The hosting activity passes its results through
 * onActivityResult so the SDK can reach the registered share callback, and OnDestory drops the
 * manager. Both shareDirect and logOutDirect call initialize first, so they work even when the SDK
 * was not set up yet.
 */
package com.taltador.android.qis.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

/**
 * Sharing the app on Facebook and signing out of Facebook, over the Facebook SDK.
 */
public class FacebookManager {

	public interface OnLogoutListener {
		void onLogout();
	}

	/**
	 * Null until initialize runs, and null again after OnDestory. Results that arrive while it is
	 * null are ignored.
	 */
	private static CallbackManager callbackManager;

	public static void initialize(Activity activity) {
		if (!FacebookSdk.isInitialized()) {
			FacebookSdk.sdkInitialize(activity.getApplicationContext());
		}
		if (callbackManager == null) {
			callbackManager = CallbackManager.Factory.create();
		}
	}

	/**
	 * Hands the results of the Facebook screens to the SDK.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void OnDestory() {
		callbackManager = null;
	}

	/**
	 * Shares a link with title, description and picture at once.
	 */
	public static void shareDirect(Activity activity, String desc, String title, String imgUrl, String link,
			final ShareStateListener listener) {
		// Makes sure callbackManager is non-null before the share callback is registered on it.
		initialize(activity);
		ShareDialog dialog = new ShareDialog(activity);
		dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				if (listener != null) {
					listener.onShareSuccess();
				}
			}

			@Override
			public void onCancel() {
				if (listener != null) {
					listener.onShareCancel();
				}
			}

			@Override
			public void onError(FacebookException error) {
				if (listener != null) {
					listener.onShareError(error.getMessage());
				}
			}
		});
		ShareLinkContent.Builder content = new ShareLinkContent.Builder().setContentTitle(title)
				.setContentDescription(desc);
		// The link and the picture are set only when non-empty. Null or empty values are left out
		// of the shared content.
		if (link != null && link.length() > 0) {
			content.setContentUrl(Uri.parse(link));
		}
		if (imgUrl != null && imgUrl.length() > 0) {
			content.setImageUrl(Uri.parse(imgUrl));
		}
		dialog.show(content.build());
	}

	/**
	 * Makes view share the link when it is clicked.
	 */
	public static void setFacebookShareParams(final Activity activity, View view, final String desc,
			final String title, final String imgUrl, final String link, final ShareStateListener listener) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the values captured when this listener was set, not any later ones.
				shareDirect(activity, desc, title, imgUrl, link, listener);
			}
		});
	}

	public static void logOutDirect(Activity activity, OnLogoutListener listener) {
		initialize(activity);
		// The listener runs right after the SDK's logOut call returns.
		LoginManager.getInstance().logOut();
		if (listener != null) {
			listener.onLogout();
		}
	}
}
