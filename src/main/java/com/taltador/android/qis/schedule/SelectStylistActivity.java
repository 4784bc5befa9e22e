/*
 * Lists the stylists of a store page by page, optionally narrowed to one store service, and leads
 * to a stylist's detail or to booking. onCreate reads storeId and storeServiceId, fixes the page
 * size at 10, then sets up the title, views and adapter before the first load. loadStylists fills
 * a shared Page that backs the adapter. Pull-down reloads the first page, pull-up appends the
 * next, a failure steps the page back, and the server's page counters decide whether pull-up
 * remains available. Whether a service id is present decides the title prefix and whether each row
 * offers Book Now.
 */
package com.taltador.android.qis.schedule;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.util.ScheduleNavigator;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StylistVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.qis.widget.view.CustomImageView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class SelectStylistActivity extends AppActivity {
	private PullToRefreshListView lvStylist;
	private TextView tvEmpty;

	private Page<StylistVO> mPage = new Page<StylistVO>();
	private SimpleListAdapter<StylistVO> mAdapter;
	// target store id
	private String mStoreId;
	// store service id
	private String mStoreServiceId;

	private ScheduleService mScheduleService = RESTfulClient.getInstance()
			.getClientProxy(ScheduleService.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		QISApplication.getInstance().addActivity(this);

		setContentView(R.layout.activity_select_stylist);
		// Missing extras become empty strings so the isEmpty checks and request arguments never
		// see null.
		mStoreId = getIntent().getStringExtra("storeId");
		if (mStoreId == null) {
			mStoreId = "";
		}
		mStoreServiceId = getIntent().getStringExtra("storeServiceId");
		if (mStoreServiceId == null) {
			mStoreServiceId = "";
		}
		// Set before the first load because every request reads the page size from mPage.
		mPage.setPageSize(10);

		initActionBar();
		initView();
		initAdapter();
		loadStylists(true);
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	private void initActionBar() {
		// With no service id the title is just the brand's stylist name; otherwise it reads
		// "Select a " followed by that name.
		setLeftBarText((StringUtil.isEmpty(mStoreServiceId) ? ""
				: "Select a ")
				+ ServerConfig
						.getBrandsParamValue(this, "STYLISTName"));
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}

	/**
	 * isFirst true restarts paging and replaces the entries, false appends the next page. An empty
	 * result only writes the server message into the empty view and keeps the loaded entries.
	 */
	private void loadStylists(final boolean isFirst) {
		if (isFirst) {
			mPage.firstPage();
		} else {
			mPage.nextPage();
		}
		showWaitingProgress();
		addOperation(mScheduleService.getStylists(mStoreId, mPage.getPageNo(),
				mPage.getPageSize(), mStoreServiceId, new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						// A result flagged by SsoCheckUtil.isLoginOtherPhone is ignored, leaving
						// the list unchanged.
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							Response resp = Response.parse(result);
							if (resp.isSuccess()) {
								List<StylistVO> entries = StylistVO
										.parseList(resp);
								if (entries != null && entries.size() > 0) {
									if (isFirst) {
										mPage.setEntries(entries);
									} else {
										mPage.addAllEntries(entries);
									}
								} else {
									tvEmpty.setText(resp.getRespDesc());
								}
								mAdapter.notifyDataSetChanged();
								lvStylist.onRefreshComplete();
								int totalPage = resp.getTotalPage();
								int current = resp.getCurrentPage();
								// For example current 3 of total 3 allows only pull-down, while
								// current 1 of total 2 keeps pull-up for page 2.
								lvStylist
										.setMode(current >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START
												: PullToRefreshBase.Mode.BOTH);
							} else {
								// The page steps back so the next pull-up asks for the same page
								// again.
								mPage.prevPage();
								toast(resp.getRespDesc());
								lvStylist.onRefreshComplete();
							}
						}
					}

					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						// Stepping back lets the next pull-up retry the same page.
						mPage.prevPage();
						App.toastNetworkError();
						lvStylist.onRefreshComplete();
					}
				}));
	}

	private void initView() {
		lvStylist = (PullToRefreshListView) findViewById(R.id.lvStylist);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
	}

	/**
	 * 初始化Adapter
	 */
	private void initAdapter() {
		mAdapter = new SimpleListAdapter<StylistVO>(mPage.getEntries(),
				new ListViewCreator<StylistVO>() {
					@Override
					public View createView(final StylistVO entry,
							View convertView, int position) {
						if (convertView == null) {
							convertView = App.getLayoutInflater().inflate(
									R.layout.adapter_stylist_item, null);
						}
						View linStylistInfo = convertView
								.findViewById(R.id.linStylistInfo);
						TextView tvStylistName = (TextView) convertView
								.findViewById(R.id.tvStylistName);
						TextView tvStylistPoistion = (TextView) convertView
								.findViewById(R.id.tvStylistPoistion);
						TextView tvStylistDescription = (TextView) convertView
								.findViewById(R.id.tvStylistDescription);
						View linBookNow = convertView
								.findViewById(R.id.linBookNow);
						// Booking needs a service, so the Book Now row is shown only when a
						// service id was passed in.
						if (StringUtil.isEmpty(mStoreServiceId)) {
							linBookNow.setVisibility(View.GONE);
						} else {
							linBookNow.setVisibility(View.VISIBLE);
						}
						Button btnBookNow = (Button) convertView
								.findViewById(R.id.btnBookNow);

						tvStylistDescription.setText(entry.getDescription());
						boolean isStylistNameShow = setViewText(tvStylistName,
								entry.getName());
						boolean isStylistPoistionShow = setViewText(
								tvStylistPoistion, entry.getDisplayPosition());
						// Description lines depend on which labels show: both shown gives 10, one
						// hidden gives 9, both hidden gives 8.
						if (!(isStylistNameShow && isStylistPoistionShow)) {
							tvStylistDescription.setMaxLines(10
									+ (isStylistNameShow ? 0 : -1)
									+ (isStylistPoistionShow ? 0 : -1));
						} else {
							tvStylistDescription.setMaxLines(10);
						}

						final CustomImageView ivLogo = (CustomImageView) convertView
								.findViewById(R.id.ivLogo);
						// Tagging the view with its entry lets the image callback detect that the
						// row was recycled for another stylist.
						ivLogo.setTag(R.id.ivLogo, entry);
						ImageLoader.getInstance().loadImage(
								entry.getLogoUrl(), new SimpleImageLoadingListener(){
									@Override
									public void onLoadingComplete(String imageUri,
                                                                  View view, Bitmap loadedImage) {
										super.onLoadingComplete(imageUri, view, loadedImage);
										// The image arrived for an entry this view no longer
										// shows, so it is dropped.
										if (ivLogo.getTag(R.id.ivLogo) != entry) {
											return;
										}
										// A null bitmap falls back to the no_image drawable.
										Bitmap bitmap = loadedImage == null ? BitmapFactory.decodeResource(
												getResources(), R.drawable.no_image) : loadedImage;
										ivLogo.setResourceBitmap(bitmap);
									}
								});

						// The service id is passed along so the detail screen knows which service,
						// if any, is being booked.
						linStylistInfo.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ScheduleNavigator.gotoStylistDetailActivity(
										entry.getStylistsId(), mStoreServiceId);
							}
						});
						// Starts booking for this stylist with the service chosen on the previous
						// screen.
						btnBookNow.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ScheduleNavigator
										.gotoSelectApptTimeActivity(
												mStoreServiceId,
												entry.getStylistsId(), 0, null);
							}
						});
						return convertView;
					}
				});
		// Pull-down reloads from the first page; pull-up appends the next one.
		lvStylist.setEmptyView(tvEmpty);
		lvStylist.setAdapter(mAdapter);
		lvStylist
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadStylists(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadStylists(false);
					}
				});
	}

	/**
	 * Hides the view for empty text, otherwise shows it with the text, and returns true only when
	 * it is shown.
	 */
	private boolean setViewText(TextView v, String t) {
		boolean ret = false;
		if (StringUtil.isEmpty(t)) {
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.VISIBLE);
			v.setText(t);
			ret = true;
		}
		return ret;
	}

	/**
	 * Uses the current activity as context; the extra keys match those read in onCreate.
	 */
	public static Intent createIntent(String storeId,
			String storeServiceId) {
		Intent intent = new Intent(App.getCurrentActivity(),
				SelectStylistActivity.class);
		intent.putExtra("storeId", storeId);
		intent.putExtra("storeServiceId", storeServiceId);
		return intent;
	}
}
