/*
 * Gathers app-wide constants: module identifiers and their display names, the keys used to look up
 * configuration values, fully qualified activity class names, and payment codes. Two members hold
 * changing state. CURRENT_VERSION starts at a default and is overwritten once init reads the
 * installed package's version name. getServiceKey reads ServerConfig.props on every call. Call
 * init with a Context early, before anything reads CURRENT_VERSION, or readers see the default.
 */
package com.taltador.android.qis.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class Constants {
	/**
	 * Left non-final because init assigns it at run time; if init never runs or its lookup fails,
	 * this default remains.
	 */
	public static String CURRENT_VERSION = "0.0.1";
	/**
	 * This is the key that getServiceKey passes to ServerConfig.props, not the service key value
	 * itself.
	 */
	public static final String SERVICE_KEY = "SERVICE_KEY";
	public static final String MACHINE_TYPE_ANDROID = "android"; 
	
	/**
	 * Result codes are strings, so compare them with equals rather than ==; "0" marks success and
	 * "1" marks failure.
	 */
	public static final String SUCCESS = "0";
	public static final String FAIL = "1";
	
	/**
	 * A LinkedHashMap iterates in insertion order, so readers see entries in the order they were
	 * put; it is one static instance shared by every caller.
	 */
	public static Map<String, String> stateMap = new LinkedHashMap<String, String>();
	
	/**
	 * Module identifier strings; each link slot from 1 to 6 has a plain id and a "_blank" variant,
	 * so the six slots give twelve ids.
	 */
	public static final String MODULE_SOCIALNETWORK  = "socialnetwork";
	public static final String MODULE_NEWS           = "news";
	public static final String MODULE_MY_APPT        = "myappt";
	public static final String MODULE_DEAL           = "deals";
	public static final String MODULE_REWARDS        = "rewards";
	public static final String MODULE_COUPON         = "coupon";
	public static final String MODULE_LOYALTY        = "loyalty";
	public static final String MODULE_ORDER          = "order";
	public static final String MODULE_SCHEDULE       = "schedule";
	public static final String MODULE_SHOPPING       = "shoppingcart";
	public static final String MODULE_GAME           = "game";
	public static final String MODULE_MORE           = "more";
	public static final String MODULE_STORE          = "store";
	public static final String MODULE_SERVICE        = "service";
	public static final String MODULE_SURVEY         = "survey";
	public static final String MODULE_LINK1          = "link1";
	public static final String MODULE_LINK1_BLANK    = "link1_blank";
	public static final String MODULE_LINK2          = "link2";
	public static final String MODULE_LINK2_BLANK    = "link2_blank";
	public static final String MODULE_LINK3          = "link3";
    public static final String MODULE_LINK3_BLANK    = "link3_blank";
    public static final String MODULE_LINK4          = "link4";
    public static final String MODULE_LINK4_BLANK    = "link4_blank";
	public static final String MODULE_LINK5          = "link5";
	public static final String MODULE_LINK5_BLANK    = "link5_blank";
    public static final String MODULE_LINK6          = "link6";
    public static final String MODULE_LINK6_BLANK    = "link6_blank";
	
	/**
	 * Display names for the fifteen non-link modules, one per identifier above; the link modules
	 * have no entry here, and the text is an English literal rather than a resource.
	 */
	public static final String MODULE_NAME_MY_APPT        = "My Appt";
	public static final String MODULE_NAME_STORE          = "Store Locator";
	public static final String MODULE_NAME_NEWS           = "News";
	public static final String MODULE_NAME_DEAL           = "Deals";
	public static final String MODULE_NAME_REWARDS        = "Rewards";
	public static final String MODULE_NAME_COUPON         = "Coupon";
	public static final String MODULE_NAME_LOYALTY        = "Loyalty";
	public static final String MODULE_NAME_ORDER          = "Ordering";
	public static final String MODULE_NAME_SCHEDULE       = "Schedule";
	public static final String MODULE_NAME_SERVICE        = "Service";
	public static final String MODULE_NAME_GAME           = "Game";
	public static final String MODULE_NAME_SURVEY         = "Survey";
	public static final String MODULE_NAME_SHOPPING       = "Shopping Cart";
	public static final String MODULE_NAME_SOCIALNETWORK  = "Social Network";
	public static final String MODULE_NAME_MORE           = "More";
	
	// init info
	public static final String API_KEY            = "API_KEY";
	public static final String API_LOGIN_NAME     = "API_LOGIN_NAME";
	public static final String API_URL            = "API_URL";
	public static final String GAME_BASE_URL      = "GAME_BASE_URL";
	public static final String CLIENT_DEFAULT_URL = "CLIENT_DEFAULT_URL";
    public static final String FACEBOOK_APP_ID    = "FACEBOOK_APP_ID";
    public static final String GA_TRACKING_ID     = "GA_TRACKING_ID";
    /**
     * The constant name and the key differ here: the key read is "PRIVACY_POLICY", and on the next
     * line TERMS_OF_SERVICES_URL reads "TERMS_OF_SERVICE_URL", singular, so lookups must match the
     * strings, not the names.
     */
    public static final String PRIVACY_POLICY_URL = "PRIVACY_POLICY";
    public static final String TERMS_OF_SERVICES_URL = "TERMS_OF_SERVICE_URL";
    /**
     * Unlike most keys in this block, this one and LOYALTY_NAME are camelCase, so code that
     * assumes upper-case keys will not find them.
     */
    public static final String APP_UPDATED_VERSION = "appUpdatedVersion";
    public static final String GAME_KEY = "GAME_KEY";
    public static final String GAME_SECRET = "GAME_SECRET";
    public static final String LOYALTY_NAME = "loyaltyName";
    public static final String LOYALTYTIP = "LOYALTYTIP";
    public static final String SHOW_TIP = "SHOW_TIP";
    public static final String HELP_TEXT_OF_HBC="HELP_TEXT_OF_HBC";
    public static final String GUIDING_TEXT_OF_HBC="GUIDING_TEXT_OF_HBC";
    public static final String MSG_RETAS = "MSG_RETAS";
    
    /**
     * Keys for ordering, payment and push options; a lookup matches the string exactly, so
     * changing a key string stops it from finding the value stored under the old one.
     */
    public static final String PAYMENT_OPTION = "PAYMENT_OPTION";
    public static final String IS_SUPPORT_ORDER_DEAL = "IS_SUPPORT_ORDER_DEAL";
    public static final String IS_SUPPORT_GIFT_CARD = "IS_SUPPORT_GIFT_CARD";
    public static final String ORDER_FLOW = "ORDER_FLOW";
    public static final String ARRIVED_WITH_POINT = "ARRIVED_WITH_POINT";
    public static final String INTRO_LOWEST_VERSION = "INTRO_LOWEST_VERSION";
    public static final String PUSH_PROJECT_NUMBER = "PUSH_PROJECT_NUMBER";
    
    public static final String IS_SUPPORT_ORDER_SERVICE = "IS_SUPPORT_ORDER_SERVICE";
    public static final String IS_SUPPORT_CATERING = "IS_SUPPORT_CATERING";
    public static final String TWITTER_CONSUMER_KEY = "TWITTER_CONSUMER_KEY";
    public static final String TWITTER_CONSUMER_SECRET = "TWITTER_CONSUMER_SECRET";
    
    public static final String SHARE_EMAIL_TITLE = "SHARE_EMAIL_TITLE";
    
    public static final String SHARE_APP_LOGO = "SHARE_APP_LOGO";
    public static final String SHARE_APP_URL = "SHARE_APP_URL";
    public static final String SHARE_EMAIL_INFO = "SHARE_EMAIL_INFO";
    public static final String SHARE_TWITTER_INFO = "SHARE_TWITTER_INFO";
    public static final String SHARE_FACEBOOK_URL = "SHARE_FACEBOOK_URL";
    public static final String SHARE_TWITTER_URL = "SHARE_TWITTER_URL";
    public static final String SHARE_FACEBOOK_INFO = "SHARE_FACEBOOK_INFO";

    /**
     * Name and URL keys come in pairs numbered 1 to 6, numbered like the six link module slots
     * above.
     */
    public static final String LINKNAME1 = "LINKNAME1";
    public static final String LINKURL1 = "LINKURL1";
    public static final String LINKNAME2 = "LINKNAME2";
    public static final String LINKURL2 = "LINKURL2";
    public static final String LINKNAME3 = "LINKNAME3";
    public static final String LINKURL3 = "LINKURL3";
    public static final String LINKNAME4 = "LINKNAME4";
    public static final String LINKURL4 = "LINKURL4";
    public static final String LINKNAME5 = "LINKNAME5";
    public static final String LINKURL5 = "LINKURL5";
    public static final String LINKNAME6 = "LINKNAME6";
    public static final String LINKURL6 = "LINKURL6";
    
    public static final String IS_SUPPORT_PROMOTION_CODE = "IS_SUPPORT_PROMOTION_CODE";

	/**
	 * Activity class names held as plain strings, so the compiler never checks them. Moving or
	 * renaming one of these classes leaves its string naming a class that no longer exists, and
	 * that only shows up when the name is resolved at run time. The packages differ (root, ui,
	 * ui.deals, ui.appts, schedule, me), so copy the full path.
	 */
	public static final String PATH_ACT_DESKTOP           = "com.taltador.android.qis.DesktopActivity";
    public static final String PATH_ACT_SOCIALNETWORK     = "com.taltador.android.qis.qisSocialNetworkAct";
    public static final String PATH_ACT_STORE             = "com.taltador.android.qis.qisStoreLocatorAct"; 
    public static final String PATH_ACT_STORE_DETAIL      = "com.taltador.android.qis.qisStoreDetailAct";
    public static final String PATH_ACT_NEWS              = "com.taltador.android.qis.qisNewsAct";
    public static final String PATH_ACT_NEWS_DETAIL       = "com.taltador.android.qis.qisNewsDetailAct";
    public static final String PATH_ACT_REWARDS           = "com.taltador.android.qis.qisRewardsAct";
    public static final String PATH_ACT_MY_REWARD         = "com.taltador.android.qis.qisMyRewardAct";
    public static final String PATH_ACT_DELIVERY_ADDRESS  = "com.taltador.android.qis.ui.qisDeliveryAddressAct";
    public static final String PATH_ACT_LOYALTY           = "com.taltador.android.qis.qisLoyaltyAct";
    public static final String PATH_ACT_MY_LOYALTY        = "com.taltador.android.qis.qisMyLoyaltyAct";
    public static final String PATH_ACT_COUPON            = "com.taltador.android.qis.MyCouponTabActivity";
    public static final String PATH_ACT_COUPON_PARTICIPATING_STORES = "com.taltador.android.qis.CouponParticipatingStoresActivity";
    public static final String PATH_ACT_SERVICE           = "com.taltador.android.qis.ServiceActivity";
    public static final String PATH_ACT_GAME              = "com.taltador.android.qis.qisGameAct";
    public static final String PATH_ACT_DEAL              = "com.taltador.android.qis.ui.deals.DealsActivity";
    public static final String PATH_ACT_DEAL_DETAILS      = "com.taltador.android.qis.ui.deals.DealsDetailsActivity";
    public static final String PATH_ACT_MY_DEALS          = "com.taltador.android.qis.ui.deals.MyDealsActivity";
    public static final String PATH_ACT_MORE              = "com.taltador.android.qis.qisMoreAct";
    public static final String PATH_ACT_CHOOSE_ALL_STORE  = "com.taltador.android.qis.ui.ChooseAllStoresActivity";
    public static final String PATH_ACT_CHOOSE_HOME_STORE = "com.taltador.android.qis.ui.ChooseHomeStoresActivity";
    public static final String PATH_ACT_ABOUT             = "com.taltador.android.qis.qisAboutAct";
    public static final String PATH_ACT_FEEDBACK          = "com.taltador.android.qis.qisFeedbackAct";
    public static final String PATH_ACT_SHOPPING          = "com.taltador.android.qis.ShoppingCartActivity";
    public static final String PATH_ACT_SURVEY            = "com.taltador.android.qis.qisSurveyAct";
    public static final String PATH_ACT_RATE              = "com.taltador.android.qis.qisRateAppAct";
    public static final String PATH_ACT_MY_APPTS          = "com.taltador.android.qis.ui.appts.MyApptsActivity";
    public static final String PATH_ACT_ORDER_HISTORY     = "com.taltador.android.qis.OrderHistoryActivity";
    public static final String PATH_ACT_SELECT_STYLIST    = "com.taltador.android.qis.schedule.SelectStylistActivity";
    public static final String PATH_ACT_SCHEDULE          = "com.taltador.android.qis.schedule.SelectServiceActivity";
    public static final String PATH_ACT_MULTI_MENU        = "com.taltador.android.qis.MultiMenuActivity";
    public static final String PATH_ACT_MY_COUPON         = "com.taltador.android.qis.MyCouponMeActivity";
    public static final String PATH_ACT_COUPON_DETAIL     = "com.taltador.android.qis.CouponDetailsActivity";
    public static final String PATH_ACT_FAVORITE_ORDERS   = "com.taltador.android.qis.me.FavoriteOrdersActivity";
    public static final String PATH_ACT_FAVORITE_STORES   = "com.taltador.android.qis.me.FavoriteStoresActivity";
    public static final String PATH_ACT_CHANGE_PASSWORD   = "com.taltador.android.qis.me.ChangePasswordActivity";
    public static final String PATH_ACT_STYLIST_DETAIL    = "com.taltador.android.qis.schedule.StylistDetailActivity";
    public static final String PATH_ACT_HBC    			  = "com.taltador.android.qis.ui.HBCActivity";
    public static final String PATH_ACT_MY_HBC    		  = "com.taltador.android.qis.ui.MyHBCActivity";
    public static final String PATH_ACT_SMS_AUTH    	  = "com.taltador.android.qis.ui.SmsAuthActivity";
    public static final String PATH_ACT_SMS_AUTH_STORES   = "com.taltador.android.qis.ui.SmsAuthStoresActivity";
    
    /**
     * A service class name held as a string and kept in step with the class by hand, like the
     * activity paths above.
     */
    public static final String PATH_SERVICE_CLOCK_PUSH    = "com.taltador.android.qis.clockpush.ClockPushService";
    
	/**
	 * Login type values; they are strings, so compare them with equals.
	 */
	public static final String LOGIN_TYPE_LOCAL = "local";
	public static final String LOGIN_TYPE_FACEBOOK = "facebook";
 // Pay type used to order 
 	public static final String PAY_TYPE = "PAY_TYPE";
 	/**
 	 * Source types tell a regular menu order (1) from a catering order (2).
 	 */
 	public static final int SOURCE_TYPE_MENU = 1; 
 	public static final int SOURCE_TYPE_CATERING = 2; 
 	/**
 	 * 00 is an octal literal equal to 0, so pay-in-store is code 0; the codes 0, 11, 22 and 33 are
 	 * distinct, and any new code written with a leading zero would also be read as octal.
 	 */
 	public static final int PAID_TYPE_PAYINSTORE = 00; 
    public static final int PAID_TYPE_CREDIT_CARD = 11; 
    public static final int PAID_TYPE_GIFT = 22; 
    public static final int PAID_TYPE_PACKAGE = 33;
    
    public static final String REWARD_OPTIONS = "REWARD_OPTIONS";
    public static final String MAX_AUTHORZIE_STORE_NUM = "MAX_AUTHORZIE_STORE_NUM";
    public static final String ALLOW_FAMILY_MEMBER = "ALLOW_FAMILY_MEMBER";
    public static final String MAX_NUM_OF_FAMILY_MEMBER = "MAX_NUM_OF_FAMILY_MEMBER";
    /**
     * The key is mixed case, "STYLISTName", and must be matched exactly.
     */
    public static final String STYLIST_NAME="STYLISTName";
    /**
     * Reads SERVICE_KEY from ServerConfig.props on each call without caching it, so it only
     * returns a loaded value once ServerConfig.props has been filled.
     */
    public static String getServiceKey(){
    	    return ServerConfig.props.getProperty(SERVICE_KEY);
    }	
    
	/**
	 * Looks up this app's own package with flags 0, which asks for no extra package details, and
	 * copies its versionName into CURRENT_VERSION.
	 */
	public static void init(Context context){
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		try {
			// If this throws NameNotFoundException, the assignment below is skipped and the empty
			// catch leaves CURRENT_VERSION as it was, which is the default on a first call.
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		
			CURRENT_VERSION = pi.versionName;
		}catch (PackageManager.NameNotFoundException e) {
		}
	}
}
