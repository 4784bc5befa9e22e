/*
 * Builds a "more" screen with two menus: a dynamic one whose keys and order come from the
 * comma-separated ServerConfig.MORE_MENU_NAME and are looked up in dynamicMenuKey, and a fixed one
 * whose keys come from goStaticName and are looked up in staticMenuKey. Tapping an item passes its
 * key and value array to goPackage. goPackage chooses between an in-app or external web link, the
 * market, a plain activity launch, or a launch that first requires sign-in. Results from sign-in
 * come back through onActivityResult, where requestKey names the activity to open next. A
 * broadcast receiver is registered in onCreate and unregistered in onDestroy; it redraws the
 * dynamic list when coupon or news notices arrive.
 */
package com.taltador.android.qis;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.taltador.android.qis.app.AccessToken;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.CommonPageVO;
import com.taltador.android.qis.widget.view.CommonPageListView;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class qisMoreAct extends AppActivity implements View.OnClickListener {

	/**
	 * Maps a request code to the activity class path opened once that request returns RESULT_OK.
	 * The codes match the type strings of the sign-in-gated menu entries, for example 12005 for
	 * loyalty.
	 */
	static HashMap<Integer, String> requestKey = new HashMap<Integer, String>();

	/**
	 * Type codes parsed from value[2] of a menu entry. Any positive type is a request code for an
	 * entry that needs a signed-in user.
	 */
	private static final int TYPE_NONE = 0;
	private static final int TYPE_MARKET = -1;
	private static final int TYPE_URL_ACT = -2;
	
	private String[] goDynamicName = { "coupon", "news","loyalty", "survey" };
	/**
	 * Fixes the order of the static menu. A name with no staticMenuKey entry, such as "social", is
	 * skipped when the list is built.
	 */
	private String[] goStaticName = { "about", "social", "terms", "policy", "rate", "feedback" };
	/**
	 * Each value is {display title, class path or URL path, type code as a string}.
	 */
	static HashMap<String, String[]> dynamicMenuKey = new HashMap<String, String[]>();
	static HashMap<String, String[]> staticMenuKey = new HashMap<String, String[]>();

	static {
		requestKey.put(12005,
				"com.taltador.android.qis.qisLoyaltyAct");
		requestKey.put(12006,
				"com.taltador.android.qis.qisSurveyAct");
		requestKey.put(12009,
				"com.taltador.android.qis.qisGameAct");
		requestKey.put(12004,
				"com.taltador.android.qis.qisFeedbackAct");
		requestKey.put(12015,
				"com.taltador.android.qis.qisRewardsAct");

		// initVar puts new arrays for every dynamic key here on each onCreate. A change made only
		// in this block therefore does not reach the menu for those keys.
		dynamicMenuKey.put("loyalty", new String[] { "Loyalty", "com.taltador.android.qis.qisLoyaltyAct", "12005" });
		dynamicMenuKey.put("coupon", new String[] { "Coupon", "com.taltador.android.qis.MyCouponTabActivity", "0" });
		dynamicMenuKey.put("schedule", new String[] { "Schedule", "com.taltador.android.qis.schedule.SelectServiceActivity", "0" });
		dynamicMenuKey.put("deals", new String[] { "Deals", "com.taltador.android.qis.ui.deals.DealsActivity", "0" });
		dynamicMenuKey.put("news", new String[] { "News", "com.taltador.android.qis.qisNewsAct", "0"});
		dynamicMenuKey.put("store", new String[] { "Store Locator", "com.taltador.android.qis.qisStoreLocatorAct", "0" });
		dynamicMenuKey.put("rewards", new String[] { "Rewards", "com.taltador.android.qis.qisRewardsAct", "12015" });
		dynamicMenuKey.put("survey", new String[] { "Survey", "com.taltador.android.qis.qisSurveyAct", "12006" });
		dynamicMenuKey.put("game", new String[] { "Game", "com.taltador.android.qis.qisGameAct", "12009" });
		dynamicMenuKey.put("socialnetwork", new String[] { "Social Network", "com.taltador.android.qis.qisSocialNetworkAct", "0" });

		staticMenuKey.put("about", new String[] { "About", "com.taltador.android.qis.qisAboutAct", "0"});
		// Type -2 entries hold a server path in value[1], not a class name. goPackage appends it
		// to CLIENT_DEFAULT_URL and the access token.
		staticMenuKey.put("terms", new String[] { "Terms of Use", ServerConfig.REQUEST_TERMS_OF_USE, "-2" });
		staticMenuKey.put("policy", new String[] { "Privacy Policy", ServerConfig.REQUEST_PRIVACY_POLICY, "-2"});
		staticMenuKey.put("rate", new String[] { "Rate This App", "com.taltador.android.qis.qisRateAppAct", "-1" });
		staticMenuKey.put("feedback", new String[] { "App Feedback", "com.taltador.android.qis.qisFeedbackAct", "12004"});
	}

	private CommonPageListView lvDynamic;
	private CommonPageListView lvStatic;
	private View linDynamic;
	private View linStatic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_more);

		// initVar must fill dynamicMenuKey before initView reads it, or the configured items would
		// be skipped as unknown.
		initVar();
		loadBrandParam();
		initView();
		// Registers the receiver that onDestroy unregisters.
		initNotice();
	}

	/**
	 * Link keys are matched by name before value[2] is read, because initVar gives them only two
	 * elements, {title, "0"}.
	 */
	private void goPackage(String menuName, String[] value) {
		if (value == null) {
			return;
		}
		
		//内置链接跳转
		if (menuName.equals("link1") ||
				menuName.equals("link2") ||
				menuName.equals("link3") ||
				menuName.equals("link4") ||
				menuName.equals("link5") ||
				menuName.equals("link6")) {
			String title = ServerConfig.getLinkName(this, menuName);
			String url = ServerConfig.getLinkUrl(this, menuName);
			// An empty configured URL makes the tap do nothing.
			if (!StringUtil.isEmpty(url)) {
				BaseNavigator.goToWebsit(title, url);
			}
			return;
		}
		//外置链接跳转
		else if (menuName.equals("link1_blank") ||
				menuName.equals("link2_blank") ||
				menuName.equals("link3_blank") ||
				menuName.equals("link4_blank") ||
				menuName.equals("link5_blank") ||
				menuName.equals("link6_blank")
				) {
			String url = ServerConfig.getLinkUrl(this, menuName);
			if (!StringUtil.isEmpty(url)) {
				BaseNavigator.goToWebsitByOutApp(url);
			}
			return;
		}
		
		//如果为Store Locator并且STORE_TYPE为0,则需要跳转至store detail
		if(ServerConfig.STORE_TYPE==0){
			if("store".equals(menuName))
			{
				value[1]="com.taltador.android.qis.qisStoreDetailAct";
			}
		}
		
		// A missing or non-numeric type leaves 0, so the entry is opened as a plain activity
		// launch.
		int type=0;
		try {
			type=Integer.parseInt(value[2]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Example: "terms" opens a URL screen titled "Terms of Use" at CLIENT_DEFAULT_URL +
		// REQUEST_TERMS_OF_USE + the current token.
		if (type==TYPE_URL_ACT) {
			String url = ServerConfig.CLIENT_DEFAULT_URL + value[1]
					+ AccessToken.getToken();
			BaseNavigator.goToUrlActivity(value[0], url);
		} 
		
		else if (type==TYPE_MARKET) {
			launchMarket();
		} 
		else if (type==TYPE_NONE) {
			BaseNavigator.gotoActivityByPath(value[1]);
			// Opening coupons or news clears that notice count, so the list shows no pending items
			// afterwards.
			if("coupon".equals(menuName)){
				NotifyHelper.clearCouponCount(this);
			}
			else if("news".equals(menuName)){
				NotifyHelper.clearNewsCount(this);
			}
		} 
		else if (type>0) {
			final SessionManager sessionManager = SessionManager
					.getInstance(getApplicationContext());
			final String userId = sessionManager.getUserId();
			if (StringTools.isEmpty(userId)) {
				BaseNavigator.goToSignInActivity(type);
			} else {
				// Game goes through gotoGame rather than its class path, matching the separate
				// 12009 branch in onActivityResult.
				if("game".equals(menuName)){
					gotoGame();
				}
				else{
					BaseNavigator.gotoActivityByPath(value[1]);
				}
			}
		}
	}

	private void initView() {
		lvDynamic = (CommonPageListView) findViewById(R.id.lvDynamic);
		lvStatic = (CommonPageListView) findViewById(R.id.lvStatic);
		linDynamic = findViewById(R.id.linDynamic);
		linStatic = findViewById(R.id.linStatic);

		List<CommonPageVO> dynamicList = new ArrayList<CommonPageVO>();
		// The configured order becomes the display order. Example: "coupon,,foo,news" gives Coupon
		// then News, since the empty name and the unknown "foo" are skipped.
		goDynamicName = ServerConfig.MORE_MENU_NAME.split(",");
		
		for (int i = 0; i < goDynamicName.length; i++) {
			final String menuName = goDynamicName[i];
			if(StringUtil.isEmpty(menuName)){
				continue;
			}
			final String[] menuValue = dynamicMenuKey.get(menuName);
			if(menuValue==null){
				continue;
			}
			dynamicList.add(new CommonPageVO(menuValue[0],
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							goPackage(menuName, menuValue);
						}
					}, menuName));
		}
		// With no usable configured items, the whole dynamic section is hidden.
		if (dynamicList != null && dynamicList.size() > 0) {
			linDynamic.setVisibility(View.VISIBLE);
			lvDynamic.loadData(dynamicList);
		} else {
			linDynamic.setVisibility(View.GONE);
		}

		List<CommonPageVO> staticList = new ArrayList<CommonPageVO>();
		for (int i = 0; i < goStaticName.length; i++) {
			final String menuName = goStaticName[i];
			if(StringUtil.isEmpty(menuName)){
				continue;
			}
			final String[] menuValue = staticMenuKey.get(menuName);
			if(menuValue==null){
				continue;
			}
			staticList
					.add(new CommonPageVO(menuValue[0], new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							goPackage(menuName, menuValue);
						}
					}));
		}
		// The static section is hidden the same way when none of its names resolve.
		if (staticList != null && staticList.size() > 0) {
			linStatic.setVisibility(View.VISIBLE);
			lvStatic.loadData(staticList);
		} else {
			linStatic.setVisibility(View.GONE);
		}

		initFacebookShare(findViewById(R.id.btnFbShare));
		findViewById(R.id.btnTwitterShare).setOnClickListener(this);
		findViewById(R.id.btnEmailShare).setOnClickListener(this);

		setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}

	private void updateNews() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateNews();
	}

	@Override
	public void onClick(View v) {
		// Only the Twitter and email buttons are routed here. The Facebook button is wired by
		// initFacebookShare.
		if (v.getId() == R.id.btnTwitterShare) {
			twitterShareApp();
		} else if (v.getId() == R.id.btnEmailShare) {
			emailShareApp();
		}
	}

	private void launchMarket() {
		// Targets this app's own listing through its package name.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			// The chooser lets the user pick among market apps. When no app can handle the link,
			// only a warning is logged.
			startActivity(Intent.createChooser(myAppLinkToMarket,"Choose your market"));
		} catch (ActivityNotFoundException e) {
			logWarning("Andorid Market is not found.");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The progress indicator is closed for every result before the request code is examined.
		closeProgress();
		// 12009 is checked before the requestKey lookup because requestKey also holds 12009, and
		// the game must go through gotoGame.
		if (12009 == requestCode) {
			if (RESULT_OK == resultCode)
				gotoGame();
		} 
		else if(requestKey.containsKey(requestCode)) {
			if (RESULT_OK == resultCode)
				BaseNavigator.gotoActivityByPath(requestKey.get(requestCode));
		}
		else if (11001 == requestCode && RESULT_OK == resultCode) {
			requestAddPoint("app");
		}
	}

	public static Intent createIntent() {
		// Uses the activity currently in front as the intent's context.
		Intent intent = new Intent(App.getCurrentActivity(),
				qisMoreAct.class);
		return intent;
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(noticeBroadcastReceiver);
	}
	
	

	/**
	 * Only coupon or news notices trigger a refresh. Other message types are ignored.
	 */
	BroadcastReceiver noticeBroadcastReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(NotifyHelper.TYPE_COUPON.equals(intent.getStringExtra("msgType"))
					||NotifyHelper.TYPE_NEWS.equals(intent.getStringExtra("msgType")))
			{
				NotifyHelper.refreshNotify();
				// Redraws the dynamic list after the notice state is refreshed.
				lvDynamic.notifyDataSetChanged();
			}
		}
	};

	private void initNotice() {
		registerReceiver(noticeBroadcastReceiver, new IntentFilter(NotifyHelper.INTENT_TAG));
	}
	
	/**
	 * Refreshes the dynamic entries on each onCreate and adds the link keys. Their titles come
	 * from the LINKNAME1 to LINKNAME6 brand parameters, and each plain link shares its title with
	 * its "_blank" key.
	 */
	private void initVar() {
		dynamicMenuKey.put("news", new String[] { "News", "com.taltador.android.qis.qisNewsAct", "0"});
		dynamicMenuKey.put("store", new String[] { "Store Locator", "com.taltador.android.qis.qisStoreLocatorAct", "0" });
		dynamicMenuKey.put("loyalty", new String[] { "Loyalty", "com.taltador.android.qis.qisLoyaltyAct", "12005" });
		dynamicMenuKey.put("coupon", new String[] { "Coupon", "com.taltador.android.qis.MyCouponTabActivity", "0" });
		dynamicMenuKey.put("schedule", new String[] { "Schedule", "com.taltador.android.qis.schedule.SelectServiceActivity", "0" });
		dynamicMenuKey.put("deals", new String[] { "Deals", "com.taltador.android.qis.ui.deals.DealsActivity", "0" });
		dynamicMenuKey.put("rewards", new String[] { "Rewards", "com.taltador.android.qis.qisRewardsAct", "12015" });
		dynamicMenuKey.put("survey", new String[] { "Survey", "com.taltador.android.qis.qisSurveyAct", "12006" });
		dynamicMenuKey.put("game", new String[] { "Game", "com.taltador.android.qis.qisGameAct", "12009" });
		dynamicMenuKey.put("socialnetwork", new String[] { "Social Network", "com.taltador.android.qis.qisSocialNetworkAct", "0" });
		
		dynamicMenuKey.put("link1", new String[] { ServerConfig.getBrandsParamValue(this, "LINKNAME1"), "0"});
		dynamicMenuKey.put("link2", new String[] { ServerConfig.getBrandsParamValue(this, "LINKNAME2"), "0"});
		dynamicMenuKey.put("link3", new String[] { ServerConfig.getBrandsParamValue(this, "LINKNAME3"), "0"});
		dynamicMenuKey.put("link4", new String[] { ServerConfig.getBrandsParamValue(this, "LINKNAME4"), "0"});
		dynamicMenuKey.put("link5", new String[] { ServerConfig.getBrandsParamValue(this, "LINKNAME5"), "0"});
		dynamicMenuKey.put("link6", new String[] { ServerConfig.getBrandsParamValue(this, "LINKNAME6"), "0"});
		
		dynamicMenuKey.put("link1_blank", new String[] { ServerConfig.getBrandsParamValue(this, "LINKNAME1"), "0"});
		dynamicMenuKey.put("link2_blank", new String[] { ServerConfig.getBrandsParamValue(this, "LINKNAME2"), "0"});
		dynamicMenuKey.put("link3_blank", new String[] { ServerConfig.getBrandsParamValue(this, "LINKNAME3"), "0"});
		dynamicMenuKey.put("link4_blank", new String[] { ServerConfig.getBrandsParamValue(this, "LINKNAME4"), "0"});
		dynamicMenuKey.put("link5_blank", new String[] { ServerConfig.getBrandsParamValue(this, "LINKNAME5"), "0"});
		dynamicMenuKey.put("link6_blank", new String[] { ServerConfig.getBrandsParamValue(this, "LINKNAME6"), "0"});
	}

}
