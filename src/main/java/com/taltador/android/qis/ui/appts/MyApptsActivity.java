/*
 * Shows appointments from ScheduleService.apptslist as a paged pull-to-refresh list with two tabs,
 * which set the upcoming flag sent with each request. Selecting a tab, pulling down, or getting
 * RESULT_OK back from the detail screen reloads from the first page. Pulling up fetches the next
 * page and appends it. Every load goes through loadData, which moves mPage first, then in its
 * callback updates the shared entry list, the empty text, the adapter and the list's pull mode.
 * Tapping a row opens the detail screen for that row's order id.
 */
package com.taltador.android.qis.ui.appts;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.AccessToken;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.util.ScheduleNavigator;
import com.taltador.android.qis.vo.ApptsItemVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

public class MyApptsActivity extends AppActivity {

    /**
     * Request code for opening the detail screen; onActivityResult matches it to tell that the
     * returning result should trigger a reload.
     */
    private static final int REQUEST_CODE_GOTO_MyApptsDetail = 822;
    private ScheduleService scheduleService;
    private PullToRefreshListView lvPtrPs;
    private Page<ApptsItemVO> mPage;
    private SimpleListAdapter<ApptsItemVO> mAdapter;

    private TextView tvEmpty;
    private RadioGroup rgTabGroup;

    /**
     * Selects which tab's data is fetched and is sent as the first argument of apptslist. It
     * starts true, so initView checks the left tab first.
     */
    private boolean upcoming = true;

    /**
     * The service proxy and the page are created in the constructor, so both exist before onCreate
     * runs and before any load starts.
     */
    public MyApptsActivity() {
        scheduleService = RESTfulClient.getInstance().getClientProxy(ScheduleService.class);
        mPage = new Page<ApptsItemVO>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_appts);
        QISApplication.getInstance().addActivity(this);
        // Order matters: initView looks up lvPtrPs, which initAdapter needs in order to attach the
        // adapter.
        initActionBar();
        initView();
        initAdapter();
    }

    private void initAdapter() {
        // The adapter is built on the page's entry list, and the creator below binds each row.
        mAdapter = new SimpleListAdapter<ApptsItemVO>(mPage.getEntries(), new ListViewCreator<ApptsItemVO>() {

            @Override
            public View createView(final ApptsItemVO entry, View convertView, int position) {
                // Rows are recycled: a layout is inflated only when no old view is passed in.
                // Otherwise the old view's children are looked up again through getHoldView.
                if (convertView == null) {
                    convertView = LayoutInflater.from(MyApptsActivity.this).inflate(R.layout.adapter_appts_list, null);
                }

                TextView tvDate = (TextView) mAdapter.getHoldView(R.id.tvDate, convertView);
                View vDivTop = (View) mAdapter.getHoldView(R.id.vDivTop, convertView);
                View vDivCenter = (View) mAdapter.getHoldView(R.id.vDivCenter, convertView);
                View vDivBottom = (View) mAdapter.getHoldView(R.id.vDivBottom, convertView);
                TextView tvStartTime = (TextView) mAdapter.getHoldView(R.id.tvStartTime, convertView);
                TextView tvEndTime = (TextView) mAdapter.getHoldView(R.id.tvEndTime, convertView);
                TextView tvServiceName = (TextView) mAdapter.getHoldView(R.id.tvServiceName, convertView);
                TextView tvStylistName = (TextView) mAdapter.getHoldView(R.id.tvStylistName, convertView);
                View linInfo = (View) mAdapter.getHoldView(R.id.linInfo, convertView);
                // The listener is set on every bind, so a recycled row opens the order of the
                // entry it shows now, not the one it showed before.
                linInfo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ScheduleNavigator
                                .gotoMyApptsDetailActivity(entry.getOrderId(), REQUEST_CODE_GOTO_MyApptsDetail);
                    }
                });

                // The first row of a group shows the date heading and the top divider. Both
                // branches set visibility because a recycled row may still carry another entry's
                // state.
                if (entry.isGroup()) {
                    tvDate.setVisibility(View.VISIBLE);
                    vDivTop.setVisibility(View.VISIBLE);
                    tvDate.setText(entry.getDisplayDate());
                } else {
                    tvDate.setVisibility(View.GONE);
                    vDivTop.setVisibility(View.GONE);
                }
                tvStartTime.setText(entry.getDisplayStartTime());
                tvEndTime.setText(entry.getDisplayEndTime());
                tvServiceName.setText(entry.getServiceName());
                tvStylistName.setText("with " + entry.getStylistsName());

                // The last row of a group swaps the center divider for the bottom one. For
                // example, a one-row group that is both start and end shows the date, the top
                // divider and the bottom divider, with no center divider.
                if (entry.isGroupEnd()) {
                    vDivCenter.setVisibility(View.GONE);
                    vDivBottom.setVisibility(View.VISIBLE);
                } else {
                    vDivCenter.setVisibility(View.VISIBLE);
                    vDivBottom.setVisibility(View.GONE);
                }

                return convertView;
            }
        });

        lvPtrPs.setAdapter(mAdapter);
    }

    private void initView() {
        rgTabGroup = (RadioGroup) findViewById(R.id.rgTabGroup);
        rgTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching tabs empties the shown entries at once, before the new tab's data
                // arrives.
                mPage.getEntries().clear();
                if (checkedId == R.id.rbTabLeft) {
                    upcoming = true;
                } else {
                    upcoming = false;
                }
                loadData(true);
            }
        });
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        lvPtrPs = (PullToRefreshListView) findViewById(R.id.lvPtrPs);
        // The empty view appears when the list has no rows. Its text is filled from the server's
        // description after a load that leaves no entries.
        lvPtrPs.setEmptyView(tvEmpty);
        // OnRefreshListener2 separates the two gestures: pull-down reloads page one, and pull-up
        // loads the next page.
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

        // The tab is checked after the listener is set, so that listener starts the first load
        // whenever this check changes the selection.
        if (upcoming) {
            RadioButton rbLeft = (RadioButton) findViewById(R.id.rbTabLeft);
            rbLeft.setChecked(true);
        } else {
            RadioButton rbRight = (RadioButton) findViewById(R.id.rbTabRight);
            rbRight.setChecked(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MyApptsDetailActivity sets RESULT_OK after a rebooking or time change completes, so the
        // list is fetched again from page one.
        if (requestCode == REQUEST_CODE_GOTO_MyApptsDetail && resultCode == RESULT_OK) {
            loadData(true);
        }
    }

    /**
     * With isFirst true, paging resets and fetched entries replace the list. With isFirst false,
     * paging advances and fetched entries are appended; a failed load steps the page back.
     */
    private void loadData(final boolean isFirst) {
        showWaitingProgress();
        if (isFirst) {
            mPage.firstPage();
        } else {
            mPage.nextPage();
        }
        // The call is registered with addOperation and its callback runs later, so mPage has
        // already moved before the result is known.
        addOperation(scheduleService.apptslist(upcoming, mPage.getPageNo(), mPage.getPageSize(),
                new AsyncCallback() {

                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        Response response = Response.parse(result);
                        if (response.isSuccess()) {
                            List<ApptsItemVO> entries = ApptsItemVO.parseList(response);
                            // A null or empty later page leaves the current entries as they are;
                            // an empty first page clears them.
                            if (entries != null && entries.size() > 0) {
                                if (isFirst) {
                                    mPage.setEntries(entries);
                                } else {
                                    mPage.addAllEntries(entries);
                                }
                            } else if (isFirst) {
                                mPage.setEntries(entries);
                            }
                            if (mPage.getEntries().isEmpty()) {
                                tvEmpty.setText(response.getRespDesc());
                            }
                            mAdapter.notifyDataSetChanged();
                            lvPtrPs.onRefreshComplete();

                            // Pull-up stays enabled only while more pages remain. For example,
                            // current 1 of 3 pages gives BOTH, while current 3 of 3 gives
                            // PULL_FROM_START, which allows pull-down only.
                            int totalPage = response.getTotalPage();
                            int current = response.getCurrentPage();
                            lvPtrPs.setMode(current >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START
                                    : PullToRefreshBase.Mode.BOTH);
                        } else {
                            // On a failed response the entries are unchanged, and the page steps
                            // back so the next pull-up asks for it again.
                            mPage.prevPage();
                            toast(response.getRespDesc());
                            lvPtrPs.onRefreshComplete();
                        }
                    }

                    @Override
                    public void error(Exception ex, Object id) {
                        closeProgress();
                        // A network error also steps the page back, just as a failed response
                        // does, so the next pull-up retries that page.
                        mPage.prevPage();
                        App.toastNetworkError();
                        lvPtrPs.onRefreshComplete();
                    }
                }));
    }

    private void initActionBar() {
        this.setRightBarDrawable(R.drawable.navi_helper);
        this.setBarHomeOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The client base URL, the help path and the current access token are joined as
                // they stand, with no separator added.
                String help_url = ServerConfig.CLIENT_DEFAULT_URL + ServerConfig.REQUEST_MY_APPT_HELP
                        + AccessToken.getToken();
                BaseNavigator.goToUrlActivity("Schedule Policy", help_url);
            }
        });
        this.setBarBackOnClickListener(new View.OnClickListener() {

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

    public static Intent createIntent() {
        // The current activity from App serves as the context, so callers need not pass one.
        Intent intent = new Intent(App.getCurrentActivity(), MyApptsActivity.class);
        return intent;
    }

}
