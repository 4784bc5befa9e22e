package com.taltador.android.qis.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.GpsService;
import com.taltador.android.qis.app.GpsService.GpsListener;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.StoreService;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase.Mode;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

import java.math.BigDecimal;
import java.util.List;

/**
 * A list of stores of one kind, as the store pickers and store lists show it: the position of the
 * phone is looked up first (at most 10 seconds), then the stores come a page of 15 at a time,
 * pull down reloads, pull up loads the next page, and an optional search field filters by
 * keyword. The layout holds lvStores (PullToRefreshListView) and tvEmpty, and may hold etSearch,
 * btnSearch and the location-off banner layoutAlertGps with btnClose. A row shows tvStoreName,
 * tvDetailAddress and, where the row has it, tvDistance.
 */
public abstract class AbsStoreListActivity extends AppActivity {

	protected static final int PAGE_SIZE = 15;
	private static final int GPS_WAIT_SECONDS = 10;

	protected StoreService storeService = RESTfulClient.getInstance().getClientProxy(StoreService.class);

	protected PullToRefreshListView lvStores;
	protected TextView tvEmpty;
	protected EditText etSearch;
	protected Page<StoreVO> page = new Page<StoreVO>();
	protected SimpleListAdapter<StoreVO> adapter;

	private View layoutAlertGps;
	private int rowLayout;
	private boolean isGetGPS = false;
	private Handler handler = new Handler();

	/**
	 * One page of stores of this list, sent to callback.
	 */
	protected abstract AsyncOperation loadStores(String latlng, String zipcode, int pageNo, int pageSize,
			String keyword, AsyncCallback callback);

	/**
	 * A tap on a row.
	 */
	protected abstract void onStoreClick(StoreVO store);

	/**
	 * Whether the list comes in pages; a list that comes whole allows only pull down.
	 */
	protected boolean isPaged() {
		return true;
	}

	/**
	 * Finds the list views in the layout already set and makes rows with rowLayout.
	 */
	protected void initStoreList(int rowLayout) {
		this.rowLayout = rowLayout;
		lvStores = (PullToRefreshListView) findViewById(R.id.lvStores);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		etSearch = (EditText) findViewById(R.id.etSearch);
		layoutAlertGps = findViewById(R.id.layoutAlertGps);

		adapter = new SimpleListAdapter<StoreVO>(page.getEntries(), new ListViewCreator<StoreVO>() {

			public View createView(final StoreVO entry, View convertView, int position) {
				if (convertView == null) {
					convertView = App.getLayoutInflater().inflate(AbsStoreListActivity.this.rowLayout, null);
				}
				bindRow(entry, convertView, position);
				return convertView;
			}
		});
		lvStores.setAdapter(adapter);
		lvStores.setEmptyView(tvEmpty);
		lvStores.setMode(isPaged() ? Mode.BOTH : Mode.PULL_FROM_START);
		lvStores.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				reload();
			}

			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (isPaged()) {
					page.nextPage();
					search(false);
				} else {
					lvStores.onRefreshComplete();
				}
			}
		});

		View btnSearch = findViewById(R.id.btnSearch);
		if (btnSearch != null) {
			btnSearch.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					reload();
				}
			});
		}
		if (etSearch != null) {
			etSearch.setOnEditorActionListener(new OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (EditorInfo.IME_ACTION_SEARCH == actionId) {
						reload();
					}
					return false;
				}
			});
		}
		if (layoutAlertGps != null) {
			View btnClose = findViewById(R.id.btnClose);
			if (btnClose != null) {
				btnClose.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						SharedPreferencesUtils.getInstent(AbsStoreListActivity.this).setBooleanSP("mGpsToast", false);
						layoutAlertGps.setVisibility(View.GONE);
					}
				});
			}
			layoutAlertGps.setVisibility(!isGpsEnabled()
					&& SharedPreferencesUtils.getInstent(this).getBooleanSP("mGpsToast") ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shows the store's name, address and distance and hands a tap to onStoreClick.
	 */
	protected void bindRow(final StoreVO entry, View row, int position) {
		((TextView) row.findViewById(R.id.tvStoreName)).setText(entry.getName());
		((TextView) row.findViewById(R.id.tvDetailAddress)).setText(getString(R.string.tvStoreAddress,
				entry.getAddress(), entry.getCity(), entry.getState(), entry.getZipcode()));
		TextView tvDistance = (TextView) row.findViewById(R.id.tvDistance);
		if (tvDistance != null) {
			tvDistance.setText(entry.getDistance());
		}
		row.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onStoreClick(entry);
			}
		});
	}

	protected boolean isGpsEnabled() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	/**
	 * Looks the position up (a position already found is used at once), then loads the first
	 * page; without a fix within 10 seconds (or with location off) the last known position is
	 * used.
	 */
	protected void locateAndReload() {
		isGetGPS = false;
		if (!isGpsEnabled()) {
			reload();
			return;
		}
		if (GpsService.getInstance().hasLocation()) {
			isGetGPS = true;
			cacheLocation(GpsService.getInstance().getLocation());
			reload();
			return;
		}
		showWaitingProgress();
		GpsService.getInstance().setGpsListener(new GpsListener() {
			public void onLocationChanged(Location location) {
				if (!isGetGPS && GpsService.getInstance().hasLocation()) {
					isGetGPS = true;
					cacheLocation(GpsService.getInstance().getLocation());
					GpsService.getInstance().stopGetLocation();
					reload();
				}
			}
		});
		GpsService.getInstance().startGetLocation();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (!isGetGPS) {
					isGetGPS = true;
					GpsService.getInstance().stopGetLocation();
					reload();
				}
			}
		}, GPS_WAIT_SECONDS * 1000);
	}

	/**
	 * Keeps the position as "lat,lng" with 6 decimals; 0,0 is no position.
	 */
	private void cacheLocation(Location location) {
		if (location == null) {
			return;
		}
		double lat = new BigDecimal(location.getLatitude()).setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
		double lng = new BigDecimal(location.getLongitude()).setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
		if (lat != 0 || lng != 0) {
			Profile.getInstance(this).setCacheLatLng(lat + "," + lng);
			Profile.getInstance(this).save();
		}
	}

	protected String getLatLng() {
		String latlng = Profile.getInstance(this).getCacheLatLng();
		return latlng == null ? "" : latlng;
	}

	protected String getKeyword() {
		return etSearch == null ? "" : etSearch.getText().toString().trim();
	}

	protected void reload() {
		page.firstPage();
		search(true);
	}

	/**
	 * Loads the current page; isClear replaces the rows, else the page is added below them.
	 */
	protected void search(final boolean isClear) {
		hideKeyboard();
		showWaitingProgress();
		String zipcode = SessionManager.getInstance(this).getZipcode();
		addOperation(loadStores(getLatLng(), zipcode == null ? "" : zipcode, page.getPageNo(), PAGE_SIZE, getKeyword(),
				new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						lvStores.onRefreshComplete();
						if (SsoCheckUtil.isLoginOtherPhone(result)) {
							return;
						}
						Response response = Response.parse(result);
						if (response.isSuccess()) {
							List<StoreVO> stores = StoreVO.parseAll(response);
							if (stores.isEmpty()) {
								tvEmpty.setText(response.getRespDesc());
							}
							boolean hasMore = isPaged() && !stores.isEmpty()
									&& response.getCurrentPage() < response.getTotalPage();
							lvStores.setMode(hasMore ? Mode.BOTH : Mode.PULL_FROM_START);
							if (isClear) {
								page.setEntries(stores);
							} else {
								page.addAllEntries(stores);
							}
							adapter.notifyDataSetChanged();
							onStoresLoaded(response);
						} else {
							page.prevPage();
							tvEmpty.setText(response.getRespDesc());
							toast(response.getRespDesc());
						}
					}

					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						lvStores.onRefreshComplete();
						page.prevPage();
						App.toastNetworkError();
					}
				}));
	}

	/**
	 * Called after each page that loaded.
	 */
	protected void onStoresLoaded(Response response) {
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		GpsService.getInstance().stopGetLocation();
		super.onDestroy();
	}
}
