/*
 * Shows the signed-in user's card log in a pull-to-refresh list, with two radio tabs that select
 * received (type 1) or used (type 2) records. Selecting a tab clears the entries and reloads from
 * the first page. A pull-down also reloads the first page, and a pull-up fetches the next one.
 * Each request reads the checked tab through getType. The shared Page object holds both the paging
 * position and the entries the adapter shows. On a failed request it steps back, and the list
 * allows pull-up only while the server reports more pages.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.service.LoyaltyService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.CardLogVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

public class qisMyLoyaltyAct extends AppActivity {

	/**
	 * Used to get my loyalty data
	 */
	private LoyaltyService mLoyaltyService = RESTfulClient.getInstance()
			.getClientProxy(LoyaltyService.class);

	private PullToRefreshListView lvPtr;
	private TextView tvEmpty;
	private RadioGroup rgTabGroup;
	private Page<CardLogVO> page = new Page<CardLogVO>();
	private SimpleListAdapter<CardLogVO> adapter;

	/** received request */
	private final int TYPE_RECEIVED = 1;
	/** used request **/
	private final int TYPE_USED = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_loyalty);
		initActionBar();
		initView();

		// Checking the tab fires the change listener, which does the first load. It runs after
		// initView, so the listener and adapter already exist.
		rgTabGroup.check(R.id.rbTabLeft);
	}

	private void initView() {
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		lvPtr = (PullToRefreshListView) findViewById(R.id.lvPtr);
		
		rgTabGroup = (RadioGroup) findViewById(R.id.rgTabGroup);
		rgTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Clearing first keeps rows from the other tab from staying on screen.
				page.getEntries().clear();
				loadData(true);
				// When the entries are still empty after loadData returns, the adapter is told at
				// once, so the list shows empty until the reply arrives.
				if (page.getEntries().size() == 0) {
					adapter.notifyDataSetChanged();
				}
			}
		});

		adapter = new SimpleListAdapter<CardLogVO>(page.getEntries(),
				new ListViewCreator<CardLogVO>() {
					@Override
					public View createView(CardLogVO entry, View convertView,
							int position) {
						// Recycled rows are reused. A layout is inflated only when none is
						// offered.
						if (convertView == null)
							convertView = App.getLayoutInflater().inflate(
									R.layout.adapter_card_log, null);
						TextView title = (TextView) convertView
								.findViewById(R.id.tvTitle);
						TextView time = (TextView) convertView
								.findViewById(R.id.tvTime);

						// Example: prefix "Earned", points 50 and suffix "points" display as
						// "Earned 50 points".
						title.setText(entry.getPrefixDescription() + " "
								+ entry.getPoints() + " "
								+ entry.getSuffixDescription());

						time.setText(entry.getDisplayTime());
						return convertView;
					}
				});

		lvPtr.setAdapter(adapter);
		lvPtr.setEmptyView(tvEmpty);

		lvPtr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadData(true);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadData(false);
			}

		});

	}

	/**
	 * load data from server
	 * 
	 * @param isFirst true to reload from the first page, false to load the next page
	 */
	private void loadData(final boolean isFirst) {
		showProgress("Loading data");
		// The page is moved before the request, so the call sends the page number being fetched.
		if (isFirst) {
			page.firstPage();
		} else {
			page.nextPage();
		}
		addOperation(mLoyaltyService.getUserCardLog(page.getPageNo(), page.getPageSize(),
				getType(), new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (SsoCheckUtil.isLoginOtherPhone(result)) {
							return;
						}
						Response resp = Response.parse(result);

						if (resp.isSuccess()) {
							List<CardLogVO> entries = CardLogVO
									.parseList(resp);
							// An empty page leaves the current entries unchanged and puts the
							// server's description in the empty view.
							if (entries != null && entries.size() > 0) {
								if (isFirst)
									page.setEntries(entries);
								else
									page.addAllEntries(entries);
							} else {
								tvEmpty.setText(resp.getRespDesc());
							}

							adapter.notifyDataSetChanged();
							lvPtr.onRefreshComplete();
							int totalPage = resp.getTotalPage();
							int current = resp.getCurrentPage();
							// Example: current 3 of total 3 allows only pull-down. Current 1 of 3
							// also allows pull-up for the next page.
							if (current >= totalPage) {
								lvPtr.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							} else {
								lvPtr.setMode(PullToRefreshBase.Mode.BOTH);
							}
						} else {
							// The page steps back so the next pull-up asks for the same page
							// again.
							page.prevPage();
							toast(resp.getRespDesc());
							lvPtr.onRefreshComplete();
						}
					}

					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						// Stepping back here, as in the failure branch, means the next pull-up
						// asks for the same page again.
						page.prevPage();
						App.toastNetworkError();
						lvPtr.onRefreshComplete();
					}

				}));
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
		Intent intent = new Intent(App.getCurrentActivity(),
				qisMyLoyaltyAct.class);
		return intent;
	}

	/**
	 * The group is looked up if the field is still null. The left tab maps to received (1), and
	 * any other checked id maps to used (2).
	 */
	private int getType() {
		if (rgTabGroup == null)
			rgTabGroup = (RadioGroup) findViewById(R.id.rgTabGroup);
		return rgTabGroup.getCheckedRadioButtonId() == R.id.rbTabLeft ? TYPE_RECEIVED
				: TYPE_USED;
	}

}
