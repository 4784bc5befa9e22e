/*
 * Lets the user pick one service offered by a store and then go on to choose a stylist for it.
 * onCreate reads the store id, name and address extras, builds the action bar, views and adapter,
 * then requests the first page. loadServices fills a shared Page whose entry list backs the
 * adapter. Pull-down reloads page one, pull-up appends the next page, and the server's page
 * counters decide whether pull-up stays enabled. Row taps set mSelectIndex, which the stylist
 * button reads to pass the chosen service on; picking another store in onActivityResult clears the
 * selection and reloads.
 */
package com.taltador.android.qis.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.util.ScheduleNavigator;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.ServiceVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

public class SelectServiceActivity extends AppActivity {
	/**
	 * Request codes let onActivityResult tell a finished sign-in from a finished store choice.
	 */
	private static final int REQUEST_MY_APPTS = 9845;
	private static final int REQUEST_CHOOSE_STORE = 4728;

	private PullToRefreshListView lvServices;
	private TextView tvEmpty;
	private TextView tvAddress;
	private Button btnSelectStylist;

	/**
	 * Holds the paging cursor and the loaded services; initAdapter builds the adapter over the
	 * list returned by getEntries.
	 */
	private Page<ServiceVO> mPage = new Page<ServiceVO>();
	private SimpleListAdapter<ServiceVO> mAdapter;
	private String mStoreId;
	private String mStoreName;
	private String mStoreAddress;

	private ScheduleService mScheduleService = RESTfulClient.getInstance()
			.getClientProxy(ScheduleService.class);
	/**
	 * -1 means no service is selected; any other value is a row position in mPage's entries.
	 */
	private int mSelectIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		QISApplication.getInstance().addActivity(this);

		setContentView(R.layout.activity_select_service);
		// Missing extras become empty strings, so later calls and StringUtil.isEmpty checks never
		// see null.
		mStoreId = getIntent().getStringExtra("storeId");
		if (mStoreId == null) {
			mStoreId = "";
		}
		mStoreName = getIntent().getStringExtra("storeName");
		if (mStoreName == null) {
			mStoreName = "";
		}
		mStoreAddress = getIntent().getStringExtra("storeAddress");
		if (mStoreAddress == null) {
			mStoreAddress = "";
		}

		// initView must run before initAdapter, which wires lvServices and tvEmpty, and loading
		// comes last because its callback uses those views and mAdapter.
		initActionBar();
		initView();
		initAdapter();
		loadServices(true);
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	private void initActionBar() {
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
		setRightBarText(R.string.btnMyAppts);
		setBarHomeOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A signed-in user opens appointments directly; otherwise a successful sign-in
				// returns REQUEST_MY_APPTS and onActivityResult opens them.
				if (SessionManager.getInstance(SelectServiceActivity.this)
						.isLogin()) {
					ScheduleNavigator.gotoMyApptsActivity();
				} else {
					// login first
					BaseNavigator.goToSignInActivity(REQUEST_MY_APPTS);
				}
			}
		});
	}

	/**
	 * With isFirst true, paging restarts and the entries are replaced; otherwise the next page is
	 * appended. An empty result puts the server message into the empty view; on the first page it
	 * also clears the entries. A failed load steps the page back.
	 */
	private void loadServices(final boolean isFirst) {
		if (isFirst) {
			mPage.firstPage();
		} else {
			mPage.nextPage();
		}
		showWaitingProgress();
		// Page number and size are read after firstPage or nextPage above, so the request asks for
		// the page just moved to.
		addOperation(mScheduleService.getServiceList(mStoreId,
				mPage.getPageNo(), mPage.getPageSize(), "", "", "",
				new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						// A result flagged by SsoCheckUtil.isLoginOtherPhone is ignored here, so
						// the list stays as it was.
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							ServiceVO resp = ServiceVO.parseDetail(result);
							if (resp.isSuccess()) {
								// The store name from the response replaces the address text in
								// the header.
								tvAddress.setText(resp.getStoreName());
								List<ServiceVO> entries = resp.getServiceList();
								if (entries != null && entries.size() > 0) {
									if (isFirst) {
										mPage.setEntries(entries);
									} else {
										mPage.addAllEntries(entries);
									}
								} else {
									if (isFirst) {
										mPage.setEntries(entries);
									}
									tvEmpty.setText(resp.getRespDesc());
								}
								mAdapter.notifyDataSetChanged();
								lvServices.onRefreshComplete();
								int totalPage = resp.getTotalPage();
								int current = resp.getCurrentPage();
								// For example current 2 of total 2 leaves only pull-down, while
								// current 1 of total 3 allows pull-up to fetch page 2.
								lvServices
										.setMode(current >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START
												: PullToRefreshBase.Mode.BOTH);
							} else {
								// The page steps back so the next pull-up asks for it again.
								mPage.prevPage();
								toast(resp.getRespDesc());
								lvServices.onRefreshComplete();
							}
						}
					}

					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						// Stepping back means the next pull-up retries the same page instead of
						// skipping it.
						mPage.prevPage();
						App.toastNetworkError();
						lvServices.onRefreshComplete();
					}
				}));
	}

	private void initView() {
		lvServices = (PullToRefreshListView) findViewById(R.id.lvServices);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		tvAddress = (TextView) findViewById(R.id.tvAddress);
		// The address header appears only when a store id was given and ServerConfig.STORE_TYPE is
		// 1; tapping it opens the store chooser.
		if (!StringUtil.isEmpty(mStoreId) && 1 == ServerConfig.STORE_TYPE) {
			tvAddress.setVisibility(View.VISIBLE);
			tvAddress.setText(mStoreAddress);
			tvAddress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ResourceNavigator.goToChooseAllStoreAct(
							2, true,
							REQUEST_CHOOSE_STORE);
				}
			});
		} else {
			tvAddress.setVisibility(View.GONE);
		}

		btnSelectStylist = (Button) findViewById(R.id.btnSelectStylist);
		btnSelectStylist.setText("Select "
				+ ServerConfig.getBrandsParamValue(this, "STYLISTName"));
		btnSelectStylist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bounds check also covers an index left over after a reload returned fewer
				// services.
				if (mSelectIndex >= 0
						&& mSelectIndex < mPage.getEntries().size()) {
					ServiceVO vo = mPage.getEntries().get(mSelectIndex);
					ScheduleNavigator.gotoSelectStylistActivity(mStoreId,
							vo.getStoreServiceId());
				} else {
					toast("please select a service");
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored for both request codes.
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode == REQUEST_CHOOSE_STORE) {
				if (data != null) {
					mStoreId = data.getStringExtra("storeId");
					// The selection is cleared before reloading so an old position does not point
					// at a different service in the new store's list.
					mSelectIndex = -1;
					loadServices(true);
				}
			} else if (requestCode == REQUEST_MY_APPTS) {
				ScheduleNavigator.gotoMyApptsActivity();
			}
		}
	}

	/**
	 * 初始化Adapter
	 */
	private void initAdapter() {
		mAdapter = new SimpleListAdapter<ServiceVO>(mPage.getEntries(),
				new ListViewCreator<ServiceVO>() {
					@Override
					public View createView(final ServiceVO entry,
							View convertView, final int position) {
						if (convertView == null) {
							convertView = App.getLayoutInflater().inflate(
									R.layout.adapter_service_item, null);
						}
						TextView tvServiceName = (TextView) convertView
								.findViewById(R.id.tvServiceName);
						tvServiceName.setText(entry.getName());
						CheckBox cbChooseIt = (CheckBox) convertView
								.findViewById(R.id.cbChooseIt);
						// The check state is recomputed on every bind, so a recycled row never
						// keeps another row's tick.
						cbChooseIt.setChecked(mSelectIndex == position);
						convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tapping the selected row clears it, and tapping another moves
								// the selection: with mSelectIndex 2, tapping row 2 gives -1 and
								// tapping row 4 gives 4. Refreshing the adapter redraws every
								// visible box so only one is checked.
								mSelectIndex = mSelectIndex == position ? -1
										: position;
								mAdapter.notifyDataSetChanged();
							}
						});
						return convertView;
					}
				});
		lvServices.setEmptyView(tvEmpty);
		lvServices.setAdapter(mAdapter);
		// Pull-down reloads from the first page; pull-up appends the next one.
		lvServices
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadServices(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadServices(false);
					}
				});
	}

	/**
	 * Uses the current activity as context; the extra keys match those read in onCreate.
	 */
	public static Intent createIntent(String storeId, String storeName,
			String storeAddress) {
		Intent intent = new Intent(App.getCurrentActivity(),
				SelectServiceActivity.class);
		intent.putExtra("storeId", storeId);
		intent.putExtra("storeName", storeName);
		intent.putExtra("storeAddress", storeAddress);
		return intent;
	}
}
