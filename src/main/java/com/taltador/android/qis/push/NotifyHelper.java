package com.taltador.android.qis.push;

import android.content.Context;
import android.content.Intent;

import com.taltador.android.qis.app.PageContainer;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.service.PushService;
import com.taltador.android.qis.vo.MsgCountVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

/**
 * Counts of unread coupon and news messages and their badges. A new message is announced with
 * the broadcast INTENT_TAG, extra "msgType" = TYPE_COUPON or TYPE_NEWS; screens that show
 * badges listen for it and call refreshNotify.
 */
public class NotifyHelper {

	public static final String INTENT_TAG = "com.taltador.android.qis.push.NOTIFY";
	public static final String EXTRA_MSG_TYPE = "msgType";
	public static final String TYPE_COUPON = "coupon";
	public static final String TYPE_NEWS = "news";

	public static int BULLETION_COUNT = 0;
	public static int COUPON_COUNT = 0;

	private static boolean moreHasCoupon = false;
	private static boolean moreHasNews = false;

	/**
	 * Puts the current counts on the badges. Runs on the main thread.
	 */
	public static void refreshNotify() {
		PageContainer.refresh();
	}

	/**
	 * Tells the screens that a message of this type came in.
	 */
	public static void sendNotify(Context context, String msgType) {
		Intent intent = new Intent(INTENT_TAG);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_MSG_TYPE, msgType);
		context.sendBroadcast(intent);
	}

	public static void clearCouponCount(Context context) {
		COUPON_COUNT = 0;
		refreshNotify();
	}

	public static void clearNewsCount(Context context) {
		BULLETION_COUNT = 0;
		refreshNotify();
	}

	/**
	 * Which counts the "more" tile adds up: coupon and news are in the more menu rather than on
	 * the home screen.
	 */
	public static void setMoreHasCouponOrNews(boolean hasCoupon, boolean hasNews) {
		moreHasCoupon = hasCoupon;
		moreHasNews = hasNews;
	}

	public static int getMoreCount() {
		return (moreHasCoupon ? COUPON_COUNT : 0) + (moreHasNews ? BULLETION_COUNT : 0);
	}

	/**
	 * Fetches the counts of a user who has just signed in or up.
	 */
	public static void initMsgCount(Context context) {
		String regId = ServerConfig.getMacAddress(context);
		PushService pushService = RESTfulClient.getInstance().getClientProxy(PushService.class);
		pushService.getMsgCount(regId, new AsyncCallback() {
			@Override
			public void success(Object result, Object id) {
				MsgCountVO vo = MsgCountVO.parseAll(result);
				if (vo.isSuccess()) {
					BULLETION_COUNT = vo.getNewsNum();
					COUPON_COUNT = vo.getCouponNum();
					refreshNotify();
				}
			}

			@Override
			public void error(Exception e, Object id) {
			}
		});
	}

	public static void clearWhenLogoOut() {
		COUPON_COUNT = 0;
		BULLETION_COUNT = 0;
		refreshNotify();
	}
}
