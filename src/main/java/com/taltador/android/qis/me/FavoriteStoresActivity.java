/*
 * Builds on the shared store list by supplying three parts: the page loader (the user's favorites
 * from storeService.myStoreList), the row binding that adds a delete icon, and the tap action that
 * opens the store detail. Deleting asks for confirmation, then calls storeService.deleteFav. On
 * success it removes the row locally without reloading. Adding goes through
 * AddFavoriteStoresActivity, started for a result, and a RESULT_OK from it reloads the list.
 */
package com.taltador.android.qis.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.qisStoreDetailAct;
import com.taltador.android.qis.ui.AbsStoreListActivity;
import com.taltador.android.qis.ui.AddFavoriteStoresActivity;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * The signed-in user's favorite stores (profile menu): a row opens the store, its delete icon
 * removes the favorite after a confirmation, and the header's add icon picks more favorites.
 */
public class FavoriteStoresActivity extends AbsStoreListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite_stores);
		setBarTitle(getString(R.string.titleFavoriteStores));
		setBarBackOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
		setRightBarDrawable(R.drawable.icon_add);
		setBarHomeOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Started for a result so that onActivityResult can reload once favorites have
				// been added.
				startActivityForResult(AddFavoriteStoresActivity.createIntent(FavoriteStoresActivity.this, 3,
						AddFavoriteStoresActivity.FAV_ONLY, SessionManager.getInstance(FavoriteStoresActivity.this).getUser()),
						ResourceNavigator.REQUEST_ADD_STORE_CODE);
			}
		});
		initStoreList(R.layout.adapter_favorite_stores_item);
		// The list is set up with the favorites row layout before the first load is requested.
		locateAndReload();
	}

	@Override
	protected AsyncOperation loadStores(String latlng, String zipcode, int pageNo, int pageSize, String keyword,
			AsyncCallback callback) {
		// The keyword is not passed on. The request is keyed by the signed-in user's id, which is
		// empty when no one is signed in.
		return storeService.myStoreList(SessionManager.getInstance(this).getUserId(), latlng, zipcode, pageNo, pageSize, callback);
	}

	@Override
	protected void bindRow(final StoreVO entry, View row, int position) {
		// The base binding runs first. The delete icon's listener is set again on every bind, so
		// it targets the store shown in that row.
		super.bindRow(entry, row, position);
		row.findViewById(R.id.ivDel).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				confirmDelete(entry);
			}
		});
	}

	@Override
	protected void onStoreClick(StoreVO store) {
		App.startActivity(qisStoreDetailAct.createIntent(store.getStoreId()));
	}

	private void confirmDelete(final StoreVO store) {
		App.buildSweetDialog().setTitleText(getString(R.string.titleMessage)).setContentText(getString(R.string.alertdeleteitem))
				.setCancelText(getString(R.string.btnNo)).showCancelButton(true).setConfirmText(getString(R.string.btnYes))
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						// Only Yes starts the delete, and only after the dialog is closed.
						sweetAlertDialog.dismiss();
						deleteFavorite(store);
					}
				}).show();
	}

	private void deleteFavorite(final StoreVO store) {
		showWaitingProgress();
		// The favorite is deleted by its favorite id, not by the store id.
		addOperation(storeService.deleteFav(store.getFavoriteId(), new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}
				Response response = Response.parse(result);
				toast(response.getRespDesc());
				if (response.isSuccess()) {
					// Removes the same store object from the loaded page and redraws, so the list
					// shrinks without a new request. On failure only the reply's message is shown.
					page.getEntries().remove(store);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				App.toastNetworkError();
			}
		}));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelling the add screen leaves the list as it is.
		if (requestCode == ResourceNavigator.REQUEST_ADD_STORE_CODE && resultCode == Activity.RESULT_OK) {
			reload();
		}
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}
}
