/*
 * Routes the app to coupon, store-selection, redemption and loyalty screens. Each goTo method
 * builds an Intent through the target activity's createIntent factory and hands it to a launch
 * helper. startActivity and startResutlActivity defer to App. startActivityForResult launches from
 * App's current activity, so the result comes back to whichever activity is in front when the call
 * is made.
 */
package com.taltador.android.qiscoupon;

import android.app.Activity;
import android.content.Intent;

import com.taltador.android.qis.CouponDetailsActivity;
import com.taltador.android.qis.CouponParticipatingStoresActivity;
import com.taltador.android.qis.CouponStoresActivity;
import com.taltador.android.qis.MyCouponTabActivity;
import com.taltador.android.qis.ParticipatingStoresCouponActivity;
import com.taltador.android.qis.RedemptionActivity;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.vo.CouponVO;
import com.taltador.android.qis.vo.UseCouponVO;

public class CouponNavigator {

	private static Activity currentActivity() {
		return App.getCurrentActivity();
	}

	public static void startActivity(Intent intent) {

		App.startActivity(intent);

	}

	public static void startResutlActivity(Intent intent, int resultCode) {

		App.startActivityForResult(intent, resultCode);

	}

	public static void goToCouponDetailActivity(String couponId, String where) {

		startActivity(CouponDetailsActivity.createIntent(couponId, where));

	}

	public static void goToSelectStoreActivity(Activity activity, String latlng, String zipcode, String type) {
		// The activity argument only feeds createIntent. The launch goes through the current
		// activity with the fixed request code 3001, which the receiving onActivityResult has to
		// check for.
		startActivityForResult(ParticipatingStoresCouponActivity.createIntent(activity, latlng, zipcode, type), 3001);
	}

	public static void startActivityForResult(Intent intent, int requestCode) {

		currentActivity().startActivityForResult(intent, requestCode);

	}

	public static void goToCouponParticipatingStoresActivity(String couponId) {

		startActivity(CouponParticipatingStoresActivity.createIntent(couponId));
	}

	public static void goToCouponTabActivity(int currentTab) {

		startActivity(MyCouponTabActivity.createIntent(currentTab));

	}

	public static void goToCouponStoresActivity(CouponVO coupon, boolean isFav, int requestCode) {

		startActivityForResult(CouponStoresActivity.createIntent(coupon, isFav), requestCode);

	}

	public static void goToCouponRedemption(UseCouponVO redeem, CouponVO coupon) {

		startActivity(RedemptionActivity.createIntent(redeem, coupon));

	}

	/**
	 * The loyalty screen is looked up by class name at run time. If that class is absent, the
	 * stack trace is printed and nothing starts.
	 */
	public static void goLoyaltyActivity() {
		try {
			Intent intent = new Intent(App.getCurrentActivity(),
					Class.forName("com.taltador.android.qis.qisLoyaltyAct"));
			intent.setAction("loyalty");
			startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
