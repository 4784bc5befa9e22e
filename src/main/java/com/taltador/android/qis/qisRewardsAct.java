/*
 * Shows a paged two-column grid of rewards loaded from RewardsService. A slide-in menu filters it
 * by points range and reward type, and coupons can also be filtered by a store chosen on a
 * separate screen. onCreate wires the views and the list adapter, and the first onResume calls
 * refresh. refresh resets the page and calls loadData, whose callback splits the results into row
 * pairs through updateList and sets the pull mode from whether more pages remain. The filter
 * fields rangeVO, mRewardType and store are read only when a request is built, so a change takes
 * effect on the next refresh or load-more, for example after Done. The range options are fetched
 * on the first menu open and then kept in items.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.LoadImageCallBack;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.RewardsService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.RewardRangeVO;
import com.taltador.android.qis.vo.RewardVO;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.widget.AdapterRadioGroup;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase.Mode;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.qisrewards.RewardsNavigator;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewards
 * @linked RewardsNavigator
 * @linked RewardsService
 * @linked RewardRangeVO
 * @linked RewardVO
 */
public class qisRewardsAct extends AppActivity implements OnClickListener{
	/**
	 * all
	 */
	public static final int REWARD_TYPE_ALL = 0;
	/**
	 * coupon
	 */
	public static final int REWARD_TYPE_COUPON = 1;
	/**
	 * merchandise
	 */
	public static final int REWARD_TYPE_MERCHANDISE = 2;
	/**
	 * Passed to startActivityForResult when the store picker opens, and matched again in
	 * onActivityResult to read the chosen store.
	 */
	public static final int REQUEST_CODE_SELECT_STORE = 87;
	private PullToRefreshListView lvRewards;
	private TextView tvEmpty;
	private View ivSelectStore;
	private View btnClose;
	private TextView tvSelectStore;
	private AdapterRadioGroup rgRange;
	private Button btnDone;
	private Button tvGetPoints;
	private View linSelectStore;
	// type
	private View linTypeCoupon;
	private View linTypeMerchandise;
	private CheckBox cbTypeCoupon;
	private CheckBox cbTypeMerchandise;
	
	/**
	 * refresh moves this to the first page and loadMore to the next one, and a failed request
	 * steps it back with prevPage; getPageNo supplies the page number for each request.
	 */
	private Page<RewardVO> page = new Page<RewardVO>();
	
	/**
	 * Backing data for the grid. Each inner list is one row of one or two rewards built by
	 * updateList, and rewardAdapter reads this list in place.
	 */
	private List<List<RewardVO>> rewardItems = new ArrayList<List<RewardVO>>();
	private SimpleListAdapter<List<RewardVO>> rewardAdapter;
	// 每行多少列
	private final int COLUMN_COUNT = 2;
	/**
	 * my points
	 */
	private View layoutPoints;
	/**
	 * my points value
	 */
	private TextView tvPointsValue;
	/**
	 * menu
	 */
	private View layoutMenu;
	private SimpleListAdapter<RewardRangeVO> rangeAdapter;
	private RewardsService rewardsService = RESTfulClient.getInstance().getClientProxy(RewardsService.class);
	/**
	 * Null means the ranges have not been fetched yet, so showMenu requests them; once set, later
	 * menu opens reuse them.
	 */
	private List<RewardRangeVO> items = null;
	
	/* 是否选择门店 */
	private boolean selectStore = false;
	/* 选择的范围 - 最小最大值 */
	private RewardRangeVO rangeVO = null;
	/* 选择的门店VO */
	private StoreVO store = null;
	/* 首次进入获取数据，以后接受门店页面才刷新门店数据  */
	private boolean isInit = true;
	/* 礼遇类型。0：全部 1：优惠券 2：实物商品  */
	private int mRewardType = REWARD_TYPE_ALL;
	
	/**
	 * initView must run before initAdapter, because initAdapter attaches the adapter and empty
	 * view to lvRewards and tvEmpty, which initView looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_rewards);
		
		initActionBar();
		initView();
		initAdapter();
	}
	
	private void initActionBar() {
		setRightBarDrawable(R.drawable.filter);
		setBarHomeOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchMenu();
			}
		});
		setBarBackOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}
	
	/**
	 * 开关menu
	 */
	private void switchMenu() {
		// Closing the menu also closes the waiting progress and calls stopAllOperations, which
		// covers a range request from loadRange that may still be pending.
		if(View.GONE == layoutMenu.getVisibility()) {
			showMenu();
		}else {
			closeProgress();
			stopAllOperations();
			layoutMenu.setVisibility(View.GONE);
		}
	}
	
	/**
	 * show menu
	 */
	private void showMenu() {
		if(null == items) {
			loadRange();
		}
		else {
			initMenu();
		}
	}
	
	/**
	 * load range
	 */
	private void loadRange() {
		showWaitingProgress();
		
		addOperation(
			rewardsService.rewardsRange(
				new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						// The progress is closed before the session check so it does not stay on
						// screen when isLoginOtherPhone makes the callback return early.
						closeProgress();
						// other login when sessionId expires
						if(SsoCheckUtil.isLoginOtherPhone(result))
							return;
						
						Response response = Response.parse(result);
						if(response.isSuccess()) {
							List<RewardRangeVO> results = RewardRangeVO.parseAll(response);
							// Once cached here, showMenu goes straight to initMenu on later opens
							// without another request.
							items = results;
							
							initMenu();
						}
						else {
							toast(response.getRespDesc());
						}
					}
					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						App.toastNetworkError();
					}
				}
			)
		);
	}
	
	/**
	 * init menu
	 */
	private void initMenu() {
		// The adapter is built only once, so later opens just show the menu again with the radio
		// selection and rangeVO left as they were.
		if(null == rangeAdapter) {
			rangeAdapter = new SimpleListAdapter<RewardRangeVO>(items, new ListViewCreator<RewardRangeVO>() {
				@Override
				public View createView(final RewardRangeVO entry, View convertView, final int position) {
					if(null == convertView) {
						convertView = App.getLayoutInflater().inflate(R.layout.adapter_reward_range, null);
					}
					
					RadioButton rb = (RadioButton) convertView;
					rb.setText(entry.getName());
					rb.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// update adapter
							selectRadio(position);
							// This only records the chosen range. The list reloads with it when
							// Done calls refresh.
							rangeVO = entry;
						}
					});
					
					return convertView;
				}
			});
			
			rgRange.setAdapter(rangeAdapter);
			// The first radio is checked just below without assigning rangeVO, so until the user
			// taps a range, loadData sends 0 for both minimum and maximum.
			rgRange.notifyAdapter();
			// select first
			selectRadio(0);
		}
		
		layoutMenu.setVisibility(View.VISIBLE);
	}
	
	@SuppressWarnings("unchecked")
	private void selectRadio(int position) {
		// Positions outside 0..total-1 change nothing. Otherwise exactly one radio ends up
		// checked; for example, total 3 and position 1 leaves radios 0 and 2 unchecked and radio 1
		// checked.
		int total = rgRange.getRadios().size();
		if(position >= 0 && position < total) {
			for(int i = 0; i < total; i++) {
				RadioButton rb = (RadioButton) rgRange.getRadios().get(i);
				if(i == position && null != rb) {
					rb.setChecked(true);
				}
				else {
					rb.setChecked(false);
				}
			}
		}
	}
	
	private void initView() {
		layoutPoints = findViewById(R.id.layoutPoints);
		tvPointsValue = (TextView) layoutPoints.findViewById(R.id.tvPointsValue);
		lvRewards = (PullToRefreshListView) findViewById(R.id.lvRewards);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		
		layoutMenu = findViewById(R.id.layoutMenu);
		linSelectStore = findViewById(R.id.linSelectStore);
		// The type starts as REWARD_TYPE_ALL, so the store row starts hidden; only checking the
		// coupon type can show it.
		showSelectStore(false);
		ivSelectStore = findViewById(R.id.ivSelectStore);
		btnClose = layoutMenu.findViewById(R.id.btnClear);
		tvSelectStore = (TextView) findViewById(R.id.tvSelectStore);
		rgRange = (AdapterRadioGroup) layoutMenu.findViewById(R.id.rgRange);
		btnDone = (Button) layoutMenu.findViewById(R.id.btnDone);
		tvGetPoints = (Button)findViewById(R.id.tvGetPoints);
		
		linSelectStore.setOnClickListener(this);
		btnDone.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		tvGetPoints.setOnClickListener(this);
		
		// type
		linTypeCoupon = findViewById(R.id.linTypeCoupon);
		linTypeMerchandise = findViewById(R.id.linTypeMerchandise);
		cbTypeCoupon = (CheckBox) findViewById(R.id.cbTypeCoupon);
		cbTypeMerchandise = (CheckBox) findViewById(R.id.cbTypeMerchandise);
		
		linTypeCoupon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The coupon and merchandise boxes act as exclusive toggles. Checking one unchecks
				// the other, and unchecking returns mRewardType to REWARD_TYPE_ALL.
				cbTypeCoupon.setChecked(!cbTypeCoupon.isChecked());
				if (cbTypeCoupon.isChecked()) {
					mRewardType = REWARD_TYPE_COUPON;
					cbTypeMerchandise.setChecked(false);
					showSelectStore(true);
				}
				else {
					// Leaving coupon mode drops the chosen store and resets the label, so the next
					// request sends an empty store id.
					store = null;
					setStoreName();
					showSelectStore(false);
					mRewardType = REWARD_TYPE_ALL;
				}
			}
		});
		
		linTypeMerchandise.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cbTypeMerchandise.setChecked(!cbTypeMerchandise.isChecked());
				// The store is cleared on every merchandise tap, checked or unchecked, because
				// only coupon mode ever shows the store row.
				store = null;
				setStoreName();
				if (cbTypeMerchandise.isChecked()) {
					cbTypeCoupon.setChecked(false);
					showSelectStore(false);
					mRewardType = REWARD_TYPE_MERCHANDISE;
				}
				else {
					showSelectStore(false);
					mRewardType = REWARD_TYPE_ALL;
				}
			}
		});
	}
	
	/**
	 * is show select store widget
	 * @param show - true:show / false:hide
	 */
	private void showSelectStore(boolean show) {
		// The row appears only when ServerConfig.STORE_TYPE is 1. Otherwise it stays hidden even
		// in coupon mode.
		if (show ) {
			if (1 == ServerConfig.STORE_TYPE) {
				linSelectStore.setVisibility(View.VISIBLE);
			}
			else {
				linSelectStore.setVisibility(View.GONE);
			}
		}
		else {
			linSelectStore.setVisibility(View.GONE);
		}
	}
	
	private void initAdapter() {
		// Each row inflates the pair layout. Slot one always shows entry.get(0), which is safe
		// because updateList never adds an empty row. Slot two turns INVISIBLE rather than GONE
		// for a one-item row, so the single card keeps its half width.
		rewardAdapter = new SimpleListAdapter<List<RewardVO>>(rewardItems,
				new ListViewCreator<List<RewardVO>>() {
					@Override
					public View createView(List<RewardVO> entry,
							View convertView, int position) {
						View v;
						if (convertView != null) {
							v = convertView;
						} else {
							v = (View) App.getLayoutInflater().inflate(R.layout.adapter_rewards_pair,
									null);
						}
						View rewardItem1 = v.findViewById(R.id.rewardItem1);
						View rewardItem2 = v.findViewById(R.id.rewardItem2);

						RewardVO reward1 = entry.get(0);
						initReward(reward1, rewardItem1);

						if (entry.size() <= 1) {
							rewardItem2.setVisibility(View.INVISIBLE);
						} else {
							rewardItem2.setVisibility(View.VISIBLE);
							RewardVO reward2 = entry.get(1);
							initReward(reward2, rewardItem2);
						}

						return v;
					}
				});

		lvRewards.setAdapter(rewardAdapter);
		lvRewards.setEmptyView(tvEmpty);

		// Pulling down reloads from page one and pulling up appends the next page. Pulling up is
		// only possible while refreshCompleted has set Mode.BOTH.
		lvRewards.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refresh();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadMore();
			}

		});
	}
	
	private void initReward(final RewardVO reward, View rewardView) {
		ImageView ivReward = (ImageView) rewardView
				.findViewById(R.id.ivReward);

		TextView tvReward = (TextView) rewardView
				.findViewById(R.id.tvReward);
		// For example, 500 points shows as "500 Points".
		tvReward.setText(String.format("%d Points", reward.getPoints()));

		TextView tvProductName = (TextView) rewardView
				.findViewById(R.id.tvProductName);
		tvProductName.setText(reward.getRewardName());

		loadImage(reward.getLogoUrl(), ivReward, rewardView);

		rewardView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps on a reward are ignored while the filter menu is open, so the user cannot
				// leave the screen mid-filter.
				if (View.GONE == layoutMenu.getVisibility()) {
					RewardsNavigator.goToRewardDetailAct(reward.getRewardId());
				}
			}
		});
	}
	
	/**
	 * Skips empty URLs and otherwise hands the URL to the inherited callback-based loadImage. The
	 * view's image is replaced only when a non-null bitmap arrives.
	 */
	private void loadImage(String url, final ImageView iv, View v) {
		// no image url, nothing to load
		if(StringTools.isEmpty(url)) {
			return;
		}
		
		loadImage(url, new LoadImageCallBack() {
			@Override
			public void action(Bitmap bitmap) {
				if (null != bitmap) {
					// Detaches the current drawable's callback before it is swapped out for the
					// new bitmap.
					iv.getDrawable().setCallback(null);
					iv.setImageBitmap(bitmap);
				}
			}
		});
	}
	
	/**
	 * init points
	 */
	private void initPoints() {
		// Hidden when logged out. Otherwise it shows the points cached in SessionManager, which
		// loadData updates from each successful response.
		if(!SessionManager.getInstance(this).isLogin()) {
			layoutPoints.setVisibility(View.GONE);
		}
		else {
			// my points
			layoutPoints.setVisibility(View.VISIBLE);
			tvPointsValue.setText(Integer.toString(SessionManager.getInstance(this).getPoints()));
		}
	}
	
	@Override
	protected void menuKeyCallBack() {
		super.menuKeyCallBack();
		
		switchMenu();
	}
	
	@Override
	protected void backKeyCallBack() {
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// isInit limits the automatic list load to the first resume. Later resumes, such as
		// returning from the store picker, only redraw the points and the store label.
		if(isInit) {
			refresh();
			isInit = false;
		}
		
		// init
		initPoints();
		// set store name
		if(selectStore) {
			setStoreName();
		}
	}
	
	/**
	 * Empty override, so nothing is shown when the base class calls showAlert on this screen.
	 */
	@Override
	protected void showAlert() {
	}
	
	/**
	 * <p>
	 * Intent to rewards page
	 * </p>
	 * @return intent 
	 */
	public static Intent createIntent() {
		// Uses App.getCurrentActivity() as the context, so the caller needs no Context of its own.
		Intent intent = new Intent(App.getCurrentActivity(), qisRewardsAct.class);
		return intent;
	}

	@Override
	public void onClick(View v) {
		// Handles the four views registered with this listener in initView, picked by view id.
		if(v.getId() == R.id.btnDone) {
			layoutMenu.setVisibility(View.GONE);
			refresh();
		}
		else if (v.getId() == R.id.linSelectStore) {
			selectStore = true;
			Intent intent = new Intent(this, qisRewardStoresAct.class);
			startActivityForResult(intent, REQUEST_CODE_SELECT_STORE);
		}
		else if (v.getId() == R.id.btnClear) {
			store = null;
			setStoreName();
		}
		else if (v.getId() == R.id.tvGetPoints) {
			// Like reward taps, the get-points button does nothing while the menu is visible.
			if (View.VISIBLE != layoutMenu.getVisibility()) {
				RewardsNavigator.gotoGetPointsAct();
			}
		}
 	}
	
	/**
	 * 根据选择结果设置店名
	 */
	private void setStoreName() {
		// With no store the clear button hides and the placeholder text and icon show. With a
		// store the clear button shows and its name replaces the text.
		if(null == store) {
			btnClose.setVisibility(View.GONE);
			ivSelectStore.setVisibility(View.VISIBLE);
			tvSelectStore.setText(getString(R.string.tvSelectStore));
		}
		else {
			btnClose.setVisibility(View.VISIBLE);
			ivSelectStore.setVisibility(View.GONE);
			tvSelectStore.setText(store.getName());
		}
	}
	
	/**
	 * Starts again from the first page and passes true so updateList replaces the rows instead of
	 * appending.
	 */
	private void refresh() {
		page.firstPage();
		loadData(true);
	}

	/**
	 * Advances the page before the request. If the request fails, the error callback steps it
	 * back.
	 */
	private void loadMore() {
		page.nextPage();
		loadData(false);
	}
	
	private void loadData(final boolean isClear) {
		// With no range chosen, both bounds go out as 0.
		int minVal = 0;
		int maxVal = 0;
		if(null != rangeVO) {
			minVal = rangeVO.getMinValue();
			maxVal = rangeVO.getMaxValue();
		}
		
		// With no store chosen, an empty store id is sent.
		String storeId = "";
		if(null != store) {
			storeId = store.getStoreId();
		}
		
		showWaitingProgress();
		// Sends the store id, range bounds, reward type, current page number and a fixed page size
		// of 16.
		addOperation(
			rewardsService.rewardList(storeId
					,minVal
					,maxVal
					,mRewardType
					,page.getPageNo()/* page */
					,16/* pageSize */
					,new AsyncCallback() {
						@Override
						public void success(Object result, Object id) {
							closeProgress();
							// other login when sessionId expires
							if(SsoCheckUtil.isLoginOtherPhone(result))
								return;
							
							Response response = Response.parse(result);
							if (response.isSuccess()) {
								boolean hasMore = true;
								// points
								try {
									// Any exception while reading or parsing the "points" param is
									// swallowed, so a response without valid points still updates
									// the list.
									int point = Integer.parseInt(response
											.getParam("points").toString());
									SessionManager.getInstance(qisRewardsAct.this)
											.setPoints(point);
									SessionManager.getInstance(qisRewardsAct.this).save(
											qisRewardsAct.this);
									initPoints();
								} catch (Exception e) {
								}

								List<RewardVO> results = RewardVO
										.parseAll(response);
								// An empty page means there is nothing more to load. The toast
								// appears only past page 1, but tvEmpty always takes the server
								// message, which shows when the list has no rows.
								if (results.isEmpty()) {
									hasMore = false;
									// 非第一页没有数据时提示信息
									if (1 < page.getPageNo()) {
										toast(response.getRespDesc());
									}
									tvEmpty.setText(response.getRespDesc());
								} else {
									int current = response.getCurrentPage();
									int totalPage = response.getTotalPage();

									// For example, current page 3 of 3 disables further pull-up
									// loading, while page 2 of 3 keeps it on.
									if (current >= totalPage) {
										hasMore = false;
									}
								}
								// refresh passes isClear as true, so old rows are dropped;
								// loadMore passes false, so new rows are appended.
								updateList(isClear, results);
								refreshCompleted(hasMore);
							}
							else {
								toast(response.getRespDesc());
							}
						}
						@Override
						public void error(Exception ex, Object id) {
							closeProgress();
							// Rolls back the page that loadMore advanced, so the next pull-up asks
							// for the same page again.
							page.prevPage();
							if (null != lvRewards) {
								lvRewards.onRefreshComplete();
							}
							App.toastNetworkError();
						}
						
					}
			)
		);
	}
	
    private void updateList(boolean isClear, List<RewardVO> results) {
        if(isClear) {
        	rewardItems.clear();
        }
        
		// 分成两列显示
		int totalSize = results.size();
		// Rows are ceil(total / 2); for example, 5 results give 3 rows: [0,1], [2,3], [4]. A page
		// always starts new rows, so a single-item row from an earlier page is never filled in.
		int size = (int) Math.ceil(totalSize / (double) COLUMN_COUNT);
		for (int i = 0; i < size; i++) {
			List<RewardVO> list = new ArrayList<RewardVO>();

			for (int j = 0; j < COLUMN_COUNT; j++) {
				int col = i * COLUMN_COUNT + j;
				if (totalSize > col) {
					RewardVO reward = results.get(col);
					list.add(reward);
				}
			}

			rewardItems.add(list);
		}
		
		rewardAdapter.notifyDataSetChanged();
    }
    
    private void refreshCompleted(boolean isMore) {
    	// refreshCompleted
    	if(null != lvRewards) {
    		lvRewards.onRefreshComplete();
        	// Mode.BOTH keeps pull-up loading on; PULL_FROM_START leaves only pull-down refresh.
        	lvRewards.setMode(isMore ? Mode.BOTH : Mode.PULL_FROM_START);
    	}	
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQUEST_CODE_SELECT_STORE:
			// A picked store comes back as the "data_store" extra. selectStore stays true, so
			// onResume updates the label, but the list reloads only on the next refresh.
			if (RESULT_OK == resultCode) {
				// update rewards
				store = (StoreVO) data.getSerializableExtra("data_store");
			}
			else {
				// On cancel, selectStore is cleared so onResume leaves the store label unchanged.
				selectStore = false;
			}
			break;
		default:
			break;
		}
	}
}
