/*
 * Lets the user pick a store that takes part in deals from a paged, searchable list, and returns
 * the choice to the caller as an activity result. The caller supplies a lat/lng string and a zip
 * code through createIntent. Each search sends these together with the search box text and the
 * current page number and size. reload and loadNextPage move the shared Page cursor before calling
 * search, and the failure paths step it back, so a failed load does not skip a page. Tapping a row
 * finishes with RESULT_OK and the StoreVO under EXTRA_STORE. Back finishes with RESULT_CANCELED. A
 * banner asks for location when both providers are off, unless the user has dismissed it before.
 */
package com.taltador.android.qis.ui.deals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.service.StoreService;
import com.taltador.android.qis.utils.ResourceImageUtil;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

/**
 * 参与商店
 */
public class ParticipatingStoresDealsActivity extends AppActivity {

    /**
     * 获得参与商店的请求code
     */
    public static final int REQUEST_CODE_COUPON_STORES = 3001;

    /**
     * The location extras are private, so callers must build the intent with createIntent.
     */
    private static final String EXTRA_LATLNG = "extra_latlng";

    private static final String EXTRA_ZIPCODE = "extra_zipcode";

    /**
     * Result key for the chosen StoreVO; it is public so the caller can read the result intent
     * with it.
     */
    public static final String EXTRA_STORE = "extra_store";

    private PullToRefreshListView lvStores;
    private TextView tvEmpty;
    private EditText etSearch;
    private Drawable icoClose;

    /**
     * Holds the paging cursor and the entries list that the adapter is built over in initAdapter.
     */
    private Page<StoreVO> page = new Page<StoreVO>();
    private SimpleListAdapter<StoreVO> adapter;

    private String latlng;
    private String zipcode;

    private StoreService storeService = RESTfulClient.getInstance().getClientProxy(StoreService.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_participating_stores_deals);

        latlng = getIntent().getStringExtra(EXTRA_LATLNG);
        zipcode = getIntent().getStringExtra(EXTRA_ZIPCODE);

        initActionBar();
        initView();
        initAdapter();
        initSearchButton();

        // The first load runs at once, with isClear true and the page cursor at its initial
        // position.
        search(true);
    }

    private void initView() {
        lvStores = (PullToRefreshListView) findViewById(R.id.lvStores);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        etSearch = (EditText) findViewById(R.id.etSearch);
        icoClose = ResourceImageUtil.getFromResource(getResources(), R.drawable.img_clear);
        // Location counts as enabled when either the GPS provider or the network provider is on,
        // as getGpsEndable checks.
        if (!getGpsEndable()) {// 判断GPS是否正常启动
            toastView(true);
        } else {
            toastView(false);
        }
    }

    /**
     * The close button stores false under "mGpsToast" and hides the banner. The banner shows only
     * when needShow is true and that preference is still true, so once it is dismissed it stays
     * hidden on later visits.
     */
    private void toastView(boolean needShow) {
        final LinearLayout mGpsToast = (LinearLayout) findViewById(R.id.layoutAlertGps);
        ImageButton mBtnTosatClose = (ImageButton) findViewById(R.id.btnClose);

        mBtnTosatClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferencesUtils.getInstent(ParticipatingStoresDealsActivity.this).setBooleanSP("mGpsToast", false);
                mGpsToast.setVisibility(View.GONE);
            }
        });

        if (needShow && SharedPreferencesUtils.getInstent(ParticipatingStoresDealsActivity.this).getBooleanSP("mGpsToast")) {
            mGpsToast.setVisibility(View.VISIBLE);
        } else {
            mGpsToast.setVisibility(View.GONE);
        }
    }

    private void initAdapter() {
        // Rows reuse convertView when one is given; views are looked up again on every bind.
        adapter = new SimpleListAdapter<StoreVO>(page.getEntries(), new ListViewCreator<StoreVO>() {
            @Override
            public View createView(final StoreVO entry, View convertView, int position) {
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_store_item, null);
                }

                TextView tvStoreName = (TextView) convertView.findViewById(R.id.tvStoreName);
                TextView tvDetailAddress = (TextView) convertView.findViewById(R.id.tvDetailAddress);
                TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);

                tvStoreName.setText(entry.getName());
                // The address line is built from a string resource with four arguments: address,
                // city, state and zip code.
                tvDetailAddress.setText(getString(R.string.tvStoreAddress,entry.getAddress(), entry.getCity(), entry.getState(), entry.getZipcode()));
                tvDistance.setText(entry.getDistance());

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // The StoreVO itself is put into the result, so the caller receives the
                        // whole entry, not just an id.
                        intent.putExtra(EXTRA_STORE, entry);
                        setResult(Activity.RESULT_OK, intent);
                        ParticipatingStoresDealsActivity.this.finish();
                    }
                });

                return convertView;
            }
        });
        lvStores.setAdapter(adapter);
        lvStores.setEmptyView(tvEmpty);
        // Pulling down restarts from the first page and replaces the list; pulling up asks for the
        // next page and appends to it.
        lvStores.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                reload();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                loadNextPage();
            }
        });

        // The search button behaves like pull-down: it goes back to the first page and replaces
        // the list.
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
    }

    private void initSearchButton() {
        // The right padding is captured once at setup and is used to locate the clear icon's touch
        // area.
        final int padding = etSearch.getPaddingRight();
        etSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isConsume = false;
                int x = (int) event.getX();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A touch hits the clear icon when x lies within the icon width plus the
                        // right padding, measured from the right edge. For a 600px field with
                        // padding 20 and an icon 40 wide, x >= 540 is a hit.
                        if (icoClose != null && x >= (v.getWidth() - padding - icoClose.getIntrinsicWidth())) {
                            // Clears only when there is text; on an empty field the touch is not
                            // consumed and is handled normally.
                            if (!TextUtils.isEmpty(etSearch.getText())) {
                                etSearch.setText("");
                                int cacheInputType = etSearch.getInputType();
                                // The touch is forwarded to the field while its input type is
                                // TYPE_NULL, and then the saved input type is restored.
                                etSearch.setInputType(InputType.TYPE_NULL);
                                etSearch.onTouchEvent(event);
                                etSearch.setInputType(cacheInputType);
                                isConsume = true;
                            }
                        }
                        break;
                }
                return isConsume;
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action triggers reload. Returning false leaves the default
                // handling of the action in place.
                int imeAction = EditorInfo.IME_ACTION_SEARCH;
                if (imeAction == actionId) {
                    reload();
                }
                return false;
            }
        });


        etSearch.addTextChangedListener(twClearSearch);
    }

    // 判断GPS是否正常启动
    private boolean getGpsEndable() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Shows the clear icon while the box has text and removes it when the box is empty. isNull is
     * true while the icon is shown, so the drawable is set once and not on every keystroke.
     */
    private TextWatcher twClearSearch = new TextWatcher() {
        private boolean isNull = false;

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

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

    /**
     * local_search_store
     */
    private void reload() {
        // Resets the cursor to the first page, then searches with isClear true so the results
        // replace the list.
        page.firstPage();
        search(true);
    }

    /**
     * refresh History Date
     */
    private void loadNextPage() {
        // Advances the cursor, then searches with isClear false so the results are appended.
        page.nextPage();
        search(false);
    }


    /**
     * local_search_store
     */
    private void search(final boolean isClear) {
        // The keyword is read at call time, so loadNextPage uses whatever is in the box now, even
        // if it has changed since the last search.
        hideKeyboard();
        String keyword = etSearch.getText().toString();

        showProgress("Loading data");
        addOperation(storeService.dealsStoreList(keyword, latlng, zipcode, page.getPageNo(), page.getPageSize(), new AsyncCallback() {
            @Override
            public void success(Object data, Object id) {
                closeProgress();
                // When this check is true, nothing after closing the progress runs for this
                // response.
                if (!SsoCheckUtil.isLoginOtherPhone(data)) {
                    Response response = Response.parse(data);
                    boolean hasMore = true;
                    if (response.isSuccess()) {
                        List<StoreVO> events = StoreVO.parseAll(response);
                        // An empty result means no more pages. A toast appears only past the first
                        // page, and the server message also becomes the empty-view text.
                        if (events.isEmpty()) {
                            hasMore = false;
                            if (1 < page.getPageNo())
                                toast(response.getRespDesc());

                            tvEmpty.setText(response.getRespDesc());
                        } else {
                            int current = response.getCurrentPage();
                            int totalPage = response.getTotalPage();
                            // The last page is reached when current >= total: at 3 of 3 loading
                            // stops, while at 2 of 3 pull-up stays available.
                            if (current >= totalPage)
                                hasMore = false;

                            lvStores.onRefreshComplete();//上拉，下拉
                            // On the last page only pull-down remains; otherwise both directions
                            // are enabled.
                            lvStores.setMode(current >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);

                        }
                        // Empty results also go through updateList; with isClear true this empties
                        // the list so the empty view appears.
                        updateList(isClear, events);
                    } else {
                        // On a server failure the cursor steps back, so the next pull-up asks for
                        // the same page again.
                        page.prevPage();
                        toast(response.getRespDesc());
                    }
                    refreshCompleted(hasMore);
                }
            }

            @Override
            public void error(Exception e, Object id) {
                closeProgress();
                page.prevPage();
                App.toastNetworkError();
                refreshCompleted(isClear);
            }
        }));
    }

    /**
     * With isClear the results replace the current entries; otherwise they are appended. Either
     * way the adapter is then notified.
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

    private void refreshCompleted(boolean hasMore) {
        lvStores.onRefreshComplete();
    }

    private void initActionBar() {
        this.setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
    }

    @Override
    protected void backKeyCallBack() {
        // A cancelled result with no data tells the caller that no store was chosen.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    // 获取跳转
    public static Intent createIntent(String latlng, String zipcode) {
        // The intent's context is whichever activity App.getCurrentActivity returns at call time.
        Intent i = new Intent(App.getCurrentActivity(), ParticipatingStoresDealsActivity.class);
        i.putExtra(EXTRA_LATLNG, latlng);
        i.putExtra(EXTRA_ZIPCODE, zipcode);
        return i;
    }
}
