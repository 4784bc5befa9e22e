/*
 * Lists stores from the rewards service in a pull-to-refresh list, filtered by the search field's
 * keywords and loaded page by page. Tapping a store returns it to the caller. page holds the
 * entries the adapter displays. search(true) resets to the first page and replaces them,
 * search(false) advances one page and appends, and a failed request steps the page back. The
 * search field starts with input disabled and enables the keyboard on the first tap. A clear icon
 * appears while it holds text and empties the field when touched.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.service.RewardsService;
import com.taltador.android.qis.utils.ResourceImageUtil;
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

public class qisRewardStoresAct extends AppActivity{
    /**
     * Extra key under which the chosen store is put in the result intent.
     */
    public static final String DATA_STORE = "data_store";

    private PullToRefreshListView lvStores;
    private TextView tvEmpty;
    private EditText etSearch;

    private Page<StoreVO> page = new Page<>();
    private SimpleListAdapter<StoreVO> adapter;
    private Drawable icoClose;
    /**
     * Holds the field's original input type while it is set to TYPE_NULL, restored on the first
     * click.
     */
    private int cacheInputType;

    private RewardsService rewardsService = RESTfulClient.getInstance().getClientProxy(RewardsService.class);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_reward_stores);

        initActionBar();
        initView();
        initAdapter();
        initSearchButton();

        // The first search runs before input is disabled. The saved type is then swapped for
        // TYPE_NULL so the keyboard stays down until the field is clicked.
        search(true);

        cacheInputType = etSearch.getInputType();
        etSearch.setInputType(InputType.TYPE_NULL);
    }

    private void initView() {
        lvStores = (PullToRefreshListView) findViewById(R.id.lvStores);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        etSearch = (EditText) findViewById(R.id.etSearch);

        icoClose = ResourceImageUtil.getFromResource(getResources(), R.drawable.img_clear);
    }

    private void initAdapter() {
        // The adapter is built over the entry list page holds at this point, and updateList
        // changes that page's entries.
        adapter = new SimpleListAdapter<>(page.getEntries(), new ListViewCreator<StoreVO>() {
            @Override
            public View createView(final StoreVO entry, View convertView, int position) {
                // Recycled rows are reused, and a new row is inflated only when none is passed in.
                if(null == convertView) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_reward_store_item, null);
                }

                TextView tvStoreName = (TextView) convertView.findViewById(R.id.tvStoreName);
                TextView tvDetailAddress = (TextView) convertView.findViewById(R.id.tvDetailAddress);
                TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);

                tvStoreName.setText(entry.getName());
                // The address line is a format string filled with street address, city, state and
                // zip code.
                tvDetailAddress.setText(getString(R.string.tvStoreAddress, entry.getAddress(), entry.getCity(), entry.getState(), entry.getZipcode()));
                tvDistance.setText(entry.getDistance());

                // Tapping a row returns that store under DATA_STORE with RESULT_OK and closes the
                // screen.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent data = new Intent();
                        data.putExtra(DATA_STORE, entry);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
                return convertView;
            }
        });
        lvStores.setAdapter(adapter);
        lvStores.setEmptyView(tvEmpty);

        // Pull-down restarts from the first page, and pull-up loads the next one.
        lvStores.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                search(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                search(false);
            }
        });

        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(true);
            }
        });
    }

    private void initSearchButton() {
        // The right padding is the inset of the clear icon from the right edge.
        final int padding = etSearch.getPaddingRight();
        etSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                int x = (int) event.getX();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A down touch counts as hitting the clear icon when it lies within the
                        // icon's width plus the right padding from the right edge. For example,
                        // width 600, padding 20 and icon 48 give x >= 532. It applies only when
                        // the icon loaded and the field has text.
                        if (null != icoClose && x >= (v.getWidth() - padding - icoClose.getIntrinsicWidth()) && !TextUtils.isEmpty(etSearch.getText())) {
                            etSearch.setText("");
                            // The touch is passed to the field while its input type is TYPE_NULL,
                            // then the previous type is put back.
                            int inputType = etSearch.getInputType();
                            etSearch.setInputType(InputType.TYPE_NULL);
                            etSearch.onTouchEvent(event);
                            etSearch.setInputType(inputType);
                            // Returning true consumes the touch, so the field does not handle it a
                            // second time.
                            result = true;
                        }
                        break;
                }
                return result;
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    search(true);
                }
                // Returning false lets the field's default editor handling run as well.
                return false;
            }
        });
        etSearch.addTextChangedListener(twClearSearch);
        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first click, while input is still TYPE_NULL, restores the saved type,
                // focuses the field and shows the keyboard.
                if (InputType.TYPE_NULL == etSearch.getInputType()) {
                    etSearch.setInputType(cacheInputType);
                    etSearch.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etSearch, 0);
                }
            }
        });
    }

    /**
     * Adds the clear icon when text appears and removes it when the field empties. isNull is true
     * while the icon is set, so it is not set again on every keystroke.
     */
    private TextWatcher twClearSearch = new TextWatcher() {
        private boolean isNull = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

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

    /**
     * The page is moved before the request so the request carries the new page number. A failed
     * request moves it back, and the next attempt asks for the same page.
     */
    private void search(final boolean isClear) {
        hideKeyboard();
        if (isClear) {
            page.firstPage();
        } else {
            page.nextPage();
        }
        String keywords = etSearch.getText().toString();
        showProgress("Loading data");

        addOperation(rewardsService.getRewardStores(keywords,page.getPageNo(),page.getPageSize(),new AsyncCallback() {
            @Override
            public void success(Object result, Object cookie) {
                closeProgress();
                if (SsoCheckUtil.isLoginOtherPhone(result))
                    return;

                Response response = Response.parse(result);
                // Stays true on a server failure, so paging remains available to retry.
                boolean hasMore = true;
                if (response.isSuccess()) {
                    List<StoreVO> events = StoreVO.parseAll(response);
                    // An empty page ends paging. A toast appears only beyond page 1, and the empty
                    // view shows the server's text.
                    if (events.isEmpty()) {
                        hasMore = false;
                        if (1 < page.getPageNo()) {
                            toast(response.getRespDesc());
                        }
                        tvEmpty.setText(response.getRespDesc());
                    } else {
                        int current = response.getCurrentPage();
                        int totalPage = response.getTotalPage();
                        // For example, current 2 of 3 allows more, while 3 of 3 stops paging.
                        hasMore = (current < totalPage);
                    }
                    // Empty results still pass through, so a fresh search with no matches clears
                    // the old list.
                    updateList(isClear, events);
                } else {
                    page.prevPage();
                    toast(response.getRespDesc());
                }
                refreshCompleted(hasMore);

            }

            @Override
            public void error(Exception e, Object cookie) {
                closeProgress();
                page.prevPage();
                App.toastNetworkError();

                // isClear stands in for hasMore here. A failed fresh search keeps both pull
                // directions, while a failed next-page load disables pull-up.
                refreshCompleted(isClear);
            }
        }));


    }

    private void updateList(boolean isClear, List<StoreVO> results) {
        // A fresh search clears the current entries and sets the new results. Paging appends to
        // them. The adapter is notified in either case.
        if (isClear) {
            page.getEntries().clear();
            page.setEntries(results);
        } else {
            page.addAllEntries(results);
        }

        adapter.notifyDataSetChanged();
    }

    private void refreshCompleted(boolean hasMore) {
        if (null != lvStores) {
            lvStores.onRefreshComplete();
            // BOTH enables pull-up to load more, and PULL_FROM_START allows only refresh.
            lvStores.setMode(hasMore ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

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
        // Leaving by back or the bar button returns RESULT_CANCELED with no store.
        setResult(RESULT_CANCELED);
        finish();
    }

    public static Intent createIntent() {
        Intent intent = new Intent(App.getCurrentActivity(), qisRewardStoresAct.class);
        return intent;
    }
}
