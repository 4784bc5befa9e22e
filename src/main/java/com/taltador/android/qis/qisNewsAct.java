/*
 * Lists news bulletins in a grouped pull-to-refresh list and opens a detail screen when a row is
 * tapped. loadBulletinData moves the shared page object to the first or next page, then asks the
 * news service for that page. The request also carries a flag that tells whether the user is
 * signed in. The callback then replaces or appends the entries and decides whether pull-up may
 * fetch more. When a request fails or errors, the page is stepped back. The adapter must be bound
 * before the first load, because the callback notifies it.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.adapter.GroupListAdapter;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.NewsService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.Bulletin;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

public class qisNewsAct extends AppActivity {
	private Page<Bulletin> pageNews;

	private GroupListAdapter<Bulletin> adapter;
	private PullToRefreshListView lvPtr;
	private TextView tvEmpty;
	/**
	 * Sent as the login argument of the bulletin request.
	 */
	private final String LOGIN_YES = "Yes";
	private final String LOGIN_NO = "No";
	private NewsService newsService = 
					RESTfulClient.getInstance().getClientProxy(NewsService.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_news);
		
		setBarBack();
		
		initView();
	}
	
	private void initView() {
		
		lvPtr = (PullToRefreshListView) findViewById(R.id.lvPtr);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		
		// Created before bindNewsAdapter because the adapter is built over this page's entry list.
		pageNews = new Page<Bulletin>();
		bindNewsAdapter();
		// The first page loads only on creation; later loads come from pulls.
		loadBulletinData(true);
	}
	
	public void loadBulletinData(final boolean isFirst) {
		// The page moves before the request, so the request carries the new number; both failure
		// paths step it back.
		if (isFirst) {
			pageNews.firstPage();
		} else {
			pageNews.nextPage();
		}
		showWaitingProgress();
		
		String login = LOGIN_NO;
		// Signed-in users send "Yes" and everyone else sends "No".
		if (SessionManager.getInstance(qisNewsAct.this).isLogin()) {
			login = LOGIN_YES;
		}
		
		addOperation(newsService.getBulletinList(pageNews.getPageNo(), 
				pageNews.getPageSize(), login, new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if(!SsoCheckUtil.isLoginOtherPhone(result)){
							Response resp = Response.parse(result);
							if (resp.isSuccess()) {
								List<Bulletin> entries = 
										Bulletin.parseList(resp);
								// A null or empty result keeps the current entries, even on a
								// reload, and puts the server description into the empty view.
								if (entries != null && entries.size()>0) {
									if (isFirst) {
										pageNews.setEntries(entries);
									} else {
										pageNews.addAllEntries(entries);
									}
								}else{
									tvEmpty.setText(resp.getRespDesc());
								}
								adapter.notifyDataSetChanged();
								
								lvPtr.onRefreshComplete();
								int totalPage = resp.getTotalPage();
								int current = resp.getCurrentPage();
								// Example: page 3 of 3 gives PULL_FROM_START, so no further
								// pull-up; page 1 of 3 gives BOTH.
								lvPtr.setMode((current >= totalPage) ? 
										PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
							} else {
								// On a failed response the refresh mode keeps its previous value,
								// and the page steps back so the next pull-up asks for it again.
								pageNews.prevPage();
								toast(resp.getRespDesc());
								lvPtr.onRefreshComplete();
							}
						}
					}

					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						// Undoes the page step made before the request, so the page number stays
						// on the last page that loaded.
						pageNews.prevPage();
						App.toastNetworkError();
						lvPtr.onRefreshComplete();
					}
		}));
	}
	
	/** bind adapter */
	private void bindNewsAdapter() {
		adapter = new GroupListAdapter<Bulletin>(pageNews.getEntries(),
				new ListViewCreator<Bulletin>() {
					@Override
					public View createView(final Bulletin entry, View convertView, int position) {
						// Each call inflates a new row, so the click listener set below always
						// belongs to this entry.
						View view = getLayoutInflater().inflate(R.layout.adapter_news_item, null);
						
						TextView groupTime = (TextView) view.findViewById(R.id.tvBullentinGroup);
						TextView title = (TextView) view.findViewById(R.id.bulTitle);
						TextView storeName = (TextView) view.findViewById(R.id.bulStoreName);
						TextView bulContent = (TextView) view.findViewById(R.id.bulContent);
						TextView time = (TextView) view.findViewById(R.id.bulTime);
						
						// Entries whose isGroup is true show their group time as a header; the
						// rest hide it.
						if (entry.isGroup()) {
							groupTime.setVisibility(View.VISIBLE);
							groupTime.setText(entry.getGroupTime());
						} else {
							groupTime.setVisibility(View.GONE);
						}
						
						title.setText(entry.getTitle());
						// A store name appears only when STORE_TYPE is non-zero and the entry has
						// one, the same rule the detail screen uses for the store address.
						if(ServerConfig.STORE_TYPE == 0 || StringUtil.isEmpty(entry.getStoreName()))
						{
							storeName.setVisibility(View.GONE);
						}else{
							storeName.setVisibility(View.VISIBLE);							
							storeName.setText(entry.getStoreName());
						}
						bulContent.setText(entry.getContent());
						time.setText(entry.getDisplayTime());
						// Click item to details page
						view.findViewById(R.id.llGoDetails).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(qisNewsAct.this, 
										qisNewsDetailAct.class);
								// The extra key matches what qisNewsDetailAct reads; no "where"
								// extra is set, so the push handling there does not run.
								intent.putExtra("bulletinId", entry.getBulletinId());
								startActivity(intent);
							}
						});
						return view;
					}
				});
			
		
		// The empty view shows whatever description the last load put into tvEmpty.
		lvPtr.setEmptyView(tvEmpty);
		lvPtr.setAdapter(adapter);

		lvPtr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down reloads page one; pull-up, possible only in Mode.BOTH, asks for the
				// next page.
				loadBulletinData(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadBulletinData(false);
			}
		});
	}

	private void setBarBack() {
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
		Intent intent = new Intent(App.getCurrentActivity(), qisNewsAct.class);
		return intent;
	}

}
