/*
 * Drives appointment booking against the in-process backend: the home store's services, switching
 * store, stylists and a stylist's profile, the time grid and its calendar, the place-order form
 * with discounts and tip, and My Appointments. Robolectric records the activities the app starts
 * without creating them. The tests therefore take each intent the app started (next,
 * nextForResult) and launch the named screen with it, so screens stack as on a device. Calls made
 * directly through REST client proxies report into a one-element array through into, and call
 * waits for it. Each test begins with startSignedUp; the @After hook signs out again.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.schedule.SchedulePlaceOrderActivity;
import com.taltador.android.qis.schedule.SelectApptTimeActivity;
import com.taltador.android.qis.schedule.SelectServiceActivity;
import com.taltador.android.qis.schedule.SelectStylistActivity;
import com.taltador.android.qis.schedule.StylistDetailActivity;
import com.taltador.android.qis.service.CouponService;
import com.taltador.android.qis.service.StoreService;
import com.taltador.android.qis.ui.ChooseAllStoresActivity;
import com.taltador.android.qis.ui.ImagePagerActivity;
import com.taltador.android.qis.ui.appts.MyApptsActivity;
import com.taltador.android.qis.view.HackyViewPager;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.stub.StoreState;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Booking an appointment: services, stylists and their profiles, date and time,
 * placing the order.
 */
public class ScheduleTest extends QisTest {

	// ---------------------------------------------------------------- helpers shared by the booking tests

	/** Waits for a reply of a call made here. */
	static Object call(final Object[] reply) {
		// Polls until the callback has stored something; an error arrives as the Exception object
		// and is returned, not thrown.
		waitFor("the reply", new Callable<Boolean>() {
			public Boolean call() {
				return reply[0] != null;
			}
		});
		return reply[0];
	}

	static AsyncCallback into(final Object[] reply) {
		// The one-element array is the slot shared between the callback, run when the reply comes
		// back, and the test thread polling in call.
		return new AsyncCallback() {
			public void success(Object result, Object id) {
				reply[0] = result;
			}

			public void error(Exception e, Object id) {
				reply[0] = e;
			}
		};
	}

	/**
	 * The program's start (splash, brand settings), then a new member signed in, with the first
	 * store as home store.
	 */
	static void startSignedUp() {
		StartTest.runSplash(launch(SplashActivity.class, null));
		Members.signUp();
		Object[] reply = new Object[1];
		// Store 1 becomes the home store, which the services screen opens on.
		RESTfulClient.getInstance().getClientProxy(StoreService.class).setDefaultStore("1", into(reply));
		call(reply);
	}

	@After
	public void signOut() {
		// Signing out after each test lets the next one start as a guest.
		Members.signOut();
	}

	/** The next screen of the given kind that the app started (others started meanwhile are passed over). */
	static Intent next(final Class<? extends Activity> cls) {
		final Intent[] next = new Intent[1];
		waitFor(cls.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes each intent it returns, so intents of other
				// screens taken while searching are gone for good.
				Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				// Intents with no component name are passed over along with those for other
				// screens.
				if (i != null && i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()))
					next[0] = i;
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** The next screen of the given kind that the current screen started for a result. */
	static IntentForResult nextForResult(final Class<? extends Activity> cls) {
		final IntentForResult[] next = new IntentForResult[1];
		waitFor(cls.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				// Each poll advances the looper clock by 100 ms so delayed posts run, then reads
				// the queue of the activity App reports as current.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				IntentForResult i = shadowOf(App.getCurrentActivity()).getNextStartedActivityForResult();
				if (i != null && cls.getName().equals(i.intent.getComponent().getClassName()))
					next[0] = i;
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Hands what child finished with to parent, which started it with started. */
	static void returnTo(Activity parent, IntentForResult started, Activity child) {
		// The child must have finished; its code and data go to the parent keyed by the intent
		// that started it.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Waits until the list shows at least n items (pull-to-refresh lists count their header too). */
	static ListView waitRows(Activity a, int id, final int n) {
		final ListView lv = list(a, id);
		// The header count is read once; the adapter's count includes headers and footers, so a
		// list with one header and three entries reports 4, and 4 - 1 = 3 meets n = 3.
		final int extra = lv.getHeaderViewsCount();
		waitFor(n + " rows", new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter() != null && lv.getAdapter().getCount() - extra >= n;
			}
		});
		return lv;
	}

	/** Home, the schedule tile: the home store's services. */
	static SelectServiceActivity openSchedule() {
		DesktopActivity home = launch(DesktopActivity.class, null);
		GridView grid = (GridView) home.findViewById(R.id.gvDesktop);
		// The schedule tile is found by its position in the comma-separated HOME_MENU_NAME, so the
		// grid is expected to follow that order.
		grid.getAdapter().getView(StartTest.indexOf(ServerConfig.HOME_MENU_NAME.split(","), "schedule"), null, grid).performClick();
		return launch(SelectServiceActivity.class, next(SelectServiceActivity.class));
	}

	/** Service row, then stylist row's Book Now: the time picker. */
	static SelectApptTimeActivity chooseServiceAndStylist(int service, int stylist) {
		SelectServiceActivity services = openSchedule();
		row(waitRows(services, R.id.lvServices, 3), service).performClick();
		services.findViewById(R.id.btnSelectStylist).performClick();
		SelectStylistActivity stylists = launch(SelectStylistActivity.class, next(SelectStylistActivity.class));
		// Book Now on the stylist's row goes straight to the time picker; a tap on the row's info
		// opens the profile.
		row(waitRows(stylists, R.id.lvStylist, 2), stylist).findViewById(R.id.btnBookNow).performClick();
		return launch(SelectApptTimeActivity.class, next(SelectApptTimeActivity.class));
	}

	/** Taps the first free time of the day shown; its index. */
	static int pickFreeTime(Activity timeScreen) {
		final GridView times = (GridView) timeScreen.findViewById(R.id.mgvApptTime);
		waitFor("times", new Callable<Boolean>() {
			public Boolean call() {
				return times.getAdapter().getCount() > 0;
			}
		});
		for (int k = 0; k < times.getAdapter().getCount(); k++) {
			View v = times.getAdapter().getView(k, null, times);
			// A time cell counts as free when its enabled marker is visible; the first free one is
			// tapped and its index returned.
			if (v.findViewById(R.id.tvTimeEnable).getVisibility() == View.VISIBLE) {
				v.performClick();
				return k;
			}
		}
		// A day with no free cell fails the test here.
		throw new AssertionError("no free time");
	}

	/** Books the first free time of the service and stylist: the place-order screen. */
	static SchedulePlaceOrderActivity book(int service, int stylist) {
		SelectApptTimeActivity time = chooseServiceAndStylist(service, stylist);
		pickFreeTime(time);
		time.findViewById(R.id.btnBookIt).performClick();
		return launch(SchedulePlaceOrderActivity.class, next(SchedulePlaceOrderActivity.class));
	}

	static void contact(Activity placeOrder) {
		// This phone format passes the form's phone check, unlike the short one tried in the order
		// test.
		type(placeOrder, R.id.etFirstName, "Carl Doe");
		type(placeOrder, R.id.etPhone, "415-555-0123");
	}

	// ---------------------------------------------------------------- jobs

	/** Booking and paying in store: the booking ends on My Appointments. */
	@Test
	public void bookFromHomePayingInStore() {
		startSignedUp();
		SelectServiceActivity services = openSchedule();
		ListView lv = waitRows(services, R.id.lvServices, 3);
		// The label shows the home store set in startSignedUp.
		assertEquals("Demo Salon Downtown", text(services, R.id.tvAddress));
		assertEquals("Men's Haircut", ((TextView) row(lv, 0).findViewById(R.id.tvServiceName)).getText().toString());
		services.findViewById(R.id.btnSelectStylist).performClick();
		// With no service chosen, Select Stylist only shows this toast.
		assertEquals("please select a service", toast());
		row(lv, 1).performClick();
		services.findViewById(R.id.btnSelectStylist).performClick();
		Intent in = next(SelectStylistActivity.class);
		// The second service row carries id 102 to the stylist screen.
		assertEquals("102", in.getStringExtra("storeServiceId"));

		SelectStylistActivity stylists = launch(SelectStylistActivity.class, in);
		ListView sl = waitRows(stylists, R.id.lvStylist, 2);
		assertEquals("Ben Ito", ((TextView) row(sl, 1).findViewById(R.id.tvStylistName)).getText().toString());
		row(sl, 1).findViewById(R.id.btnBookNow).performClick();
		SelectApptTimeActivity time = launch(SelectApptTimeActivity.class, next(SelectApptTimeActivity.class));
		// The second stylist's id reaches the time screen as STYLISTS_ID.
		assertEquals("12", time.getIntent().getStringExtra("STYLISTS_ID"));
		waitFor("times", new Callable<Boolean>() {
			public Boolean call() {
				return ((GridView) App.getCurrentActivity().findViewById(R.id.mgvApptTime)).getAdapter().getCount() > 0;
			}
		});
		time.findViewById(R.id.btnBookIt).performClick();
		// Book It before a time is chosen is refused with this toast.
		assertEquals("Please select a time", toast());
		pickFreeTime(time);
		time.findViewById(R.id.btnBookIt).performClick();

		SchedulePlaceOrderActivity po = launch(SchedulePlaceOrderActivity.class, next(SchedulePlaceOrderActivity.class));
		assertEquals("Hair Color", text(po, R.id.tvServiceName));
		assertEquals("Ben Ito", text(po, R.id.tvStylistName));
		// discounted price 70.00, 8.5 % tax, 20 % tip: 70 * 1.085 + 14
		assertEquals("$89.95", text(po, R.id.txtPlaceOrderTotal));
		contact(po);
		// Pay in store is chosen so the submit passes the payment check and books at once.
		po.findViewById(R.id.rlPayInStore).performClick();
		po.findViewById(R.id.btnSubmit).performClick();

		MyApptsActivity appts = launch(MyApptsActivity.class, next(MyApptsActivity.class));
		// this phone has no calendar
		assertEquals(po.getString(R.string.alertAddCalendarFailed, text(po, R.id.tvServiceTime), "Carl Doe"), toast());
		// My Appointments lists the new booking as its first row.
		View first = row(waitRows(appts, R.id.lvPtrPs, 1), 0);
		assertEquals("Hair Color", ((TextView) first.findViewById(R.id.tvServiceName)).getText().toString());
		assertEquals("with Ben Ito", ((TextView) first.findViewById(R.id.tvStylistName)).getText().toString());
	}

	/** Choosing another store drops the service chosen at the first and that store's rows. */
	@Test
	public void anotherStoreDropsTheChosenService() {
		startSignedUp();
		final SelectServiceActivity services = openSchedule();
		row(waitRows(services, R.id.lvServices, 3), 1).performClick();
		services.findViewById(R.id.tvAddress).performClick();
		IntentForResult choose = nextForResult(ChooseAllStoresActivity.class);
		// The chooser isn't launched; a result carrying storeId "2" is delivered directly, as only
		// that extra is read.
		shadowOf(services).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().putExtra("storeId", "2"));
		waitFor("the other store's services", new Callable<Boolean>() {
			public Boolean call() {
				// The second store has two services; the service chosen at the first is dropped
				// with the reload.
				return rows(services, R.id.lvServices) == 2;
			}
		});
		services.findViewById(R.id.btnSelectStylist).performClick();
		assertEquals("please select a service", toast());

		// a store without services shows none; its pages load in turn, a failed one again
		List<String> branch = StoreState.addStores(1);
		// The added store is removed in finally so later tests see only the seeded stores.
		try {
			// The same request intent delivers a second result, now naming the empty store.
			shadowOf(services).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().putExtra("storeId", branch.get(0)));
			waitFor("no services", textIs(services, R.id.tvEmpty, "No services found."));
			assertEquals(0, rows(services, R.id.lvServices));
			// Sixteen services are added after the empty load; the refresh then shows at least 15
			// before any further page is asked for.
			StoreState.addServices(branch.get(0), 16);
			PullToRefreshListView lv = (PullToRefreshListView) services.findViewById(R.id.lvServices);
			assertTrue(lv.pullToRefresh(true));
			waitRows(services, R.id.lvServices, 15);
			// The next page is asked for with nothing listening, so it fails with the
			// network-error toast.
			serverDown();
			try {
				assertTrue(lv.pullToRefresh(false));
				waitFor("the network error", toastIs(services.getString(R.string.network_error)));
			} finally {
				// serverUp in finally keeps a failed assertion from leaving the app pointed at the
				// dead port.
				serverUp();
			}
			// With the server back, the failed load is asked for again and the list reaches all 16
			// services.
			assertTrue(lv.pullToRefresh(false));
			waitRows(services, R.id.lvServices, 16);
		} finally {
			StoreState.removeStores(branch);
		}
	}

	/** A stylist's profile with its gallery, the gallery full screen, and booking from it. */
	@Test
	public void stylistProfileWithGallery() {
		startSignedUp();
		SelectServiceActivity services = openSchedule();
		row(waitRows(services, R.id.lvServices, 3), 0).performClick();
		services.findViewById(R.id.btnSelectStylist).performClick();
		SelectStylistActivity stylists = launch(SelectStylistActivity.class, next(SelectStylistActivity.class));
		// The info area of the row opens the stylist's profile rather than booking.
		row(waitRows(stylists, R.id.lvStylist, 2), 0).findViewById(R.id.linStylistInfo).performClick();

		final StylistDetailActivity ana = launch(StylistDetailActivity.class, next(StylistDetailActivity.class));
		waitFor("the gallery", new Callable<Boolean>() {
			public Boolean call() {
				HackyViewPager p = (HackyViewPager) ana.findViewById(R.id.pager);
				// The gallery pager fills once the profile's reply arrives; this stylist has two
				// pictures.
				return p.getAdapter() != null && p.getAdapter().getCount() == 2;
			}
		});
		assertEquals("Ana Reyes", text(ana, R.id.tvName));
		assertEquals("Senior Stylist", text(ana, R.id.tvPosition));
		assertEquals("ana@example.com", text(ana, R.id.tvEmail));
		assertEquals(View.GONE, ana.findViewById(R.id.linLogoInfo).getVisibility());
		// Idling lets the pager lay out its pages before an image view is searched for.
		shadowOf(Looper.getMainLooper()).idle();
		ana.findViewById(R.id.pager).findViewById(R.id.image).performClick();
		Intent shown = next(ImagePagerActivity.class);
		ImagePagerActivity full = launch(ImagePagerActivity.class, shown);
		// it opens at the picture tapped (either page may be the first laid out), with its caption
		int at = shown.getIntExtra(ImagePagerActivity.EXTRA_IMAGE_INDEX, -1);
		assertEquals(at == 0 ? "Fade" : "Classic", text(full, R.id.txtPicInfo));

		ana.findViewById(R.id.btnBookNow).performClick();
		// Book Now on the profile finishes it and opens the time screen for stylist 11 and service
		// 101, the first service row tapped above.
		assertTrue(ana.isFinishing());
		Intent time = next(SelectApptTimeActivity.class);
		assertEquals("11", time.getStringExtra("STYLISTS_ID"));
		assertEquals("101", time.getStringExtra("STORE_SERVICE_ID"));

		// a stylist without pictures shows the plain header
		row(list(stylists, R.id.lvStylist), 1).findViewById(R.id.linStylistInfo).performClick();
		final StylistDetailActivity ben = launch(StylistDetailActivity.class, next(StylistDetailActivity.class));
		waitFor("the profile", new Callable<Boolean>() {
			public Boolean call() {
				return "Ben Ito".equals(text(ben, R.id.tvName2));
			}
		});
		// With no pictures the picture header is hidden and the name shows in its plain place.
		assertEquals(View.GONE, ben.findViewById(R.id.rlPicAndLogo).getVisibility());
	}

	/** A time taken meanwhile is refused and the times are loaded again, showing it taken. */
	@Test
	public void aTimeTakenMeanwhileIsRefused() {
		startSignedUp();
		SelectApptTimeActivity first = chooseServiceAndStylist(0, 0);
		int slot = pickFreeTime(first);
		// A second time screen on the same intent sees the same times, so both pick the same first
		// free slot.
		SelectApptTimeActivity second = launch(SelectApptTimeActivity.class, first.getIntent());
		assertEquals(slot, pickFreeTime(second));
		first.findViewById(R.id.btnBookIt).performClick();
		// Waiting for the place-order intent makes sure the first booking went through before the
		// second tries.
		next(SchedulePlaceOrderActivity.class);

		final String chosen = text(second, R.id.tvApptTimeValue);
		second.findViewById(R.id.btnBookIt).performClick();
		waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				return toast() != null && toast().contains("no longer available");
			}
		});
		// the times are loaded again and the choice is cleared: on the same day the time is taken
		final GridView times = (GridView) second.findViewById(R.id.mgvApptTime);
		// The refusal reloads the times; waiting for the progress dialog to close lets the grid
		// hold the new data.
		waitProgress();
		String day = text(second, R.id.tvApptTimeValue);
		// The header shows only the day, in the "MMM dd" form: three letters, a space and two
		// digits, 3 + 1 + 2 = 6.
		assertEquals(6, day.length());
		// The slot is checked only when the reloaded day is the day of the refused time; another
		// day has its own times.
		if (chosen.startsWith(day))
			assertEquals(View.VISIBLE, times.getAdapter().getView(slot, null, times).findViewById(R.id.tvTimeDisable).getVisibility());
		second.findViewById(R.id.btnBookIt).performClick();
		// The choice was cleared, so Book It is refused as with no time chosen.
		assertEquals("Please select a time", toast());
	}

	/** A day picked in the calendar of the header loads that day's times. */
	@Test
	public void pickADayInTheCalendar() {
		startSignedUp();
		SelectApptTimeActivity time = chooseServiceAndStylist(0, 1);
		pickFreeTime(time);
		// The header's right button opens the calendar popup.
		time.findViewById(R.id.imgRight).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View content = popup.getContentView();
		Calendar day = Calendar.getInstance();
		// Two days ahead may fall in the next month, in which case the month is advanced below.
		day.add(Calendar.DAY_OF_MONTH, 2);
		String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(day.getTime());
		View cal = content.findViewById(R.id.vCalendar);
		// The popup has no real window, so the calendar is measured with unspecified specs, laid
		// out at its own size and drawn into a bitmap before its month label and touches are used.
		cal.measure(0, 0);
		cal.layout(0, 0, cal.getMeasuredWidth(), cal.getMeasuredHeight());
		Canvas canvas = new Canvas(Bitmap.createBitmap(cal.getMeasuredWidth(),
				cal.getMeasuredHeight(), Bitmap.Config.ARGB_8888));
		cal.draw(canvas);
		if (!month.equals(((TextView) content.findViewById(R.id.tvMonth)).getText().toString())) {
			// After advancing, the calendar is drawn again so the label and cells follow the new
			// month.
			content.findViewById(R.id.ivNextMonth).performClick();
			cal.draw(canvas);
		}
		assertEquals(month, ((TextView) content.findViewById(R.id.tvMonth)).getText().toString());

		// a tap on the day's cell: 7 columns from Sunday, 6 rows under the week names
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		int dow = first.get(Calendar.DAY_OF_WEEK);
		// Day 1 sits at index dow - 1, or at 7 when the month starts on Sunday; for a month
		// starting on Wednesday (dow 4), day 10 gets 3 + 10 - 1 = 12, column 5 of row 1.
		int index = (dow == 1 ? 7 : dow - 1) + day.get(Calendar.DAY_OF_MONTH) - 1;
		float rowHeight = cal.getMeasuredHeight() / 7.0f;
		// For a height of 700: rowHeight 100, the week-name strip (100 * 0.3 + 100) * 0.7 = 91,
		// and each of six rows (700 - 91) / 6 = 101.5; these proportions must match the calendar's
		// drawing or the tap lands in the wrong cell.
		float weekHeight = (rowHeight * 0.3f + rowHeight) * 0.7f;
		float cellHeight = (cal.getMeasuredHeight() - weekHeight) / 6;
		// The tap goes to the centre of the cell: for width 700, column 5 gives x = 5.5 * 100 =
		// 550, and row 1 gives y = 91 + 1.5 * 101.5 = 243.25.
		float x = (index % 7 + 0.5f) * cal.getMeasuredWidth() / 7.0f;
		float y = weekHeight + (index / 7 + 0.5f) * cellHeight;
		// A down and an up at the same point, 10 ms apart, form a single tap.
		cal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		cal.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		assertFalse(popup.isShowing());
		// The tap closes the popup and the header shows the picked day in "MMM dd" form.
		assertEquals(new SimpleDateFormat("MMM dd", Locale.ENGLISH).format(day.getTime()), text(time, R.id.tvApptTimeValue));
		waitProgress();
		// the whole day is still free: every time of it can be booked
		GridView times = (GridView) time.findViewById(R.id.mgvApptTime);
		assertTrue(times.getAdapter().getCount() > 0);
		// Nothing is booked that day, so the first time cell shows as free.
		assertEquals(View.VISIBLE, times.getAdapter().getView(0, null, times).findViewById(R.id.tvTimeEnable).getVisibility());
	}

	/**
	 * The form's checks (no name, a short phone, no payment type); one discount at a time: a
	 * saved coupon from its list, a wrong promotion code and a right one, points (capped at the
	 * balance); a tip preset; the order keeps the last choice.
	 */
	@Test
	public void placeOrderChecksDiscountsAndTip() {
		startSignedUp();
		CouponService coupons = RESTfulClient.getInstance().getClientProxy(CouponService.class);
		// Saving coupons 601 and 602 as favourites gives the coupon list two entries.
		for (String couponId : new String[] { "601", "602" }) {
			Object[] reply = new Object[1];
			coupons.addFav(couponId, into(reply));
			call(reply);
		}
		SchedulePlaceOrderActivity po = book(0, 0);
		assertEquals("Men's Haircut", text(po, R.id.tvServiceName));
		// Before any discount: 30.00 + 2.55 tax + 6.00 tip, the tip being 20 % of the 30.00 price.
		assertEquals("$38.55", text(po, R.id.txtPlaceOrderTotal));
		po.findViewById(R.id.btnSubmit).performClick();
		// The form checks the name first, then the phone, then the payment type; each submit stops
		// at the first failing check.
		assertEquals(po.getString(R.string.alertPlaceOrderPickupFirstN), toast());
		type(po, R.id.etFirstName, "Carl Doe");
		// This phone has only eight digits and is refused; ten digits pass.
		type(po, R.id.etPhone, "415-555-01");
		po.findViewById(R.id.btnSubmit).performClick();
		assertEquals(po.getString(R.string.alertPhoneNumber), toast());
		type(po, R.id.etPhone, "4155550123");
		po.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Please choose the method of payment", toast());
		po.findViewById(R.id.rlPayInStore).performClick();

		po.findViewById(R.id.linUseCoupon).performClick();
		po.findViewById(R.id.txtCheckoutSelecCoupon).performClick();
		View list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView choices = (ListView) list.findViewById(R.id.lsvPopopMenuList);
		// The coupon popup lists just the two saved coupons.
		assertEquals(2, choices.getAdapter().getCount());
		choices.getAdapter().getView(0, null, choices).performClick();
		list.findViewById(R.id.btnPopuOk).performClick();
		// $5 off: 25.00 + 2.13 tax + 6.00 tip
		waitFor("the coupon's price", textIs(po, R.id.txtPlaceOrderTotal, "$33.13"));
		assertEquals("$5 Off Any Haircut", text(po, R.id.txtCheckoutCouponTitle));
		assertEquals("($5.00)", text(po, R.id.txtPlaceorderDiscount));

		po.findViewById(R.id.linUsePromoCode).performClick();
		type(po, R.id.etPromoCode, "BOGUS");
		po.findViewById(R.id.btnApplyPromo).performClick();
		// A wrong code is refused by the backend, and the coupon discount stays in place.
		waitFor("the refusal", toastIs("Invalid promotion code."));
		type(po, R.id.etPromoCode, "WELCOME10");
		po.findViewById(R.id.btnApplyPromo).performClick();
		// $10 off: 20.00 + 1.70 tax + 6.00 tip
		waitFor("the code's price", textIs(po, R.id.txtPlaceOrderTotal, "$27.70"));
		assertEquals("WELCOME10", text(po, R.id.txtCheckoutPromoTitle));
		// The discount line shows only the code's $10, not $15 with the coupon.
		assertEquals("($10.00)", text(po, R.id.txtPlaceorderDiscount));

		// points instead: 80 typed are capped at the 50 of the sign-up gift, worth $2.50
		po.findViewById(R.id.linUseLoyalty).performClick();
		type(po, R.id.etInputLoyalty, "80");
		// 80 points typed are cut to the 50 held; at 5 cents a point, 50 are worth $2.50.
		assertEquals("50", text(po, R.id.etInputLoyalty));
		assertEquals("($2.50)", text(po, R.id.tvSwitchedLoyalty));
		// points that could not be applied are offered again when the payment method changes
		serverDown();
		try {
			// Applying the points with nothing listening fails with the network toast and leaves
			// them unapplied.
			po.findViewById(R.id.btnApplyLoyalty).performClick();
			waitFor("the network error", toastIs(po.getString(R.string.network_not_available)));
		} finally {
			serverUp();
		}
		po.findViewById(R.id.rlUseCreditCard).performClick();
		po.findViewById(R.id.rlPayInStore).performClick();
		// Switching to card and back to pay in store shows the apply-points row again.
		assertEquals(View.VISIBLE, po.findViewById(R.id.linApplyLoyalty).getVisibility());
		po.findViewById(R.id.btnApplyLoyalty).performClick();
		waitFor("the points' price", textIs(po, R.id.txtPlaceorderDiscount, "($2.50)"));
		// The tip is still taken from the 30.00 price: 15 % gives 4.50, added to 27.50 and its
		// 2.34 tax.
		po.findViewById(R.id.tvTip1).performClick();
		// 27.50 + 2.34 tax + 4.50 tip (15 %)
		assertEquals("$34.34", text(po, R.id.txtPlaceOrderTotal));
		po.findViewById(R.id.btnSubmit).performClick();

		MyApptsActivity appts = launch(MyApptsActivity.class, next(MyApptsActivity.class));
		row(waitRows(appts, R.id.lvPtrPs, 1), 0).findViewById(R.id.linInfo).performClick();
		final Activity detail = launch(com.taltador.android.qis.ui.appts.MyApptsDetailActivity.class, next(com.taltador.android.qis.ui.appts.MyApptsDetailActivity.class));
		// The appointment detail shows the same total, discount and tip, so the order kept the
		// points discount chosen last.
		waitFor("the order", textIs(detail, R.id.tvApptTotal, "$34.34"));
		assertEquals("($2.50)", text(detail, R.id.txtPlaceorderDiscount));
		assertEquals("$4.50", text(detail, R.id.txtPlaceorderTip));
	}

	static Callable<Boolean> adapterCount(final AdapterView<?> v, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// True once the adapter is set and its count, headers and footers included,
				// reaches n.
				return v.getAdapter() != null && v.getAdapter().getCount() >= n;
			}
		};
	}

	/** Waits until the progress dialog of a call made by a screen has closed. */
	static void waitProgress() {
		waitFor("the reply", new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Also true when no dialog was ever shown, so it only assures that the latest
				// dialog is closed.
				return d == null || !d.isShowing();
			}
		});
	}

	static void clearToast() {
		// After reset, toast() gives null until the app shows another toast.
		ShadowToast.reset();
	}

	static Callable<Boolean> toastIs(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// A null latest toast never matches, since equals on the given text is false for
				// null.
				return text.equals(toast());
			}
		};
	}
}
