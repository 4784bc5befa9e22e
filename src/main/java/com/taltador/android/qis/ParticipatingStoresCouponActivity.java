/*
 * Lets the user choose one store from those with coupons and returns it to the screen that started
 * this one for a result. The position and zip code from the intent take the place of the ones the
 * list would use, each only when it is not empty. A tap sets RESULT_OK with the store and closes;
 * back sets RESULT_CANCELED and closes.
 */
package com.taltador.android.qis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.taltador.android.qis.ui.AbsStoreListActivity;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * Picks the store whose coupons the coupon list shows: the stores that have coupons, near the
 * position given (extras "extra_latlng", "extra_zipcode", "extra_type"). The store picked comes
 * back with RESULT_OK as extra "extra_store" (StoreVO).
 */
public class ParticipatingStoresCouponActivity extends AbsStoreListActivity {

	public static final String EXTRA_LATLNG = "extra_latlng";
	public static final String EXTRA_ZIPCODE = "extra_zipcode";
	public static final String EXTRA_TYPE = "extra_type";
	public static final String EXTRA_STORE = "extra_store";

	private String latlng;
	private String zipcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_participating_stores);
		latlng = getIntent().getStringExtra(EXTRA_LATLNG);
		zipcode = getIntent().getStringExtra(EXTRA_ZIPCODE);
		setBarTitle(getString(R.string.titleChooseStore));
		setBarBackOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
		initStoreList(R.layout.adapter_store_item);
		// Reloads straight away rather than locating first, as the position normally comes in the
		// intent.
		reload();
	}

	@Override
	protected String getLatLng() {
		// A missing or empty extra falls back to the base class's position.
		return StringUtil.isEmpty(latlng) ? super.getLatLng() : latlng;
	}

	@Override
	protected AsyncOperation loadStores(String latlng, String zipcode, int pageNo, int pageSize, String keyword,
			AsyncCallback callback) {
		// For example, an extra of "10001" with "" passed in gives "10001", while an empty extra
		// gives the zip code passed in.
		String zip = StringUtil.isEmpty(this.zipcode) ? zipcode : this.zipcode;
		return storeService.allCouponStoreList(latlng, zip, pageNo, pageSize, keyword, callback);
	}

	@Override
	protected void onStoreClick(StoreVO store) {
		Intent data = new Intent();
		data.putExtra(EXTRA_STORE, store);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	protected void backKeyCallBack() {
		// No data intent is set, so the caller receives null data.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public static Intent createIntent(Activity activity, String latlng, String zipcode, String type) {
		Intent intent = new Intent(activity, ParticipatingStoresCouponActivity.class);
		intent.putExtra(EXTRA_LATLNG, latlng);
		intent.putExtra(EXTRA_ZIPCODE, zipcode);
		intent.putExtra(EXTRA_TYPE, type);
		return intent;
	}
}
