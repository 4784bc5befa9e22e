/*
 * Shows a store's services as a paged, pull-to-refresh list: pulling down reloads from the first
 * page, and pulling up appends the next one. loadServices moves the shared mPage cursor before
 * each request and moves it back when the request fails. The server's currentPage and totalPage
 * decide whether pull-up stays enabled. The store comes from the launching intent and can be
 * swapped through a store chooser, whose result restarts loading from page one. Tapping a row
 * opens that service's detail screen.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.ServiceVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.qisstore.StoreNavigator;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

public class ServiceActivity extends AppActivity {

    private PullToRefreshListView lvServices;

    private SimpleListAdapter<ServiceVO> mAdapter;
    private Page<ServiceVO> mPage = new Page<>();

    private ScheduleService mScheduleService = RESTfulClient.getInstance().getClientProxy(ScheduleService.class);

    private String mStoreId;

    private TextView tvEmpty;
    private TextView tvAddress;

    private boolean fromStoreDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QISApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_service_list);
        // Extras are read before initView because initView checks fromStoreDetail. initAdapter
        // needs lvServices from initView, and loadServices needs both mAdapter and tvAddress, so
        // the order of the calls below matters.
        mStoreId = getIntent().getStringExtra("storeId");
        fromStoreDetail = getIntent().getBooleanExtra("fromStoreDetail",false);
        initActionBar();
        initView();
        initAdapter();
        loadServices(true);
    }

    @Override
    protected void backKeyCallBack() {
        finish();
    }

    /**
     * 初始化ActionBar
     */
    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
    }

    /**
     * The page cursor moves before the request is sent, so mPage.getPageNo() already names the
     * page being asked for. Both failure paths undo the move with prevPage.
     */
    private void loadServices(final boolean isFirst) {
        if(isFirst){
            mPage.firstPage();
        }else{
            mPage.nextPage();
        }
        showWaitingProgress();
        addOperation(mScheduleService.getServiceList(mStoreId, mPage.getPageNo(), mPage.getPageSize(), "", "", "", new AsyncCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                // When the response signals a login on another phone, nothing below runs and the
                // list is left as it is.
                if(!SsoCheckUtil.isLoginOtherPhone(result)) {
                    ServiceVO resp = ServiceVO.parseDetail(result);
                    if (resp.isSuccess()) {
                        tvAddress.setText(resp.getStoreName());
                        List<ServiceVO> entries = resp.getServiceList();
                        // A null or empty page puts the server's description into the empty
                        // view; on the first page it also clears the rows shown before.
                        if(entries != null && entries.size() > 0){
                            if(isFirst) {
                                mPage.setEntries(entries);
                            }else{
                                mPage.addAllEntries(entries);
                            }
                        }else{
                            if(isFirst) {
                                mPage.setEntries(entries);
                            }
                            tvEmpty.setText(resp.getRespDesc());
                        }
                        // Row changes only reach the screen after notifyDataSetChanged, and
                        // onRefreshComplete then releases the pull indicator.
                        mAdapter.notifyDataSetChanged();
                        lvServices.onRefreshComplete();
                        int totalPage = resp.getTotalPage();
                        int current = resp.getCurrentPage();
                        // If the server reports current 3 of totalPage 3, the list allows only
                        // pull-down, so no request past the last page is made. If it reports
                        // current 1 of 3, both directions stay open.
                        lvServices.setMode(current >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                    } else {
                        // The page steps back so the next pull-up asks for the same page again.
                        mPage.prevPage();
                        toast(resp.getRespDesc());
                        lvServices.onRefreshComplete();
                    }
                }
            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                // This is the same rollback as for a failed response: the cursor goes back, so a
                // retry asks for the page that failed.
                mPage.prevPage();
                App.toastNetworkError();
                lvServices.onRefreshComplete();
            }
        }));
    }

    private void initView(){
        lvServices = (PullToRefreshListView) findViewById(R.id.lvServices);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        tvAddress = (TextView) findViewById(R.id.tvAddress);

        // The store chooser is offered only for STORE_TYPE 1, and only when the screen was not
        // opened from a store's detail page. In every other case the address row is hidden.
        if(ServerConfig.STORE_TYPE == 1 && !fromStoreDetail) {
            tvAddress.setVisibility(View.VISIBLE);
            tvAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 4728 is the request code that onActivityResult matches to take the chosen
                    // store.
                    ResourceNavigator.goToChooseAllStoreAct(3,true, 4728);
                }
            });
        }else{
            tvAddress.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            // result of the store chooser opened from tvAddress
            case 4728:
                // A cancelled chooser or missing data keeps the current store and list. A chosen
                // store replaces mStoreId and reloads from page one.
                if(resultCode == RESULT_OK){
                    if(data != null){
                        mStoreId = data.getStringExtra("storeId");
                        loadServices(true);
                    }
                }
                break;
        }

    }

    private void initAdapter(){
        // The adapter is built over the list mPage returns here, and every later load signals it
        // through notifyDataSetChanged.
        mAdapter = new SimpleListAdapter<>(mPage.getEntries(), new ListViewCreator<ServiceVO>() {

            @Override
            public View createView(final ServiceVO entry, View convertView, int position) {
                // Recycled rows are reused as they are; only a fresh row is inflated.
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_service_item, null);
                }

                TextView tvServiceName = (TextView) convertView.findViewById(R.id.tvServiceName);

                tvServiceName.setText(entry.getName());

                CheckBox cbChooseIt = (CheckBox) convertView.findViewById(R.id.cbChooseIt);
                // Rows in this list are not selectable: the checkbox from the shared row layout is
                // hidden and the arrow is shown.
                cbChooseIt.setVisibility(View.GONE);

                ImageView ivRight = (ImageView) convertView.findViewById(R.id.ivRight);
                ivRight.setVisibility(View.VISIBLE);

                // The listener is set on every bind, so a recycled row opens the service it shows
                // now, not the one it showed before.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StoreNavigator.goToServiceDetailActivity(entry.getStoreServiceId());
                    }
                });

                return convertView;
            }
        });

        // tvEmpty is displayed whenever the adapter has no rows, and it carries the server's
        // description set in loadServices.
        lvServices.setEmptyView(tvEmpty);
        lvServices.setAdapter(mAdapter);

        lvServices.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadServices(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadServices(false);
            }
        });
    }

    /**
     * These extra keys must match the ones onCreate reads.
     */
    public static Intent createIntent(String storeId,boolean fromStoreDetail) {
        Intent intent = new Intent(App.getCurrentActivity(),ServiceActivity.class);
        intent.putExtra("storeId", storeId);
        intent.putExtra("fromStoreDetail",fromStoreDetail);
        return intent;
    }
}
