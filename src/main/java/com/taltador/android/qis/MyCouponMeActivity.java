/*
 * Shows a paged coupon list from CouponService.myCouponList in a pull-to-refresh list view.
 * Resuming the activity or pulling down resets the shared Page to its first page and replaces the
 * rows. Pulling up advances the Page and appends rows. The Page holds both the page cursor sent
 * with each request and the entries the adapter draws from, so loadData's callbacks step the
 * cursor back when a request fails. Tapping a row opens the coupon detail screen for that coupon's
 * favorite id.
 */
package com.taltador.android.qis;

import android.content.Intent;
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

public class MyCouponMeActivity extends AppActivity {

    private PullToRefreshListView lvCoupons;
    private TextView tvEmpty;

    private SimpleListAdapter<CouponVO> adapter;

    /**
     * Each service call returns an operation that loadData hands to addOperation, and results
     * arrive through an AsyncCallback.
     */
    private CouponService couponService = RESTfulClient.getInstance().getClientProxy(CouponService.class);

    /**
     * Shared by paging and display: its page number and size go into every request, and its
     * entries back the adapter rows.
     */
    private Page<CouponVO> page = new Page<CouponVO>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_coupon_me);
        initActionBar();
        initView();
    }

    private void initView() {
        lvCoupons = (PullToRefreshListView) findViewById(R.id.lvMyCoupon);

        tvEmpty = (TextView) findViewById(R.id.tvEmpty);

        adapter = new SimpleListAdapter<CouponVO>(page.getEntries(), new ListViewCreator<CouponVO>() {

            @Override
            public View createView(final CouponVO entry, View convertView, int position) {
                // Recycled rows skip inflation, so every field below is rebound on each call,
                // because a reused view still shows its previous coupon.
                if(null == convertView){
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_coupon_item, null);
                }

                ImageView ivCouponLogo = (ImageView) convertView.findViewById(R.id.ivCouponLogo);
                TextView tvCouponName = (TextView) convertView.findViewById(R.id.tvCouponName);
                TextView tvDiscountInfo = (TextView) convertView.findViewById(R.id.tvDiscountInfo);
                TextView tvExpireDate = (TextView) convertView.findViewById(R.id.tvExpireDate);

                tvCouponName.setText(entry.getName());
                tvDiscountInfo.setText(entry.getDiscountInfo());
                // The validity text is the tvOfferValidValue string formatted with the begin and
                // end dates, with one leading space.
                tvExpireDate.setText(" " + MyCouponMeActivity.this.getString(R.string.tvOfferValidValue, entry.getValidBeginDate(),  entry.getValidEndDate()));

                loadImage(entry.getLogoUrl(), ivCouponLogo);

                // The listener is replaced on every bind, so a recycled row opens the coupon it
                // now shows rather than the one it was created for.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CouponNavigator.goToCouponDetailActivity(entry.getFavoriteId(),"mycoupon");
                    }
                });
                return convertView;
            }
        });
        lvCoupons.setAdapter(adapter);
        // tvEmpty shows while the adapter has no rows; loadData sets its text to the server
        // description when a page comes back empty.
        lvCoupons.setEmptyView(tvEmpty);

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

    /**
     * An empty url shows no_image at once; otherwise the inherited loadImage overload fetches the
     * bitmap, and the callback falls back to no_image when it receives null.
     */
    private void loadImage(String url, final ImageView ivLogo) {
        if (StringTools.isEmpty(url)) {
            ivLogo.setImageResource(R.drawable.no_image);
        } else {
            loadImage(url, new LoadImageCallBack() {
                @Override
                public void action(Bitmap bitmap) {
                    if (bitmap != null) {
                        ivLogo.setImageBitmap(bitmap);
                    } else {
                        ivLogo.setImageResource(R.drawable.no_image);
                    }
                }
            });
        }
    }

    private void reload() {
        page.firstPage();
        loadData(true);
    }

    private void loadNextPage() {
        page.nextPage();

        loadData(false);
    }

    /**
     * Reloads from page one on every resume, so returning from the detail screen refetches the
     * list and drops any later pages loaded earlier.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    /**
     * isClear is true for reloads, which replace the entries, and false for next-page loads, which
     * append; the error path also passes it to refreshCompleted.
     */
    private void loadData(final boolean isClear) {
        showProgress("Loading data");
        addOperation(couponService.myCouponList(page.getPageNo(), page.getPageSize(), new AsyncCallback() {
            @Override
            public void success(Object result, Object o) {
                closeProgress();
                // All response handling below is skipped when SsoCheckUtil.isLoginOtherPhone
                // returns true for the result.
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    Response response = Response.parse(result);

                    boolean hasMore = true;
                    if (response.isSuccess()) {
                        List<CouponVO> events = CouponVO.parseAll(response);
                        // An empty page ends paging: pulling up to page 3 and getting nothing
                        // toasts the server description, while an empty page 1 only puts that text
                        // in tvEmpty.
                        if (events.isEmpty()) {
                            hasMore = false;
                            if (1 < page.getPageNo()) {
                                toast(response.getRespDesc());
                            }

                            tvEmpty.setText(response.getRespDesc());
                        } else {
                            int current = response.getCurrentPage();
                            int totalPage = response.getTotalPage();

                            // The server's paging decides the end: current 4 with totalPage 4, or
                            // any higher current value, sets hasMore to false.
                            if (current >= totalPage) {
                                hasMore = false;
                            }
                        }

                        updateList(isClear, events);
                    } else {
                        // The page steps back so the next pull-up asks for the same page again.
                        page.prevPage();
                        toast(response.getRespDesc());
                    }

                    refreshCompleted(hasMore);
                }
            }

            @Override
            public void error(Exception e, Object o) {
                closeProgress();
                // Steps the cursor back, as in the failed-response branch, so the next request
                // asks for the same page.
                page.prevPage();
                App.toastNetworkError();
                refreshCompleted(isClear);
            }
        }));
    }

    /**
     * Reloads clear the current entries and then set the new list; next-page loads append to the
     * existing entries. The adapter is notified in both cases.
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

    /**
     * notify the PullToRefreshListView that the refresh has finished
     */
    private void refreshCompleted(boolean hasMore) {
        if (null != lvCoupons) {
            lvCoupons.onRefreshComplete();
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
        finish();
    }

    /**
     * The intent's context is the activity that App reports as current, not the caller.
     */
    public static final Intent createIntent() {
        return new Intent(App.getCurrentActivity(), MyCouponMeActivity.class);
    }
}
