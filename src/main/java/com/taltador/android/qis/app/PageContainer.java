package com.taltador.android.qis.app;

import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.widget.BadgeView;

/**
 * The badges of the home screen: coupon, news and more tiles and the order tab. NotifyHelper
 * fills in the message counts; the order count comes from the shopping cart.
 */
public class PageContainer {

	private static BadgeView couponBadge;
	private static BadgeView newsBadge;
	private static BadgeView moreBadge;
	private static BadgeView orderBadge;
	private static int orderBadgeCount;

	public static void setCouponBadge(BadgeView badge) {
		couponBadge = badge;
	}

	public static void setNewsBadge(BadgeView badge) {
		newsBadge = badge;
	}

	public static void setMoreBadge(BadgeView badge) {
		moreBadge = badge;
	}

	public static void setOrderBadge(BadgeView badge) {
		orderBadge = badge;
		showCount(orderBadge, orderBadgeCount);
	}

	public static void setOrderBadgeCount(int count) {
		orderBadgeCount = count;
		showCount(orderBadge, count);
	}

	/**
	 * Shows count on the badge, hides it for 0.
	 */
	public static void showCount(BadgeView badge, int count) {
		if (badge == null) {
			return;
		}
		if (count > 0) {
			badge.setText(String.valueOf(count));
			badge.show();
		} else {
			badge.hide();
		}
	}

	/**
	 * Puts the message counts on their badges.
	 */
	public static void refresh() {
		showCount(couponBadge, NotifyHelper.COUPON_COUNT);
		showCount(newsBadge, NotifyHelper.BULLETION_COUNT);
		showCount(moreBadge, NotifyHelper.getMoreCount());
	}
}
