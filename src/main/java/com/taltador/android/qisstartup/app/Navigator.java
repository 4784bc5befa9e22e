package com.taltador.android.qisstartup.app;

import android.content.Intent;

import com.taltador.android.qis.AppIntroductionActivity;
import com.taltador.android.qis.DesktopActivity;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.me.MyProfileActivity;
import com.taltador.android.qis.qisStoreDetailAct;

/**
 * Opens the start-up screens: introduction, home, profile and the single store's detail.
 */
public class Navigator {

	/**
	 * MyProfileActivity reloads the user when the edit screen answers this request with RESULT_OK.
	 */
	public static final int REQUEST_CODE_EDIT_PROFILE = 96;

	public static final String ACT_EDIT_PROFILE = "com.taltador.android.qis.me.EditProfileActivity";

	public static void goToIntroductionActivity() {
		App.startActivity(AppIntroductionActivity.createIntent());
	}

	public static void goToDeskTopActivity(boolean isFirst) {
		App.startActivity(DesktopActivity.createIntent(isFirst));
	}

	/**
	 * Back to the home screen, closing the screens above it.
	 */
	public static void goToHomeActivity() {
		Intent intent = DesktopActivity.createIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		App.startActivity(intent);
	}

	public static void goToMyProfileActivity() {
		App.startActivity(MyProfileActivity.createIntent());
	}

	public static void goToEditProfileActivity() {
		Intent intent = new Intent();
		intent.setClassName(App.getAppContext(), ACT_EDIT_PROFILE);
		App.startActivityForResult(intent, REQUEST_CODE_EDIT_PROFILE);
	}

	public static void gotoStoreDetailsActivity(String storeId) {
		App.startActivity(qisStoreDetailAct.createIntent(storeId));
	}
}
