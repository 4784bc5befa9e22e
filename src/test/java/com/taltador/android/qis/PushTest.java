package com.taltador.android.qis;

import static com.taltador.android.qis.AccountTest.className;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.push.MessageReceivingService;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.widget.BadgeView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Push messages: the splash starts the message service, which registers the phone; a coupon
 * or news message raises its count and the home badges, and opening its screen clears it.
 */
public class PushTest extends QisTest {

	/** Each test is a new install in a new process: no registration id either. */
	@Before
	@After
	public void newProcess() throws Exception {
		Field mac = ServerConfig.class.getDeclaredField("MAC_ADDRESS");
		mac.setAccessible(true);
		mac.set(null, "");
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the splash; the message service it starts is created, as the platform does. */
	static void splash() {
		StartTest.runSplash(launch(SplashActivity.class, null));
		Intent service;
		do {
			service = shadowOf(app()).getNextStartedService();
			assertNotNull("the splash starts the message service", service);
		} while (!MessageReceivingService.class.getName().equals(className(service)));
		Robolectric.buildService(MessageReceivingService.class, service).create().startCommand(0, 1);
		waitFor("the push registration", new Callable<Boolean>() {
			public Boolean call() {
				return ServerConfig.getMacAddress(app()).length() > 0;
			}
		});
	}

	/** A message as the push channel delivers it. */
	static void deliver(String type, String id, String msg) {
		Intent intent = new Intent(MessageReceivingService.ACTION_MESSAGE);
		intent.putExtra("msgType", type);
		intent.putExtra("id", id);
		intent.putExtra("msg", msg);
		Robolectric.buildService(MessageReceivingService.class, intent).create().startCommand(0, 2);
	}

	/** The text of the badge on the module's tile, scrolled into view, or null while it is hidden. */
	static String badge(DesktopActivity home, String module) {
		BadgeView badge = badgeIn(tile(home, module));
		assertNotNull("a badge on " + module, badge);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
	}

	static BadgeView badgeIn(View v) {
		if (v instanceof BadgeView)
			return (BadgeView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			BadgeView b = badgeIn(((ViewGroup) v).getChildAt(i));
			if (b != null)
				return b;
		}
		return null;
	}

	/** The tile of the module as the home grid shows it, scrolled into view. */
	static View tile(DesktopActivity home, String module) {
		GridView grid = (GridView) home.findViewById(R.id.gvDesktop);
		grid.setSelection(StartTest.indexOf(ServerConfig.HOME_MENU_NAME.split(","), module));
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < grid.getChildCount(); i++)
			if (module.equals(String.valueOf(grid.getChildAt(i).getContentDescription())))
				return grid.getChildAt(i);
		throw new AssertionError("no tile " + module);
	}

	static Notification notification() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(MessageReceivingService.NOTIFY_ID);
	}

	@Test
	public void messagesRaiseTheHomeBadgesAndTheirScreensClearThem() {
		Members.signUp();
		splash();
		DesktopActivity home = launch(DesktopActivity.class, null);
		assertNull(badge(home, "coupon"));

		deliver("coupon", "601", "New: $5 off any haircut");
		assertEquals("1", badge(home, "coupon"));
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		assertEquals(NotifyHelper.INTENT_TAG, sent.get(sent.size() - 1).getAction());
		assertEquals("coupon", sent.get(sent.size() - 1).getStringExtra("msgType"));
		Notification n = notification();
		assertEquals("New: $5 off any haircut", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(CouponDetailsActivity.class.getName(), className(open));
		assertEquals("601", open.getStringExtra("extra_coupon_id"));

		deliver("coupon", "602", "10% off color");
		assertEquals("2", badge(home, "coupon"));
		// the badges stay with their tiles when the grid scrolls
		assertEquals("2", badge(home, "more"));
		assertEquals("2", badge(home, "coupon"));
		// the coupon tile opens the coupons and clears their count
		tile(home, "coupon").performClick();
		assertEquals(MyCouponTabActivity.class.getName(), className(nextStarted(home)));
		assertNull(badge(home, "coupon"));

		deliver("news", "902", "Mission opens Sundays");
		assertEquals("1", badge(home, "news"));
		assertEquals("1", badge(home, "more"));
		// the notification opens that news item, which clears the news count
		open = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(qisNewsDetailAct.class.getName(), className(open));
		launch(qisNewsDetailAct.class, open);
		assertEquals(0, NotifyHelper.BULLETION_COUNT);
		assertNull(badge(home, "news"));
	}

	@Test
	public void otherMessagesAreIgnoredAndTheMoreTileAddsUpBoth() {
		splash();
		final DesktopActivity home = launch(DesktopActivity.class, null);
		deliver("coupon", "603", "Free shave");
		deliver("news", "901", "New stylist downtown");
		int broadcasts = shadowOf(app()).getBroadcastIntents().size();
		deliver("promo", "1", "Something else");
		assertEquals(1, NotifyHelper.COUPON_COUNT);
		assertEquals(1, NotifyHelper.BULLETION_COUNT);
		assertEquals(broadcasts, shadowOf(app()).getBroadcastIntents().size());
		assertEquals("New stylist downtown", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// a count raised elsewhere shows when the broadcast of its kind arrives, not before
		NotifyHelper.COUPON_COUNT = 5;
		NotifyHelper.sendNotify(app(), "promo");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", badge(home, "coupon"));
		NotifyHelper.sendNotify(app(), "coupon");
		waitFor("the coupon badge", new Callable<Boolean>() {
			public Boolean call() {
				return "5".equals(badge(home, "coupon"));
			}
		});
		// coupon and news are in the more menu too, so its badge counts both
		assertEquals("6", badge(home, "more"));
	}

	@Test
	public void splashFetchesTheCountsOfASignedInPhoneOnce() {
		// a guest's splash does not ask
		splash();
		splash();
		assertEquals(0, NotifyHelper.COUPON_COUNT);
		assertEquals(0, NotifyHelper.BULLETION_COUNT);

		Members.signUp();
		splash();
		waitFor("the counts", new Callable<Boolean>() {
			public Boolean call() {
				return NotifyHelper.COUPON_COUNT > 0;
			}
		});
		assertEquals(3, NotifyHelper.COUPON_COUNT);
		assertEquals(3, NotifyHelper.BULLETION_COUNT);
		DesktopActivity home = launch(DesktopActivity.class, null);
		assertEquals("3", badge(home, "news"));

		// the server tells each message once
		splash();
		waitFor("the counts", new Callable<Boolean>() {
			public Boolean call() {
				return NotifyHelper.COUPON_COUNT == 0 && NotifyHelper.BULLETION_COUNT == 0;
			}
		});
		assertNull(badge(home, "news"));
	}
}
