/*
 * Lists the user's purchased deals in a pull-to-refresh list that pages through server results.
 * onStart reloads page one each time the screen becomes visible, and so does a pull down; a pull
 * up fetches the next page. Rows are appended to the entry list of mPage, which also backs the
 * adapter. Pulling up is disabled once the last page has been loaded. Tapping a row opens that
 * order's detail screen.
 */
package com.taltador.android.qis.ui.deals;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.util.ScheduleNavigator;
import com.taltador.android.qis.vo.DealsVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

public class MyDealsActivity extends AppActivity {
	private ScheduleService scheduleService = RESTfulClient.getInstance()
			.getClientProxy(ScheduleService.class);

	private PullToRefreshListView lvPtrPs;

	private SimpleListAdapter<DealsVO> mAdapter;

	/**
	 * The adapter is built on this page's entry list, so updateDeals edits that list in place
	 * rather than replacing it.
	 */
	private Page<DealsVO> mPage = new Page<DealsVO>();

	private TextView tvEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_deals);
		QISApplication.getInstance().addActivity(this);

		initActionBar();
		initView();
		initAdapter();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Because loading runs in onStart rather than onCreate, returning from the detail screen
		// refreshes the list from page one.
		loadData(true);
	}

	private void initAdapter() {
		mAdapter = new SimpleListAdapter<DealsVO>(mPage.getEntries(),
				new ListViewCreator<DealsVO>() {
					@Override
					public View createView(DealsVO entry, View convertView,
							int position) {
						// A recycled row is reused, and only a missing one is inflated;
						// getHoldView then looks up the row's child views.
						if (convertView == null) {
							convertView = LayoutInflater.from(
									MyDealsActivity.this).inflate(
									R.layout.adapter_my_deals_list, null);
						}
						TextView tvDate = (TextView) mAdapter.getHoldView(
								R.id.tvDealsDate, convertView);
						TextView tvTotalPrice = (TextView) mAdapter
								.getHoldView(R.id.tvDealsTotalPrice,
										convertView);
						TextView tvService = (TextView) mAdapter.getHoldView(
								R.id.tvDealsServiceName, convertView);
						TextView tvQuantity = (TextView) mAdapter.getHoldView(
								R.id.tvDealsQuantity, convertView);
						TextView tvPrice = (TextView) mAdapter.getHoldView(
								R.id.tvDealsPrice, convertView);
						tvDate.setText(entry.getDisplayDate());
						tvTotalPrice.setText(entry.getDisplayTotalPrice());
						tvService.setText(entry.getName());
						tvQuantity.setText("x"
								+ String.valueOf(entry.getQuantity()));
						tvPrice.setText(entry.getDisplayPrice());
						return convertView;
					}

				});
		lvPtrPs.setAdapter(mAdapter);
	}

	private void initView() {
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);

		lvPtrPs = (PullToRefreshListView) findViewById(R.id.lvPtrPs);
		lvPtrPs.setEmptyView(tvEmpty);
		lvPtrPs.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				loadData(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				loadData(false);
			}
		});
		lvPtrPs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The clicked position is one ahead of the entry index, so position 1 maps to the
				// first deal.
				DealsVO dealsVO = mPage.getEntries().get(arg2 - 1);
				ScheduleNavigator.gotoMyDealsDetailActivity(dealsVO.getOrderId());
			}
		});
	}

	/**
	 * A first load resets paging to page one, and otherwise the page advances before the request
	 * is sent. On a failure or error, only pull down is left enabled.
	 */
	private void loadData(final boolean isFirst) {
		showWaitingProgress();
		if (isFirst)
			mPage.firstPage();
		else
			mPage.nextPage();
		addOperation(scheduleService.dealslist(mPage.getPageNo(),mPage.getPageSize(), new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				Response response = Response.parse(result);
				if (response.isSuccess()) {
					updateDeals(isFirst,response,DealsVO.parseMyDealsAll(response));
				} else {
					toast(response.getRespDesc());
					lvPtrPs.onRefreshComplete();
					lvPtrPs.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				App.toastNetworkError();
				lvPtrPs.onRefreshComplete();
				lvPtrPs.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}));
	}

	/**
	 * A first-page load replaces the entries, and later pages are appended. An empty batch puts
	 * the server's description into the empty view, which shows only while the whole list is
	 * empty. Pull up stays enabled only while pages remain: page 2 of 3 gives BOTH, while 3 of 3,
	 * or a total of 0, gives PULL_FROM_START.
	 */
	private void updateDeals(boolean isFirst,Response response,List<DealsVO> list) {
		if (isFirst)
			mPage.getEntries().clear();
		mPage.getEntries().addAll(list);
		mAdapter.notifyDataSetChanged();
		if(list.isEmpty()) {
			tvEmpty.setText(response.getRespDesc());
		}
		lvPtrPs.onRefreshComplete();
		lvPtrPs.setMode(response.getCurrentPage() >= response.getTotalPage() ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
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

	public static Intent createIntent() {
		Intent i = new Intent(App.getCurrentActivity(), MyDealsActivity.class);
		return i;
	}
}
