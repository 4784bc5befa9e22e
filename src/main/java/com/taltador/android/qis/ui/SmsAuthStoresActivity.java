package com.taltador.android.qis.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.taltador.android.qis.R;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

import java.util.List;

/**
 * The stores that send the user text alerts: those already sending are checked, Done saves the
 * new choice. Opened right after text alerts were accepted (extra "fromSms" true, Skip shown) or
 * from the profile menu.
 */
public class SmsAuthStoresActivity extends AddFavoriteStoresActivity {

	public static final String EXTRA_FROM_SMS = "fromSms";

	private boolean fromSms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		fromSms = getIntent().getBooleanExtra(EXTRA_FROM_SMS, false);
		getIntent().putExtra(EXTRA_COME_FROM, fromSms ? 1 : 3);
		getIntent().putExtra(EXTRA_FAV_AUTH_TYPE, FAV_AUTH_ONLY);
		super.onCreate(savedInstanceState);
		setBarTitle(getString(R.string.titleSmsAuth));
		// The list comes whole, without a keyword.
		etSearch.setVisibility(View.GONE);
		findViewById(R.id.btnSearch).setVisibility(View.GONE);
	}

	@Override
	protected boolean isPaged() {
		return false;
	}

	@Override
	protected AsyncOperation loadStores(String latlng, String zipcode, int pageNo, int pageSize, String keyword,
			AsyncCallback callback) {
		return storeService.getSmsAuthStores(latlng, callback);
	}

	/**
	 * The stores that send alerts now start checked.
	 */
	@Override
	protected void onStoresLoaded(Response response) {
		List<StoreVO> stores = page.getEntries();
		selectedIds.clear();
		for (StoreVO store : stores) {
			if (store.isAuth()) {
				selectedIds.add(store.getStoreId());
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The save replaces the whole choice, so unchecking every store stops all text alerts.
	 */
	@Override
	protected boolean mustChooseOne() {
		return false;
	}

	@Override
	protected AsyncOperation saveStores(String storeIds, AsyncCallback callback) {
		return storeService.updateSmsAuthStores(storeIds, callback);
	}

	public static Intent createIntent(Context context, boolean fromSms) {
		Intent intent = new Intent(context, SmsAuthStoresActivity.class);
		intent.putExtra(EXTRA_FROM_SMS, fromSms);
		return intent;
	}
}
