/*
 * Opens store-related screens (store detail, service list, service detail and stylist selection)
 * by building an Intent for each and launching it through App. Only the stylist screen is looked
 * up by class name at run time.
 */
package com.taltador.android.qisstore;

import android.app.Activity;
import android.content.Intent;

import com.taltador.android.qis.ServiceActivity;
import com.taltador.android.qis.ServiceDetailActivity;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.qisStoreDetailAct;

public class StoreNavigator {

	private static Activity currentActivity() {
		return App.getCurrentActivity();
	}

	public static void startActivity(Intent intent) {

		App.startActivity(intent);

	}

	public static void startResutlActivity(Intent intent, int resultCode) {

		App.startActivityForResult(intent, resultCode);

	}

	// Store
	public static void goToStoreDetailAct(String storeId) {
		startActivity(qisStoreDetailAct.createIntent(storeId));
	}

	// Service List
	public static void goToServiceActivity(String storeId, boolean fromStoreDetail) {
		startActivity(ServiceActivity.createIntent(storeId, fromStoreDetail));
	}

	// Stylist List
	public static void goToStylistActivity(String storeId) {
		// Any exception, including a missing class, is swallowed silently, so the call does
		// nothing. The store id travels as the "storeId" extra.
		try {
			Intent intent = new Intent(App.getCurrentActivity(),
					Class.forName("com.taltador.android.qis.schedule.SelectStylistActivity"));
			intent.putExtra("storeId", storeId);
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	public static void goToServiceDetailActivity(String storeServiceId) {
		startActivity(ServiceDetailActivity.createIntent(storeServiceId));
	}
}
