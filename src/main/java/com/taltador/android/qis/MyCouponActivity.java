/*
 * Lists the coupons the user holds as a paged pull-to-refresh list from the coupon service. Every
 * onResume reloads from page one, so coming back to the screen refreshes it. Pull-down reloads,
 * and pull-up appends the next page until the last page turns pull-up off. Each row shows name,
 * discount, validity dates and a logo loaded asynchronously, and tapping it opens the coupon
 * detail by favorite id. Back finishes the hosting parent activity rather than only this one.
 */
package com.taltador.android.qis;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.LoadImageCallBack;
import com.taltador.android.qis.service.CouponService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.CouponVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.qiscoupon.CouponNavigator;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.util.List;

/**
 * Runs inside a parent activity, since backKeyCallBack finishes getParent().
 */
public class MyCouponActivity extends AppActivity {
    private SimpleListAdapter<CouponVO> adapter;
    private PullToRefreshListView lvCoupons;
    private TextView tvEmpty;

    private CouponService couponService = RESTfulClient.getInstance().getClientProxy(CouponService.class);

    /**
     * Page number and rows shared by the adapter, reload, loadNextPage and the request callbacks.
     */
    private Page<CouponVO> page = new Page<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_coupon);
        initActionBar();
        // No data is requested here; onResume, which follows onCreate, does the first load.
        initView();
        toastView();
    }

    private void initView() {
        lvCoupons = (PullToRefreshListView) findViewById(R.id.lvMyCoupon);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        adapter = new SimpleListAdapter<>(page.getEntries(), new ListViewCreator<CouponVO>() {
            @Override
            public View createView(final CouponVO entry, View convertView, int position) {
                if (convertView == null) {
                    // Rows are inflated only when no recycled view is given.
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_coupon_item, null);
                }
                // Declared final so the image callback can set the bitmap on it when the load
                // completes.
                final ImageView ivCouponLogo = (ImageView) convertView.findViewById(R.id.ivCouponLogo);
                TextView tvCouponName = (TextView) convertView.findViewById(R.id.tvCouponName);
                TextView tvDiscountInfo = (TextView) convertView.findViewById(R.id.tvDiscountInfo);
                TextView tvExpireDate = (TextView) convertView.findViewById(R.id.tvExpireDate);
                tvCouponName.setText(entry.getName());
                tvDiscountInfo.setText(entry.getDiscountInfo());
                // Shows the validity as " begin - end", with a leading space.
                tvExpireDate.setText(" " + entry.getValidBeginDate() + " - " + entry.getValidEndDate());
                // An empty logo URL shows the placeholder at once; otherwise the placeholder is
                // used only if the loaded bitmap is null.
                if (StringTools.isEmpty(entry.getLogoUrl())) {
                    ivCouponLogo.setImageResource(R.drawable.no_image);
                } else {
                    loadImage(entry.getLogoUrl(), new LoadImageCallBack() {
                        @Override
                        public void action(Bitmap bitmap) {
                            if (bitmap != null) {
                                ivCouponLogo.setImageBitmap(bitmap);
                            } else {
                                ivCouponLogo.setImageResource(R.drawable.no_image);
                            }
                        }
                    }, 100);
                }
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the detail screen by favorite id with "mycoupon" as the source
                        // value.
                        CouponNavigator.goToCouponDetailActivity(entry.getFavoriteId(), "mycoupon");
                    }
                });
                return convertView;
            }
        });
        lvCoupons.setAdapter(adapter);
        lvCoupons.setEmptyView(tvEmpty);
        // Pull-down restarts from page one; pull-up appends the following page.
        lvCoupons.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                reload();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                loadNextPage();
            }
        });
    }

    private void toastView() {
    }

    private void loadImage(String url, ImageView ivLogo) {
        if (StringTools.isEmpty(url)) {
            ivLogo.setImageResource(R.drawable.no_image);
        } else {
            final ImageView _ivLogo = ivLogo;
            loadImage(url, new LoadImageCallBack() {
                @Override
                public void action(Bitmap bitmap) {
                    if (bitmap != null) {
                        _ivLogo.setImageBitmap(bitmap);
                    } else {
                        _ivLogo.setImageResource(R.drawable.no_image);
                    }
                }
            });
        }
    }

    /**
     * Resets to the first page and replaces the rows.
     */
    private void reload() {
        page.firstPage();
        loadData(true);
    }

    /**
     * Advances the page before the request; loadData's failure paths step it back.
     */
    private void loadNextPage() {
        page.nextPage();
        loadData(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here refreshes the list each time the screen returns to the foreground.
        reload();
    }

    /**
     * Requests one page by page number and size; isClear picks replacing or appending the rows.
     */
    private void loadData(final boolean isClear) {
        showProgress("Loading data");
        addOperation(couponService.myCouponList(
                page.getPageNo(),
                page.getPageSize(),
                new AsyncCallback() {
                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        // Stops without touching the list when SsoCheckUtil reports a login on
                        // another phone.
                        if(SsoCheckUtil.isLoginOtherPhone(result)){
                            return;
                        }
                        Response response = Response.parse(result);
                        boolean hasMore = true;
                        if (response.isSuccess()) {
                            List<CouponVO> events = CouponVO.parseAll(response);

                            if (events.isEmpty()) {
                                hasMore = false;
                                if (1 < page.getPageNo()) {
                                }
                                // On an empty result the server's description becomes the text of
                                // the list's empty view.
                                tvEmpty.setText(response.getRespDesc());
                            } else {
                                int current = response.getCurrentPage();
                                int totalPage = response.getTotalPage();
                                if (current >= totalPage) {
                                    hasMore = false;
                                }

                                // On the last page only pull-down stays on; for example current 3
                                // of total 3 gives PULL_FROM_START, while current 1 of total 3
                                // gives BOTH.
                                lvCoupons.setMode(current >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                            }
                            updateList(isClear, events);
                        } else {
                            // On failure the current rows are kept as they are, and the page steps
                            // back so the next pull-up asks for the same page again.
                            page.prevPage();
                            toast(response.getRespDesc());
                        }
                        refreshCompleted(hasMore);
                    }

                    @Override
                    public void error(Exception ex, Object id) {
                        closeProgress();
                        // A network error also steps the page back, so the failed page is
                        // requested again on the next pull-up.
                        page.prevPage();
                        App.toastNetworkError();
                        refreshCompleted(isClear);
                    }
                }
        ));
    }

    /**
     * With isClear the old rows are cleared and the result is set; otherwise the result is
     * appended; the adapter is then notified.
     */
    private void updateList(boolean isClear, List<CouponVO> results) {
        if (isClear) {
            page.getEntries().clear();
        }

        if (isClear) {
            page.setEntries(results);
        } else {
            page.addAllEntries(results);
        }
        adapter.notifyDataSetChanged();
    }

    private void refreshCompleted(boolean hasMore) {
        // Ends the pull-to-refresh indicator after every response or error.
        lvCoupons.onRefreshComplete();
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
        // getParent() is the activity hosting this one, so Back closes the whole host.
        getParent().finish();
    }
}
