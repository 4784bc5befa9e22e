/*
 * Shows the signed-in user's reward point log as a paged pull-to-refresh list, and a radio-group
 * tab picks which kind of entries it shows. Every load goes through loadData. It asks the rewards
 * service for the checked tab's type and the current page. On success it updates the stored point
 * balance, replaces or extends the page entries the adapter is built over, and allows pull-up only
 * while more pages remain. reload starts from page one and runs on each resume and tab change,
 * while pulling up advances the page first.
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
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.RewardsService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.RewardLogVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

public class qisMyRewardAct extends AppActivity {
	/**
	 * Type codes sent to the service; getType maps the checked tab to one of them.
	 */
	private static final int TYPE_RECEIVE = 1;
	private static final int TYPE_USE = 2;

	private RewardsService service = RESTfulClient.getInstance().getClientProxy(RewardsService.class);
	private PullToRefreshListView lvPtr;
	private TextView tvEmpty;
	private RadioGroup rgTabPts;
	private TextView tvPoints;

	/**
	 * Last value computed by getType, which also returns it.
	 */
	private int type;

	private SimpleListAdapter<RewardLogVO> adapter;
	/**
	 * Holds the page number, page size and entries; the adapter is built over its entry list, so
	 * changes show after notifyDataSetChanged.
	 */
	private Page<RewardLogVO> page = new Page<RewardLogVO>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_reward);
		initActionBar();
		initView();
	}

	private void initView() {
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		lvPtr = (PullToRefreshListView) findViewById(R.id.lvPtr);
		rgTabPts = (RadioGroup) findViewById(R.id.rgTabPts);
		rgTabPts.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Empties the list before reloading so rows from the other tab are not shown under
				// the new one; the check below redraws the list when nothing is left.
				page.getEntries().clear();
				reload();
				if (page.getEntries().size() == 0) {
					adapter.notifyDataSetChanged();
				}
			}
		});
		tvPoints = (TextView) findViewById(R.id.tvPointsValue);
		// Shows the cached session balance until a successful load replaces it.
		tvPoints.setText("" + SessionManager.getInstance(this).getPoints());

		adapter = new SimpleListAdapter<RewardLogVO>(page.getEntries(), new ListViewCreator<RewardLogVO>() {
			@Override
			public View createView(RewardLogVO entry, View convertView, int position) {
				// A row is inflated only when the list passes no view to recycle; otherwise the
				// passed view is refilled.
				if (convertView == null) {
					convertView = App.getLayoutInflater().inflate(R.layout.adapter_my_reward_item, null);
				}

				TextView title = (TextView) convertView.findViewById(R.id.tvTitle);
				TextView time = (TextView) convertView.findViewById(R.id.tvTime);
				// Example: prefix "Earned", 10 points and suffix "points" give "Earned 10 points".
				title.setText(entry.getPrefixDescription() + " " + entry.getPoints() + " " + entry.getSuffixDescription());
				time.setText(entry.getDisplayTime());
				return convertView;
			}
		});
		lvPtr.setAdapter(adapter);
		// The empty view appears whenever the adapter has no rows, showing any server description
		// that loadData put into it.
		lvPtr.setEmptyView(tvEmpty);
		lvPtr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down restarts from page one; pull-up is possible only after
				// refreshCompleted has set Mode.BOTH.
				reload();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadNextPage();
			}
		});
	}

	private void reload() {
		// Resets to the first page; loadData(true) then replaces the entries rather than
		// appending.
		page.firstPage();
		loadData(true);
	}

	private void loadNextPage() {
		// Advances the page before the request so loadData asks for the next one and appends its
		// entries.
		page.nextPage();
		loadData(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading happens here rather than in onCreate, so the list and balance are fetched when
		// the screen first shows and again on each return to it.
		reload();
	}

	private void loadData(final boolean isFirst) {
		showProgress("Loading data");
		// getType is read when the request starts, so the tab checked at that moment decides the
		// type.
		addOperation(service.getMyRewardLogs(getType(), page.getPageNo(), page.getPageSize(),
				new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						// Nothing on screen changes when the result signals a login on another
						// phone.
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							Response resp = Response.parse(result);
							if (resp.isSuccess()) {
								// Any exception while reading or parsing the points value is
								// swallowed; the balance keeps its old value and the log entries
								// are still shown.
								try {
									int points = Integer.parseInt(resp.getParam("points").toString());
									SessionManager.getInstance(qisMyRewardAct.this).setPoints(points);
									SessionManager.getInstance(qisMyRewardAct.this).save(qisMyRewardAct.this);
									tvPoints.setText("" + points);
								} catch (Exception e) {
								}
								List<RewardLogVO> entries = RewardLogVO.parseAll(resp);
								// A first load replaces the entries, and a later page is appended
								// to them.
								if (isFirst) {
									page.setEntries(entries);
								} else {
									page.addAllEntries(entries);
								}
								adapter.notifyDataSetChanged();
								// When the list is still empty, the server description becomes the
								// empty view's text.
								if(page.getEntries().size() <= 0)
								{
									tvEmpty.setText(resp.getRespDesc());
								}
								int totalPage = resp.getTotalPage();
								int current = resp.getCurrentPage();
								// Example: current page 2 of 3 gives true and allows another
								// pull-up; page 3 of 3 gives false.
								boolean isMore = (current < totalPage);
								refreshCompleted(isMore);
							} else {
								// A failed response turns off pull-up and leaves the current
								// entries in place.
								tvEmpty.setText(resp.getRespDesc());
								refreshCompleted(false);
							}
						}
					}

					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						App.toastNetworkError();
						refreshCompleted(false);
					}
				}));
	}

	private void refreshCompleted(boolean hasMore) {
		if (lvPtr != null) {
			lvPtr.onRefreshComplete();
			// BOTH lets the user pull up for the next page; PULL_FROM_START allows only a refresh
			// from the top.
			lvPtr.setMode(hasMore ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	private void  initActionBar() {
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
		// The intent is built from whichever activity App reports as current.
		Intent intent = new Intent(App.getCurrentActivity(), qisMyRewardAct.class);
		return intent;
	}

	private int getType() {
		// Finds the radio group again if initView has not yet set it.
		if (rgTabPts == null)
			rgTabPts = (RadioGroup) findViewById(R.id.rgTabPts);

		int crbId = rgTabPts.getCheckedRadioButtonId();
		// rgPtsHis maps to TYPE_RECEIVE; rgPtsCvs and any other id, including -1 when no button is
		// checked, map to TYPE_USE.
		if (crbId == R.id.rgPtsHis) {
			type = TYPE_RECEIVE;
		} else if (crbId == R.id.rgPtsCvs) {
			type = TYPE_USE;
		} else {
			type = TYPE_USE;
		}
		return type;
	}
}
