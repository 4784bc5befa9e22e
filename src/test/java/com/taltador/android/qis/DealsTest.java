/*
 * Robolectric tests that drive the deals screens as a user reaches them, starting either from the
 * splash and home screen or from a hand-built intent, then clicking views and checking the text
 * shown and the intents started. A screen started by another is not run by itself: helpers take
 * the started intent off the starter's shadow, check its target class and build that activity, and
 * results go back by receiveResult. Server replies arrive asynchronously, so helpers poll by
 * idling the main looper in 100 ms steps up to a fixed limit. Screens are compared as flat strings
 * built by texts and rowTexts. buyFreeDeal places orders directly through the backend, with a
 * one-slot array filled by its callback.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.me.MyProfileActivity;
import com.taltador.android.qis.schedule.ScheduleCheckOutActivity;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.ui.SignInActivity;
import com.taltador.android.qis.ui.deals.DealsActivity;
import com.taltador.android.qis.ui.deals.DealsDetailsActivity;
import com.taltador.android.qis.ui.deals.DealsPayNowActivity;
import com.taltador.android.qis.ui.deals.MyDealsActivity;
import com.taltador.android.qis.ui.deals.MyDealsDetailActivity;
import com.taltador.android.qis.ui.deals.ParticipatingStoresDealsActivity;
import com.taltador.android.qis.ui.deals.ParticipatingStoresForSpecifiedDealActivity;
import com.taltador.android.qis.vo.DealsCheckoutVO;
import com.taltador.android.qis.vo.DealsSubmitVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.SubmitVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.time.Duration;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Deals: the list with its store filter, a deal's detail and checkout, its stores, pay now, and
 * the user's own deals, each started as the app starts it.
 */
public class DealsTest extends QisTest {

	// ------------------------------------------------------------------ the list

	@Test
	public void dealsTileListsDealsAndStoreFilterNarrowsThem() {
		// The deals tile on the home screen starts this list. With no store chosen it shows three
		// deals and hides the store bar.
		ActivityController<DealsActivity> dc = start(DealsActivity.class, fromHome("deals"));
		DealsActivity deals = dc.get();
		waitForRows(deals, R.id.lvPtrPs, 3);
		// rowTexts gives each visible text followed by "|" and ends each row with ";", so this
		// expects three rows in this order, each a name then a price.
		assertEquals("5 Haircuts|$120.00|;Cut and Shave|$45.00|;First Kids Cut Free|$0.00|;", rowTexts(deals, R.id.lvPtrPs));
		assertEquals(View.GONE, deals.findViewById(R.id.linStoreInfo).getVisibility());

		// the filter icon opens the store picker; a store picked there narrows the list to its deals
		deals.findViewById(R.id.imgRight).performClick();
		// The filter icon starts the picker for a result with request code 3001. The deals screen
		// is paused while the picker runs and resumed once the result is handed back, matching the
		// real lifecycle.
		ShadowActivity.IntentForResult pick = waitForStartForResult(deals);
		assertEquals(3001, pick.requestCode);
		dc.pause();
		// The picker is built from the very intent the deals screen sent, so it gets the same
		// extras.
		ParticipatingStoresDealsActivity picker = start(ParticipatingStoresDealsActivity.class, pick.intent).get();
		waitForRows(picker, R.id.lvStores, 3);
		row(picker, R.id.lvStores, "Demo Salon Mission").performClick();
		assertTrue(picker.isFinishing());
		// The picker's result code and intent are handed back by hand, since nothing here routes
		// them on their own.
		shadowOf(deals).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		dc.resume();
		// Picking the Mission store leaves two of the three deals and shows that store's name in
		// the store bar.
		waitForRows(deals, R.id.lvPtrPs, 2);
		assertEquals("5 Haircuts|$120.00|;First Kids Cut Free|$0.00|;", rowTexts(deals, R.id.lvPtrPs));
		assertEquals(View.VISIBLE, deals.findViewById(R.id.linStoreInfo).getVisibility());
		assertEquals("Demo Salon Mission", text(deals, R.id.tvCategory));

		// "All" drops the store again
		deals.findViewById(R.id.btnAll).performClick();
		waitForRows(deals, R.id.lvPtrPs, 3);
		assertEquals(View.GONE, deals.findViewById(R.id.linStoreInfo).getVisibility());

		// a row opens the deal's detail
		row(deals, R.id.lvPtrPs, "Cut and Shave").performClick();
		// The row click sends the deal's id as a string extra, "502" for this deal.
		Intent detail = nextStarted(deals);
		assertEquals(DealsDetailsActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("502", detail.getStringExtra("PackageId"));
	}

	@Test
	public void storePickerSearchShowsTheServersWordWhenNothingMatches() {
		// Built by hand with an empty location extra and a zip code, instead of coming from the
		// deals screen.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ParticipatingStoresDealsActivity.class);
		i.putExtra("extra_latlng", "");
		i.putExtra("extra_zipcode", "94105");
		ParticipatingStoresDealsActivity picker = start(ParticipatingStoresDealsActivity.class, i).get();
		waitForRows(picker, R.id.lvStores, 3);
		EditText search = (EditText) picker.findViewById(R.id.etSearch);

		// A search with no match empties the list, and the empty view shows the message the
		// server's reply gives.
		search.setText("nowhere");
		picker.findViewById(R.id.btnSearch).performClick();
		waitForRows(picker, R.id.lvStores, 0);
		assertEquals("No stores found.", text(picker, R.id.tvEmpty));

		// A search that matches one store leaves a single row.
		search.setText("oakland");
		picker.findViewById(R.id.btnSearch).performClick();
		waitForRows(picker, R.id.lvStores, 1);
		assertTrue(rowTexts(picker, R.id.lvStores).startsWith("Demo Salon Oakland|"));
	}

	// ------------------------------------------------------------------ a deal's detail

	@Test
	public void dealDetailSetsQuantityAndChecksOutAfterSignIn() {
		// A registered member's email is kept for the sign-in step below. The test itself starts
		// signed out.
		String email = Members.registered();
		ActivityController<DealsDetailsActivity> ddc = openDetail("Cut and Shave");
		DealsDetailsActivity detail = ddc.get();
		assertEquals("$45.00", text(detail, R.id.tvPrice));
		assertEquals("Value: $55.00", text(detail, R.id.tvOriginalPrice));
		// Each included service contributes its name, its count and its price. The two prices add
		// up to the $55.00 value shown above.
		assertEquals("Men's Haircut|x1|$30.00|Hot Towel Shave|x1|$25.00|", texts(detail.findViewById(R.id.linPackageInclude)));
		// one store: listed in place
		assertEquals(View.VISIBLE, detail.findViewById(R.id.linParticipatingStores).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.tvItemParticipatingStores).getVisibility());
		assertTrue(texts(detail.findViewById(R.id.linParticipatingStores)).startsWith("Demo Salon Downtown|"));
		assertEquals("A haircut and a hot towel shave.", text(detail, R.id.tvContent));
		// The fine-print button swaps the same content view to the deal's fine print.
		detail.findViewById(R.id.rbFinePrint).performClick();
		assertEquals("Downtown only.", text(detail, R.id.tvContent));

		// the quantity stays at least 1
		detail.findViewById(R.id.btnQuantitySubtract).performClick();
		assertEquals("1", text(detail, R.id.tvQuantityNum));
		detail.findViewById(R.id.btnQuantityAdd).performClick();
		assertEquals("2", text(detail, R.id.tvQuantityNum));

		// signed out, checkout asks for sign-in first
		detail.findViewById(R.id.btnCheckout).performClick();
		// Checkout while signed out starts sign-in for a result with request code 1003, before pay
		// now is ever started.
		ShadowActivity.IntentForResult signIn = waitForStartForResult(detail);
		assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
		assertEquals(1003, signIn.requestCode);
		ddc.pause();
		SignInActivity si = start(SignInActivity.class, signIn.intent).get();
		((EditText) si.findViewById(R.id.etEmail)).setText(email);
		((EditText) si.findViewById(R.id.etPassword)).setText("wrong77");
		si.findViewById(R.id.btnSignIn).performClick();
		assertEquals("Incorrect email or password.", waitForToast());
		assertFalse(si.isFinishing());
		((EditText) si.findViewById(R.id.etPassword)).setText(Members.PASSWORD);
		si.findViewById(R.id.btnSignIn).performClick();
		waitFor("signed in", new Callable<Boolean>() {
			public Boolean call() {
				return si.isFinishing();
			}
		});
		// Only the result code goes back to the detail screen, with no result intent.
		shadowOf(detail).receiveResult(signIn.intent, shadowOf(si).getResultCode(), null);
		ddc.resume();

		// then checkout goes on to pay now with the quantity chosen
		Intent payNow = waitForStart(detail);
		assertEquals(DealsPayNowActivity.class.getName(), payNow.getComponent().getClassName());
		assertEquals(2, payNow.getIntExtra("Quantity", 0));
		assertEquals("502", payNow.getStringExtra("PackageId"));
		DealsCheckoutVO vo = (DealsCheckoutVO) payNow.getSerializableExtra("DealsCheckoutVO");
		// The checkout object carries the total for the chosen quantity: 2 × $45.00 = $90.00,
		// shown as "$90.00".
		assertEquals(90.0, vo.getPrice(), 0.001);
		assertEquals("$90.00", vo.getDisplayPrice());
	}

	@Test
	public void checkoutOfMoreThanTwentyIsRefused() {
		// Signed in first, so checkout skips sign-in.
		newUser();
		DealsDetailsActivity detail = start(DealsDetailsActivity.class, detailIntent("501")).get();
		waitFor("detail", new Callable<Boolean>() {
			public Boolean call() {
				return "5 Haircuts".equals(text(detail, R.id.tvDealsName));
			}
		});
		// Twenty clicks from the starting 1 give 21, one over the limit checked at checkout.
		for (int i = 0; i < 20; i++)
			detail.findViewById(R.id.btnQuantityAdd).performClick();
		assertEquals("21", text(detail, R.id.tvQuantityNum));
		detail.findViewById(R.id.btnCheckout).performClick();
		assertEquals("At most 20 deals can be bought at once.", waitForToast());
		// A refused checkout starts no screen.
		assertNull(nextStarted(detail));
	}

	// ------------------------------------------------------------------ a deal's stores

	@Test
	public void dealOfManyStoresListsThemOnTheirOwnScreen() {
		// This deal has several stores, so the in-place store list is hidden and the link to a
		// separate store screen is shown.
		DealsDetailsActivity detail = openDetail("5 Haircuts").get();
		assertEquals(View.GONE, detail.findViewById(R.id.linParticipatingStores).getVisibility());
		TextView more = (TextView) detail.findViewById(R.id.tvItemParticipatingStores);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		ParticipatingStoresForSpecifiedDealActivity stores = start(ParticipatingStoresForSpecifiedDealActivity.class, nextStarted(detail)).get();
		// The separate screen lists all three stores of the deal.
		assertEquals(3, list(stores, R.id.lvStores).getAdapter().getCount());
		row(stores, R.id.lvStores, "Demo Salon Oakland").performClick();
		Intent store = nextStarted(stores);
		// A store row starts the store detail, named by its class name string, with the store's id
		// as a string extra.
		assertEquals("com.taltador.android.qis.qisStoreDetailAct", store.getComponent().getClassName());
		assertEquals("3", store.getStringExtra("extra_store_id"));
	}

	// ------------------------------------------------------------------ pay now

	@Test
	public void payNowChecksContactAndHandsTheOrderToCheckout() {
		// With a member signed in, checkout goes straight to pay now.
		newUser();
		DealsDetailsActivity detail = openDetail("Cut and Shave").get();
		detail.findViewById(R.id.btnCheckout).performClick();
		DealsPayNowActivity pay = start(DealsPayNowActivity.class, waitForStart(detail)).get();
		assertEquals("Cut and Shave", text(pay, R.id.tvDealName));
		assertEquals("x1", text(pay, R.id.tvDealQty));
		assertEquals("$45.00", text(pay, R.id.txtPlaceordersubTotal));
		// 20 % tip by default
		assertEquals("$9.00", text(pay, R.id.txtPlaceorderTip));
		assertEquals("$54.00", text(pay, R.id.tvTotalPrice));
		pay.findViewById(R.id.tvTip1).performClick();
		assertEquals("$6.75", text(pay, R.id.txtPlaceorderTip));
		assertEquals("$51.75", text(pay, R.id.tvTotalPrice));

		// a new user has no name or phone yet: both are asked for
		pay.findViewById(R.id.btnPayNow).performClick();
		// The name is checked before the phone, so the first message asks for the name and the
		// second for the phone.
		assertEquals(pay.getString(R.string.alertPlaceOrderPickupFirstN), ShadowToast.getTextOfLatestToast());
		((EditText) pay.findViewById(R.id.etFirstName)).setText("Dana Lee");
		pay.findViewById(R.id.btnPayNow).performClick();
		assertEquals(pay.getString(R.string.alertPlaceOrderPickupPhone), ShadowToast.getTextOfLatestToast());
		((EditText) pay.findViewById(R.id.etPhone)).setText("4155550123");
		// The phone field formats the ten digits as they are entered.
		assertEquals("415-555-0123", text(pay, R.id.etPhone));

		pay.findViewById(R.id.btnPayNow).performClick();
		// Pay now starts checkout for a result with request code 1003. The order it passes carries
		// the total with tip, $51.75, and the store id "1".
		ShadowActivity.IntentForResult checkout = waitForStartForResult(pay);
		assertEquals(ScheduleCheckOutActivity.class.getName(), checkout.intent.getComponent().getClassName());
		assertEquals(1003, checkout.requestCode);
		SubmitVO submit = (SubmitVO) checkout.intent.getSerializableExtra("extra_submit_vo");
		assertEquals(51.75, submit.getPayment(), 0.001);
		assertEquals("1", checkout.intent.getStringExtra("extra_store_id"));

		// checkout given up: pay now closes too
		shadowOf(pay).receiveResult(checkout.intent, Activity.RESULT_CANCELED, null);
		assertTrue(pay.isFinishing());
	}

	@Test
	public void freeDealIsPaidAtOnceAndTheTickedContactIsSaved() {
		newUser();
		// The detail of deal 503 is opened directly by its id, instead of going through the list.
		DealsDetailsActivity detail = start(DealsDetailsActivity.class, detailIntent("503")).get();
		waitFor("detail", new Callable<Boolean>() {
			public Boolean call() {
				return "First Kids Cut Free".equals(text(detail, R.id.tvDealsName));
			}
		});
		detail.findViewById(R.id.btnCheckout).performClick();
		DealsPayNowActivity pay = start(DealsPayNowActivity.class, waitForStart(detail)).get();
		// This deal costs nothing, so the total with tip stays $0.00.
		assertEquals("$0.00", text(pay, R.id.tvTotalPrice));
		((EditText) pay.findViewById(R.id.etFirstName)).setText("Sam Ortiz");
		((EditText) pay.findViewById(R.id.etPhone)).setText("4155550177");
		// Clicking the row around the checkbox ticks the box, which asks for the contact to be
		// kept.
		pay.findViewById(R.id.linchbUpload).performClick();
		assertTrue(((CheckBox) pay.findViewById(R.id.chbUploadUser)).isChecked());
		// With a zero total there is no checkout screen: pay now starts My Deals and finishes
		// itself.
		pay.findViewById(R.id.btnPayNow).performClick();

		Intent mine = waitForStart(pay);
		assertEquals(MyDealsActivity.class.getName(), mine.getComponent().getClassName());
		assertTrue(pay.isFinishing());
		Context app = RuntimeEnvironment.getApplication();
		// The ticked contact is saved to the session. Only "Sam" is kept as the first name of "Sam
		// Ortiz", and the phone is saved as the bare digits entered.
		assertEquals("Sam", SessionManager.getInstance(app).getFirstName());
		assertEquals("4155550177", SessionManager.getInstance(app).getPhone());
		MyDealsActivity my = start(MyDealsActivity.class, mine).get();
		waitForRows(my, R.id.lvPtrPs, 1);
		assertTrue(rowTexts(my, R.id.lvPtrPs).contains("First Kids Cut Free|x1|$0.00|"));
	}

	// ------------------------------------------------------------------ my deals

	@Test
	public void myDealsFromProfileShowDetailAndOrderAgain() {
		// a member past the birthday-club and text-alert guides, so the profile tab opens the profile
		AccountTest.settledMember(false);
		// Two orders of the free deal, quantity 1 and then 2. The second order's id is kept to
		// find it on the detail screen.
		buyFreeDeal(1);
		String orderId = buyFreeDeal(2);
		// The profile tab on the home screen opens the profile, whose "My Deals" row starts the
		// list of orders.
		MyProfileActivity me = start(MyProfileActivity.class, fromHomeTab()).get();
		rowOf(me.findViewById(R.id.lvMoreAboutOrder), "My Deals").performClick();
		MyDealsActivity my = start(MyDealsActivity.class, nextStarted(me)).get();
		waitForRows(my, R.id.lvPtrPs, 2);
		// newest first
		assertTrue(rowTexts(my, R.id.lvPtrPs), rowTexts(my, R.id.lvPtrPs).matches("[^;]*First Kids Cut Free\\|x2\\|\\$0.00\\|;[^;]*First Kids Cut Free\\|x1\\|\\$0.00\\|;"));

		ListView lv = list(my, R.id.lvPtrPs);
		// The click is given list position 1. The detail that opens is the quantity-2 order, the
		// newest, as the checks below show.
		lv.performItemClick(null, 1, 0);
		MyDealsDetailActivity d = start(MyDealsDetailActivity.class, nextStarted(my)).get();
		waitFor("deal order", new Callable<Boolean>() {
			public Boolean call() {
				return "First Kids Cut Free".equals(text(d, R.id.tvDealsName));
			}
		});
		// The id shown includes the id that the backend returned for the second order.
		assertTrue(text(d, R.id.tvDealsId), text(d, R.id.tvDealsId).contains(orderId));
		assertEquals("x 2", text(d, R.id.tvDealsQty));
		assertEquals("$0.00", text(d, R.id.tvDealsTotal));
		// The service line shows the quantity as "x 2" and the price as "0".
		assertEquals("Kids Cut|x 2|0|", texts(d.findViewById(R.id.lyDealsService)));
		// no discount, tax or tip on this order
		assertEquals(View.GONE, d.findViewById(R.id.relCartDiscount).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.relCartTax).getVisibility());

		// The button handlers are called directly with a null view. The first reopens the deal's
		// detail by the package id "503".
		d.onDealDetail(null);
		Intent again = nextStarted(d);
		assertEquals(DealsDetailsActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("503", again.getStringExtra("PackageId"));
		// Order again goes to pay now with the same quantity as the past order.
		d.onOrderAgain(null);
		Intent payNow = waitForStart(d);
		assertEquals(DealsPayNowActivity.class.getName(), payNow.getComponent().getClassName());
		assertEquals(2, payNow.getIntExtra("Quantity", 0));
	}

	@Test
	public void myDealsPullUpAddsTheNextPage() {
		// Sixteen orders, one more than the fifteen rows the list shows at first.
		newUser();
		for (int i = 0; i < 16; i++)
			buyFreeDeal(1);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MyDealsActivity.class);
		MyDealsActivity my = start(MyDealsActivity.class, i).get();
		waitForRows(my, R.id.lvPtrPs, 15);
		PullToRefreshListView ptr = (PullToRefreshListView) my.findViewById(R.id.lvPtrPs);
		// The checks expect pullToRefresh(false) to return true while there is a next page to
		// load. It returns false once all 16 orders are shown.
		assertTrue(ptr.pullToRefresh(false));
		waitForRows(my, R.id.lvPtrPs, 16);
		assertFalse(ptr.pullToRefresh(false));
	}

	// ------------------------------------------------------------------ helpers

	/** The splash, the introduction if it shows, then the home screen. */
	private static DesktopActivity home() {
		// Polls up to 200 times, 100 ms of looper time each, for the splash to start its next
		// screen.
		Activity splash = launch(SplashActivity.class, null);
		Intent next = null;
		for (int i = 0; i < 200 && (next = nextStarted(splash)) == null; i++)
			idleFor(100);
		assertNotNull("splash went nowhere", next);
		// When the introduction shows, it is dismissed to reach the home screen.
		if (next.getComponent().getClassName().endsWith("AppIntroductionActivity")) {
			Activity intro = launch(AppIntroductionActivity.class, next);
			intro.findViewById(R.id.buttonDismiss).performClick();
			next = nextStarted(intro);
		}
		return start(DesktopActivity.class, next).get();
	}

	/** What the home tile of this name starts. */
	private static Intent fromHome(String tile) {
		// Each tile is rebuilt from the adapter and matched by its content description, and a
		// matching tile is clicked. If none match, nothing is started, and start then fails with
		// "nothing started".
		DesktopActivity desk = home();
		GridView gv = (GridView) desk.findViewById(R.id.gvDesktop);
		for (int i = 0; i < gv.getAdapter().getCount(); i++) {
			View v = gv.getAdapter().getView(i, null, gv);
			if (tile.equals(String.valueOf(v.getContentDescription())))
				v.performClick();
		}
		return nextStarted(desk);
	}

	/** What the home screen's profile tab starts, once it has reloaded the user. */
	private static Intent fromHomeTab() {
		DesktopActivity desk = home();
		// The tab reloads the user before starting its screen, so the start is waited for instead
		// of read at once.
		desk.findViewById(R.id.rbTabMyProfile).performClick();
		return waitForStart(desk);
	}

	/** The deals tile, then the row of the named deal: its detail, loaded. */
	private static ActivityController<DealsDetailsActivity> openDetail(final String name) {
		// Waits for the three deals, opens the named row, then waits until the detail shows the
		// same name, which means its data has loaded.
		DealsActivity deals = start(DealsActivity.class, fromHome("deals")).get();
		waitForRows(deals, R.id.lvPtrPs, 3);
		row(deals, R.id.lvPtrPs, name).performClick();
		ActivityController<DealsDetailsActivity> c = start(DealsDetailsActivity.class, nextStarted(deals));
		final DealsDetailsActivity d = c.get();
		waitFor("detail", new Callable<Boolean>() {
			public Boolean call() {
				return name.equals(text(d, R.id.tvDealsName));
			}
		});
		return c;
	}

	/**
	 * The same extra the list's row click sends, so the detail can be started without the list.
	 */
	private static Intent detailIntent(String packageId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DealsDetailsActivity.class);
		i.putExtra("PackageId", packageId);
		return i;
	}

	/** A new member, signed in and checked today, as the app's sign-up leaves it. */
	/** A new member who has been through the birthday club and text alert guides. */
	private static void newUser() {
		// Every test calling this gets the same settled member, with false as passed by the other
		// account tests.
		AccountTest.settledMember(false);
	}

	/** Buys the free deal for the signed-in user through the backend, as pay now does. */
	private static String buyFreeDeal(int quantity) {
		// Both backend calls below share the single-slot reply. The callback writes the result on
		// success and the exception on error, so a wait ends either way.
		ScheduleService schedule = RESTfulClient.getInstance().getClientProxy(ScheduleService.class);
		final Object[] reply = new Object[1];
		schedule.dealSubmit("503", quantity, "Pat Kim", "4155550100", false, 0, callback(reply));
		waitFor("deal order", new Callable<Boolean>() {
			public Boolean call() {
				return reply[0] != null;
			}
		});
		// The order must succeed. On failure, the assertion message is the server's reply
		// description.
		SubmitVO order = DealsSubmitVO.parseAll(reply[0]);
		assertTrue(order.getRespDesc(), order.isSuccess());
		// Cleared so that the wait below ends only on the payment's own reply.
		reply[0] = null;
		// The order is marked paid with the order id and "free", leaving the other fields empty.
		schedule.paidOrderCIM(order.getOrderId(), "", "free", "", "", "", "", "", "", "", "", "", "", callback(reply));
		waitFor("paid", new Callable<Boolean>() {
			public Boolean call() {
				return reply[0] != null;
			}
		});
		assertTrue(Response.parse(reply[0]).isSuccess());
		return order.getOrderId();
	}

	/**
	 * The callback stores either outcome in slot 0, so the polling waits above end on an error as
	 * well as on success.
	 */
	private static AsyncCallback callback(final Object[] reply) {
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
	 * Fails early when no screen was started or the wrong one was. Robolectric's setup then runs
	 * the activity through create, start and resume to visible.
	 */
	private static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		assertNotNull("nothing started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	private static Intent waitForStart(Activity from) {
		// Peeks until the activity has started something, then removes that intent so the next
		// call sees only later starts.
		final ShadowActivity s = shadowOf(from);
		waitFor("a screen started", new Callable<Boolean>() {
			public Boolean call() {
				return s.peekNextStartedActivity() != null;
			}
		});
		return s.getNextStartedActivity();
	}

	/** The screen started for a result, taken off the list of started screens too. */
	private static ShadowActivity.IntentForResult waitForStartForResult(Activity from) {
		final ShadowActivity s = shadowOf(from);
		waitFor("a screen started for a result", new Callable<Boolean>() {
			public Boolean call() {
				// screens started without a request code are passed over
				while (s.peekNextStartedActivityForResult() != null && s.peekNextStartedActivityForResult().requestCode < 0)
					s.getNextStartedActivityForResult();
				return s.peekNextStartedActivityForResult() != null;
			}
		});
		// The shadow also records a start for result among its plain started activities. That copy
		// is removed too, matched with filterEquals, which ignores extras. Without this, a later
		// waitForStart or nextStarted would return this screen again.
		ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult();
		if (r.intent.filterEquals(s.peekNextStartedActivity()))
			s.getNextStartedActivity();
		return r;
	}

	private static String waitForToast() {
		// Cleared first, so only a message shown after this call ends the wait.
		ShadowToast.reset();
		waitFor("a message", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	private static void idleFor(long ms) {
		// Advances the main looper's clock by the given time and runs the tasks that fall due. The
		// short real sleep gives background threads time to post their replies.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
	}

	/** Waits (also through the list's location wait) until the list holds n entries. */
	private static void waitForRows(Activity a, int listId, int n) {
		ListView lv = list(a, listId);
		// Header views are not counted. The wait gives up after 150 steps, about 15 s of looper
		// time, and the check below then fails with the actual count.
		for (int i = 0; i < 150 && lv.getAdapter().getCount() - lv.getHeaderViewsCount() != n; i++)
			idleFor(100);
		assertEquals(n, lv.getAdapter().getCount() - lv.getHeaderViewsCount());
	}

	private static String rowTexts(Activity a, int listId) {
		ListView lv = list(a, listId);
		StringBuilder sb = new StringBuilder();
		// Starts after the header views, so only data rows are compared.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++)
			sb.append(texts(lv.getAdapter().getView(i, null, lv))).append(";");
		return sb.toString();
	}

	/** A fresh row of the list's adapter whose texts contain the given one. */
	private static View row(Activity a, int listId, String containing) {
		ListView lv = list(a, listId);
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
			// Built with no view to reuse, so the row does not depend on the list's laid-out
			// children.
			View row = lv.getAdapter().getView(i, null, lv);
			if (texts(row).contains(containing))
				return row;
		}
		// On failure, the error lists every row's texts so the mismatch can be seen.
		throw new AssertionError("no row with " + containing + " in " + rowTexts(a, listId));
	}

	private static View rowOf(View group, String containing) {
		// Searches the direct children of a laid-out view group, not an adapter.
		ViewGroup g = (ViewGroup) group;
		for (int i = 0; i < g.getChildCount(); i++)
			if (texts(g.getChildAt(i)).contains(containing))
				return g.getChildAt(i);
		throw new AssertionError("no row with " + containing + " in " + texts(group));
	}

	/** The texts of the visible text views under v, each followed by "|". */
	private static String texts(View v) {
		// A hidden or gone view adds nothing, so the text of a hidden bar or section drops out of
		// every comparison.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		// Buttons, edit fields and checkboxes are TextViews too, so their labels and contents
		// count as texts.
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
