/*
 * Loads app-wide settings at startup and keeps brand parameters that the server sends later. init
 * must run first: it fills the static props from the raw "config" resource, then copies values
 * from it into public static fields and into the "spBrands" preferences, and points HttpAssistant
 * at the client URL. Afterwards updateServicData and updatePayData overwrite those preference
 * entries with values that are Base64-decoded and then run through Des.decryptDES. The getters
 * read them back, with "" when a key is missing. spBrands is opened lazily by initBrandsParam,
 * which every method that uses it calls first.
 */
package com.taltador.android.qis.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.taltador.android.qis.R;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.BrandsVO;
import com.taltador.android.qis.vo.CustomerProfileVO;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.restful.HandlerUri;
import com.taltador.android.utils.restful.HttpAssistant;
import com.taltador.utils.Base64;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Configuration for Server and Google Analysis and Game and etc.
 */
public abstract class ServerConfig {
	
	// Properties Definition
	public static final String CONFIG = "config";
	/**
	 * Set from the properties by initHttpServerConfig, falling back to "" when the key is absent.
	 */
	public static String GA_TRACKING_ID;
	
	/**
	 * These four start empty and keep that value until init runs.
	 */
	public static String GAME_KEY = "";
	public static String GAME_SECRET = "";
	public static String GAME_BASE_URL = "";
	public static String PACKAGE_NAME = "";
	public static String CLIENT_DEFAULT_URL = "";
	
	public static String SHARE_APP_URL = "";
	
	/**
	 * These menu and tab names have no default, so they stay null when the properties lack the
	 * key.
	 */
	public static String HOME_MENU_NAME;
	public static String MORE_MENU_NAME;
	public static String Home_tab_left_page_name;
	public static String Home_tab_right_page_name;
	public static int STORE_TYPE;
	
	/**
	 * APP Setting
	 */
	public static int XMPP_DEFAULT_PORT = 5522;
	public static String HTTP_IMAGE_PATH = "http://203.0.113.10/images/";
	
	/**
	 * Each request path ends in "token=", so the caller must append a token value to it.
	 */
	public static String REQUEST_TERMS_OF_USE = "/brands/terms_of_use?token=";
	public static String REQUEST_PRIVACY_POLICY = "/brands/policy?token=";
	public static String REQUEST_TERMS_US_SMSAUTH = "/brands/terms_of_use?token=";
	public static String REQUEST_PRIVACY_POLICY_SMSAUTH = "/brands/policy?token=";
	
	public static String REQUEST_LOYALTY_HELP = "/loyalty/help?token=";
	public static String REQUEST_MY_APPT_HELP = "/orders/help?token=";
	
	/** phone info */
	public static String PHONE_INFO;
	
	/**
	 * Filled from the properties during init.
	 */
	public static String PUSH_PROJECT_NUMBER;
	/**
	 * Cache for getMacAddress; an empty value means the preferences are read again on the next
	 * call.
	 */
	private static String MAC_ADDRESS = "";
	public static String SYSTEM_BRANDID;

	/**
	 * Holds the values loaded from the raw "config" resource; it stays empty if loading fails, and
	 * the getProperty defaults then apply.
	 */
	public static Properties props;
	
	/**
	 * The three calendar content URIs are chosen once by the static block below, by SDK level.
	 */
	public static String CALENDAR_URL = "";
	public static String CALENDAR_EVENT_URL = "";
	public static String CALENDAR_REMINDER_URL = "";
	public static String INTRO_LOWEST_VERSION;

	static {
		// SDK 8 and above use the com.android.calendar authority, and older levels use the plain
		// calendar authority.
		if( Build.VERSION.SDK_INT >= 8 ){
			CALENDAR_URL = "content://com.android.calendar/calendars";
			CALENDAR_EVENT_URL = "content://com.android.calendar/events";
			CALENDAR_REMINDER_URL = "content://com.android.calendar/reminders";
		} else {
			CALENDAR_URL = "content://calendar/calendars";
			CALENDAR_EVENT_URL = "content://calendar/events";
			CALENDAR_REMINDER_URL = "content://calendar/reminders";
		}
	}
	
	/**
	 * Opened by getMacAddress, not by init.
	 */
	public static SharedPreferences regValues;
	/**
	 * Brand parameters are stored as strings under fixed keys such as "API_URL" and "LINKURL1";
	 * this field is null until initBrandsParam runs.
	 */
	public static SharedPreferences spBrands;
	
	public static void init(Context context){
		
		// Properties must load first, because initHttpServerConfig reads from props.
		loadProperties(context);
		loadInit(context);
		initHttpServerConfig(context);
		
		// Builds a hidden folder name on external storage from the package name, e.g. package
		// "a.b" gives "<external>/.a.b.holes/" with a trailing separator.
		CacheHouse.HOLE_IMAGE_PATH = Environment.getExternalStorageDirectory()
				+ File.separator + "." + context.getPackageName()
				+ ".holes" + File.separator;
		
		/** phone info */
		PHONE_INFO = getPhoneInfo(context);
		
		/** developer **/
		Logger.DEBUG_ENABLED = true;
		HttpAssistant.DEBUG_ENABLED = true;
		QISApplication.DEVELOPER_MODE = true;
		
		PACKAGE_NAME = context.getPackageName();
	}
	
	private static void loadInit(Context context) {
		Constants.init(context);
	}

	/**
	 * Joins the model and Android release with ", ", then appends the device id from
	 * TelephonyManager straight after, with no separator.
	 */
	private static String getPhoneInfo(Context context) {
		StringBuffer sb = new StringBuffer(android.os.Build.MODEL);
		sb.append(", ").append(android.os.Build.VERSION.RELEASE);
		TelephonyManager mTm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		sb.append(mTm.getDeviceId());
		return sb.toString();
	}
	
	/**
	 * The resource is looked up by the name "config" in res/raw. If it is missing, getIdentifier
	 * gives 0 and openRawResource throws. The exception is caught and logged, so props stays empty
	 * instead of init failing.
	 */
	private static void loadProperties(Context context) {
		props = new Properties();
		 try {
			 int id = context.getResources().getIdentifier(CONFIG, "raw", context.getPackageName());
			 InputStream in = context.getResources().openRawResource(id);
			 // The inner finally closes the stream even when load throws; the outer catch then
			 // logs it.
			 try {
				 props.load(in);
			 } finally {
				 in.close();
			 }
		 } catch (Exception e) {
			 Logger.e(ServerConfig.class.getName(), "Could not find the properties file.", e);
		 }
	}
	
	
	
	/**
	 * Values read from the properties go two ways: some into static fields, and the API, Facebook,
	 * logo and Twitter keys into spBrands. All of those keys are written together by the single
	 * commit.
	 */
	private static void initHttpServerConfig(Context context){
		
		initBrandsParam(context);
		SharedPreferences.Editor edit = spBrands.edit();
		edit.putString("API_LOGIN_NAME", props.getProperty("API_LOGIN_NAME", ""));
		edit.putString("API_KEY", props.getProperty("API_KEY", ""));
		edit.putString("API_URL", props.getProperty("API_URL", ""));
		PUSH_PROJECT_NUMBER = props.getProperty("PUSH_PROJECT_NUMBER", "");
		GA_TRACKING_ID = props.getProperty("GA_TRACKING_ID", "");
		
		GAME_KEY = props.getProperty("GAME_KEY", "");
		GAME_SECRET = props.getProperty("GAME_SECRET", "");
		GAME_BASE_URL = props.getProperty("GAME_BASE_URL", "");
		
		CLIENT_DEFAULT_URL = props.getProperty("CLIENT_DEFAULT_URL", "");
		// The same URL is stored in CLIENT_DEFAULT_URL and set as the HTTP server URL, so both
		// always match after init.
		HttpAssistant.setServerURL(CLIENT_DEFAULT_URL);
		
		edit.putString("FACEBOOK_APP_ID", props.getProperty("FACEBOOK_APP_ID", ""));
		edit.putString("SHARE_APP_LOGO", props.getProperty("SHARE_APP_LOGO", ""));
		edit.putString("TWITTER_CONSUMER_KEY", props.getProperty("TWITTER_CONSUMER_KEY", ""));
		edit.putString("TWITTER_CONSUMER_SECRET", props.getProperty("TWITTER_CONSUMER_SECRET", ""));
		edit.commit();
		
		SHARE_APP_URL = props.getProperty("SHARE_APP_URL", "");
		INTRO_LOWEST_VERSION = props.getProperty("INTRO_LOWEST_VERSION", "");
		
		HOME_MENU_NAME = props.getProperty("HOME_MENU_NAME");
		MORE_MENU_NAME = props.getProperty("MORE_MENU_NAME");
		Home_tab_left_page_name = props.getProperty("Home_tab_left_page_name");
		Home_tab_right_page_name = props.getProperty("Home_tab_right_page_name");
		SYSTEM_BRANDID = props.getProperty("SYSTEM_BRANDID");
		// STORE_TYPE must be present and numeric: parseInt throws on null or on text, which ends
		// init here before the URI handlers are set.
		STORE_TYPE = Integer.parseInt(props.getProperty("STORE_TYPE"));
		
		// The handler runs per request, adding a "token" variable. It uses the game token while
		// App.isInGame() is true and the normal access token otherwise. It returns the URI
		// unchanged.
		HttpAssistant.setHandlerUri(new HandlerUri() {
			
			@Override
			public String handler(String uri, Map<String, Object> variables) {
				
				if(App.isInGame()){
					variables.put("token", AccessToken.getGameToken());
				} else {
					variables.put("token", AccessToken.getToken());
				}
				return uri;
			}
		});
		
		// The second handler adds nothing and passes the URI through as is.
		HttpAssistant.setHandlerUri2(new HandlerUri() {
			
			@Override
			public String handler(String uri, Map<String, Object> variables) {
				return uri;
			}
		});
	}
	
	/**
	 * Returns "" if the package manager cannot find this app's own package.
	 */
	public static String getVersionName(Context context){
		String version = "";
		String packageName = context.getPackageName();
		try {
		    PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		    version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    Log.e("ServerConfig", "Get version failed", e);
		}
		return version;
	}
	
	/**
	 * Each value from the server is run through getCode before it is stored. A value that is empty
	 * or fails to decode is stored as "", which overwrites any earlier entry under that key.
	 */
	public static void updateServicData(Context context, BrandsVO info){
		initBrandsParam(context);
		SharedPreferences.Editor edit = spBrands.edit();
		
		edit.putString("API_LOGIN_NAME", getCode(info.getAuthorizeLoginId()));
		edit.putString("API_KEY", getCode(info.getAuthorizeKey()));
		edit.putString("API_URL", getCode(info.getAuthorizeUrl()));
		edit.putString("FACEBOOK_APP_ID", getCode(info.getShareFacebookKey()));
		edit.putString("SHARE_APP_LOGO", getCode(info.getShareLogoUrl()));
		edit.putString("TWITTER_CONSUMER_KEY", getCode(info.getShareTwitterKey()));
		edit.putString("TWITTER_CONSUMER_SECRET", getCode(info.getShareTwitterSecret()));
		
		edit.putString("SHARE_FACEBOOK_URL", getCode(info.getShareFacebookUrl()));
		edit.putString("SHARE_FACEBOOK_INFO", getCode(info.getShareFacebookInfo()));
		edit.putString("SHARE_TWITTER_URL", getCode(info.getShareTwitterUrl()));
		edit.putString("SHARE_TWITTER_INFO", getCode(info.getShareTwitterInfo()));
		edit.putString("SHARE_EMAIL_TITLE", getCode(info.getShareEmailTitle()));
		edit.putString("SHARE_EMAIL_INFO", getCode(info.getShareEmailInfo()));
		
		edit.putString("IS_SUPPORT_CATERING", getCode(info.getIsSupportCatering()));
		edit.putString("IS_SUPPORT_PROMOTION_CODE", getCode(info.getIsSupportCode()));
		edit.putString("IS_SUPPORT_ORDER_SERVICE", getCode(info.getIsSupportOrderService()));
		edit.putString("IS_SUPPORT_ORDER_DEAL", getCode(info.getIsSupportOrderDeal()));
		edit.putString("IS_SUPPORT_GIFT_CARD", getCode(info.getIsSupportGiftCard()));
		
		edit.putString("LOYALTYTIP", getCode(info.getLoyaltyTip()));
		edit.putString("ORDER_FLOW", getCode(info.getOrderFlow()));
		edit.putString("SHOW_TIP", getCode(info.getShowTip()));
		edit.putString("ARRIVED_WITH_POINT", getCode(info.getArrivedWithPoint()));
		edit.putString("REWARD_OPTIONS", getCode(info.getRewardOptions()));
		
		edit.putString("MAX_AUTHORZIE_STORE_NUM", getCode(info.getMaxAuthorzieStoreNum()));
		edit.putString("MSG_RETAS", getCode(info.getMsgRates()));
		edit.putString("loyaltyName", getCode(info.getLoyaltyName()));
		String stylistName = getCode(info.getStylistName());
		// When the decoded stylist name is empty, the literal "Stylist" is stored so readers
		// always get a name.
		if(StringUtil.isEmpty(stylistName)){
			stylistName = "Stylist";
		}
		edit.putString("STYLISTName", stylistName);
		edit.putString("PAYMENT_OPTION", getCode(info.getPaymentOption()));
		edit.putString("ALLOW_FAMILY_MEMBER", getCode(info.getAllowFamilyMember()));
		edit.putString("MAX_NUM_OF_FAMILY_MEMBER", getCode(info.getMaxNumOfFamilyMember()));
		edit.putString("GUIDING_TEXT_OF_HBC", getCode(info.getGuidingTextOfHBC()));
		edit.putString("HELP_TEXT_OF_HBC", getCode(info.getHelpTextOfHBC()));
		edit.putString("PAY_TYPE", getCode(info.getPayType()));
		edit.putString("LINKNAME1", getCode(info.getLinkName1()));
		edit.putString("LINKNAME2", getCode(info.getLinkName2()));
		edit.putString("LINKNAME3", getCode(info.getLinkName3()));
		edit.putString("LINKNAME4", getCode(info.getLinkName4()));
		edit.putString("LINKNAME5", getCode(info.getLinkName5()));
		edit.putString("LINKNAME6", getCode(info.getLinkName6()));
		
		edit.putString("LINKURL1", getCode(info.getLinkUrl1()));
		edit.putString("LINKURL2", getCode(info.getLinkUrl2()));
		edit.putString("LINKURL3", getCode(info.getLinkUrl3()));
		edit.putString("LINKURL4", getCode(info.getLinkUrl4()));
		edit.putString("LINKURL5", getCode(info.getLinkUrl5()));
		edit.putString("LINKURL6", getCode(info.getLinkUrl6()));
		edit.commit();
	}
	
	/**
	 * Only the three API keys are replaced; all other brand parameters keep their stored values.
	 */
	public static void updatePayData(Context context, CustomerProfileVO info){
		initBrandsParam(context);
		SharedPreferences.Editor edit = spBrands.edit();
		
		edit.putString("API_LOGIN_NAME", getCode(info.getAuthorizeLoginId()));
		edit.putString("API_KEY", getCode(info.getAuthorizeKey()));
		edit.putString("API_URL", getCode(info.getAuthorizeUrl()));
		edit.commit();
	}
	
	/**
	 * An empty input returns "" at once. Otherwise the input is Base64-decoded, read as UTF-8,
	 * then passed to Des.decryptDES with the key from Constants.getServiceKey(). Any exception is
	 * printed and turned into "", so callers never get null from this method.
	 */
	private static String getCode(String code){
		if(StringUtil.isEmpty(code)){
			return "";
		}
		String tempValue = "";
		try {
			tempValue = new String(Base64.decode(code), "utf-8");
			tempValue = Des.decryptDES(tempValue, Constants.getServiceKey());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return tempValue;
	}
	
	/**
	 * Returns the cached value when one is set. Otherwise it reads the value stored under
	 * R.string.registration_id in the registration preferences, and an empty result is cached and
	 * read again next time.
	 */
	public static String getMacAddress(Context context){
		if(!StringUtil.isEmpty(MAC_ADDRESS)){
			return MAC_ADDRESS;
		}
		String regPreferences = context.getString(R.string.reg_preferences);
		regValues = context.getSharedPreferences(regPreferences, Context.MODE_PRIVATE);
		// Above SDK 9 the preferences are opened again in multi-process mode, replacing the
		// private-mode handle opened just before.
		if(Build.VERSION.SDK_INT > 9){
			regValues = context.getSharedPreferences(regPreferences, Context.MODE_MULTI_PROCESS);
		}
		MAC_ADDRESS = regValues.getString(context.getString(R.string.registration_id), "");
		return MAC_ADDRESS;
	}
	
	/**
	 * Opens the preferences only once: later calls find spBrands set and do nothing, so the mode
	 * picked on the first call stays.
	 */
	public static void initBrandsParam(Context context){
		if(spBrands == null){
			spBrands = context.getSharedPreferences("spBrands", Context.MODE_PRIVATE);
			if(Build.VERSION.SDK_INT > 9){
				spBrands = context.getSharedPreferences("spBrands", Context.MODE_MULTI_PROCESS);
			}
		}
	}
	
	/**
	 * Returns "" for any key that has never been stored.
	 */
	public static String getBrandsParamValue(Context context, String key){
		initBrandsParam(context);
		return spBrands.getString(key, "");
	}
	
	/**
	 * "linkN" and "linkN_blank" both map to the stored LINKNAMEN, e.g. "link3_blank" reads
	 * "LINKNAME3". A null or unknown tag returns the literal "linkName".
	 */
	public static String getLinkName(Context context, String tag){
		String linkName = "linkName";
		if("link1".equals(tag) || "link1_blank".equals(tag)){
			linkName = getBrandsParamValue(context, "LINKNAME1");
		} else if("link2".equals(tag) || "link2_blank".equals(tag)){
			linkName = getBrandsParamValue(context, "LINKNAME2");
		} else if("link3".equals(tag) || "link3_blank".equals(tag)){
			linkName = getBrandsParamValue(context, "LINKNAME3");
		} else if("link4".equals(tag) || "link4_blank".equals(tag)){
			linkName = getBrandsParamValue(context, "LINKNAME4");
		} else if("link5".equals(tag) || "link5_blank".equals(tag)){
			linkName = getBrandsParamValue(context, "LINKNAME5");
		} else if("link6".equals(tag) || "link6_blank".equals(tag)){
			linkName = getBrandsParamValue(context, "LINKNAME6");
		}
		return linkName;
	}
	
	/**
	 * Same tag mapping as getLinkName, but it reads the LINKURLN keys; an unknown tag returns the
	 * literal "linkUrl".
	 */
	public static String getLinkUrl(Context context, String tag){
		String linkName = "linkUrl";
		if("link1".equals(tag) || "link1_blank".equals(tag)){
			linkName = getBrandsParamValue(context, "LINKURL1");
		} else if("link2".equals(tag) || "link2_blank".equals(tag)){
			linkName = getBrandsParamValue(context, "LINKURL2");
		} else if("link3".equals(tag) || "link3_blank".equals(tag)){
			linkName = getBrandsParamValue(context, "LINKURL3");
		} else if("link4".equals(tag) || "link4_blank".equals(tag)){
			linkName = getBrandsParamValue(context, "LINKURL4");
		} else if("link5".equals(tag) || "link5_blank".equals(tag)){
			linkName = getBrandsParamValue(context, "LINKURL5");
		} else if("link6".equals(tag) || "link6_blank".equals(tag)){
			linkName = getBrandsParamValue(context, "LINKURL6");
		}
		return linkName;
	}
}
