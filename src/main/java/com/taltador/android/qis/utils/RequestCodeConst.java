/*
 * Request codes for launched screens, numbered consecutively from 12001 to 12017.
 */
package com.taltador.android.qis.utils;

public class RequestCodeConst {
	/**
	 * This block stays clear of ResourceNavigator's 0x0140 to 0x0142 (320 to 322) and
	 * ChangeStoreConst's 4728, so a new code added after 12017 stays distinct from all of them.
	 */
	public static final int FB_SHARE = 12001;//Facebook分享
	public static final int TWITTER_SHARE = 12002;//Twitter分享
	public static final int EMAIL_SHARE = 12003;//邮件分享
	public static final int FEEDBACK = 12004;//反馈
	public static final int LOYALTY = 12005;//优会卡
	public static final int SURVEY = 12006;//调查
	public static final int COUPON = 12007;//优惠卷
	public static final int ORDER = 12008;//商家订单信息
	public static final int GAME = 12009;//游戏
	public static final int SIGN_IN = 12010;//SigninActivity页面登录请求
	public static final int SIGN_UP = 12011;//SigninActivity页面注册请求
	public static final int SHOPPING_CAR = 12012;//打开网页版Shopping Car请求
	public static final int MY_PROFILE = 12013;//MyProfile请求
	public static final int HOME_LEFT = 12014;//HomeActivity页面左侧动作
	public static final int REWARDS = 12015;//我的专属优惠(Rewards)
	public static final int SCHEDULE = 12016;//SCHEDULE
	public static final int SERVICE = 12017;
}
