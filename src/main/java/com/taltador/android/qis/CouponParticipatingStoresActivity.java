/*
 * Shows the stores that take one coupon. The coupon id read from the intent is added to every page
 * request the list makes through loadStores, along with the position, page and keyword passed in.
 * Tapping a row opens that store's detail screen, and back simply closes.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.ui.AbsStoreListActivity;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * The stores where a coupon (extra "extra_coupon_id") can be used, with search; a row opens the
 * store's detail.
 */
public class CouponParticipatingStoresActivity extends AbsStoreListActivity {

	public static final String EXTRA_COUPON_ID = "extra_coupon_id";

	private String couponId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_participating_stores);
		// Null when the intent has no such extra; it is passed on to the service as it is.
		couponId = getIntent().getStringExtra(EXTRA_COUPON_ID);
		setBarTitle(getString(R.string.titleParticipatingStores));
		setBarBackOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
		initStoreList(R.layout.adapter_store_item);
		locateAndReload();
	}

	@Override
	protected AsyncOperation loadStores(String latlng, String zipcode, int pageNo, int pageSize, String keyword,
			AsyncCallback callback) {
		// Here the keyword comes before the position, unlike the order of loadStores' own
		// parameters.
		return storeService.couponDetailStoreList(couponId, keyword, latlng, zipcode, pageNo, pageSize, callback);
	}

	@Override
	protected void onStoreClick(StoreVO store) {
		App.startActivity(qisStoreDetailAct.createIntent(store.getStoreId()));
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	/**
	 * Built from the current activity, so the caller needs no Context argument.
	 */
	public static Intent createIntent(String couponId) {
		Intent intent = new Intent(App.getCurrentActivity(), CouponParticipatingStoresActivity.class);
		intent.putExtra(EXTRA_COUPON_ID, couponId);
		return intent;
	}
}
