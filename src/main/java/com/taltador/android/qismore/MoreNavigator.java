package com.taltador.android.qismore;

import com.taltador.android.qis.ParticipatingStoresCouponActivity;
import com.taltador.android.qis.app.App;

/**
 * Opens the screens of the more menu.
 */
public class MoreNavigator {

	/**
	 * The store picker for a survey; it answers RESULT_OK with the StoreVO in "extra_store".
	 */
	public static void gotoSurveyStoresAct(String latlng, String zipcode, String type, int requestCode) {
		App.startActivityForResult(
				ParticipatingStoresCouponActivity.createIntent(App.getCurrentActivity(), latlng, zipcode, type),
				requestCode);
	}
}
