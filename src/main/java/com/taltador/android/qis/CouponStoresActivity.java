/*
 * Shows the stores where one coupon can be redeemed, as a paged pull-to-refresh list that the
 * store service returns for the coupon id, the search keyword, the cached latitude/longitude and
 * the session zipcode. On start and on resume, a list load happens at once if neither the GPS nor
 * the network location provider is enabled; otherwise location updates start and the load waits
 * for a fix, or for a 10-second timer if no fix comes. A fix is rounded and cached in Profile
 * before the load, so the query uses the newest position. Tapping a store asks for confirmation
 * and then redeems through useCoupon or useFav, chosen by the isFav extra. On success it opens the
 * redemption screen and closes both itself and the coupon detail screen. The isGetGPS flag is
 * shared by the location callback, the timer and refreshCompleted, which uses it to decide whether
 * to show the GPS alert banner.
 */
package com.taltador.android.qis;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.GpsService;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.CouponService;
import com.taltador.android.qis.service.StoreService;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.ResourceImageUtil;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.CouponVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.vo.UseCouponVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qiscoupon.CouponNavigator;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.math.BigDecimal;
import java.util.List;

/**
 * Expects to be started with the intent from createIntent, since onCreate reads the coupon from
 * the extras and search and the redeem calls dereference it.
 */
public class CouponStoresActivity extends AppActivity {
    /**
     * Intent extra keys, written by createIntent and read back in onCreate.
     */
    private static final String EXTRA_COUPON = "extra_coupon";
    private static final String EXTRA_IS_FAV = "extra_is_fav";

    private CouponVO coupon;
    /**
     * When true, redemption goes through useFav with the coupon's favorite id; otherwise it goes
     * through useCoupon with the coupon id.
     */
    private boolean isFav;

    private SimpleListAdapter<StoreVO> adapter;
    private PullToRefreshListView lvStores;
    private TextView tvEmpty;
    private View layoutAlertGps;
    private View btnCLose;
    private EditText etSearch;
    private Drawable icoClose;
    /**
     * Holds the current page number and the rows; the adapter is built on its entries list, and
     * reload, loadNextPage and a failed request move the page number.
     */
    private Page<StoreVO> page = new Page<>();
    private StoreService storeService = RESTfulClient.getInstance().getClientProxy(StoreService.class);
    private CouponService couponService = RESTfulClient.getInstance().getClientProxy(CouponService.class);
    /**
     * Reset to false by each loadGpsData and set true only inside the location callback; the timer
     * in waitSecond and refreshCompleted read it to tell whether a fix arrived.
     */
    private boolean isGetGPS = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_participating_stores);
        coupon = (CouponVO) getIntent().getSerializableExtra(EXTRA_COUPON);
        isFav = getIntent().getBooleanExtra(EXTRA_IS_FAV, false);
        // Views are bound before initAdapter and initSearchButton use them, and detectGPS runs
        // last because it can start a request that fills the list and reads the search field.
        initActionBar();
        initView();
        initAdapter();
        initSearchButton();
        detectGPS();
    }

    /**
     * With both providers off there is nothing to wait for, so it loads at once with whatever
     * lat/lng Profile already holds; otherwise it waits up to 10 seconds for a fix.
     */
    private void detectGPS() {
        LocationManager Lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (!Lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !Lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            isGetGPS = false;
            reload();
        } else {
            waitSecond(10);
        }
    }

    /**
     * 設定秒數獲取GPS資訊
     *
     * @param _second
     */
    private void waitSecond(int _second) {
        loadGpsData();
        // The Handler is created on the UI thread, so the timeout runs there; after _second * 1000
        // ms (10 gives 10000 ms) it stops updates and, if no fix came, reloads so the list is
        // still filled.
        Handler _handler = new Handler();
        _handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                GpsService.getInstance().stopGetLocation();
                if (!isGetGPS) {
                    reload();
                }
            }
        }, _second * 1000);
    }

    /**
     * Also the pull-down handler, so pulling down fetches a new position instead of only
     * re-querying; here there is no timer, so with providers on the reload happens only when a fix
     * arrives.
     */
    private void loadGpsData() {
        isGetGPS = false;
        showWaitingProgress();
        LocationManager Lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Providers are checked again because this runs from pull-down as well, where detectGPS's
        // check has not just run.
        if (!Lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !Lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            reload();
        } else {
            GpsService.getInstance().startGetLocation();
            // 取得GPS資訊
            logDebug("Load GPS data");
            GpsService.getInstance().setGpsListener(new GpsService.GpsListener() {
                @Override
                public void onLocationChanged(Location location) {

                    // Ignores callbacks that arrive while the service has no location yet, leaving
                    // isGetGPS false so the timer can still reload.
                    if (GpsService.getInstance().hasLocation()) {
                        isGetGPS = true;
                        Location mLocation = GpsService.getInstance().getLocation();
                        double dbLat = mLocation.getLatitude();
                        BigDecimal dbLat1 = new BigDecimal(dbLat);
                        // Rounds half-up to 6 decimals, for example 121.56454321 becomes
                        // 121.564543, before it is cached as text.
                        dbLat = dbLat1.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
                        double dbLon = mLocation.getLongitude();
                        BigDecimal dbLon1 = new BigDecimal(dbLon);
                        dbLon = dbLon1.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();

                        // A fix at exactly 0,0 is not cached, but the list still reloads below
                        // with the earlier cached value; a cached value looks like
                        // "25.033964,121.564543".
                        if (dbLat != 0 || dbLon != 0) {
                            String currenLatlng = dbLat + "," + dbLon;
                            Profile.getInstance(CouponStoresActivity.this).setCacheLatLng(currenLatlng);
                            Profile.getInstance(CouponStoresActivity.this).save();
                        }
                        // Reloads before stopping updates; isGetGPS is already true, so the
                        // pending timer will not reload a second time.
                        reload();
                        GpsService.getInstance().stopGetLocation();
                    }
                }

            });
        }
    }

    private void initView() {
        lvStores = (PullToRefreshListView) findViewById(R.id.lvStores);
        layoutAlertGps = findViewById(R.id.layoutAlertGps);
        btnCLose = findViewById(R.id.btnClose);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        etSearch = (EditText) findViewById(R.id.etSearch);
        // The same drawable is drawn at the right end of the search field and sets the width of
        // the tap zone in initSearchButton.
        icoClose = ResourceImageUtil.getFromResource(getResources(), R.drawable.img_clear);
        // Closing the banner also sets the Profile flag, so refreshCompleted keeps it hidden on
        // later loads.
        btnCLose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutAlertGps.setVisibility(View.GONE);
                abortGpsView();
            }
        });
    }

    private void initAdapter() {
        adapter = new SimpleListAdapter<>(page.getEntries(), new ListViewCreator<StoreVO>() {
            @Override
            public View createView(final StoreVO entry, View convertView, int position) {
                // Rows are inflated only when no recycled view is given; every field is then
                // rebound for the current entry.
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_store_item, null);
                }
                TextView tvStoreName = (TextView) convertView.findViewById(R.id.tvStoreName);
                TextView tvDetailAddress = (TextView) convertView.findViewById(R.id.tvDetailAddress);
                TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);

                tvStoreName.setText(entry.getName());
                tvDetailAddress.setText(getString(R.string.tvStoreAddress, entry.getAddress(), entry.getCity(), entry.getState(), entry.getZipcode()));
                tvDistance.setText(entry.getDistance());

                // The click listener is set again on each bind so a recycled row redeems at the
                // store it now shows, not the one it showed first.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertUseCoupon(entry);
                    }
                });
                return convertView;
            }
        });
        lvStores.setAdapter(adapter);
        lvStores.setEmptyView(tvEmpty);
        // Pull-down goes through loadGpsData and so refreshes the position first; pull-up appends
        // the next page.
        lvStores.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                loadGpsData();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                loadNextPage();
            }
        });
        // The search button and the keyboard search action both restart at page one with the
        // current keyword.
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
    }

    /**
     * Redemption starts only from the confirm button; cancelling does nothing.
     */
    private void alertUseCoupon(final StoreVO store) {
        App.buildSweetDialog().setTitleText(getString(R.string.titleMessage))
                .setContentText(getString(R.string.alertRedeemCoupon)).setCancelText(getString(R.string.btnNo))
                .showCancelButton(true).setConfirmText(getString(R.string.btnYes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        useCoupon(store);
                    }
                }).show();
    }

    private void useCoupon(StoreVO store) {
        if (isFav) {
            useFav(store);
        } else {
            useNormalCoupon(store);
        }
    }

    private void useNormalCoupon(StoreVO store) {
        showProgress("Loading data");
        // On success it closes the progress, stops if SsoCheckUtil reports a login on another
        // phone, then either opens redemption or toasts the server's description.
        addOperation(couponService.useCoupon(coupon.getCouponId(), "1", store.getStoreId(), new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    return;
                }
                UseCouponVO vo = UseCouponVO.parseVO(result);
                if (vo.isSuccess()) {
                    goRedeem(vo);
                } else {
                    toast(vo.getRespDesc());
                }
            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                App.toastNetworkError();
            }
        }));
    }

    private void useFav(StoreVO store) {
        showProgress("Loading data");
        // Same flow as useNormalCoupon, but the request is keyed by the coupon's favorite id.
        addOperation(couponService.useFav(coupon.getFavoriteId(), "1", store.getStoreId(), new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if(SsoCheckUtil.isLoginOtherPhone(result)){
                    return;
                }
                UseCouponVO vo = UseCouponVO.parseVO(result);
                if (vo.isSuccess()) {
                    goRedeem(vo);
                } else {
                    toast(vo.getRespDesc());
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
     * Finishing here and closing the coupon detail screen keeps Back from returning to a coupon
     * that has been redeemed.
     */
    private void goRedeem(UseCouponVO vo) {
        CouponNavigator.goToCouponRedemption(vo, coupon);
        CouponDetailsActivity.closeCouponDetail();
        finish();
    }

    /**
     * Turns taps on the right-hand clear icon into clearing the text, and wires the keyboard
     * search action and the icon toggle.
     */
    private void initSearchButton() {
        int padding = etSearch.getPaddingRight();
        etSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                int x = (int) event.getX();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Hit test on the icon region: with width 600, right padding 20 and icon
                        // width 40, a touch counts at x ≥ 540; it acts only when the field has
                        // text.
                        if (icoClose != null && x >= (v.getWidth() - padding - icoClose.getIntrinsicWidth())) {
                            if (!TextUtils.isEmpty(etSearch.getText())) {
                                etSearch.setText("");
                                int cacheInputType = etSearch.getInputType();  // backup the input type
                                etSearch.setInputType(InputType.TYPE_NULL); // disable soft input
                                etSearch.onTouchEvent(event); // call native handler
                                etSearch.setInputType(cacheInputType); // restore input type
                                result = true;
                            }
                        }
                        break;
                }
                // True consumes the touch only when the text was cleared; any other touch goes on
                // to the EditText as usual.
                return result;
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    reload();
                }
                // Returning false lets the editor still run its default handling for the action.
                return false;
            }
        });
        etSearch.addTextChangedListener(twClearSearch);
    }

    /**
     * Always restarts at the first page and replaces the list. loadNextPage advances the
     * page and appends instead.
     */
    private void reload() {
        page.firstPage();
        search(true);
    }

    /**
     * The page advances before the request; search rolls it back with prevPage if the request
     * fails.
     */
    private void loadNextPage() {
        page.nextPage();
        search(false);
    }

    /**
     * Hides the keyboard, then sends the keyword, cached lat/lng, session zipcode and page number
     * and size; isClear decides whether the result replaces the rows or is appended to them.
     */
    private void search(final boolean isClear) {
        hideKeyboard();
        String keyword = etSearch.getText().toString();
        showProgress("Loading data");
        addOperation(storeService.couponDetailStoreList(coupon.getCouponId(),
                keyword,
                Profile.getInstance(this).getCacheLatLng(),
                SessionManager.getInstance(this).getZipcode(),
                page.getPageNo(),
                page.getPageSize(),
                new AsyncCallback() {
                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        if(SsoCheckUtil.isLoginOtherPhone(result)){
                            return;
                        }
                        Response response = Response.parse(result);
                        // Stays true unless the page comes back empty or is the last page.
                        boolean hasMore = true;
                        if (response.isSuccess()) {
                            List<StoreVO> events = StoreVO.parseAll(response);
                            if (events.isEmpty()) {
                                hasMore = false;
                                // An empty page after the first gets a toast; an empty first page
                                // shows the server's text through the list's empty view instead.
                                if (1 < page.getPageNo()) {
                                    toast(response.getRespDesc());
                                }
                                tvEmpty.setText(response.getRespDesc());
                            } else {
                                int current = response.getCurrentPage();
                                int totalPage = response.getTotalPage();
                                // For example current 2 of total 2 is the last page, so only
                                // pull-down stays on; current 1 of total 3 keeps both directions.
                                if (current >= totalPage) {
                                    hasMore = false;
                                }
                                lvStores.onRefreshComplete();
                                lvStores.setMode(current >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                            }
                            updateList(isClear, events);
                        } else {
                            // On a server failure the rows are kept and the page number steps
                            // back, so the next pull-up asks for the same page again.
                            page.prevPage();
                            toast(response.getRespDesc());
                        }
                        refreshCompleted(hasMore);
                    }

                    @Override
                    public void error(Exception ex, Object id) {
                        closeProgress();
                        page.prevPage();
                        App.toastNetworkError();
                        refreshCompleted(isClear);
                    }
                }));
    }

    /**
     * isClear replaces the rows, as on reload; otherwise the new rows are added after the existing
     * ones for the next page.
     */
    private void updateList(boolean isClear, List<StoreVO> results) {
        if (isClear) {
            page.getEntries().clear();
            page.setEntries(results);
        } else {
            page.addAllEntries(results);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the flag in Profile and saves it, so the choice lasts beyond this screen.
     */
    private void abortGpsView() {
        Profile.getInstance(CouponStoresActivity.this).setAbortParticGps(true);
        Profile.getInstance(CouponStoresActivity.this).save();
    }

    /**
     * Stops the refresh indicator; the banner shows only when no fix was obtained and the flag is
     * unset, and showing it sets the flag, so it appears once.
     */
    private void refreshCompleted(boolean hasMore) {
        lvStores.onRefreshComplete();
        if (!isGetGPS) {
            if (Profile.getInstance(CouponStoresActivity.this).isAbortParticGps()) {
                layoutAlertGps.setVisibility(View.GONE);
            } else {
                layoutAlertGps.setVisibility(View.VISIBLE);
                abortGpsView();
            }
        } else {
            layoutAlertGps.setVisibility(View.GONE);
        }
    }

    /**
     * isNull is true while the clear icon is set, so further keystrokes skip setting it again;
     * clearing the text removes the icon.
     */
    private TextWatcher twClearSearch = new TextWatcher() {
        private boolean isNull = false;
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(s)) {
                if (!isNull) {
                    etSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, icoClose, null);
                    isNull = true;
                }
            } else {
                etSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                isNull = false;
            }
        }
    };

    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
    }

    @Override
    protected void backKeyCallBack() {
        // Reports RESULT_CANCELED to the caller before closing.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Also runs right after onCreate on first launch, so detectGPS's timer and this one are both
     * pending then.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocationManager Lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (!Lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !Lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            reload();
        } else {
            GpsService.getInstance().startGetLocation();
            waitSecond(10);
        }
    }

    /**
     * Uses the current foreground activity as the context; the coupon travels as a Serializable
     * extra, matching getSerializableExtra in onCreate.
     */
    public static Intent createIntent(CouponVO coupon, boolean isFav) {
        Intent intent = new Intent(App.getCurrentActivity(), CouponStoresActivity.class);
        intent.putExtra(EXTRA_COUPON, coupon);
        intent.putExtra(EXTRA_IS_FAV, isFav);
        return intent;
    }

}
