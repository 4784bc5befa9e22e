/*
 * Static helpers that build an Intent for a target screen and hand it to App, which starts it
 * either plainly or for a result. Most intents come from the target activity's createIntent
 * factory. Three targets are instead looked up by class name at runtime, so a wrong name fails
 * only when the method runs and is caught there. Overloads without a request code pass 0.
 */
package com.taltador.android.qis.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.ui.AddFavoriteStoresActivity;
import com.taltador.android.qis.ui.ChooseAllStoresActivity;
import com.taltador.android.qis.ui.ChooseHomeStoresActivity;
import com.taltador.android.qis.ui.HBCActivity;
import com.taltador.android.qis.ui.ImagePagerActivity;
import com.taltador.android.qis.ui.MyHBCActivity;
import com.taltador.android.qis.ui.SmsAuthActivity;
import com.taltador.android.qis.ui.SmsAuthStoresActivity;
import com.taltador.android.qis.ui.qisDeliveryAddressAct;
import com.taltador.android.qis.ui.qisModifyDeliveryAddressAct;
import com.taltador.android.qis.vo.DeliveryAddressVO;
import com.taltador.android.qis.vo.UserVO;

import java.util.ArrayList;

public class ResourceNavigator {

	/**
	 * 0x0140 to 0x0142 are 320 to 322. REQUEST_ADD_STORE_CODE is shared by the favorite-store and
	 * SMS-auth-store screens, so a result carrying it does not say which of the two returned.
	 */
	public static final int REQUEST_ADD_STORE_CODE = 0x0140;
	public static final int REQUEST_SMS_AUTH_CODE = 0x0141;
	public static final int REQUEST_HBC_CODE = 0x0142;
	
	private static Activity currentActivity() {
		return App.getCurrentActivity();
	}

	public static void startActivity(Intent intent) {
		App.startActivity(intent);
	}

	
	/**
	 * The int is handed on as the requestCode of App.startActivityForResult.
	 */
	public static void startResutlActivity(Intent intent, int resultCode){
		App.startActivityForResult(intent, resultCode);
	}
	
	/**
	 * 跳转到创建收货地址页面
	 */
	public static void gotoNewDeliveryAddressAct(int requestCode) {
		ResourceNavigator.startResutlActivity(qisModifyDeliveryAddressAct.createIntent(), requestCode);
	}
	
	/**
	 * 跳转到创建收货地址页面
	 */
	public static void gotoNewDeliveryAddressAct() {
		// Same target as the overload above, launched with request code 0.
		gotoNewDeliveryAddressAct(0);
	}

	/**
	 * 跳转到指定收货地址修改页面
	 * 
	 * @param deliveryAddressVO
	 *            收货地址的VO对象
	 */
	public static void gotoModifyDeliveryAddressAct(DeliveryAddressVO deliveryAddressVO) {

		gotoModifyDeliveryAddressAct(deliveryAddressVO, 0);

	}

	/**
	 * 跳转到指定收货地址修改页面
	 * 
	 * @param deliveryAddressVO
	 *            收货地址的VO对象
	 * @param requestCode
	 */
	public static void gotoModifyDeliveryAddressAct(DeliveryAddressVO deliveryAddressVO, int requestCode) {

		ResourceNavigator.startResutlActivity(qisModifyDeliveryAddressAct.createIntent(deliveryAddressVO), requestCode);

	}

	/**
	 * 跳转到收货地址页面
	 * 
	 * @param deliveryAddressVO
	 *            配送页面选中的收货地址VO对象
	 */
	public static void gotoDeliveryAddressAct(DeliveryAddressVO deliveryAddressVO, int requestCode) {

		ResourceNavigator.startResutlActivity(qisDeliveryAddressAct.creaIntent(deliveryAddressVO), requestCode);

	}

	/**
	 * 跳转到添加常去商店页面
	 * 
	 */
	public static void gotoAddFavoriteStoresActivity(Context context, int comeFrom, int favAuthType, UserVO user) {
		// Always uses REQUEST_ADD_STORE_CODE, so callers handle the result under that code
		// whatever comeFrom is.
		ResourceNavigator.startResutlActivity(AddFavoriteStoresActivity.createIntent(context, comeFrom, favAuthType, user), REQUEST_ADD_STORE_CODE);
	}

	/**
	 * 跳转到短信认证商店页面
	 * 
	 */
	public static void gotoSmsAuthStoresActivity(Context context, boolean fromSms) {
		ResourceNavigator.startResutlActivity(SmsAuthStoresActivity.createIntent(context, fromSms), REQUEST_ADD_STORE_CODE);
	}

	/**
	 * 跳转到优惠券参与清单页面
	 */
	public static void gotoParticipatingStoresActivity(Activity act, String couponId) {
		try {
			// The class is resolved by name at runtime. Only ClassNotFoundException is caught, so
			// any other failure while starting propagates to the caller.
			Intent intent = new Intent(App.getCurrentActivity(), Class.forName("com.taltador.android.qis.CouponParticipatingStoresActivity"));
			// The key extra_coupon_id must match the key the target activity reads.
			intent.putExtra("extra_coupon_id", couponId);
			startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 跳转到手机号认证页面
	 * 
	 */
	public static void gotoSmsAuthActivity(UserVO user, int type) {
		ResourceNavigator.startResutlActivity(SmsAuthActivity.createIntent(user, type), REQUEST_SMS_AUTH_CODE);
	}

	/**
	 * 跳转到HBC页面
	 * 
	 */
	public static void gotoHBCActivity(UserVO user, int type) {
		// The result comes back under REQUEST_HBC_CODE (322).
		startResutlActivity(HBCActivity.createIntent(user, type), REQUEST_HBC_CODE);
	}
	
	/**
	 * 跳转到我的HBC页面
	 * 
	 */
	public static void gotoMyHBCActivity() {
		// Started without asking for a result.
		startActivity(MyHBCActivity.createIntent());
	}
	
	/**
	 * 跳转到选择所有常去商店的页面
	 * 
	 * @param fromType
	 *            订单还是服务跳转，修改判断条件
	 * @param tempChange
	 *            是否临时更改商店
	 * @param requestCode
	 *            页面返回后的requestCode
	 */
	public static void goToChooseAllStoreAct(int fromType, boolean tempChange, int requestCode) {
		// fromType and tempChange go to ChooseAllStoresActivity.createIntent, and the result
		// returns under the caller's requestCode.
		startResutlActivity(ChooseAllStoresActivity.createIntent(fromType, tempChange), requestCode);

	}

	/**
	 * 跳转到选择home商店的页面
	 * 
	 * @param fromType
	 *            订单还是服务跳转，修改判断条件
	 * @param requestCode
	 *            页面返回后的requestCode
	 */
	public static void goToChooseHomeStoreAct(int fromType, int requestCode) {
		startResutlActivity(ChooseHomeStoresActivity.createIntent(fromType), requestCode);

	}
	
	/**
	 * 跳转到选择服务页面
	 * 
	 */
	public static void gotoSelectServiceActivity(String storeId, String storeName, String storeAddress) {
		// Any exception, including a missing class, is caught, so a failed launch shows nothing
		// and only a stack trace is printed.
		try {
			Intent mIntent = new Intent(App.getCurrentActivity(),
					Class.forName("com.taltador.android.qis.schedule.SelectServiceActivity"));
			// The keys storeId, storeName and storeAddress are plain strings that the target must
			// read under the same names.
			mIntent.putExtra("storeId", storeId);
			mIntent.putExtra("storeName", storeName);
			mIntent.putExtra("storeAddress", storeAddress);
			startActivity(mIntent);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 跳转到服务
	 * 
	 */
	public static void gotoServiceActivity(String storeId) {
		// Same as above: if the class or the launch fails, nothing opens and only a stack trace is printed.
		try {
			Intent mIntent = new Intent(App.getCurrentActivity(),
					Class.forName("com.taltador.android.qis.ServiceActivity"));
			// storeId is the same extra key used by gotoSelectServiceActivity.
			mIntent.putExtra("storeId", storeId);
			startActivity(mIntent);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	

	public static void gotoImagePagerActivity(int position, ArrayList<String> urls2, ArrayList<String> descs){		
		// The position and both lists are passed to ImagePagerActivity.createIntent with no range
		// or size check here.
		startActivity(ImagePagerActivity.createIntent(position, urls2, descs));
	}
}
