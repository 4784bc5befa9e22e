/*
 * Drives the coupon screens under Robolectric, with coupon and member data changed and read
 * through CouponState and StubState. Tests open a screen and, where a list depends on location,
 * feed it a GPS fix with phoneAt. They poll with waitRows or waitFor and hand for-result intents
 * and their results between activities by hand. The caller is paused around sign-in and resumed
 * afterwards, as the platform would do. The helpers at the end save coupons through the app's own
 * CouponService, press dialog confirm buttons and pick started intents out of the application's
 * queue.
 */
package com.taltador.android.qis;

import static com.taltador.android.qis.AccountTest.className;
import static com.taltador.android.qis.AccountTest.waitFinish;
import static com.taltador.android.qis.AccountTest.waitStartedForResult;
import static com.taltador.android.qis.AccountTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.push.MessageReceivingService;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.service.CouponService;
import com.taltador.android.qis.ui.SignInActivity;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.stub.CouponState;
import com.taltador.stub.StubState;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Coupons: browsing, saved coupons, detail and save for later, redeeming at a store and the
 * stores of a coupon.
 */
public class CouponTest extends QisTest {

	@Test
	public void browseCouponsFromHome() {
		// The "coupon" tile opens MyCouponTabActivity, whose current tab hosts CouponActivity. Its
		// rows appear only once a location fix arrives.
		DesktopActivity home = launch(DesktopActivity.class, null);
		tapTile(home, "coupon");
		Intent intent = nextStarted(home);
		assertEquals(MyCouponTabActivity.class.getName(), className(intent));
		MyCouponTabActivity tabs = launch(MyCouponTabActivity.class, intent);
		Activity list = tabs.getLocalActivityManager().getCurrentActivity();
		assertTrue(String.valueOf(list), list instanceof CouponActivity);
		phoneAt(37.7749, -122.4194);
		waitRows(list, R.id.lvCoupon, 3);
		View first = row(list, R.id.lvCoupon, 0);
		assertEquals("$5 Off Any Haircut", name(first));
		first.performClick();
		Intent detail = nextStarted(tabs);
		assertEquals(CouponDetailsActivity.class.getName(), className(detail));
		// The detail is told which coupon to show and that it was not opened from the saved list.
		assertEquals("601", detail.getStringExtra("extra_coupon_id"));
		assertFalse(detail.getBooleanExtra("extra_is_my_coupon", true));
	}

	@Test
	public void couponListComesInPages() {
		// Thirteen extra coupons on top of the three seeded make 16. The first load shows 15,
		// pulling adds the 16th, and a further pull reports nothing more.
		List<String> added = CouponState.addCoupons(13);
		try {
			MyCouponTabActivity tabs = launch(MyCouponTabActivity.class, null);
			Activity list = tabs.getLocalActivityManager().getCurrentActivity();
			phoneAt(37.7749, -122.4194);
			waitRows(list, R.id.lvCoupon, 15);
			PullToRefreshListView lv = (PullToRefreshListView) list.findViewById(R.id.lvCoupon);
			// pullToRefresh(false) returns whether another page was requested: true here, false
			// once all 16 are shown.
			assertTrue(lv.pullToRefresh(false));
			waitRows(list, R.id.lvCoupon, 16);
			assertEquals("Extra Coupon 13", name(row(list, R.id.lvCoupon, 15)));
			assertFalse(lv.pullToRefresh(false));
		} finally {
			// Removing the added coupons in finally keeps the list at three seeded coupons for the
			// other tests, even when an assertion fails.
			CouponState.removeCoupons(added);
		}
	}

	@Test
	public void savedCouponsAfterSignIn() {
		// The two coupons are saved while signed in. After signing out, the saved tab has to ask
		// for sign-in again.
		String email = Members.signUp();
		save("601");
		save("602");
		Members.signOut();
		MyCouponTabActivity tabs = launch(MyCouponTabActivity.class, null);
		tabs.findViewById(R.id.rbTabRight).performClick();
		IntentForResult gate = waitStartedForResult(tabs);
		assertEquals(SignInActivity.class.getName(), className(gate.intent));

		SignInActivity signIn = launch(SignInActivity.class, gate.intent);
		type(signIn, R.id.etEmail, email);
		// A wrong password leaves the sign-in screen open with a toast, and the right one then
		// finishes it.
		type(signIn, R.id.etPassword, "wrong-one");
		signIn.findViewById(R.id.btnSignIn).performClick();
		waitToast("Incorrect email or password.");
		assertFalse(signIn.isFinishing());
		type(signIn, R.id.etPassword, Members.PASSWORD);
		signIn.findViewById(R.id.btnSignIn).performClick();
		waitFinish(signIn);
		// Once the sign-in result code is handed back, the tab host shows MyCouponActivity in
		// place of the sign-in gate.
		shadowOf((Activity) tabs).receiveResult(gate.intent, shadowOf(signIn).getResultCode(), null);

		Activity mine = tabs.getLocalActivityManager().getCurrentActivity();
		assertTrue(String.valueOf(mine), mine instanceof MyCouponActivity);
		waitRows(mine, R.id.lvMyCoupon, 2);
		View newest = row(mine, R.id.lvMyCoupon, 0);
		assertEquals("10% Off Color", name(newest));
		newest.performClick();
		Intent detail = nextStarted(tabs);
		assertTrue(detail.getBooleanExtra("extra_is_my_coupon", false));
		assertFalse("602".equals(detail.getStringExtra("extra_coupon_id")));
	}

	@Test
	public void savedCouponsFromProfile() {
		AccountTest.settledMember(false);
		save("603");
		Activity profile = AccountTest.openProfile();
		// Finds the profile's menu row labelled "My Coupons".
		View entry = AccountTest.menuRow(profile, "My Coupons");
		assertNotNull(entry);
		entry.performClick();
		Intent intent = nextStarted(profile);
		assertEquals(MyCouponMeActivity.class.getName(), className(intent));
		MyCouponMeActivity mine = launch(MyCouponMeActivity.class, intent);
		waitRows(mine, R.id.lvMyCoupon, 1);
		assertEquals("Free Shave With Cut", name(row(mine, R.id.lvMyCoupon, 0)));
	}

	@Test
	public void detailAndSaveForLater() {
		// The member is registered but not signed in, so saving for later first goes through
		// sign-in.
		String email = Members.registered();
		ActivityController<CouponDetailsActivity> c = detail("602", "coupon");
		final CouponDetailsActivity detail = c.get();
		waitFor("the coupon", textIs(detail, R.id.tvCouponTitle, "10% Off Color"));
		assertEquals("10% OFF", text(detail, R.id.tvDiscount));
		assertEquals("Ten percent off color services.", text(detail, R.id.tvContent));
		// The fine-print tab swaps the text in tvContent.
		detail.findViewById(R.id.rbFinePrint).performClick();
		assertEquals("Downtown only.", text(detail, R.id.tvContent));

		detail.findViewById(R.id.btnUseLater).performClick();
		// The save completes after sign-in without another tap, leaving exactly one saved record.
		signIn(c, email);
		waitToast("The coupon was saved to My Coupons.");
		assertEquals(1, StubState.savedCoupons(email, "602"));
		// Saving the same coupon again is refused with a toast, and the count stays at 1.
		detail.findViewById(R.id.btnUseLater).performClick();
		waitToast("You already saved this coupon.");
		assertEquals(1, StubState.savedCoupons(email, "602"));
	}

	@Test
	public void couponFromNotification() {
		App.setStartApp(false);
		Intent message = new Intent(MessageReceivingService.ACTION_MESSAGE).putExtra(NotifyHelper.EXTRA_MSG_TYPE, NotifyHelper.TYPE_COUPON)
				.putExtra(MessageReceivingService.EXTRA_ID, "602").putExtra(MessageReceivingService.EXTRA_MSG, "A new coupon for you");
		// Feeding the service a coupon message posts a notification under NOTIFY_ID and raises
		// COUPON_COUNT.
		Robolectric.buildService(MessageReceivingService.class, message).create().startCommand(0, 1);
		assertTrue(NotifyHelper.COUPON_COUNT > 0);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Opens the intent saved inside the notification's PendingIntent, as tapping it would.
		Intent open = shadowOf(shadowOf(nm).getNotification(MessageReceivingService.NOTIFY_ID).contentIntent).getSavedIntent();

		CouponDetailsActivity detail = launch(CouponDetailsActivity.class, open);
		waitFor("the coupon", textIs(detail, R.id.tvCouponTitle, "10% Off Color"));
		// Opening the detail clears the coupon count.
		assertEquals(0, NotifyHelper.COUPON_COUNT);
		// Going back from a detail reached this way finishes it and starts the home screen.
		detail.findViewById(R.id.btnLeft).performClick();
		assertTrue(detail.isFinishing());
		waitStarted(DesktopActivity.class);
	}

	@Test
	public void signInLeftForSavingDoesNotSaveOnRedeem() {
		// The sign-in started by save-for-later is cancelled. A later sign-in for redeeming must
		// then not save the coupon.
		ActivityController<CouponDetailsActivity> c = detail("601", "coupon");
		CouponDetailsActivity detail = c.get();
		waitFor("the coupon", textIs(detail, R.id.tvCouponTitle, "$5 Off Any Haircut"));
		detail.findViewById(R.id.btnUseLater).performClick();
		IntentForResult gate = waitStartedForResult(detail);
		// The pause before receiveResult and the resume after it follow the order the platform
		// uses when it delivers a result.
		c.pause();
		shadowOf(detail).receiveResult(gate.intent, Activity.RESULT_CANCELED, null);
		c.resume();

		String email = Members.registered();
		detail.findViewById(R.id.btnRedeem).performClick();
		signIn(c, email);
		// After sign-in, the redeem confirmation dialog appears, identified by its
		// coupon_redeem_confirm text.
		waitFor("the redeem question", new Callable<Boolean>() {
			public Boolean call() {
				View question = ShadowDialog.getLatestDialog().findViewById(R.id.content_text);
				return question != null && getString(R.string.coupon_redeem_confirm).equals(((TextView) question).getText().toString());
			}
		});
		assertEquals(0, StubState.savedCoupons(email, "601"));
	}

	@Test
	public void redeemAtChosenStore() {
		// Redeeming asks for confirmation and then opens the store picker for result with
		// REQUEST_CODE_SELECT_STORE.
		Members.signUp();
		CouponDetailsActivity detail = detail("601", "coupon").get();
		waitFor("the coupon", textIs(detail, R.id.tvCouponTitle, "$5 Off Any Haircut"));
		detail.findViewById(R.id.btnRedeem).performClick();
		confirm();
		IntentForResult pick = waitStartedForResult(detail);
		assertEquals(CouponDetailsActivity.REQUEST_CODE_SELECT_STORE, pick.requestCode);
		assertEquals(CouponStoresActivity.class.getName(), className(pick.intent));

		CouponStoresActivity stores = launch(CouponStoresActivity.class, pick.intent);
		phoneAt(37.7749, -122.4194);
		waitRows(stores, R.id.lvStores, 3);
		// Searching "Oakland" narrows the three stores to one.
		type(stores, R.id.etSearch, "Oakland");
		stores.findViewById(R.id.btnSearch).performClick();
		waitRows(stores, R.id.lvStores, 1);
		row(stores, R.id.lvStores, 0).performClick();
		// Confirming the store starts RedemptionActivity and finishes both the picker and the
		// detail.
		confirm();
		Intent shown = waitStarted(RedemptionActivity.class);
		assertTrue(stores.isFinishing());
		assertTrue(detail.isFinishing());

		RedemptionActivity redemption = launch(RedemptionActivity.class, shown);
		assertEquals("$5 Off Any Haircut", text(redemption, R.id.tvCouponName));
		// The redemption code starts with "R".
		assertTrue(text(redemption, R.id.tvRedemptionCode).startsWith("R"));
		assertEquals("Demo Salon Oakland", text(redemption, R.id.tvRedeemedAt));

		// A second redeem of the same coupon is refused with a toast, and the detail stays open.
		CouponDetailsActivity again = detail("601", "coupon").get();
		waitFor("the coupon", textIs(again, R.id.tvCouponTitle, "$5 Off Any Haircut"));
		again.findViewById(R.id.btnRedeem).performClick();
		confirm();
		waitToast("You already redeemed this coupon.");
		assertFalse(again.isFinishing());
	}

	@Test
	public void redeemSavedCoupon() {
		// A saved coupon's detail hides save-for-later. Its store picker gets extra_is_fav and
		// lists one store.
		Members.signUp();
		save("603");
		MyCouponMeActivity mine = launch(MyCouponMeActivity.class, null);
		waitRows(mine, R.id.lvMyCoupon, 1);
		row(mine, R.id.lvMyCoupon, 0).performClick();
		Intent open = nextStarted(mine);
		final CouponDetailsActivity detail = launch(CouponDetailsActivity.class, open);
		waitFor("the coupon", textIs(detail, R.id.tvCouponTitle, "Free Shave With Cut"));
		assertEquals(View.GONE, detail.findViewById(R.id.btnUseLater).getVisibility());
		detail.findViewById(R.id.btnRedeem).performClick();
		confirm();
		IntentForResult pick = waitStartedForResult(detail);
		assertTrue(pick.intent.getBooleanExtra("extra_is_fav", false));

		CouponStoresActivity stores = launch(CouponStoresActivity.class, pick.intent);
		phoneAt(37.7749, -122.4194);
		waitRows(stores, R.id.lvStores, 1);
		row(stores, R.id.lvStores, 0).performClick();
		confirm();
		RedemptionActivity redemption = launch(RedemptionActivity.class, waitStarted(RedemptionActivity.class));
		assertEquals("Demo Salon Downtown", text(redemption, R.id.tvRedeemedAt));
		// The redemption screen is still open after 4 minutes and finished after one more, so it
		// closes after 4 minutes and by 5.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertFalse(redemption.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(redemption.isFinishing());

		// Once redeemed, the coupon is gone from the saved list, which shows the empty text.
		MyCouponMeActivity after = launch(MyCouponMeActivity.class, null);
		waitFor("no saved coupon", textIs(after, R.id.tvEmpty, "You have no saved coupons."));
		assertEquals(0, rows(after, R.id.lvMyCoupon));
	}

	@Test
	public void participatingStoresOfCoupon() {
		// The store link is visible on the detail and opens the coupon's participating stores.
		CouponDetailsActivity detail = detail("601", "coupon").get();
		waitFor("the coupon", textIs(detail, R.id.tvCouponTitle, "$5 Off Any Haircut"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.linCouponDetailToStore).getVisibility());
		detail.findViewById(R.id.linCouponDetailToStore).performClick();
		Intent intent = nextStarted(detail);
		assertEquals(CouponParticipatingStoresActivity.class.getName(), className(intent));
		CouponParticipatingStoresActivity stores = launch(CouponParticipatingStoresActivity.class, intent);
		phoneAt(37.7749, -122.4194);
		waitRows(stores, R.id.lvStores, 3);
		type(stores, R.id.etSearch, "Mission");
		stores.findViewById(R.id.btnSearch).performClick();
		waitRows(stores, R.id.lvStores, 1);
		row(stores, R.id.lvStores, 0).performClick();
		Intent store = nextStarted(stores);
		assertEquals(qisStoreDetailAct.class.getName(), className(store));
		// The Mission store opens its detail with store id "2".
		assertEquals("2", store.getStringExtra("extra_store_id"));
	}

	@Test
	public void pickStoreToFilterCoupons() {
		// Built with a controller so the tab host can be paused and resumed around the picker's
		// result.
		ActivityController<MyCouponTabActivity> c = Robolectric.buildActivity(MyCouponTabActivity.class).setup();
		MyCouponTabActivity tabs = c.get();
		Activity list = tabs.getLocalActivityManager().getCurrentActivity();
		phoneAt(37.7749, -122.4194);
		waitRows(list, R.id.lvCoupon, 3);
		// imgRight on the coupon list starts the store picker for result with request code 3001,
		// from the tab host rather than the list.
		list.findViewById(R.id.imgRight).performClick();
		IntentForResult pick = waitStartedForResult(tabs);
		assertEquals(3001, pick.requestCode);
		assertEquals(ParticipatingStoresCouponActivity.class.getName(), className(pick.intent));

		ParticipatingStoresCouponActivity stores = launch(ParticipatingStoresCouponActivity.class, pick.intent);
		waitRows(stores, R.id.lvStores, 3);
		type(stores, R.id.etSearch, "Mission");
		stores.findViewById(R.id.btnSearch).performClick();
		waitRows(stores, R.id.lvStores, 1);
		row(stores, R.id.lvStores, 0).performClick();
		// Picking a store finishes the picker at once, and its result is handed to the tab host.
		assertTrue(stores.isFinishing());
		c.pause();
		shadowOf((Activity) tabs).receiveResult(pick.intent, shadowOf(stores).getResultCode(), shadowOf(stores).getResultIntent());
		c.resume();
		// The reload after the result is fed a fresh fix, as the first load was.
		phoneAt(37.7749, -122.4194);
		waitRows(list, R.id.lvCoupon, 1);
		// The list is filtered to the chosen store's single coupon, and tvCategory shows the
		// store's name.
		assertEquals("Demo Salon Mission", text(list, R.id.tvCategory));
		assertEquals("$5 Off Any Haircut", name(row(list, R.id.lvCoupon, 0)));

		// btnAll restores all three coupons and hides the store bar.
		list.findViewById(R.id.btnAll).performClick();
		waitRows(list, R.id.lvCoupon, 3);
		assertEquals(View.GONE, list.findViewById(R.id.linStoreInfo).getVisibility());
	}

	// ---------------------------------------------------------------- helpers

	/** The coupon detail as the coupon lists open it (CouponNavigator.goToCouponDetailActivity). */
	static ActivityController<CouponDetailsActivity> detail(String couponId, String where) {
		// Built from the application context, then run through create, start and resume by setup.
		Intent intent = CouponDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), couponId, where);
		return Robolectric.buildActivity(CouponDetailsActivity.class, intent).setup();
	}

	/**
	 * Signs in on the sign-in screen that the activity of c opened, and hands the result back to
	 * it as the platform does: paused while signing in, resumed after.
	 */
	static void signIn(ActivityController<? extends Activity> c, String email) {
		// Waits for the for-result start and fails unless it targets SignInActivity.
		IntentForResult gate = waitStartedForResult(c.get());
		assertEquals(SignInActivity.class.getName(), className(gate.intent));
		c.pause();
		SignInActivity signIn = launch(SignInActivity.class, gate.intent);
		type(signIn, R.id.etEmail, email);
		type(signIn, R.id.etPassword, Members.PASSWORD);
		signIn.findViewById(R.id.btnSignIn).performClick();
		waitFinish(signIn);
		// Passing back the gate intent lets the activity match the result to the request it made.
		shadowOf(c.get()).receiveResult(gate.intent, shadowOf(signIn).getResultCode(), null);
		c.resume();
	}

	/** Saves a coupon for the signed-in member through the app's CouponService. */
	static void save(String couponId) {
		// The one-slot array lets the callback store either the result or the exception, so the
		// wait ends on success and on failure alike.
		final Object[] reply = new Object[1];
		RESTfulClient.getInstance().getClientProxy(CouponService.class).addFav(couponId, new AsyncCallback() {
			public void success(Object result, Object id) {
				reply[0] = result;
			}

			public void error(Exception e, Object id) {
				reply[0] = e;
			}
		});
		waitFor("saving " + couponId, new Callable<Boolean>() {
			public Boolean call() {
				return reply[0] != null;
			}
		});
		// When the reply is not a success, the assertion message shows it.
		assertTrue(String.valueOf(reply[0]), Response.parse(reply[0]).isSuccess());
	}

	/** The phone's location service gets a fix at lat,lng. */
	static void phoneAt(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		Context app = RuntimeEnvironment.getApplication();
		// The shadow LocationManager delivers the fix to the listeners registered with it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** Presses the confirm button of the dialog on screen. */
	static void confirm() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		d.findViewById(R.id.confirm_button).performClick();
	}

	/** Waits until a screen of this class is started (others started before it are passed over). */
	static Intent waitStarted(final Class<? extends Activity> cls) {
		final Intent[] next = new Intent[1];
		waitFor(cls.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				Intent i;
				// Drains the application's started intents until one targets cls. Intents passed
				// over are consumed, so a later nextStarted no longer sees them.
				while (next[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
					if (cls.getName().equals(className(i)))
						next[0] = i;
				return next[0] != null;
			}
		});
		return next[0];
	}

	static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static void waitRows(final Activity a, final int listId, final int count) {
		// Passes only on an exact count, so a list that has not yet narrowed keeps the wait going.
		waitFor(count + " rows", new Callable<Boolean>() {
			public Boolean call() {
				return rows(a, listId) == count;
			}
		});
	}

	static String name(View row) {
		// Reads the coupon name from a row's tvCouponName.
		return ((TextView) row.findViewById(R.id.tvCouponName)).getText().toString();
	}
}
