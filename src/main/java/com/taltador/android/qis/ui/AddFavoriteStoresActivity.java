package com.taltador.android.qis.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Choosing favorite stores, as the sign-up guide (after phone, text alerts or birthday club) and
 * the favorite store list ask for it. The stores picked are checked in the list; Done saves them,
 * Skip leaves them. Extras: "comeFrom" (the guide step: 1 daily check, 2 sign-up, 3 profile, 4
 * other), "favAuthType" (0 favorites that also send text alerts, 1 stores that send text alerts,
 * 2 favorites only) and "user". Both Done and Skip answer RESULT_OK with the user; back from the
 * profile answers RESULT_CANCELED.
 */
public class AddFavoriteStoresActivity extends AbsStoreListActivity implements OnClickListener {

	public static final String EXTRA_COME_FROM = "comeFrom";
	public static final String EXTRA_FAV_AUTH_TYPE = "favAuthType";
	public static final String EXTRA_USER = "user";

	public static final int FAV_AUTH_ONLY = 1;
	public static final int FAV_ONLY = 2;

	protected int comeFrom;
	protected int favAuthType;
	protected UserVO user;
	protected Set<String> selectedIds = new LinkedHashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addfavorite_stores);
		abortCheckVersion = true;
		comeFrom = getIntent().getIntExtra(EXTRA_COME_FROM, 3);
		favAuthType = getIntent().getIntExtra(EXTRA_FAV_AUTH_TYPE, FAV_ONLY);
		user = (UserVO) getIntent().getSerializableExtra(EXTRA_USER);
		initViews();
		initStoreList(R.layout.adapter_fav_store_item);
		locateAndReload();
	}

	protected void initViews() {
		setBarTitle(getString(isAuthChoice() ? R.string.titileAddAuthStore : R.string.titileAddfav));
		((TextView) findViewById(R.id.txtAddFavorite)).setText(isAuthChoice() ? getMaxText() : getString(R.string.txtaddfavorite));
		setBarBackOnClickListener(this);
		findViewById(R.id.btnAddFavDone).setOnClickListener(this);
		View btnSkip = findViewById(R.id.btnAddFavSkip);
		btnSkip.setOnClickListener(this);
		btnSkip.setVisibility(canSkip() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The stores chosen here send the user text alerts.
	 */
	protected boolean isAuthChoice() {
		return favAuthType != FAV_ONLY;
	}

	protected boolean canSkip() {
		return comeFrom != 3;
	}

	/**
	 * Done with no store checked is refused here, where a save only adds stores.
	 */
	protected boolean mustChooseOne() {
		return true;
	}

	/**
	 * How many stores may send text alerts (brand setting MAX_AUTHORZIE_STORE_NUM); 0 is no limit.
	 */
	protected int getMaxAuthStores() {
		try {
			return Integer.parseInt(ServerConfig.getBrandsParamValue(this, "MAX_AUTHORZIE_STORE_NUM").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String getMaxText() {
		int max = getMaxAuthStores();
		return max > 0 ? getString(R.string.txtToastAddAuthStores, max) : getString(R.string.txtaddAuthStores);
	}

	@Override
	protected AsyncOperation loadStores(String latlng, String zipcode, int pageNo, int pageSize, String keyword,
			AsyncCallback callback) {
		return storeService.allGuideStoreFavList(latlng, zipcode, pageNo, pageSize, keyword, callback);
	}

	@Override
	protected void bindRow(final StoreVO entry, View row, int position) {
		super.bindRow(entry, row, position);
		CheckBox chbAddFav = (CheckBox) row.findViewById(R.id.chbAddFav);
		chbAddFav.setChecked(selectedIds.contains(entry.getStoreId()));
		chbAddFav.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onStoreClick(entry);
			}
		});
	}

	/**
	 * A tap checks or unchecks the store; text-alert stores are limited to the brand's maximum.
	 */
	@Override
	protected void onStoreClick(StoreVO store) {
		String storeId = store.getStoreId();
		if (selectedIds.contains(storeId)) {
			selectedIds.remove(storeId);
		} else {
			int max = getMaxAuthStores();
			if (isAuthChoice() && max > 0 && selectedIds.size() >= max) {
				toast(getString(R.string.txtToastAddAuthStores, max));
			} else {
				selectedIds.add(storeId);
			}
		}
		adapter.notifyDataSetChanged();
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnAddFavDone) {
			done();
		} else if (id == R.id.btnAddFavSkip) {
			App.buildSweetDialog().setTitleText(getString(R.string.titleMessage)).setContentText(getString(R.string.alertaddskip))
					.setCancelText(getString(R.string.btnNo)).showCancelButton(true).setConfirmText(getString(R.string.btnYes))
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.dismiss();
							backWithResult(Activity.RESULT_OK);
						}
					}).show();
		} else {
			backKeyCallBack();
		}
	}

	private void done() {
		if (mustChooseOne() && selectedIds.isEmpty()) {
			toast(getString(R.string.alertaddfavs));
			return;
		}
		StringBuilder ids = new StringBuilder();
		for (String storeId : selectedIds) {
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(storeId);
		}
		showWaitingProgress();
		addOperation(saveStores(ids.toString(), new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}
				Response response = Response.parse(result);
				if (!StringUtil.isEmpty(response.getRespDesc())) {
					toast(response.getRespDesc());
				}
				if (response.isSuccess()) {
					backWithResult(Activity.RESULT_OK);
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				App.toastNetworkError();
			}
		}));
	}

	/**
	 * Saves the stores chosen (ids separated by commas).
	 */
	protected AsyncOperation saveStores(String storeIds, AsyncCallback callback) {
		return storeService.addMoreFav(storeIds, isAuthChoice() ? "1" : "0", callback);
	}

	protected void backWithResult(int resultCode) {
		Intent data = new Intent();
		if (user != null) {
			data.putExtra(EXTRA_USER, user);
		}
		setResult(resultCode, data);
		finish();
	}

	/**
	 * Leaving a guide step by back is the same as skipping it.
	 */
	@Override
	protected void backKeyCallBack() {
		backWithResult(canSkip() ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
	}

	public static Intent createIntent(Context context, int comeFrom, int favAuthType, UserVO user) {
		Intent intent = new Intent(context, AddFavoriteStoresActivity.class);
		intent.putExtra(EXTRA_COME_FROM, comeFrom);
		intent.putExtra(EXTRA_FAV_AUTH_TYPE, favAuthType);
		intent.putExtra(EXTRA_USER, user);
		return intent;
	}
}
