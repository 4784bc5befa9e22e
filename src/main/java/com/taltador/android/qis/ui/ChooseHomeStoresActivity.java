/*
 * Lets the user pick a home store from a paged, pull-to-refresh list sorted around a cached
 * location. Startup runs in sequence. The server's current default store is fetched first, then
 * handler message 1 starts location detection, and the store list loads either when a fix arrives
 * or when a 10-second wait ends without one. Tapping a row only marks it as chosen. The Done
 * button saves the choice, through the server when the session is logged in, and returns its id to
 * the caller as the activity result. The "more" bar button opens the full store chooser, whose OK
 * result is passed straight back.
 */
package com.taltador.android.qis.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.GpsService;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.StoreService;
import com.taltador.android.qis.utils.ChangeStoreConst;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.DefaultStoreVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.math.BigDecimal;
import java.util.List;

/**
 * 选择MyStore列表页面
 *
 */
public class ChooseHomeStoresActivity extends AppActivity {
	
	/**
	 * Request code for the full store chooser; onActivityResult forwards a result only when it
	 * carries this code.
	 */
	private static final int REQUEST_CODE_CHOOSE_STORE = 4728;
	
	private PullToRefreshListView lvStores;
	private SimpleListAdapter<StoreVO> adapter;
	/**
	 * Holds the current page number and the accumulated entries; the adapter is given
	 * page.getEntries() when it is built.
	 */
	private Page<StoreVO> page = new Page<StoreVO>();
	private StoreService storeService = RESTfulClient.getInstance().getClientProxy(StoreService.class);
	/**
	 * Store id of the row the user last tapped; it is null until a tap, and Done rejects that case
	 * with a toast.
	 */
	private String chooseStoreId;
	private TextView tvEmpty;
	private Button btnDone;
	private TextView txtStoreToast;
	/**
	 * Caller's mode from the "fromType" extra, 1 when absent. Mode 1 hides the tip text and lets
	 * the save message be toasted.
	 */
	private int fromType;
	/**
	 * Id reported by getDefaultStore; the row with this id shows the default flag.
	 */
	private String defaultStoreId;
	/**
	 * Set true once a location fix arrives; the timeout in waitSecond and refreshCompleted read it
	 * to tell whether the list was loaded without a fix.
	 */
	private boolean isGetGPS=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QISApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_choose_home_store);
		
		fromType = getIntent().getIntExtra("fromType", 1);
		
		initActionBar();
		initView();
		initAdapter();
		// Location detection is not started here; getDefaultStore triggers it through handler h
		// after its request finishes, whether it succeeds or fails.
		getDefaultStore();
		
	}
	
	/**
	 * 探测GPS
	 */
	private void detectGPS(){
		// Loads the list straight away, without a location, when neither satellite nor network
		// positioning is enabled; otherwise it waits up to 10 seconds for a fix.
		showWaitingProgress();
		//等待时间（单位：秒）
		int wait_time=10;
		//获得系统的定位服务
		LocationManager locManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		//通过GPS卫星定位
		boolean gpsEnabled = locManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
		//通过WLAN或移动网络的定位
		boolean networkEnabled = locManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
		//如果GPS卫星定位与WLAN或3G定位都没有开启,直接加载店铺列表
		if(!gpsEnabled && !networkEnabled ){
			isGetGPS = false;
			reload();
		}else{
			waitSecond(wait_time);
		}
	}
	
	
	/**
	 * Starts listening for a fix, then schedules a check timeOut seconds later (10 from detectGPS,
	 * so 10000 ms). The check stops location updates and reloads only if no fix has arrived, so
	 * the list still loads when no fix comes in time.
	 */
	private void waitSecond(int timeOut){
		loadGpsData();
		new Handler().postDelayed(new Runnable(){    	   
		    public void run() {   
		        //execute the task
		    	GpsService.getInstance().stopGetLocation();
		    	if(!isGetGPS)
		    		reload();
		    	}   
		     }, timeOut*1000);   
		
	}
	
	
	/**
	 * 加载gps 数据
	 */
	private void loadGpsData() {
			// Cleared before each attempt so that a fix from an earlier attempt does not suppress
			// the timeout reload.
			isGetGPS=false;
			showWaitingProgress();
			//获得系统的定位服务
			LocationManager locManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			//通过GPS卫星定位
			boolean gpsEnabled = locManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
			//通过WLAN或移动网络的定位
			boolean networkEnabled = locManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
			//如果GPS卫星定位与WLAN或3G定位都没有开启,直接加载店铺列表
			if(!gpsEnabled && !networkEnabled ){
				reload();
			}else{
					GpsService.getInstance().startGetLocation();
					logDebug("Load GPS data");
					GpsService.getInstance().setGpsListener(new GpsService.GpsListener() {
						public void onLocationChanged(Location location) {
							// The first usable fix marks isGetGPS, caches the position, reloads
							// the list and stops updates.
							if(GpsService.getInstance().hasLocation()){
								isGetGPS=true;
								Location mLocation = GpsService.getInstance().getLocation();
									double lat = mLocation.getLatitude();
									BigDecimal bd = new BigDecimal(lat);
									// Coordinates are rounded half-up to six decimals, e.g.
									// 37.12345678 becomes 37.123457 and -122.98765432 becomes
									// -122.987654.
									lat = bd.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
									
									double lon =mLocation.getLongitude();
									BigDecimal bd1 = new BigDecimal(lon);
									lon = bd1.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
									
									// A position of exactly 0,0 is not cached. Otherwise the pair
									// is stored as "lat,lon", e.g. "37.123457,-122.987654", which
									// search sends to the server.
									if( lat!=0 ||  lon!=0){
										String currenLatlng = lat+","+lon;
										Profile.getInstance(ChooseHomeStoresActivity.this).setCacheLatLng(currenLatlng);
										Profile.getInstance(ChooseHomeStoresActivity.this).save();
									}
									
									// The reload reads the cached pair saved just above, so the
									// save must come first.
									reload();
									GpsService.getInstance().stopGetLocation();
							}
							
						}
					});
			}
		}
	
	
	private void initView() {
		lvStores = (PullToRefreshListView)findViewById(R.id.lvStores);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		txtStoreToast = (TextView)findViewById(R.id.txtStoreToast);
		// The GPS alert banner is offered only when both location providers are off.
		if(!getGpsEndable()){
			toastView(true);
		}
		btnDone = (Button) findViewById(R.id.btnChooseStoreDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if(StringUtil.isEmpty(chooseStoreId)){
					toast("Please choose a store.");
				}else{
					// Logged-in users have the choice saved on the server first. Others only get
					// it cached locally and returned with an empty message, so no toast appears.
					if(SessionManager.getInstance(ChooseHomeStoresActivity.this).isLogin()){
						setDefaultStore(chooseStoreId);
					}else{
						afterSelected(chooseStoreId,"");
					}
					
				}
			}
		});
		
	}
	
	private boolean getGpsEndable(){
		boolean isOpen=true;
		LocationManager locManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		//通过GPS卫星定位
		boolean gpsEnabled = locManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
		//通过WLAN或移动网络的定位
		boolean networkEnabled = locManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
		if(!gpsEnabled && !networkEnabled){
			 isOpen=false;
		}
		return isOpen;
		
	}
	
	/**
	 * Shows the GPS alert only when ifShow is true and the "mGpsToast" preference is true. The
	 * close button writes false to that preference, so a dismissed alert stays hidden on later
	 * visits.
	 */
	private void toastView(boolean ifShow) {
        final LinearLayout mGpsToast = (LinearLayout)findViewById(R.id.layoutAlertGps);
        final ImageButton mBtnTosatClose = (ImageButton)findViewById(R.id.btnClose);
        mBtnTosatClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                SharedPreferencesUtils.getInstent(ChooseHomeStoresActivity.this).setBooleanSP("mGpsToast", false);
                mGpsToast.setVisibility(View.GONE);
            }
        });
        if(ifShow&&SharedPreferencesUtils.getInstent(ChooseHomeStoresActivity.this).getBooleanSP("mGpsToast")){
            mGpsToast.setVisibility(View.VISIBLE);
        }else {
            mGpsToast.setVisibility(View.GONE);
        }
    }
	
	
	private void initAdapter() {
		adapter = new SimpleListAdapter<StoreVO>(page.getEntries(), new ListViewCreator<StoreVO>() {
			@Override public View createView(final StoreVO entry, View convertView, int position) {
				// Rows are recycled, so each visibility and selected state below is set in both
				// branches to clear values left over from a previous store.
				if (convertView == null) {
					convertView = App.getLayoutInflater().inflate(R.layout.adapter_choose_store_item, null);
				}
				
				TextView tvStoreName = (TextView) convertView.findViewById(R.id.tvStoreName);
				TextView tvDetailAddress = (TextView)convertView.findViewById(R.id.tvDetailAddress);
				TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
				ImageView imvStoreClose = (ImageView)convertView.findViewById(R.id.imvStoreClose);
				ImageView imvStoreSelect = (ImageView)convertView.findViewById(R.id.imvStoreSelect);
				LinearLayout linView = (LinearLayout)convertView.findViewById(R.id.linChooseStore);
				
				if(entry.isOpenning()){
					imvStoreClose.setVisibility(View.GONE);
				}else{
					imvStoreClose.setVisibility(View.VISIBLE);
				}
				
				// A null chooseStoreId or defaultStoreId never equals a row's id, so no row is
				// marked until these fields are set.
				if(entry.getStoreId().equals(chooseStoreId)){
					imvStoreSelect.setVisibility(View.VISIBLE);
					linView.setSelected(true);
				}else{
					imvStoreSelect.setVisibility(View.GONE);
					linView.setSelected(false);
				}
				
				ImageView imvStoreFlagDefault = (ImageView)convertView.findViewById(R.id.imvStoreFlagDefault);
				if(entry.getStoreId().equals(defaultStoreId)){
					imvStoreFlagDefault.setVisibility(View.VISIBLE);
				}else{
					imvStoreFlagDefault.setVisibility(View.GONE);
				}
				
				tvStoreName.setText(entry.getName());
				tvDetailAddress.setText(getString(R.string.tvStoreAddress, entry.getAddress(),entry.getCity(),entry.getState(),entry.getZipcode()));
				tvDistance.setText(entry.getDistance());
				// Tapping a row only records it as the choice and redraws the list; nothing is
				// saved until Done.
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						seeDetail(entry.getStoreId());
					}
				});
				return convertView;
			}
		});

		lvStores.setAdapter(adapter);
		lvStores.setEmptyView(tvEmpty);
		// Pulling down restarts from the first page; pulling up fetches the next page and appends
		// it.
		lvStores.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				reload();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadNextPage();
			}

		});
	}
	
	/**
	 * Stores a profile flag after a list load that finished without a fix; refreshCompleted sets
	 * it only while it is still false.
	 */
	private void abortGpsView(){
		//abort gps particp view 
		Profile.getInstance(this).setAbortParticGps(true);
		Profile.getInstance(this).save();
	}

	
	private void seeDetail(String storeId){
		chooseStoreId = storeId;
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Resets to the first page; search then replaces the list contents.
	 */
	private void reload(){
		page.firstPage();
		search(true);
	}
	
	/**
	 * Advances the page and appends; search undoes the advance if the request fails.
	 */
	private void loadNextPage() {
		page.nextPage();
		search(false);
	}
	
	private void search(final boolean clearList) {
		hideKeyboard();
		// Sent as the string "false", along with the "lat,lon" pair currently held in Profile.
		String isMenu="false";
		
		addOperation(storeService.selectHomeStoreList(Profile.getInstance(this).getCacheLatLng(),isMenu,new AsyncCallback() {
			@Override public void success(Object result, Object id) {
				closeProgress();
				// When the session is reported as logged in on another phone, the result is
				// dropped without touching the list, the paging state or the refresh animation.
				if(SsoCheckUtil.isLoginOtherPhone(result)){
					return;
				}
				Response response = Response.parse(result);
				
				// hasMore turns false on an empty page, or when the current page has reached the
				// total, e.g. current 3 of totalPage 3.
				boolean hasMore = true;
				if (response.isSuccess()) {
					List<StoreVO> events = StoreVO.parseAll(response);
					if (events.isEmpty()) {
						hasMore = false;
						// For an empty result, the server's description becomes the empty-view
						// text.
						tvEmpty.setText(response.getRespDesc());
						
					}else{
						int current = response.getCurrentPage();
						int totalPage = response.getTotalPage();
						if (current >= totalPage) {
							hasMore = false;
						}
					}
					if(fromType == 1){
						txtStoreToast.setVisibility(View.GONE);
					}else{
						txtStoreToast.setText(response.getTipMsg());
						txtStoreToast.setVisibility(View.VISIBLE);
					}
					
					updateList(clearList, events);
				} else {
					// A failure rolls the page number back, so the next pull asks for the same
					// page again.
					page.prevPage();
					toast(response.getRespDesc());
				}
				refreshCompleted(hasMore);
			}

			@Override public void error(Exception ex, Object id) {
				closeProgress();
				page.prevPage();
				App.toastNetworkError();
				refreshCompleted(clearList);
			}
			
		}));
	}
	
	
	/**
	 * Caches the id, returns it in the "storeId" extra with RESULT_OK and closes the screen. desc
	 * is toasted only in mode 1 and only when it is non-empty.
	 */
	private void afterSelected(String storeId,String desc){
		ChangeStoreConst.cacheStoreId(ChooseHomeStoresActivity.this,storeId);
		
		Intent it = new Intent();
		it.putExtra("storeId", storeId);
		setResult(Activity.RESULT_OK,it);
		if(!StringUtil.isEmpty(desc) && fromType==1){
			toast(desc);
		}
		backKeyCallBack();
	}
	
	 /**
	  * Asks the server to make storeId the default and returns it only on success. On failure the
	  * screen stays open with the server's or the network message. An empty id does nothing.
	  */
	 private void setDefaultStore(final String storeId){
		 if(!StringUtil.isEmpty(storeId)){
		 		showProgress("Loading data");
		 		addOperation(storeService.setDefaultStore(storeId,new AsyncCallback() {
		 			 public void success(Object result, Object id) {
		 				closeProgress();
						if(SsoCheckUtil.isLoginOtherPhone(result)){
							return;
						}
		 				Response re = Response.parseOther(result);
		 				if(re.isSuccess()){
		 					afterSelected(storeId,re.getRespDesc());
		 				}else{
		 					toast(re.getRespDesc());
		 				}
		 			 }
		 			 public void error(Exception ex, Object id) {
		 				 closeProgress();
		 				 App.toastNetworkError();
		 			 }
		 				 
		 		 } ));
		 }
	 }
	
	
	private void getDefaultStore(){
		 	showProgress("Loading data");
			addOperation(storeService.getDefaultStore(new AsyncCallback() {
				 public void success(Object result, Object id) {
					closeProgress();
					if(SsoCheckUtil.isLoginOtherPhone(result)){
						return;
					}
					// The default flag is updated only for a successful response with a non-empty
					// id. Message 1 is sent on both the success and error paths, unless the
					// other-phone check returned early.
					DefaultStoreVO storeVo = DefaultStoreVO.parseDetail(result);
					if(storeVo.isSuccess() && !StringUtil.isEmpty(storeVo.getStoreId())){
						defaultStoreId = storeVo.getStoreId();
						adapter.notifyDataSetChanged();
					}
					
					h.sendEmptyMessage(1);
				 }
				 public void error(Exception ex, Object id) {
					 closeProgress();
					 App.toastNetworkError();
					 
					 h.sendEmptyMessage(1);
				 }
					 
			 } ));
	 }
	
	/**
	 * clearList replaces the entries (reload); otherwise the new page is appended (next page).
	 */
	private void updateList(boolean clearList, List<StoreVO> results) {
		if (clearList) {
			page.getEntries().clear();
			page.setEntries(results);
		} else {
			page.addAllEntries(results);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Ends the pull animation. When the load happened without a fix, it sets the profile's abort
	 * flag once.
	 */
	private void refreshCompleted(boolean hasMore) {
		lvStores.onRefreshComplete();
		if(!isGetGPS){
			if(!Profile.getInstance(this).isAbortParticGps()){
				abortGpsView();
			}
		}
		
	}

	private void initActionBar() {
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				backKeyCallBack();
			}
		});
		
		setRightBarText(R.string.choose_store_more);
		setBarHomeOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Opens the full chooser with the same mode; its result arrives in
				// onActivityResult under REQUEST_CODE_CHOOSE_STORE.
				ResourceNavigator.goToChooseAllStoreAct(fromType,false,REQUEST_CODE_CHOOSE_STORE);
			}
		});
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result with data from the full chooser is passed on unchanged as this screen's
		// result, and the screen closes, so the caller gets the store chosen there.
		if(requestCode == REQUEST_CODE_CHOOSE_STORE && resultCode == Activity.RESULT_OK){
			if(data != null){
				setResult(Activity.RESULT_OK,data);
				backKeyCallBack();
			}
		}
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}
	
	/**
	 * Created during field initialisation on the UI thread, so detectGPS runs on that thread.
	 */
	private Handler h = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;

			switch (what) {
				case 1:
					detectGPS();
					break;
				case 0:
					break;
			}
		}
	};
	
	/**
	 * Builds the launch intent from the current activity; fromType is read back in onCreate.
	 */
	public static Intent createIntent(int fromType) {
		Intent starter = new Intent(App.getCurrentActivity(), ChooseHomeStoresActivity.class);
		starter.putExtra("fromType", fromType);
		
		
		return starter;
	}

}
