/*
 * Lists stores page by page from the store service, lets the user mark one, and returns the chosen
 * id to the caller. When logged in, startup first fetches the user's default store so its row can
 * be flagged. Message 1 on the handler then starts a location attempt of up to 10 seconds before
 * loading the first page. A fix is cached in Profile as "lat,lon" and sent with every list
 * request. The page, the two store ids and isGetGPS are shared by the list callbacks, the row
 * views and the Done button.
 */
package com.taltador.android.qis.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.GpsService;
import com.taltador.android.qis.app.GpsService.GpsListener;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.StoreService;
import com.taltador.android.qis.utils.ChangeStoreConst;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.ResourceImageUtil;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.DefaultStoreVO;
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

import java.math.BigDecimal;
import java.util.List;

public class ChooseAllStoresActivity extends AppActivity {

	/**
	 * Read from the intent with a default of 1; afterSelected shows the server's message only when
	 * this is 1.
	 */
	private int fromType;
	/**
	 * When true, Done returns the pick without asking the server to make it the default store.
	 */
	private boolean tempChange;

	private SimpleListAdapter<StoreVO> adapter;
	private PullToRefreshListView lvStores;
	private TextView tvEmpty;
	private EditText etSearch;
	private BitmapDrawable icoClose;

	private Button btnDone;
	private Page<StoreVO> page = new Page<StoreVO>();

	/**
	 * Store the server reports as the user's default; its row shows the default flag and the
	 * selected background.
	 */
	private String chooseStoreId;
	/**
	 * Store currently picked on this screen, set by row taps or seeded from the default; Done
	 * refuses to proceed while it is empty.
	 */
	private String chooseStoreIdSP;
	
	private StoreService storeService = RESTfulClient.getInstance().getClientProxy(StoreService.class);

	/**
	 * Becomes true once a location fix arrives during the current wait; the timeout in waitSecond
	 * and refreshCompleted both read it.
	 */
	private boolean isGetGPS = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_a_store);

		fromType = getIntent().getIntExtra("fromType", 1);
		tempChange = getIntent().getBooleanExtra("tempChange", false);
		
		initActionBar();
		initView();
		initAdapter();
		initSearchButton();
		// Both callbacks of getDefaultStore send message 1 themselves, so a logged-in user reaches
		// the location step only after the default store request ends.
		if (SessionManager.getInstance(this).isLogin()) {
			getDefaultStore();
		} else {
			h.sendEmptyMessage(1);
		}

	}

	/**
	 * Created during construction, so it runs on the thread that built the activity; only message
	 * 1 is handled, and it starts the location step.
	 */
	private Handler h = new Handler() {

		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			switch (what) {
			case 1:
				detectGPS();
				break;
			}
		};
	};

	/*****
	 * check if device allow GPS.
	 */
	private void detectGPS() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

			waitSecond(10);

		} else {
			// No provider is enabled, so the list loads at once with whatever location Profile
			// already holds.
			isGetGPS = false;
			showWaitingProgress();
			reload();
		}

	}

	/*****
	 * check gps location request success within some limit time .
	 * 
	 * @param time
	 *            gps request limit time
	 */
	private void waitSecond(int time) {
		loadGpsData();
		// After time * 1000 ms (10000 for 10) updates are stopped; if no fix came, the list loads
		// without one, since the listener has not already reloaded it.
		new Handler().postDelayed(new Runnable() {

			public void run() {

				GpsService.getInstance().stopGetLocation();
				if (!isGetGPS) {
					reload();
				}
			}
		}, time * 1000);

	}

	private void loadGpsData() {
		// Checks the providers again itself, so it is correct even when called on its own.
		isGetGPS = false;
		showWaitingProgress();
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
			reload();
		} else {
			GpsService.getInstance().startGetLocation();
			logDebug("Load GPS data");
			GpsService.getInstance().setGpsListener(new GpsListener() {

				public void onLocationChanged(Location location) {
					if (GpsService.getInstance().hasLocation()) {
						isGetGPS = true;
						Location mLocation = GpsService.getInstance()
								.getLocation();
						double lat = mLocation.getLatitude();
						// Coordinates are rounded half-up to 6 decimals, so a latitude of
						// 37.12345678 becomes 37.123457.
						BigDecimal bd = new BigDecimal(lat);
						lat = bd.setScale(6, BigDecimal.ROUND_HALF_UP)
								.doubleValue();
						double lon = mLocation.getLongitude();
						BigDecimal bd1 = new BigDecimal(lon);
						lon = bd1.setScale(6, BigDecimal.ROUND_HALF_UP)
								.doubleValue();
						// A fix at exactly 0,0 is not cached, yet the list still reloads using the
						// previously cached value.
						if (lat != 0 || lon != 0) {
							String currenLatlng = lat + "," + lon;
							Profile.getInstance(ChooseAllStoresActivity.this)
									.setCacheLatLng(currenLatlng);
							Profile.getInstance(ChooseAllStoresActivity.this)
									.save();
						}
						// isGetGPS is already true here, so the pending timeout stops updates
						// without loading the list a second time.
						reload();

						GpsService.getInstance().stopGetLocation();
					}

				}

			});
		}

	};

	private void initView() {
		lvStores = (PullToRefreshListView) findViewById(R.id.lvStores);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		etSearch = (EditText) findViewById(R.id.etSearch);
		icoClose = ResourceImageUtil.getFromResource(getResources(),
				R.drawable.img_clear);
		// show the GPS alert when no location provider is enabled.
		if (!getGpsEndable()) {
			toastView(true);
		}

		btnDone = (Button) findViewById(R.id.btnChooseStoreDone);
		btnDone.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (StringUtil.isEmpty(chooseStoreIdSP)) {
					toast("Please choose a store.");
				} else {

					// Done only acts when ServerConfig.STORE_TYPE is 1; for other values the tap
					// does nothing.
					if (ServerConfig.STORE_TYPE == 1) {
						if (tempChange) {
							afterSelected(chooseStoreIdSP, "");
						} else {
							if (SessionManager.getInstance(
									ChooseAllStoresActivity.this).isLogin()) {
								// The screen closes only after the server accepts the new default,
								// via afterSelected in the success callback.
								setDefaultStore(chooseStoreIdSP);
							} else {
								afterSelected(chooseStoreIdSP, "");
							}
						}
					}
				}
			}
		});
	}

	private boolean getGpsEndable() {

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return true;
		}
		return false;

	}

	/**
	 * The banner is visible only when b is true and the "mGpsToast" preference is true; the close
	 * button writes false, so it stays hidden on later visits too.
	 */
	private void toastView(boolean b) {

		final LinearLayout mGpsToast = (LinearLayout) findViewById(R.id.layoutAlertGps);
		ImageButton mBtnTosatClose = (ImageButton) findViewById(R.id.btnClose);

		mBtnTosatClose.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				SharedPreferencesUtils.getInstent(ChooseAllStoresActivity.this)
						.setBooleanSP("mGpsToast", false);
				mGpsToast.setVisibility(View.GONE);

			}
		});
		if (b
				&& SharedPreferencesUtils.getInstent(
						ChooseAllStoresActivity.this).getBooleanSP("mGpsToast")) {
			mGpsToast.setVisibility(View.VISIBLE);
		} else {
			mGpsToast.setVisibility(View.GONE);
		}

	}

	private void initAdapter() {
		// The adapter shows page.getEntries(), so updateList must change that page and then notify
		// the adapter.
		adapter = new SimpleListAdapter<StoreVO>(page.getEntries(),
				new ListViewCreator<StoreVO>() {

					public View createView(final StoreVO entry,
							View convertView, int position) {
						// Rows are recycled, so every visibility and selection state is set in
						// both branches rather than assumed from the inflated layout.
						if (convertView == null) {
							convertView = App.getLayoutInflater().inflate(
									R.layout.adapter_choose_store_item, null);
						}

						TextView tvStoreName = (TextView) convertView
								.findViewById(R.id.tvStoreName);
						TextView tvDetailAddress = (TextView) convertView
								.findViewById(R.id.tvDetailAddress);
						TextView tvDistance = (TextView) convertView
								.findViewById(R.id.tvDistance);
						ImageView imvStoreClose = (ImageView) convertView
								.findViewById(R.id.imvStoreClose);
						ImageView imvStoreSelect = (ImageView) convertView
								.findViewById(R.id.imvStoreSelect);
						LinearLayout linView = (LinearLayout) convertView
								.findViewById(R.id.linChooseStore);
						ImageView imvStoreFlagDefault = (ImageView) convertView
								.findViewById(R.id.imvStoreFlagDefault);

						if (entry.isOpenning()) {
							imvStoreClose.setVisibility(View.INVISIBLE);
						} else {
							imvStoreClose.setVisibility(View.VISIBLE);
						}

						if (entry.getStoreId().equals(chooseStoreId)) {
							imvStoreFlagDefault.setVisibility(View.VISIBLE);
							linView.setSelected(true);
						} else {
							imvStoreSelect.setVisibility(View.INVISIBLE);
							imvStoreFlagDefault.setVisibility(View.GONE);
							linView.setSelected(false);
						}

						if (entry.getStoreId().equals(chooseStoreIdSP)) {
							imvStoreSelect.setVisibility(View.VISIBLE);
						} else {
							imvStoreSelect.setVisibility(View.INVISIBLE);
						}

						tvStoreName.setText(entry.getName());

						tvDetailAddress.setText(getString(
								R.string.tvStoreAddress, entry.getAddress(),
								entry.getCity(), entry.getState(),
								entry.getZipcode()));

						tvDistance.setText(entry.getDistance());

						// Tapping a row only records it as the pick and redraws; nothing is sent
						// to the server until Done.
						convertView.setOnClickListener(new OnClickListener() {

							public void onClick(View v) {

								seeDetail(entry.getStoreId());

							}
						});
						return convertView;
					}
				});
		lvStores.setAdapter(adapter);
		lvStores.setEmptyView(tvEmpty);
		// Pull-down restarts from the first page and replaces the list; pull-up asks for the next
		// page and appends it.
		lvStores.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				reload();
			}

			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadNextPage();
			}
		});
		findViewById(R.id.btnSearch).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						reload();
					}
				});
	}

	private void abortGpsView() {

		// Saved in Profile, so refreshCompleted sets this flag once and skips it later.
		Profile.getInstance(this).setAbortParticGps(true);
		Profile.getInstance(this).save();

	}

	private void seeDetail(String storeId) {

		chooseStoreIdSP = storeId;
		adapter.notifyDataSetChanged();

	}

	private TextWatcher twClearSearch = new TextWatcher() {
		// True while the clear icon is shown, so the drawable is set only when the text goes from
		// empty to non-empty.
		private boolean isNull = false;

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			if (!TextUtils.isEmpty(s)) {
				if (!isNull) {
					etSearch.setCompoundDrawablesWithIntrinsicBounds(null, null,
							icoClose, null);
					isNull = true;
				}
			} else {
				etSearch.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, null);
				isNull = false;
			}
		}
	};
	/**
	 * Right padding of the search field, read once before the touch listener is installed and used
	 * by its hit test.
	 */
	private int padding;

	private void initSearchButton() {
		padding = etSearch.getPaddingRight();
		etSearch.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				boolean consumed = false;

				int x = (int) event.getX();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Hit test for the clear icon at the right edge, using the right padding read
					// in initSearchButton. With width 400, padding 10 and icon 32, x >= 358
					// counts.
					if (icoClose != null
							&& (x >= (v.getWidth() - padding - icoClose
									.getIntrinsicWidth()))) {
						// With nothing to clear, the touch is not consumed and the field handles
						// it as usual.
						if (TextUtils.isEmpty(etSearch.getText())) {
							consumed = false;
						} else {
							etSearch.setText("");
							// The cleared field still receives the touch, but while its input type
							// is TYPE_NULL; the saved type is restored right after.
							int cacheInputType = etSearch.getInputType();
							etSearch.setInputType(InputType.TYPE_NULL);
							etSearch.onTouchEvent(event);
							etSearch.setInputType(cacheInputType);
							consumed = true;
						}
					}
					break;
				}
				return consumed;
			}
		});
		etSearch.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (EditorInfo.IME_ACTION_SEARCH == actionId) {

					reload();

				}
				// Returning false leaves the editor's default handling of the action in place
				// after the search starts.
				return false;
			}
		});
		etSearch.addTextChangedListener(twClearSearch);
	}

	/**
	 * Resets to the first page and passes isClear true, so the results replace the list rather
	 * than append.
	 */
	private void reload() {
		page.firstPage();
		search(true);
	}

	/**
	 * Advances the page before the request; the failure paths in search call prevPage to undo
	 * this.
	 */
	private void loadNextPage() {
		page.nextPage();
		search(false);
	}

	/**
	 * Sends the cached "lat,lon", the session zip code, page number and size, the scope "all" and
	 * the typed keyword.
	 */
	private void search(final boolean isClear) {
		hideKeyboard();
		String keyword = etSearch.getText().toString();
		addOperation(storeService.allStoreList(
				Profile.getInstance(ChooseAllStoresActivity.this)
						.getCacheLatLng(), SessionManager.getInstance(
						ChooseAllStoresActivity.this).getZipcode(), page
						.getPageNo(), page.getPageSize(), "all", keyword,
				new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();

						// When SsoCheckUtil reports a login on another phone, the result is
						// ignored and only the progress indicator is closed.
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							Response response = Response.parse(result);
							boolean hasMore = true;
							if (response.isSuccess()) {
								List<StoreVO> events = StoreVO.parseAll(response);
								// An empty page ends paging and puts the server's description into
								// the empty view.
								if (events.isEmpty()) {

									hasMore = false;
									if (1 < page.getPageNo()) {
									}
									tvEmpty.setText(response.getRespDesc());
								} else {
									int current = response.getCurrentPage();
									int totalPage = response.getTotalPage();
									// For example, current 3 of 3 leaves only pull-down, while
									// current 2 of 3 keeps both directions.
									if (current >= totalPage) {
										hasMore = false;
									}
									lvStores.onRefreshComplete();
									lvStores.setMode(current >= totalPage ? Mode.PULL_FROM_START
											: Mode.BOTH);
								}
								updateList(isClear, events);
							} else {
								// A rejected response undoes the page advance so the next pull-up
								// asks for the same page again.
								page.prevPage();
								toast(response.getRespDesc());
							}
							refreshCompleted(hasMore);
						}
					}

					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						// A network error also rolls the page number back and ends the refresh
						// animation.
						page.prevPage();
						App.toastNetworkError();
						refreshCompleted(isClear);
					}
				}));
	}

	/**
	 * isClear true drops the old rows before taking the new ones; false appends the page to the
	 * rows already shown.
	 */
	private void updateList(final boolean isClear, List<StoreVO> results) {
		if (isClear) {
			page.getEntries().clear();
			page.setEntries(results);
		} else {
			page.addAllEntries(results);
		}
		adapter.notifyDataSetChanged();
	}

	private void refreshCompleted(boolean hasMore) {
		lvStores.onRefreshComplete();
		// If a list load finishes without a fix and the flag is not yet saved, abortGpsView
		// records it.
		if (!isGetGPS && !Profile.getInstance(this).isAbortParticGps()) {
			abortGpsView();
		}
	}

	/**
	 * Caches the id through ChangeStoreConst, returns it under "storeId" with RESULT_OK, shows
	 * desc only when it is non-empty and fromType is 1, then closes.
	 */
	private void afterSelected(String storeId, String desc) {
		ChangeStoreConst.cacheStoreId(this, storeId);
		Intent it = new Intent();
		it.putExtra("storeId", storeId);
		setResult(Activity.RESULT_OK, it);
		if (!StringUtil.isEmpty(desc)) {
			if (fromType == 1) {
				toast(desc);
			}
		}
		backKeyCallBack();
	}

	/**
	 * An empty id does nothing; a rejected request shows the server's message and keeps the screen
	 * open.
	 */
	private void setDefaultStore(final String storeId) {
		if (!StringUtil.isEmpty(storeId)) {
			showProgress("Loading data");
			addOperation(storeService.setDefaultStore(storeId,
					new AsyncCallback() {
						@Override
						public void success(Object result, Object id) {
							closeProgress();
							if (!SsoCheckUtil.isLoginOtherPhone(result)) {
								Response response = Response.parse(result);
								if (response.isSuccess()) {
									afterSelected(storeId,
											response.getRespDesc());
								} else {
									toast(response.getRespDesc());
								}
							}
						}

						@Override
						public void error(Exception ex, Object id) {
							closeProgress();
							App.toastNetworkError();
						}
					}));
		}
	}

	private void getDefaultStore() {
		showProgress("Loading data");
		addOperation(storeService.getDefaultStore(new AsyncCallback() {
			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if (!SsoCheckUtil.isLoginOtherPhone(result)) {
					DefaultStoreVO storeVo = DefaultStoreVO.parseDetail(result);
					if (storeVo.isSuccess()) {
						if (!StringUtil.isEmpty(storeVo.getStoreId())) {
							// The pick is seeded from the default only when the user has not
							// already chosen a store.
							chooseStoreId = storeVo.getStoreId();
							if (StringUtil.isEmpty(chooseStoreIdSP)) {
								chooseStoreIdSP = chooseStoreId;
							}
							adapter.notifyDataSetChanged();
						}
					} 
					// The location step and first list load follow any parsed response, whether or
					// not the default request succeeded.
					h.sendEmptyMessage(1);
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				// Even when the request fails, the list still loads so the screen is usable
				// without a default.
				h.sendEmptyMessage(1);
			}
		}));
	}

	private void initActionBar() {
		setBarBackOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}

	@Override
	protected void backKeyCallBack() {
		// Only finishes; any result was already set by afterSelected, so leaving by back returns
		// none.
		finish();
	}

	/**
	 * The intent is built against App.getCurrentActivity(); fromType and tempChange are read back
	 * in onCreate.
	 */
	public static Intent createIntent(int fromType, boolean tempChange) {
		Intent intent = new Intent(App.getCurrentActivity(),
				ChooseAllStoresActivity.class);
		intent.putExtra("fromType", fromType);
		intent.putExtra("tempChange", tempChange);
		return intent;
	}
}
