/*
 * A home screen that builds a grid of menu tiles from a comma-separated config list, shows banner
 * pictures fetched from a server in a pager, and sends each tap to its screen, asking the user to
 * sign in first for tiles that need it. In onCreate the views are looked up, the grid adapter is
 * built, the banner request starts, and a notice receiver is registered. Depending on the launch
 * extra, either the user is reloaded or a one-time guide overlay is scheduled. Delayed work runs
 * through a handler keyed by message codes. Sign-in and store-chooser results return through
 * onActivityResult, where the request code resumes the action that was interrupted. Badge views
 * are created on the first build of the coupon, news and More cells and on the left header tab,
 * and PageContainer and NotifyHelper keep them up to date.
 */
package com.taltador.android.qis;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.adapter.DesktopAdapter;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.PageContainer;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.fragment.ImagePagerAdapter;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.service.MeService;
import com.taltador.android.qis.service.StoreService;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.ChangeStoreConst;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.view.CircleIndicator;
import com.taltador.android.qis.view.HackyViewPager;
import com.taltador.android.qis.vo.DefaultStoreVO;
import com.taltador.android.qis.vo.HomeVo;
import com.taltador.android.qis.vo.MenuPicVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.qis.widget.BadgeView;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qis.widget.view.GuideView;
import com.taltador.android.qisstartup.app.Navigator;
import com.taltador.android.qisstartup.app.OnTabActivityResultListener;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.SystemUtils;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minidev.json.JSONObject;

/**
 * Both listener interfaces are implemented here: results from a tab host are forwarded into
 * onActivityResult, and onClick routes the two header tab images by view id.
 */
public class DesktopActivity extends AppActivity implements OnTabActivityResultListener, View.OnClickListener {

    /**
     * Boolean extra set by createIntent(boolean). When it is true and a session is logged in,
     * onCreate reloads the user before any guide appears; in every other case the guide is
     * scheduled directly.
     */
    public static final String EXTRA_FIRST = "extra_first";
	private SimpleListAdapter<DesktopAdapter> adapter;
    /**
     * Held by each instance of this activity; initAdapter clears it before rebuilding.
     */
    private final List<DesktopAdapter> items = new ArrayList<DesktopAdapter>();

	private TextView txtHomeTitle,txtCityStadiumPicInfo;
    private HackyViewPager mPager;
    private CircleIndicator viewindic;
	private ImageView ivHomePic,imgTabLeft,imgTabRight;
	private GuideView vGuide;
	private LinearLayout linAdBar;
	private GridView gvDesktop;
	/**
	 * Opened only in showGuide and later written by dismissGuide, so dismissGuide relies on
	 * showGuide having run first; the guide can only become visible through showGuide.
	 */
	private SharedPreferences sp;
	/**
	 * Set in onCreate when the configured More menu names contain coupon or news; createView reads
	 * them to decide whether the More tile gets a badge.
	 */
	private boolean moreHasCoupon,moreHasNews;
	/**
	 * Request codes for the store chooser; onActivityResult opens the schedule or service screen
	 * with the storeId that the chooser returns.
	 */
	private static final int REQUEST_CHOOSE_STORE_BY_SCHEDULE = 54896;
	private static final int REQUEST_CHOOSE_STORE_BY_SERVICE = 54897;
    private StoreService storeService = RESTfulClient.getInstance().getClientProxy(StoreService.class);
	/**
	 * One-shot flags, so each grid badge is created at most once per activity even though the grid
	 * calls createView many times.
	 */
	private boolean gridCouponBadgeAdded=false,gridNewsBadgeAdded=false,gridMoreBadgeAdded=false;
	// The cells that hold the grid badges, by module: the grid gets them back for their tiles.
	private HashMap<String, View> gridBadgeCells = new HashMap<String, View>();
	/**
	 * Banner URLs and their captions, kept in step by index: the pager shows URL i and
	 * onPageSelected shows caption i. A successful loadPic replaces both lists.
	 */
	private ArrayList<String> mLogoUrlList = new ArrayList<String>();
	private ArrayList<String> mDescList = new ArrayList<String>();
	/**
	 * Logo padding in pixels around each tile. It starts at 22 and is recomputed from the grid's
	 * measured height by message 1004.
	 */
	private int menu_padding = 22,height;
	/**
	 * States of the banner request: ING stops a second request while one is in flight, FAIL makes
	 * onResume retry, and NO and SUC let onResume leave it alone.
	 */
	private final int LOAD_PIC_NO = 0;
	private final int LOAD_PIC_ING = 1;
	private final int LOAD_PIC_FAIL = 2;
	private final int LOAD_PIC_SUC = 3;
	private int loadPicStatus = LOAD_PIC_NO;
	/**
	 * Static catalog from menu key to tile definition. Keys from HOME_MENU_NAME and
	 * Home_tab_left_page_name are looked up here, and a key that is missing from it is skipped or
	 * ignored.
	 */
	static HashMap<String,HomeVo> menuKey = new HashMap<String,HomeVo>();
	static{	
		menuKey.put("coupon", new HomeVo("coupon","Coupon","com.taltador.android.qis.MyCouponTabActivity",R.drawable.home_coupon, R.drawable.bg_desktop_item_1,false));
		menuKey.put("schedule", new HomeVo("schedule","Schedule","com.taltador.android.qis.schedule.SelectServiceActivity",R.drawable.home_schedule, R.drawable.bg_desktop_item_2,false));
		menuKey.put("service", new HomeVo("service","Service","com.taltador.android.qis.ServiceActivity",R.drawable.home_service, R.drawable.bg_desktop_item_2,false));
		menuKey.put("deals", new HomeVo("deals","Deals","com.taltador.android.qis.ui.deals.DealsActivity",R.drawable.home_deals, R.drawable.bg_desktop_item_2,false));
		menuKey.put("news", new HomeVo("news","News","com.taltador.android.qis.qisNewsAct",R.drawable.home_news, R.drawable.bg_desktop_item_3,false));
		menuKey.put("loyalty", new HomeVo("loyalty","Loyalty","com.taltador.android.qis.qisLoyaltyAct",R.drawable.home_loyalty, R.drawable.bg_desktop_item_4,true));	
		menuKey.put("store", new HomeVo("store","Store Locator","com.taltador.android.qis.qisStoreLocatorAct",R.drawable.home_store_locator, R.drawable.bg_desktop_item_5,false));
		menuKey.put("rewards", new HomeVo("rewards","Rewards","com.taltador.android.qis.qisRewardsAct",R.drawable.home_rewards, R.drawable.bg_desktop_item_6,true));
		menuKey.put("more", new HomeVo("more","More","com.taltador.android.qis.qisMoreAct",R.drawable.home_more, R.drawable.bg_desktop_item_7,false));
		menuKey.put("game", new HomeVo("game","Game","com.taltador.android.qis.qisGameAct",R.drawable.home_triviagame, R.drawable.bg_desktop_item_7,true));
		menuKey.put("survey", new HomeVo("survey","Survey","com.taltador.android.qis.qisSurveyAct",R.drawable.home_survey, R.drawable.bg_desktop_item_7,true));
		menuKey.put("socialnetwork", new HomeVo("socialnetwork","Social Network","com.taltador.android.qis.qisSocialNetworkAct",R.drawable.home_social_network, R.drawable.bg_desktop_item_7,false));
		menuKey.put("shoppingcart", new HomeVo("shoppingcart","Shopping Cart","com.taltador.android.qis.ShoppingCartActivity",R.drawable.btnd_tab_left, R.drawable.bg_desktop_item_7,true));
		menuKey.put("myappt", new HomeVo("myappt","My Appt","com.taltador.android.qis.ui.appts.MyApptsActivity",R.drawable.btnd_tab_left, R.drawable.bg_desktop_item_7,true));
		menuKey.put("link1", new HomeVo("link1",true, false, R.drawable.home_link1, R.drawable.bg_desktop_item_7));
		menuKey.put("link2", new HomeVo("link2",true, false, R.drawable.home_link2, R.drawable.bg_desktop_item_7));
		menuKey.put("link3", new HomeVo("link3",true, false, R.drawable.home_link3, R.drawable.bg_desktop_item_7));
		menuKey.put("link4", new HomeVo("link4",true, false, R.drawable.home_link4, R.drawable.bg_desktop_item_7));
		menuKey.put("link5", new HomeVo("link5",true, false, R.drawable.home_link5, R.drawable.bg_desktop_item_7));
		menuKey.put("link6", new HomeVo("link6",true, false, R.drawable.home_link6, R.drawable.bg_desktop_item_7));
		menuKey.put("link1_blank", new HomeVo("link1_blank",true, true, R.drawable.home_link1, R.drawable.bg_desktop_item_7));
		menuKey.put("link2_blank", new HomeVo("link2_blank",true, true, R.drawable.home_link2, R.drawable.bg_desktop_item_7));
		menuKey.put("link3_blank", new HomeVo("link3_blank",true, true, R.drawable.home_link3, R.drawable.bg_desktop_item_7));
		menuKey.put("link4_blank", new HomeVo("link4_blank",true, true, R.drawable.home_link4, R.drawable.bg_desktop_item_7));
		menuKey.put("link5_blank", new HomeVo("link5_blank",true, true, R.drawable.home_link5, R.drawable.bg_desktop_item_7));
		menuKey.put("link6_blank", new HomeVo("link6_blank",true, true, R.drawable.home_link6, R.drawable.bg_desktop_item_7));
	}
	
	/**
	 * Main-thread handler for delayed work keyed by msg.what: 1001 fetches the cart badge count
	 * from the server, 1002 sets it to zero, 1003 sets the grid's layout height, and 1004 derives
	 * menu_padding from the grid's measured height and redraws the tiles.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1001:
				loadShoppingCarList();
				break;
			case 1002:
				PageContainer.setOrderBadgeCount(0);
				break;
			case 1003:
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
				gvDesktop.setLayoutParams(param);
				break;
			case 1004:
				// Heights strictly between 540 and 590 pixels use the smaller divisor 36. A 560 px
				// grid gives 560/36 = 15 px, while 540 px falls to the else branch and gives
				// 540/16 = 33 px, and 600 px gives 37 px.
				if(540 <	gvDesktop.getHeight() && gvDesktop.getHeight() < 590){
					menu_padding = gvDesktop.getHeight()/36;
				}else{
					menu_padding = gvDesktop.getHeight()/16;
				}
				// Redrawing makes createView run again, which is where the new padding reaches
				// each cell.
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
    };
    
    private MeService menuService = RESTfulClient.getInstance().getClientProxy(MeService.class);
    private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);
    
    /**
     * Menu keys split from HOME_MENU_NAME in initAdapter; their order sets the order of the tiles.
     */
    private String[] goPageName = new String[]{};
    /**
     * Backgrounds for the first seven config positions; from the eighth position on, a tile uses
     * the background stored in its own HomeVo.
     */
    private int[] drawableDesktop_bg = {
    		R.drawable.bg_desktop_item_1,
    		R.drawable.bg_desktop_item_2,
    		R.drawable.bg_desktop_item_3,
    		R.drawable.bg_desktop_item_4,
    		R.drawable.bg_desktop_item_5,
    		R.drawable.bg_desktop_item_6,
    		R.drawable.bg_desktop_item_7
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_desktop);
		// The views must be looked up before initAdapter, which sets the grid adapter and attaches
		// a badge to viewPopu, and before loadPic, whose result fills the pager.
		initView();
		initAdapter();

		loadPic();
		initNotice();

		if(ServerConfig.MORE_MENU_NAME.contains("coupon")){
			moreHasCoupon=true;
		}
		if(ServerConfig.MORE_MENU_NAME.contains("news")){
			moreHasNews=true;
		}
		// On a first launch with a logged-in session, the guide appears only from loadUser's
		// success path, and only when no HBC or SMS step opens instead. A load error shows no
		// guide.
		if(getIntent().getBooleanExtra(EXTRA_FIRST, false)){
			if(SessionManager.getInstance(this).isLogin()){
				loadUser(false);
			}else{
				handleGuide();
			}
		}else{
			handleGuide();
		}
		// Recompute the menu padding once the grid has its height
		Message msg = new Message();
		msg.what = 1004;
		// A 300 ms delay gives the grid its first layout, so gvDesktop.getHeight() returns the
		// real height when message 1004 runs.
		handler.sendMessageDelayed(msg,300);

		// Starts the clock push service unless it is already running.
		startService(getApplicationContext());
	}

	/**
	 * Guards showGuide so the overlay is set up at most once per activity instance.
	 */
	private boolean isShowing=false;
	private void handleGuide() {
		// Posted with a 200 ms delay instead of running directly, because showGuide reads the
		// header's on-screen location, which is only known after the header has been laid out.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showGuide();
			}
		}, 200);
	}
	
	private void showGuide(){
		if(!isShowing){
			isShowing=true;
			sp = getSharedPreferences(getString(R.string.guide_order_preferences), Context.MODE_PRIVATE);
			// Above SDK 9 the same preferences file is reopened in multi-process mode, so a flag
			// written in another process is read again rather than taken from a cached copy.
			if(Build.VERSION.SDK_INT > 9){
				sp = getSharedPreferences(getString(R.string.guide_order_preferences), Context.MODE_MULTI_PROCESS);
			}
			// dismissGuide sets the "DesktopActivity" key to true, so once the guide has been
			// dismissed it is not shown again.
			if(!sp.getBoolean("DesktopActivity", false)){
				DisplayMetrics dm = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(dm);
				int[] headerLoc=new int[2];
				findViewById(R.id.llHeader).getLocationOnScreen(headerLoc);
				vGuide.initScreenWidth(dm.widthPixels,dm.heightPixels);
				// The guide height is the screen height minus the header's top y; for example, a
				// 1920 px screen with the header at y = 75 gives the guide 1845 px.
				vGuide.initParams1(dm.heightPixels-headerLoc[1], R.drawable.guide_me,2);
				vGuide.setVisibility(View.VISIBLE);
				vGuide.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dismissGuide();
					}
				});
			}
		}
	}

	private void initView() {
		ivHomePic = (ImageView) findViewById(R.id.ivHomePic);
		linAdBar = (LinearLayout) findViewById(R.id.linAdBar);
		vGuide=(GuideView) findViewById(R.id.vGuide);
		gvDesktop = (GridView) findViewById(R.id.gvDesktop);
		txtCityStadiumPicInfo = (TextView) findViewById(R.id.txtCityStadiumPicInfo);
		viewindic = (CircleIndicator) findViewById(R.id.viewindic);
		mPager = (HackyViewPager) findViewById(R.id.pager);
		txtHomeTitle = (TextView) findViewById(R.id.txtHomeTitle);
		imgTabLeft = (ImageView) findViewById(R.id.rbTabCartList);
		imgTabRight = (ImageView) findViewById(R.id.rbTabMyProfile);
		imgTabLeft.setOnClickListener(this);
		imgTabRight.setOnClickListener(this);
		// Anchor view for the badge that initAdapter attaches to the left header tab.
		viewPopu = findViewById(R.id.viewPopu);
	}

	private View viewPopu;

	@SuppressWarnings("deprecation")
	private void initAdapter() {
		items.clear();

		// An empty or unknown key is skipped, so "coupon,,foo,news" yields two tiles, coupon and
		// news.
		goPageName=ServerConfig.HOME_MENU_NAME.split(",");
		for(int i=0;i<goPageName.length;i++){
			final String menuName=goPageName[i];
			final HomeVo homeVo = menuKey.get(menuName);
			if(!StringUtil.isEmpty(menuName) && homeVo!=null){
				// The background follows the key's position in the config, not the tile's, so
				// skipped keys leave gaps. In "coupon,,foo,news", news sits at i = 3 and gets
				// bg_desktop_item_4.
				int bgRes = i < 7 ? drawableDesktop_bg[i] : homeVo.getBackgroupR();
				// Link tiles read their label from ServerConfig.getLinkName when the grid is
				// built; every other tile uses the catalog name.
				items.add(new DesktopAdapter(menuName, homeVo.isLink() ? ServerConfig.getLinkName(this, menuName) : homeVo.getName(), homeVo.getIcoR(), bgRes, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no session, a tile that needs sign-in opens the sign-in screen. The
						// request code tells onActivityResult where to continue after a successful
						// sign-in: 12005 loyalty, 12015 rewards, 12009 game, 12006 survey. Any
						// other such tile uses the call without a code and is not resumed there.
						if(homeVo.isNeedSgin() && !SessionManager.getInstance(DesktopActivity.this).isLogin()){
							if("loyalty".equals(menuName)){
								BaseNavigator.goToSignInActivity(12005);
							} else if("rewards".equals(menuName)){
								BaseNavigator.goToSignInActivity(12015);
							} else if("game".equals(menuName)){
								BaseNavigator.goToSignInActivity(12009);
							} else if("survey".equals(menuName)){
								BaseNavigator.goToSignInActivity(12006);
							} 
							else {
								BaseNavigator.goToSignInActivity();
							}
						}else{
							// STORE_TYPE 0 opens store details with an empty store id. Any other
							// value lets "store" fall through to the final branch, which navigates
							// by the catalog class path.
							if("store".equals(menuName) && ServerConfig.STORE_TYPE==0){
								Navigator.gotoStoreDetailsActivity("");
							} else if("game".equals(menuName)){
								gotoGame();
							} else if("service".equals(menuName)){
								// STORE_TYPE 0 opens the service screen without a store. Otherwise
								// a logged-in user gets the server's default store, while a guest
								// uses the cached store id, or picks from all stores when none is
								// cached; that choice returns as REQUEST_CHOOSE_STORE_BY_SERVICE.
								if(ServerConfig.STORE_TYPE==0){
									ResourceNavigator.gotoServiceActivity("");
								}else{
									if(SessionManager.getInstance(DesktopActivity.this).isLogin()){
										getDefaultStore(menuName,homeVo.getPackageClassName());
									}else{
						            	String tempStoreId=ChangeStoreConst.getCacheStoreId(DesktopActivity.this);
						            	if(StringUtil.isEmpty(tempStoreId)){
						            		ResourceNavigator.goToChooseAllStoreAct(3, true, REQUEST_CHOOSE_STORE_BY_SERVICE);
						    	    	}else{
						    	    		ResourceNavigator.gotoServiceActivity(tempStoreId);
						    	    	}
									}
								}
							} else if("schedule".equals(menuName)){
								// The same store resolution as the service tile, but with chooser
								// argument 2 and the result code REQUEST_CHOOSE_STORE_BY_SCHEDULE.
								if(ServerConfig.STORE_TYPE==0){
									ResourceNavigator.gotoSelectServiceActivity("","","");
								}else{
									if(SessionManager.getInstance(DesktopActivity.this).isLogin()){
										getDefaultStore(menuName,homeVo.getPackageClassName());
									}else{
						            	String tempStoreId=ChangeStoreConst.getCacheStoreId(DesktopActivity.this);
						            	if(StringUtil.isEmpty(tempStoreId)){
						            		ResourceNavigator.goToChooseAllStoreAct(2, true, REQUEST_CHOOSE_STORE_BY_SCHEDULE);
						    	    	}else{
						    	    		ResourceNavigator.gotoSelectServiceActivity(tempStoreId, "", "");
						    	    	}
									}
								}
							} else if("link1".equals(menuName) || "link2".equals(menuName) || "link3".equals(menuName)
									|| "link4".equals(menuName) || "link5".equals(menuName) || "link6".equals(menuName)){
								// The name and URL are read at tap time; an empty URL makes the
								// tap do nothing.
								String name=ServerConfig.getLinkName(DesktopActivity.this,menuName);
								String url=ServerConfig.getLinkUrl(DesktopActivity.this,menuName);
								if(!StringUtil.isEmpty(url)){
									BaseNavigator.goToWebsit(name, url);
								}

							} else if("link1_blank".equals(menuName) || "link2_blank".equals(menuName) || "link3_blank".equals(menuName)
									|| "link4_blank".equals(menuName) || "link5_blank".equals(menuName) || "link6_blank".equals(menuName)){
								// _blank links hand the URL to goToWebsitByOutApp instead of the
								// in-app page, and an empty URL again does nothing.
								String url=ServerConfig.getLinkUrl(DesktopActivity.this,menuName);
								if(!StringUtil.isEmpty(url)){
									BaseNavigator.goToWebsitByOutApp(url);
								}
							} else {
								// After opening coupon or news, that module's unread count is
								// cleared.
								BaseNavigator.gotoActivityByPath(homeVo.getPackageClassName());
								if("coupon".equals(menuName)){
									NotifyHelper.clearCouponCount(DesktopActivity.this);
								} else if("news".equals(menuName)){
									NotifyHelper.clearNewsCount(DesktopActivity.this);
								}
							}
						}
					}
				}));
			}
		}
		
		// Rule for the grid: exactly four entries switch to two columns with no fillers added, more
		// than six get none, and fewer than six (other than four) fillers bring the total to six,
		// e.g. 3 entries get 3 fillers and 5 entries get 1.
		int menuCount = items.size();
		// Fill the remaining grid cells with empty entries
		if(menuCount==4){
			gvDesktop.setNumColumns(2);
		} else {
			if(menuCount > 6){
				// From here on, menuCount holds the number of fillers rather than the number of
				// tiles.
				menuCount = 0;
			} else {
				menuCount = 6 - menuCount;
			}
			Logger.e("bs", menuCount + " size:" + items.size());
			for(int i=0;i<menuCount;i++){
				// Fillers have an empty module and label, no logo, a plain colour background and a
				// null click listener; their empty module matches no badge key.
				items.add(new DesktopAdapter("", "", 0,R.color.home_table_6, null));
			}
		}
		
		adapter = new SimpleListAdapter<DesktopAdapter>(items, new ListViewCreator<DesktopAdapter>() {
			@Override
			public View createView(DesktopAdapter entry, View convertView, int position) {
				// The cell that holds the tile's badge is handed back, and a cell built for the same
				// module is reused, as the badges live in the cells (the grid measures with the first
				// cell it asks for, then shows it); each call applies the current menu_padding. Each
				// cell is half the grid height, which gives two rows that fill the grid.
				View view = gridBadgeCells.containsKey(entry.getModule()) ? gridBadgeCells.get(entry.getModule())
						: convertView != null && entry.getModule().equals(convertView.getContentDescription()) ? convertView : App.getLayoutInflater().inflate(R.layout.adapter_desktop, null);
				View linLogo=view.findViewById(R.id.linLogo);
				// The bottom padding is a tenth of the others: with menu_padding 37 the logo gets
				// 37, 37, 37 and 3.
				linLogo.setPadding(menu_padding, menu_padding, menu_padding, menu_padding/10);
				ImageView ivLogo = (ImageView) view.findViewById(R.id.ivLogo);
				TextView tvLabel = (TextView) view.findViewById(R.id.tvLabel);
				LinearLayout linItem = (LinearLayout) view.findViewById(R.id.linDesktopItem);
				linItem.setBackgroundResource(entry.getBgColor());
				ivLogo.setImageResource(entry.getLogo());
				tvLabel.setText(entry.getName());
				// The listener and content description are set on every call; a later call
				// recognises convertView as built for the same module only through that
				// description.
				view.setOnClickListener(entry.getListener());
				view.setContentDescription(entry.getModule());
				//The height of the Gridview adaptive screen
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, gvDesktop.getHeight()/2);
				view.setLayoutParams(param);
				// The coupon BadgeView is anchored on this cell's logo and registered with
				// PageContainer, and then NotifyHelper.refreshNotify is called.
				if(entry.getModule().equals("coupon") && !gridCouponBadgeAdded){
					gridCouponBadgeAdded=true;
					gridBadgeCells.put(entry.getModule(), view);
					PageContainer.setCouponBadge(new BadgeView(getApplicationContext(), ivLogo));
					NotifyHelper.refreshNotify();
				} else if(entry.getModule().equals("news") && !gridNewsBadgeAdded){
					gridNewsBadgeAdded=true;
					gridBadgeCells.put(entry.getModule(), view);
					PageContainer.setNewsBadge(new BadgeView(getApplicationContext(), ivLogo));
					NotifyHelper.refreshNotify();
				} else if(entry.getModule().equals("more") && !gridMoreBadgeAdded && (moreHasCoupon || moreHasNews)){
					gridMoreBadgeAdded=true;
					gridBadgeCells.put(entry.getModule(), view);
					NotifyHelper.setMoreHasCouponOrNews(moreHasCoupon, moreHasNews);
					PageContainer.setMoreBadge(new BadgeView(getApplicationContext(), ivLogo));
					NotifyHelper.refreshNotify();
				} 
				return view;
			}
			
		});
		gvDesktop.setAdapter(adapter);

		// The left header tab carries either the cart badge or the coupon badge on viewPopu,
		// depending on the page it is configured to open; any other page gets no badge.
		if(ServerConfig.Home_tab_left_page_name.equals("shoppingcart")){
			PageContainer.setOrderBadge(new BadgeView(getApplicationContext(), viewPopu));
			NotifyHelper.refreshNotify();
		}else if(ServerConfig.Home_tab_left_page_name.equals("coupon")){
			PageContainer.setCouponBadge(new BadgeView(getApplicationContext(), viewPopu));
			NotifyHelper.refreshNotify();
		}

	}

	/**
	 * Called only from updatePic, when mLogoUrlList is not empty. The dots are sized to the URL
	 * count, and the pager starts on page 0 with caption 0 shown.
	 */
	private void initPicAdapter() {
		viewindic.setViewPager(mLogoUrlList.size());
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The caption index follows the page index, so mDescList must be at least as long
				// as mLogoUrlList.
				txtCityStadiumPicInfo.setText(mDescList.get(position));
				viewindic.onScrolled(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

		});
		ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mLogoUrlList, null, mDescList, 0);
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(0);
		txtCityStadiumPicInfo.setText(mDescList.get(0));
	}

	/**
	 * Resizes the header area first, then shows either the pager with the downloaded pictures or,
	 * when there are none, the built-in home image.
	 */
	private void updatePic() {
		refreshViewHeight();
		if(mLogoUrlList.size()>0){
			ivHomePic.setVisibility(View.GONE);
			linAdBar.setVisibility(View.VISIBLE);
			initPicAdapter();
		}else{
			ivHomePic.setVisibility(View.VISIBLE);
			ivHomePic.setImageResource(R.drawable.home_image);
			linAdBar.setVisibility(View.GONE);
		}
	}

	private void loadPic() {
		showProgress("Loading data");
		// While a request is in flight, a second call sends nothing. The callback moves the status
		// to SUC on a successful response and to FAIL on an unsuccessful response or a network
		// error.
		if(loadPicStatus!=LOAD_PIC_ING){
			loadPicStatus=LOAD_PIC_ING;
			addOperation(menuService.getDesktopPic(new com.taltador.android.utils.thread.AsyncCallback() {
				
				@Override
				public void success(Object result, Object id) {
					closeProgress();
					MenuPicVO response = MenuPicVO.parseDetail(result);
					if(response.isSuccess()){
						loadPicStatus=LOAD_PIC_SUC;
						// The lists are replaced, not merged, with what the response holds.
						mLogoUrlList = response.getLogoUrlList();
						mDescList=response.getDescList();
						updatePic();
					}else{
						loadPicStatus=LOAD_PIC_FAIL;
						toast(response.getRespDesc());
					}
				}
				
				@Override
				public void error(Exception ex, Object id) {
					// A network error sets FAIL, so the next onResume retries.
					loadPicStatus=LOAD_PIC_FAIL;
					closeProgress();
					App.toastNetworkError();
				}
			}));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rbTabCartList) {
			gotoLeftTab();
		} else if (v.getId() == R.id.rbTabMyProfile) {
			checkProfile();
		}
	}

	/**
	 * Opens the page configured for the left header tab; an empty or unknown key does nothing.
	 * When sign-in is needed, the sign-in screen opens with code 12014, and onActivityResult calls
	 * this method again after success.
	 */
	private void gotoLeftTab(){
		String menuLeft = ServerConfig.Home_tab_left_page_name;
		if (!StringUtil.isEmpty(menuLeft)) {
			HomeVo homeLeftVo = menuKey.get(menuLeft);
			if(homeLeftVo!=null){
				if(homeLeftVo.isNeedSgin() && !SessionManager.getInstance(this).isLogin()){
					BaseNavigator.goToSignInActivity(12014);
				}else{
					BaseNavigator.gotoActivityByPath(homeLeftVo.getPackageClassName());
					if (ServerConfig.Home_tab_left_page_name.equals("coupon")) {
						NotifyHelper.clearCouponCount(DesktopActivity.this);
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK is handled. 12014 retries the left tab, 12013 loads the user and then
		// opens the profile, 12005, 12015, 12006 and 12009 open the screen that asked for sign-in,
		// 12017 and 12016 fetch the default store, and the chooser codes open the screen for the
		// picked store.
		if(Activity.RESULT_OK == resultCode)
		{
			switch (requestCode) {
				case 12014:
					gotoLeftTab();
					break;
				case 12013:
					loadUser(true);
					break;
				case 12005:
					BaseNavigator.gotoActivityByPath("com.taltador.android.qis.qisLoyaltyAct");
					break;
				case 12015:
					BaseNavigator.gotoActivityByPath("com.taltador.android.qis.qisRewardsAct");
					break;
				case 12009:
					gotoGame();
					break;
				case 12006:
					BaseNavigator.gotoActivityByPath("com.taltador.android.qis.qisSurveyAct");
					break;
				case 12017:
					getDefaultStore("service", "com.taltador.android.qis.ServiceActivity");
					break;
				case 12016:
					getDefaultStore("schedule", "com.taltador.android.qis.schedule.SelectServiceActivity");
					break;
				case REQUEST_CHOOSE_STORE_BY_SCHEDULE:
					// When there is no data intent, nothing opens.
					if(data!=null){
						String storeId = data.getStringExtra("storeId");
						ResourceNavigator.gotoSelectServiceActivity(storeId, "", "");
					}
					break;
				case REQUEST_CHOOSE_STORE_BY_SERVICE:
					if(data!=null){
						String storeId = data.getStringExtra("storeId");
						ResourceNavigator.gotoServiceActivity(storeId);
					}
					break;
			}
		}
	}
	
	/**
	 * Hides the overlay, frees its pictures and commits the flag that keeps showGuide from showing
	 * it again.
	 */
	private void dismissGuide() {
		vGuide.setVisibility(View.GONE);
		vGuide.releasePics();
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("DesktopActivity", true);
		edit.commit();
	}
	
	@Override
	protected void backKeyCallBack() {
		// Back closes the guide first when it is visible; otherwise an exit confirmation appears.
		if (vGuide != null && vGuide.getVisibility() == View.VISIBLE)
			dismissGuide();
		else {
			new SweetAlertDialog(this)
					.setTitleText("Exit App")
					.setContentText("Are you sure want to exit app?")
					.setCancelText("No")
					.showCancelButton(true)
					.setConfirmClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(
										SweetAlertDialog sDialog) {
									// Confirming clears the started flag that onResume sets,
									// finishes this activity and then calls the application's
									// exit2.
									App.setStartApp(false);
									DesktopActivity.this.finish();
									QISApplication.getInstance().exit2();
								}
							}).show();
		}
	}

	/**
	 * Decodes only the bounds of home_image to get its aspect ratio, then sizes the header image
	 * to the screen width at that ratio, and the pager to the same height minus the title view.
	 */
	private void refreshViewHeight() {
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // Screen width
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.getResources(), R.drawable.home_image, options);
		// Multiplying before dividing keeps integer precision: a 720x300 image on a 1080 px screen
		// gives 300*1080/720 = 450, while 300/720*1080 would give 0.
		int height = options.outHeight * width / options.outWidth;
		if (ivHomePic != null) {
			ivHomePic.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		}
		if (mPager != null) {
			// In the example above, a title 50 px tall leaves the pager 400 px.
			mPager.setLayoutParams(new FrameLayout.LayoutParams(width, height - txtHomeTitle.getHeight()));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Scale the header image area to the screen width
		refreshViewHeight();
		// Marks the app as started; exit confirmation clears it again.
		App.setStartApp(true);
		// When the left tab is the cart, a logged-in user has the badge count fetched after one
		// second through message 1001, and a guest has it set to zero at once through 1002.
		if(ServerConfig.Home_tab_left_page_name.equals("shoppingcart")){
			if(SessionManager.getInstance(this).isLogin()){
				Message msg = new Message();
				msg.what = 1001;
				handler.sendMessageDelayed(msg,1000);
			}else{
				Message msg = new Message();
				msg.what = 1002;
				handler.sendMessageDelayed(msg,0);
			}
		}
		// With STORE_TYPE 1, the saved storeId preference is blanked on every resume.
		if(ServerConfig.STORE_TYPE==1){
			SharedPreferencesUtils.getInstent(this).setSP("storeId", "");
		}

		// Retries the banner only after a failure; after a success or while a request is in
		// flight, nothing is sent.
		if(loadPicStatus==LOAD_PIC_FAIL){
			loadPic();
		}
	}
	
	/**
	 * Sets the cart badge count from allRow in the raw JSON result. A result flagged by
	 * SsoCheckUtil as a login on another phone is ignored, as are errors and unsuccessful
	 * responses.
	 */
	private void loadShoppingCarList(){
		Logger.e("bs", "begin load shoppingcar.");
		addOperation(userService.getShoppingCarList(1, new AsyncCallback() {
			
			@Override
			public void success(Object result, Object id) {
				if(SsoCheckUtil.isLoginOtherPhone(result)){
					return;
				}
				Response response=Response.parse(result);
				if(response.isSuccess()){
					JSONObject jObj = (JSONObject)result;
					// A missing or non-integer allRow gives 0, so the badge count is set to 0.
					int allRow = getIntValue("allRow", jObj);
					PageContainer.setOrderBadgeCount(allRow);
				}
			}
			
			@Override
			public void error(Exception ex, Object id) {
			}
		}));
	}
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initNotice, which onCreate calls once per instance.
        unregisterReceiver(noticeBroadcastReceiver);
    }
	
	/**
	 * Profile tab: with no user id, the sign-in screen opens with 12013, whose success loads the
	 * user and then the profile; otherwise the user is loaded directly.
	 */
	private void checkProfile(){
		String userId=SessionManager.getInstance(this).getUserId();
		if(StringTools.isEmpty(userId)){
			BaseNavigator.goToSignInActivity(12013);
		}else{
			loadUser(true);
		}
	}
	
	/**
	 * Loads the user by the device MAC address from ServerConfig, saves the id and email to
	 * Profile and starts the session. An HBC guide or a pending SMS authorisation takes priority
	 * over the profile page (gotoMyProfile true) or the guide (false).
	 */
	private void loadUser(final boolean gotoMyProfile) {
		showProgress("Loading");
		addOperation(userService.loadUser(ServerConfig.getMacAddress(this), new AsyncCallback() {
			
			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if(SsoCheckUtil.isLoginOtherPhone(result)){
					return;
				}
				UserVO user = UserVO.parse(result);
				if(user.isSuccess())
				{
					saveTodayUpdateUser();
					Profile.getInstance(DesktopActivity.this).setUserId(user.getId());
					Profile.getInstance(DesktopActivity.this).setEmail(user.getEmail());
					Profile.getInstance(DesktopActivity.this).save();
					SessionManager.getInstance(DesktopActivity.this).init(user);
					// HBC is checked first, so a user with HBC open and IsGuidingHbc 0 goes there
					// even when SMS authorisation is pending.
					if(user.isOpenHbc() && user.getIsGuidingHbc() == 0){
						ResourceNavigator.gotoHBCActivity(user,1);
					}else if(user.isOpenSms() && "pending".equals(user.getAuthorityStatus())){
						ResourceNavigator.gotoSmsAuthActivity(user,1);
					}else{
						if(gotoMyProfile) {
							Navigator.goToMyProfileActivity();
						}else{
							handleGuide();
						}
					}
				}else{
					toast(user.getRespDesc());
				}
			}
			
			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				App.toastNetworkError();
			}
		}));
	}

	/**
	 * Lenient read: a missing key, a null value, or text that Integer.valueOf rejects all give 0.
	 * For example, "12" gives 12, while a Double 3.0 prints as "3.0" and also gives 0.
	 */
	public static int getIntValue(String name, JSONObject jObj) {
    	if(jObj.containsKey(name)) {
    		Object val = jObj.get(name);
    		if(val != null) {
    			try{
    				return Integer.valueOf(val.toString());
    			}catch (Exception e){
    			}
    		}
    	}
    	return 0;
    }

	/**
	 * Asks the server for the user's default store. With none, the store chooser opens, with all
	 * stores for a guest and home stores for a logged-in user, under the code that later opens the
	 * target; with a store, the target screen opens directly with it.
	 */
	private void getDefaultStore(final String menuName,final String packageClassName){
		showProgress("Loading data");
		addOperation(storeService.getDefaultStore(new AsyncCallback() {
			
			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if(SsoCheckUtil.isLoginOtherPhone(result)){
					return;
				}
				DefaultStoreVO storeVo = DefaultStoreVO.parseDetail(result);
				if(storeVo.isSuccess()){
					if(StringUtil.isEmpty(storeVo.getStoreId())){
						if("schedule".equals(menuName)){
							if(!SessionManager.getInstance(DesktopActivity.this).isLogin()){
								ResourceNavigator.goToChooseAllStoreAct(2, true, REQUEST_CHOOSE_STORE_BY_SCHEDULE);
							}else{
								ResourceNavigator.goToChooseHomeStoreAct(2, REQUEST_CHOOSE_STORE_BY_SCHEDULE);
							}
						}else if("service".equals(menuName)){
							if(!SessionManager.getInstance(DesktopActivity.this).isLogin()){
								ResourceNavigator.goToChooseAllStoreAct(3, true, REQUEST_CHOOSE_STORE_BY_SERVICE);
							}else{
								ResourceNavigator.goToChooseHomeStoreAct(3, REQUEST_CHOOSE_STORE_BY_SERVICE);
							}
						}
					}else{
						// The schedule screen also receives comeFrom, storeName and storeAddress;
						// the service screen receives only storeId.
						if("schedule".equals(menuName)){
							try {
								Intent intent = new Intent(App.getCurrentActivity(), Class.forName("com.taltador.android.qis.schedule.SelectServiceActivity"));
								intent.putExtra("comeFrom", "DesktopActivity");
								intent.putExtra("storeId", storeVo.getStoreId());
								intent.putExtra("storeName", storeVo.getName());
								intent.putExtra("storeAddress", storeVo.getAddress());
								startActivity(intent);
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
						}else if("service".equals(menuName)){
							try {
								Intent intent = new Intent(App.getCurrentActivity(), Class.forName("com.taltador.android.qis.ServiceActivity"));
								intent.putExtra("storeId", storeVo.getStoreId());
								startActivity(intent);
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			
			@Override
			public void error(Exception ex, Object id) {
				// An error only closes the progress dialog; no message is shown.
				closeProgress();
			}
		}));
	}
    /**
     * Built from the activity that App reports as current. The no-argument form below omits
     * EXTRA_FIRST, which onCreate then reads as false.
     */
    public static Intent createIntent(boolean isFirst) {
        Intent intent = new Intent(App.getCurrentActivity(), DesktopActivity.class);
        intent.putExtra(EXTRA_FIRST, isFirst);
        return intent;
    }

    public static Intent createIntent() {
        Intent intent = new Intent(App.getCurrentActivity(), DesktopActivity.class);
        return intent;
    }

    /**
     * Results that arrive through the tab host are handled exactly like this activity's own
     * results.
     */
    @Override
    public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }
    
    private void initNotice(){
        // Registered from onCreate and unregistered in onDestroy.
        registerReceiver(noticeBroadcastReceiver, new IntentFilter(NotifyHelper.INTENT_TAG));
    }
    
    BroadcastReceiver noticeBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only coupon and news messages, told apart by the msgType extra, refresh the badges;
            // every other type is ignored.
            if(NotifyHelper.TYPE_COUPON.equals(intent.getStringExtra("msgType")) || NotifyHelper.TYPE_NEWS.equals(intent.getStringExtra("msgType"))){
                NotifyHelper.refreshNotify();    
            }

        }
    };
	
	/**
	 * Checks by class name whether the clock push service is running and starts it if not. Any
	 * exception, such as ClassNotFoundException from Class.forName, is swallowed.
	 */
	private void startService(Context context) {
		boolean isRuning = SystemUtils.isServiceRunning(context, "com.taltador.android.qis.clockpush.ClockPushService");
		Logger.d("PushBroadcast", "isRuning=" + isRuning);
		if (!isRuning) {
			try {
				Intent clockService = new Intent(context, Class
						.forName("com.taltador.android.qis.clockpush.ClockPushService"));
				context.startService(clockService);
			} catch (Exception e) {
			}
		}
	}
	
}
