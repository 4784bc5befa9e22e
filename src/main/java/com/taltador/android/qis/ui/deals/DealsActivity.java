/*
 * Shows a paged list of deals in a pull-to-refresh list, fetched from the schedule service and
 * filtered by an optional store id. In store mode it also asks for a location fix so the rounded
 * coordinates can be passed to the store picker. onResume chooses between loading at once and
 * starting a location request through detectGPS, waitSecond and loadGpsData, and each of these
 * paths ends in loadData. loadData requests a page, and updateList replaces or appends entries in
 * the shared Page that the adapter reads. A store chosen in the picker arrives in onActivityResult
 * and is applied by initStore on the next onResume.
 */
package com.taltador.android.qis.ui.deals;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.GpsService;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.util.ScheduleNavigator;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.DealsItemVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.math.BigDecimal;
import java.util.List;

public class DealsActivity extends AppActivity {
    /**
     * Proxy for the deals endpoint; each call returns an operation that loadData hands to
     * addOperation.
     */
    private ScheduleService scheduleService = RESTfulClient.getInstance().getClientProxy(ScheduleService.class);
    private SimpleListAdapter<DealsItemVO> mAdapter;
    private PullToRefreshListView lvPtrPs;
    private TextView tvEmpty;
    private TextView tvCategory;
    private View layoutEmpty;
    private View btnRefresh;
    private View linStoreInfo;
    private Button btnAll;
    /**
     * The adapter is built over this page's entries list, and loadData moves its page number with
     * firstPage or nextPage before each request.
     */
    private Page<DealsItemVO> mPage = new Page<DealsItemVO>();

    /**
     * Sent as the store filter on every request; it holds an empty string when no store applies,
     * and initStore resets it.
     */
    private String mStoreId = "";
    private StoreVO mStoreVO = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deals);
        QISApplication.getInstance().addActivity(this);
        // The id comes from createIntent(String); a missing or empty extra becomes an empty
        // string, and it stays in use until initStore overwrites it.
        mStoreId = getIntent().getStringExtra("StoreId");
        if (StringUtil.isEmpty(mStoreId)) {
            mStoreId = "";
        }
        initActionBar();
        initView();
        initAdapter();
    }

    /**
     * If both the GPS and network providers are off, the list loads at once without a fix;
     * otherwise a location request starts with a 10-second timeout.
     */
    private void detectGPS() {
        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            isGetGPS = false;
            loadData(true);
        } else {
            waitSecond(10);
        }
    }

    private void initStore() {
        // When store mode is off or no store is selected, the store bar is hidden and the filter
        // is cleared; otherwise the bar shows the store name and its id becomes the filter.
        if (ServerConfig.STORE_TYPE == 0 || null == mStoreVO) {
            linStoreInfo.setVisibility(View.GONE);
            mStoreId = "";
        } else {
            linStoreInfo.setVisibility(View.VISIBLE);
            tvCategory.setText(mStoreVO.getName());
            mStoreId = mStoreVO.getStoreId();
        }
    }

    /**
     * Starts a location request, then posts a timeout of second*1000 ms (10 gives 10000 ms). When
     * it fires, location updates stop and the list loads without a fix, unless the listener has
     * already set isGetGPS.
     */
    private void waitSecond(int second) {
        loadGpsData();
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GpsService.getInstance().stopGetLocation();
                if (!isGetGPS) {
                    loadData(true);
                }
            }
        }, 1000 * second);
    }

    /**
     * Shared by the location listener and the timeout, so a timeout that comes after a fix does
     * not load a second time.
     */
    private boolean isGetGPS = false;
    /**
     * Holds "lat,lon" from the last usable fix and is read only when opening the store picker.
     */
    private String currenLatlng = "";

    /**
     * Repeats the provider check because the refresh button calls this method directly, without
     * going through detectGPS.
     */
    private void loadGpsData() {
        isGetGPS = false;
        GpsService.getInstance().startGetLocation();
        showWaitingProgress();
        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            isGetGPS = false;
            loadData(true);
        } else {
            logDebug("Load GPS data");
            GpsService.getInstance().setGpsListener(new GpsService.GpsListener() {
                @Override
                public void onLocationChanged(Location locationT) {
                    if (GpsService.getInstance().hasLocation()) {
                        isGetGPS = true;
                        Location mLocation = GpsService.getInstance().getLocation();
                        double lat = mLocation.getLatitude();
                        BigDecimal bdLat = new BigDecimal(lat);
                        // The value is rounded half-up to 6 decimals, for example 37.12345678
                        // becomes 37.123457.
                        lat = bdLat.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
                        double lon = mLocation.getLongitude();
                        BigDecimal bdLon = new BigDecimal(lon);
                        lon = bdLon.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
                        // A fix at exactly 0,0 is not stored, and the previous coordinates are
                        // kept, but the list still reloads.
                        if (!(lat == 0 && lon == 0)) {
                            currenLatlng = lat + "," + lon;
                        }
                        loadData(true);
                        // Updates stop after the first fix, so each request triggers at most one
                        // load from the listener.
                        GpsService.getInstance().stopGetLocation();
                    }
                }
            });
        }
    }

    /**
     * isInit sends only the first resume through detectGPS; isFromStores is set in
     * onActivityResult and is never reset here, so later resumes apply the same store again.
     */
    private boolean isInit = true;
    private boolean isFromStores = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Without store mode no location is needed, so every resume reloads the first page.
        if (ServerConfig.STORE_TYPE == 0) {
            loadData(true);
        } else {
            if (isInit) {
                detectGPS();
                isInit = false;
            } else {
                if (isFromStores) {
                    // Applies the store picked in the picker before the reload below, so the
                    // request uses its id.
                    initStore();
                }
                LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    isGetGPS = false;
                    loadData(true);
                } else {
                    // wait 10 seconds
                    waitSecond(10);
                }
            }
        }
    }


    /**
     * Rows are recycled through convertView. Each bind sets a new click listener that holds this
     * row's entry, so a reused row opens the package of the deal it now shows.
     */
    private void initAdapter() {
        mAdapter = new SimpleListAdapter<DealsItemVO>(mPage.getEntries(),
                        new ListViewCreator<DealsItemVO>() {
                            @Override
                            public View createView(final DealsItemVO entry, View convertView, int position) {
                                if (convertView == null) {
                                    convertView = LayoutInflater.from(DealsActivity.this).inflate(R.layout.adapter_deal_item, null);
                                }
                                TextView tvTitle = mAdapter.getHoldView(R.id.tvTitle, convertView);
                                TextView tvPrice = mAdapter.getHoldView(R.id.tvPrice, convertView);
                                tvTitle.setText(entry.getName());
                                tvPrice.setText(entry.getDisplayPrice());
                                convertView.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        ScheduleNavigator.gotoDealsDetailsActivity(entry.getPackageId());
                                    }
                                });
                                return convertView;
                            }
                        }
        );
        lvPtrPs.setAdapter(mAdapter);

    }


    private void initView() {
        linStoreInfo = findViewById(R.id.linStoreInfo);
        btnAll = (Button) findViewById(R.id.btnAll);
        tvCategory = (TextView) findViewById(R.id.tvCategory);
        btnRefresh = findViewById(R.id.btnRefresh);
        tvEmpty = ((TextView) findViewById(R.id.tvEmpty));
        layoutEmpty = findViewById(R.id.layoutEmpty);
        lvPtrPs = ((PullToRefreshListView) findViewById(R.id.lvPtrPs));
        // Shown when the list has no entries; the text in tvEmpty is set in loadData and in
        // onPause.
        lvPtrPs.setEmptyView(layoutEmpty);
        // Pulling down reloads the first page, and pulling up appends the next page.
        lvPtrPs.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(false);
            }
        });
        btnRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The soft keyboard is hidden before the progress dialog appears.
                View view = DealsActivity.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                showProgress("Loading...");
                // No timeout is posted on this path, so the list reloads only when a fix arrives
                // or, if both providers are off, at once.
                loadGpsData();
            }
        });

        btnAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the selected store makes initStore hide the store bar and empty the
                // filter before the first page reloads.
                mStoreVO = null;
                initStore();
                loadData(true);
            }
        });
    }

    /**
     * The page is reset when isFirst is true and advanced otherwise, before the request, so the
     * request carries the new page number and size.
     */
    private void loadData(final boolean isFirst) {
        showWaitingProgress();
        if (isFirst) {
            mPage.firstPage();
        } else {
            mPage.nextPage();
        }
        addOperation(scheduleService.getDealslist(mStoreId, mPage.getPageNo(), mPage.getPageSize(), new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                // When the session check reports a login on another phone, the callback returns
                // after closing the progress, leaving the list and refresh state as they are.
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    return;
                }
                Response response = Response.parse(result);
                if (response.isSuccess()) {
                    List<DealsItemVO> events = DealsItemVO.parseAll(response);
                    updateList(isFirst, events);
                    if (events.isEmpty()) {
                        if (1 < mPage.getPageNo()) {
                        }
                        // An empty result shows the server's description in the empty view.
                        tvEmpty.setText(response.getRespDesc());
                    }
                } else {
                    toast(response.getRespDesc());
                }
                lvPtrPs.onRefreshComplete();
                int totalPage = response.getTotalPage();
                int current = response.getCurrentPage();
                // Pull-up stays enabled only while pages remain: on page 3 of 3 only pull-down
                // works, and on page 1 of 3 both directions work.
                lvPtrPs.setMode(current >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);

            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                App.toastNetworkError();
                lvPtrPs.onRefreshComplete();
                // After a network error only pull-down is left enabled.
                lvPtrPs.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

            }
        }));
    }

    /**
     * isClear replaces the entries, and otherwise the results are appended. On a first-page load
     * without a fix, the abort flag in Profile is set and saved, and the check on the flag means
     * it is written only once.
     */
    private void updateList(boolean isClear, List<DealsItemVO> results) {
        if (isClear) {
            mPage.setEntries(results);
            if (!isGetGPS && !Profile.getInstance(DealsActivity.this).isAbortDealGps()) {
                Profile.getInstance(DealsActivity.this).setAbortDealGps(true);
                Profile.getInstance(DealsActivity.this).save();
            }
        } else {
            mPage.addAllEntries(results);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
        // The filter icon and the store picker are available only in store mode, and the picker
        // receives the current coordinates and the session zipcode.
        if (ServerConfig.STORE_TYPE == 1) {
            setRightBarDrawable(R.drawable.filter);
        }
        setBarHomeOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ServerConfig.STORE_TYPE == 1) {
                    ScheduleNavigator.goToSelectStoreActivity(currenLatlng, SessionManager.getInstance(DealsActivity.this).getZipcode());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3001:
                Logger.e("bs", "On result");
                // -1 is Activity.RESULT_OK; the selected store comes in the "extra_store" extra,
                // and the store takes effect on the next onResume through isFromStores.
                if (-1 == resultCode) {
                    Logger.e("bs", "Result ok");
                    isFromStores = true;
                    StoreVO store = (StoreVO) data.getSerializableExtra("extra_store");
                    mStoreVO = store;
                } else {
                    isFromStores = false;
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates stop while the screen is hidden, and the empty text is reset to the
        // no-GPS message.
        GpsService.getInstance().stopGetLocation();
        tvEmpty.setText(getString(R.string.tvNoGPS));
    }

    @Override
    protected void backKeyCallBack() {
        finish();
    }

    /**
     * The current activity from App serves as the Context; the overload below adds the StoreId
     * extra that onCreate reads.
     */
    public static Intent createIntent() {
        Intent intent = new Intent(App.getCurrentActivity(), DealsActivity.class);
        return intent;
    }

    public static Intent createIntent(String storeId) {
        Intent intent = new Intent(App.getCurrentActivity(), DealsActivity.class);
        intent.putExtra("StoreId", storeId);
        return intent;
    }
}
