package com.taltador.android.qiscoupon;

import android.content.Intent;

/**
 * A coupon screen inside a tab host that takes the results the host receives.
 */
public interface OnTabActivityResultListener {

	void onTabActivityResult(int requestCode, int resultCode, Intent data);
}
