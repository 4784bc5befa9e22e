package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.service.StoreLocatorService;
import com.taltador.android.qis.ui.AbsStoreListActivity;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * The "all stores" tab of the store locator: every store, nearest first where the position is
 * known, with search. A row opens the store's detail.
 */
public class qisStoreListAllAct extends AbsStoreListActivity {

	private StoreLocatorService storeLocatorService = RESTfulClient.getInstance().getClientProxy(StoreLocatorService.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_store_list);
		// The locator around the tabs checks the version.
		abortCheckVersion = true;
		initStoreList(R.layout.adapter_store_locator_item);
		locateAndReload();
	}

	/**
	 * The list's kind for the server: "all" or "nearby".
	 */
	protected String getType() {
		return "all";
	}

	@Override
	protected AsyncOperation loadStores(String latlng, String zipcode, int pageNo, int pageSize, String keyword,
			AsyncCallback callback) {
		return storeLocatorService.getStoreList(latlng, zipcode, pageNo, pageSize, getType(), keyword, callback);
	}

	@Override
	protected void onStoreClick(StoreVO store) {
		App.startActivity(qisStoreDetailAct.createIntent(store.getStoreId()));
	}

	/**
	 * Back leaves the store locator.
	 */
	@Override
	protected void backKeyCallBack() {
		if (getParent() != null) {
			getParent().finish();
		} else {
			finish();
		}
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, qisStoreListAllAct.class);
	}
}
