package com.taltador.android.qis.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.taltador.android.qis.DesktopActivity;
import com.taltador.android.qis.ui.ProvidePhoneActivity;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.utils.Logger;

/**
 * Opens the shared screens: sign-in, upgrade, web pages, home, and any screen by class name.
 * Screens that live in other modules are started by class name.
 */
public class BaseNavigator {

	private static final String TAG = BaseNavigator.class.getSimpleName();

	public static final String ACT_SIGN_IN = "com.taltador.android.qis.ui.SignInActivity";
	public static final String ACT_UPGRADE = "com.taltador.android.qis.ui.UpgradeActivity";
	public static final String ACT_WEBSITE = "com.taltador.android.qis.ui.WebsiteActivity";
	public static final String ACT_WEBVIEW = "com.taltador.android.qis.ui.WebViewActivity";

	/**
	 * Request code of a sign-in started without one (MyCouponTabActivity waits for it).
	 */
	public static final int REQUEST_CODE_SIGN_IN = 1005;

	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_MSG = "msg";

	private static Intent intentOf(String className) {
		Intent intent = new Intent();
		intent.setClassName(App.getAppContext(), className);
		return intent;
	}

	public static void goToSignInActivity() {
		goToSignInActivity(REQUEST_CODE_SIGN_IN);
	}

	/**
	 * The sign-in screen answers RESULT_OK once the user is signed in.
	 */
	public static void goToSignInActivity(int requestCode) {
		App.startActivityForResult(intentOf(ACT_SIGN_IN), requestCode);
	}

	public static void gotoActivityByPath(String className) {
		gotoActivityByPath(className, null, null);
	}

	/**
	 * Starts the screen with this class name, with one string extra when a key is given. A class
	 * that is not in this build is reported with a toast.
	 */
	public static void gotoActivityByPath(String className, String key, String value) {
		try {
			Intent intent = new Intent(App.getAppContext(), Class.forName(className));
			if (key != null) {
				intent.putExtra(key, value);
			}
			App.startActivity(intent);
		} catch (ClassNotFoundException e) {
			Logger.e(TAG, "No screen " + className, e);
			App.toast("This function is not available.");
		}
	}

	public static void gotoDesktopActivity() {
		Intent intent = DesktopActivity.createIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		App.startActivity(intent);
	}

	/**
	 * The forced upgrade screen, extras "msg" and "url".
	 */
	public static void goToUpgradeActivity(String msg, String url) {
		Intent intent = intentOf(ACT_UPGRADE);
		intent.putExtra(EXTRA_MSG, msg);
		intent.putExtra(EXTRA_URL, url);
		App.startActivity(intent);
	}

	/**
	 * A web address shown inside the app.
	 */
	public static void goToWebsit(String title, String url) {
		Intent intent = intentOf(ACT_WEBSITE);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_URL, url);
		App.startActivity(intent);
	}

	public static void goToUrlActivity(String title, String url) {
		goToWebsit(title, url);
	}

	/**
	 * A web address opened by the phone's browser.
	 */
	public static void goToWebsitByOutApp(String url) {
		try {
			App.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Logger.e(TAG, "No browser for " + url, e);
			App.toast("No application can open this link.");
		}
	}

	/**
	 * HTML text shown inside the app.
	 */
	public static void goToWebViewActivity(String title, String content) {
		Intent intent = intentOf(ACT_WEBVIEW);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_CONTENT, content);
		App.startActivity(intent);
	}

	public static void goToProvidePhoneActivity(UserVO user, int requestCode) {
		App.startActivityForResult(ProvidePhoneActivity.createIntent(user), requestCode);
	}
}
