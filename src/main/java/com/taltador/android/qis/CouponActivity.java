/*
 * Lists coupons in a pull-to-refresh list, paged through a Page. Each page is fetched from
 * CouponService with a store id, rounded "lat,lon" coordinates and the session zipcode. On the
 * first resume and on the empty-view refresh button, detectGPS either loads at once when no
 * location provider is on, or starts GpsService and waits up to ten seconds. A fix, or the timeout
 * without one, triggers loadData(true). A store chosen through request code 3001 sets store and
 * isFromStores, and the next onResume applies it through initStore before reloading.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.GpsService;
import com.taltador.android.qis.app.LoadImageCallBack;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.CouponService;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.CouponVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.qiscoupon.CouponNavigator;
import com.taltador.android.qiscoupon.OnTabActivityResultListener;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.math.BigDecimal;
import java.util.List;

/**
 * 优惠券页
 */
public class CouponActivity extends AppActivity implements OnTabActivityResultListener {

    private static final int REQUEST_CODE_STORES = 2001;
    private TextView tvCategory;
    private View btnRefresh;
    private Button btnAll;
    private TextView tvEmpty;
    private SimpleListAdapter<CouponVO> adapter;
    /**
     * Page cursor and entry list shared by loadData, updateList and the adapter.
     */
    private Page<CouponVO> page = new Page<CouponVO>();
    private PullToRefreshListView lvCoupons;
    /**
     * Empty means no store filter. Only initStore and the initial value set it.
     */
    private String storeId = "";
    private CouponService couponService = RESTfulClient.getInstance().getClientProxy(CouponService.class);
    private Boolean isHead = false;
    private View linStoreInfo;
    private View layoutEmpty;
    /**
     * Holds "lat,lon" rounded to six places. It stays empty until a fix other than 0,0 arrives,
     * and later loads keep the last value.
     */
    private String currenLatlng = "";
	/**
	 * Set true only by a location fix. The timeout reads it to avoid a second load, and updateList
	 * reads it to decide on abortGps.
	 */
	private boolean isGetGPS = false;

	/**
	 * Set when store selection returns OK or the filter button is tapped. It is cleared by every
	 * loadData.
	 */
	private boolean isFromStores = false;
    private StoreVO store = null;
	/**
	 * Makes only the first onResume go through detectGPS.
	 */
	private boolean isInit = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        initActionBar();
        initView();
       
        // The hint is shown only when no location provider is enabled and the stored "couponToast"
        // flag allows it.
        if(!getGpsEndable()){
        	toastView(true);
        }else{
        	
        	toastView(false);
        }
    }
    
    /**
     * True when either the GPS or the network provider is enabled.
     */
    private boolean getGpsEndable(){

    	LocationManager locationManager = (LocationManager) CouponActivity.this.getSystemService(Context.LOCATION_SERVICE);
    	return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    			|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    
    /**
     * Without any provider, coupons load at once with no coordinates. Otherwise the location wait
     * starts with a ten-second timeout.
     */
    private void detectGPS(){
    	LocationManager locationManager = (LocationManager) CouponActivity.this.getSystemService(Context.LOCATION_SERVICE);
    	if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    			&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
    		
    		isGetGPS = false;
    		loadData(true);
    	} else {
    		waitSecond(10);
    	}
    	isHead = true;
    }

    private void toastView(boolean needShow){
        final LinearLayout mTxtRQToast = (LinearLayout)CouponActivity.this.findViewById(R.id.txtLoyaltyToast);
        TextView txtCouponToast = (TextView)CouponActivity.this.findViewById(R.id.txtCouponToast);
        // STORE_TYPE 0 gets the single-store hint text, and any other value gets the multi-store
        // text.
        if(ServerConfig.STORE_TYPE == 0){
            txtCouponToast.setText(R.string.txtCouponToastGPS);
        }else{
            txtCouponToast.setText(R.string.txtCouponToastGPS_morestore);
        }
        Button mBtnTosatClose = (Button)CouponActivity.this.findViewById(R.id.btnLoyaltyToastDel);
        mBtnTosatClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Storing false keeps the hint hidden on later visits as well.
                SharedPreferencesUtils.getInstent(CouponActivity.this).setBooleanSP("couponToast", false);
                mTxtRQToast.setVisibility(View.GONE);
            }
        });
        if(needShow
        		&& SharedPreferencesUtils.getInstent(this).getBooleanSP("couponToast")){
            mTxtRQToast.setVisibility(View.VISIBLE);
        }else{
            mTxtRQToast.setVisibility(View.GONE);
        }
    }

    /**
     * Starts location updates, then posts a timeout of seconds × 1000 ms (10 → 10000 ms). The
     * timeout stops updates and loads without coordinates only if no fix arrived, since a fix has
     * already triggered its own load.
     */
    private void waitSecond(final int seconds) {
        loadGpsData();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                GpsService.getInstance().stopGetLocation();
                if(!isGetGPS){
                    loadData(true);
                }
            }
        }, seconds * 1000);
    }

    private void loadGpsData() {
    	// Reset so that a fix from an earlier round cannot suppress this round's timeout load.
    	isGetGPS = false;
    	GpsService.getInstance().startGetLocation();
        showWaitingProgress();
        LocationManager locationManager = (LocationManager) CouponActivity.this.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        		&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
    		isGetGPS = false;
    		loadData(true);
		} else {
			logDebug("Load GPS data");
			GpsService.getInstance().setGpsListener(new GpsService.GpsListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (GpsService.getInstance().hasLocation()) {
						isGetGPS = true;
						Location mLocation = GpsService.getInstance().getLocation();
						double lat = mLocation.getLatitude();
						// BigDecimal rounds to six decimals, half up. For example, 31.2304167
						// becomes 31.230417.
						BigDecimal bd = new BigDecimal(lat);
						lat  = bd.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
						double lon = mLocation.getLongitude();
						BigDecimal bd1 = new BigDecimal(lon);
						lon  = bd1.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
						// Exactly 0,0 counts as no position, and the previous currenLatlng is
						// kept. Lat 0 with lon 5 still gives "0.0,5.0".
						if (lat != 0 || lon != 0) {
							currenLatlng = lat + "," + lon;
						}
		
						// isGetGPS is already true, so the pending timeout will not load again
						// after this.
						loadData(true);
						GpsService.getInstance().stopGetLocation();
					}
				}
			});
		}
    }
    
    private void initView() {
        linStoreInfo = findViewById(R.id.linStoreInfo);
        btnAll = (Button) findViewById(R.id.btnAll); 
        tvCategory = (TextView) findViewById(R.id.tvCategory);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        lvCoupons = (PullToRefreshListView) findViewById(R.id.lvCoupon);
        layoutEmpty = findViewById(R.id.layoutEmpty);
        btnRefresh = findViewById(R.id.btnRefresh);
        adapter = new SimpleListAdapter<CouponVO>(page.getEntries(), new ListViewCreator<CouponVO>() {
            
            @Override
            public View createView(final CouponVO entry, View convertView, int position) {
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_coupon_item, null);
                }
                TextView tvCouponName = (TextView) convertView.findViewById(R.id.tvCouponName);
                TextView tvDiscountInfo = (TextView) convertView.findViewById(R.id.tvDiscountInfo);
                TextView tvExpireDate = (TextView) convertView.findViewById(R.id.tvExpireDate);
                tvCouponName.setText(entry.getName());
                tvDiscountInfo.setText(entry.getDiscountInfo());
                tvExpireDate.setText(" " + entry.getValidBeginDate() + " - " + entry.getValidEndDate());
                final ImageView ivCouponLogo = (ImageView) convertView.findViewById(R.id.ivCouponLogo);
                // An empty logo URL shows the placeholder without any image request, and a null
                // bitmap from the request does the same.
                if (StringTools.isEmpty(entry.getLogoUrl())) {
                    ivCouponLogo.setImageResource(R.drawable.no_image);
                } else {
                    loadImage(entry.getLogoUrl(), new LoadImageCallBack() {
                        @Override
                        public void action(Bitmap bitmap) {
                            if (bitmap != null) {
                                ivCouponLogo.setImageBitmap(bitmap);
                            } else {
                                ivCouponLogo.setImageResource(R.drawable.no_image);
                            }
                        }
                        
                    }, 100);
                }
                convertView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Opens the coupon detail for this entry's id with the literal source
                        // "coupon".
                        CouponNavigator.goToCouponDetailActivity((entry.getCouponId()), "coupon");
                    }
                });
                return convertView;
            }
        });
        lvCoupons.setAdapter(adapter);
        // layoutEmpty, which holds the refresh button, is shown whenever the list has no entries.
        lvCoupons.setEmptyView(layoutEmpty);
        lvCoupons.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                loadData(false);
            }
        });
//        when empty refresh
        btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				  // Hides the soft keyboard if any view has focus before reloading.
				  View view = getCurrentFocus();
			      if (view != null) {
			          InputMethodManager imm = (InputMethodManager)getSystemService(
			          INPUT_METHOD_SERVICE);
			          imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			      }
				showProgress("Loading...");
				// With a provider on, this reload happens when the listener gets a fix, or after
				// the ten-second timeout without coordinates.
				detectGPS();
			}
		});
        btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the store filter, so initStore hides the store bar and empties storeId
                // before the first page reloads.
                store = null;
                initStore();
                loadData(true);
            }
        });
    }


    /**
     * Persists in Profile that coupons were loaded without a location fix.
     */
    private void abortGps(){
    	Profile.getInstance(this).setAbortCouponGps(true);
    	Profile.getInstance(this).save();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Later resumes apply a pending store choice, then reload with the same provider check and
        // ten-second wait as detectGPS.
        if (isInit) {
			detectGPS();
			isInit = false;
		} else {
	        if(isFromStores){
	            initStore();
	        }
	        LocationManager locationManager = (LocationManager) CouponActivity.this.getSystemService(Context.LOCATION_SERVICE);
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	
				isGetGPS = false;
				loadData(true);
			} else {
				waitSecond(10);
			}
		}
    }

    /**
     * isClear true restarts at the first page, and false advances one page. The request sends
     * storeId, currenLatlng, the session zipcode and the page number and size.
     */
    private void loadData(final boolean isClear) {
        if (isClear) {
            page.firstPage();
        } else {
            page.nextPage();
        }
        isFromStores = false;
        showProgress("Loading data");
        addOperation(couponService.allCouponList(storeId, currenLatlng, SessionManager.getInstance(this).getZipcode(), page.getPageNo(), page.getPageSize(), new AsyncCallback() {
            
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                // When the result is flagged as a login on another phone, the rest of the handler
                // is skipped, including list updates and ending the refresh.
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    Response response = Response.parse(result);
                    if (response.isSuccess()) {
                        List<CouponVO> events = CouponVO.parseAll(response);
                        updateList(isClear, events);
                        if (events.isEmpty()) {
                            if (1 < page.getPageNo()) {
                            } 
                            // An empty page shows the server's description in the empty view.
                            tvEmpty.setText(response.getRespDesc());
                        }
                    } else {
                    	toast(response.getRespDesc());
                    }
                    lvCoupons.onRefreshComplete();
                    int totalPage = response.getTotalPage();
                    int current = response.getCurrentPage();
                  
                    // Pull-up stays enabled only while pages remain. Current 2 of 3 gives BOTH,
                    // and 3 of 3 gives PULL_FROM_START only.
                    lvCoupons.setMode(current >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                }
            }
            
            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                // The page steps back so the next pull-up asks for the same page again.
                page.prevPage();
                App.toastNetworkError();
                lvCoupons.onRefreshComplete();
            }
        }));

    }
    
    /**
     * With STORE_TYPE 0 there is never a store filter. Otherwise the bar and storeId follow the
     * selected store, or are hidden and emptied when none is selected.
     */
    private void initStore() {
      if (ServerConfig.STORE_TYPE == 0) {
    	  linStoreInfo.setVisibility(View.GONE);
    	  storeId = "";
          return;
      }
      
      if (store != null) {
          linStoreInfo.setVisibility(View.VISIBLE);
          tvCategory.setText(store.getName());
          storeId = store.getStoreId();
      } else {
    	  linStoreInfo.setVisibility(View.GONE);
    	  storeId = "";
      }
      
    }

    /**
     * A first-page load replaces the entries and, if no fix came and the Profile flag is not yet
     * set, records abortGps once. Later pages are appended.
     */
    private void updateList(boolean isClear, List<CouponVO> results) {
        if (isClear) {
            page.setEntries(results);
            
            if(!isGetGPS && !Profile.getInstance(this).isAbortCouponGps()){
            	abortGps();
            }
        } else {
            page.addAllEntries(results);
        }
        adapter.notifyDataSetChanged();
    }
    
    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
        // The filter icon and store selection exist only when STORE_TYPE is 1.
        if (ServerConfig.STORE_TYPE == 1) {
            setRightBarDrawable(R.drawable.filter);
        }
        setBarHomeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ServerConfig.STORE_TYPE == 1) {
                    isFromStores = true;
                    CouponNavigator.goToSelectStoreActivity(CouponActivity.this, currenLatlng, SessionManager.getInstance(CouponActivity.this).getZipcode(), "");
                }
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // Request 3001 returns the chosen store under "extra_store". Only RESULT_OK replaces
        // store, and any other result leaves store unchanged but clears isFromStores.
        case 3001:
            Logger.e("bs", "On result");
            if (RESULT_OK == resultCode) {
                Logger.e("bs", "Result ok");
                isFromStores = true;
                StoreVO store = (StoreVO) data.getSerializableExtra("extra_store");
                this.store = store;
            } else {
                isFromStores = false;
            }
            break;

        default:
            break;
        }
    }

    @Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
    	 switch (requestCode) {
		        case 3001:
		            Logger.e("bs", "On result");
		            if (RESULT_OK == resultCode) {
		                Logger.e("bs", "Result ok");
		                isFromStores = true;
		                StoreVO store = (StoreVO) data.getSerializableExtra("extra_store");
		                this.store = store;
		            } else {
		                isFromStores = false;
		            }
		            break;
		
		        default:
		            break;
         }
	}

	@Override
    protected void onPause() {
        super.onPause();
        // Location updates stop while paused. The empty view reverts to the no-GPS text until a
        // load sets a server message.
        GpsService.getInstance().stopGetLocation();
        tvEmpty.setText(getString(R.string.tvNoGPS));
    }
    
    @Override
    protected void backKeyCallBack() {
       // Back finishes the parent activity that hosts this one.
       getParent().finish();
    }
    
    private class ViewHolder {
        private TextView tvCouponName;
        private TextView tvDiscountInfo;
        private TextView tvExpireDate;
        private ImageView ivCouponLogo;
    }
}
