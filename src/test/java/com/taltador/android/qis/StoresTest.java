/*
 * Exercises the store pickers, favorites, the store locator and store detail against the stub
 * backend's stores, plus extra stores added per test and removed in finally. Location is faked
 * through the shadow LocationManager. phoneAt runs one start-stop cycle of the app's GPS service
 * around a simulated fix, while waitLocatedRows simulates the fix again on every poll for pickers
 * that ask for their own. started drains the application's started-activity queue until a matching
 * class or action appears, so earlier starts are discarded. rows and row read lvStores through its
 * pull-to-refresh wrapper and header adapter.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.GpsService;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.me.FavoriteStoresActivity;
import com.taltador.android.qis.me.MyProfileActivity;
import com.taltador.android.qis.service.StoreService;
import com.taltador.android.qis.ui.AddFavoriteStoresActivity;
import com.taltador.android.qis.ui.ChooseAllStoresActivity;
import com.taltador.android.qis.ui.ChooseHomeStoresActivity;
import com.taltador.android.qis.ui.SmsAuthActivity;
import com.taltador.android.qis.utils.ChangeStoreConst;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.stub.StoreState;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Stores: choosing a store, the home store, adding favorite stores, my favorite stores, the store
 * locator and store detail.
 */
public class StoresTest extends QisTest {

	/** Near the Downtown store (seed store 1) in San Francisco. */
	private static final double LAT = 37.7937, LNG = -122.3960;

	/**
	 * Application context set before each test; used for system services, intents and the cached
	 * store id.
	 */
	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Enables the GPS provider so simulated fixes reach location listeners.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Each test starts signed out, so no member from an earlier test affects the pickers.
		Members.signOut();
		ChangeStoreConst.cacheStoreId(app, "");
		// location updates go to this test's location manager from the first request on
		GpsService.getInstance().stopGetLocation();
	}

	// ---------------------------------------------------------------- choose a store

	@Test
	public void guestChoosesAStoreForServices() {
		DesktopActivity home = launch(DesktopActivity.class, null);
		tapTile(home, "service");
		Intent choose = started(ChooseAllStoresActivity.class);
		// The service tile passes fromType 3; the home-store paths below pass 1 and 2.
		assertEquals(3, choose.getIntExtra("fromType", 0));
		final ChooseAllStoresActivity a = launch(ChooseAllStoresActivity.class, choose);
		// Waits while repeating the fix until all three stores list; at LAT,LNG the Downtown store
		// comes first at 0.0 mi.
		waitLocatedRows(a, 3);
		assertEquals("Demo Salon Downtown", text(row(a, 0), R.id.tvStoreName));
		assertEquals("0.0 mi", text(row(a, 0), R.id.tvDistance));

		((EditText) a.findViewById(R.id.etSearch)).setText("oakland");
		a.findViewById(R.id.btnSearch).performClick();
		waitRows(a, 1);
		assertEquals("Demo Salon Oakland", text(row(a, 0), R.id.tvStoreName));

		// Done with no row selected only shows a toast and keeps the picker open.
		a.findViewById(R.id.btnChooseStoreDone).performClick();
		assertEquals("Please choose a store.", ShadowToast.getTextOfLatestToast());
		row(a, 0).performClick();
		a.findViewById(R.id.btnChooseStoreDone).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("3", shadowOf(a).getResultIntent().getStringExtra("storeId"));
		// The choice is also cached as the current store id.
		assertEquals("3", ChangeStoreConst.getCacheStoreId(app));

		// Feeding the picker's result to home makes it start the services list for store 3.
		shadowOf(home).receiveResult(choose, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		Intent services = started(ServiceActivity.class);
		assertEquals("3", services.getStringExtra("storeId"));
	}

	/**
	 * Profile, Change Home Store, then "More" lists all stores a page of 15 at a time; the store
	 * chosen there becomes the user's home store on the server and goes back through the home
	 * store screen.
	 */
	@Test
	public void allStoresPageAndSetTheHomeStore() {
		String email = Members.signUp();
		// Twenty extras give 23 stores, more than one 15-row page, so paging can be checked.
		List<String> extra = StoreState.addStores(20);
		try {
			// fromType 1 with tempChange false asks for a lasting home-store change; both extras
			// pass through to the all-stores picker.
			Intent homeStore = new Intent(app, ChooseHomeStoresActivity.class).putExtra("fromType", 1).putExtra("tempChange", false);
			ChooseHomeStoresActivity chooseHome = launch(ChooseHomeStoresActivity.class, homeStore);
			chooseHome.findViewById(R.id.imgRight).performClick();
			Intent more = started(ChooseAllStoresActivity.class);
			assertEquals(1, more.getIntExtra("fromType", 0));
			assertFalse(more.getBooleanExtra("tempChange", true));

			final ChooseAllStoresActivity a = launch(ChooseAllStoresActivity.class, more);
			waitLocatedRows(a, 15);
			PullToRefreshListView lv = (PullToRefreshListView) a.findViewById(R.id.lvStores);
			// Asserts show that pullToRefresh(false) returns true while a further page remains and
			// false once all rows are shown: 15 + 8 = 23.
			assertTrue(lv.pullToRefresh(false));
			waitRows(a, 23);
			assertFalse(lv.pullToRefresh(false));
			// The extras are Branch 1 to 20, listed after the three original stores, so the last
			// row, index 22, is Branch 20.
			assertEquals("Demo Salon Branch 20", text(row(a, 22), R.id.tvStoreName));

			((EditText) a.findViewById(R.id.etSearch)).setText("nowhere");
			a.findViewById(R.id.btnSearch).performClick();
			// A search with no match leaves zero rows and shows the empty text.
			waitRows(a, 0);
			assertEquals("No stores found.", text(a, R.id.tvEmpty));

			((EditText) a.findViewById(R.id.etSearch)).setText("mission");
			a.findViewById(R.id.btnSearch).performClick();
			waitRows(a, 1);
			row(a, 0).performClick();
			a.findViewById(R.id.btnChooseStoreDone).performClick();
			// Saving the home store is a server call, so the test waits until the picker finishes
			// before checking the server's default store and the local cache.
			waitFor("the home store saved", finished(a));
			assertEquals("Demo Salon Mission is now your home store.", ShadowToast.getTextOfLatestToast());
			assertEquals("2", StoreState.defaultStoreOf(email));
			assertEquals("2", ChangeStoreConst.getCacheStoreId(app));

			// The home-store screen passes the picked store on as its own result and closes.
			shadowOf(chooseHome).receiveResult(more, Activity.RESULT_OK, shadowOf(a).getResultIntent());
			assertTrue(chooseHome.isFinishing());
			assertEquals("2", shadowOf(chooseHome).getResultIntent().getStringExtra("storeId"));

			// the home store is marked and chosen when the list opens again
			final ChooseAllStoresActivity again = launch(ChooseAllStoresActivity.class, more);
			waitLocatedRows(again, 15);
			// Mission is row 1 in the located order and shows both the home-store flag and the
			// selection mark; Downtown in row 0 shows no flag.
			View mission = row(again, 1);
			assertEquals("Demo Salon Mission", text(mission, R.id.tvStoreName));
			assertEquals(View.VISIBLE, mission.findViewById(R.id.imvStoreFlagDefault).getVisibility());
			assertEquals(View.VISIBLE, mission.findViewById(R.id.imvStoreSelect).getVisibility());
			assertEquals(View.GONE, row(again, 0).findViewById(R.id.imvStoreFlagDefault).getVisibility());
		} finally {
			StoreState.removeStores(extra);
		}
	}

	// ---------------------------------------------------------------- home store

	@Test
	public void signedInUserChoosesAHomeStoreForScheduling() {
		String email = Members.signUp();
		DesktopActivity home = launch(DesktopActivity.class, null);
		// Signed in without a home store, the schedule tile opens the home-store picker with
		// fromType 2.
		tapTile(home, "schedule");
		Intent choose = started(ChooseHomeStoresActivity.class);
		assertEquals(2, choose.getIntExtra("fromType", 0));

		final ChooseHomeStoresActivity a = launch(ChooseHomeStoresActivity.class, choose);
		waitLocatedRows(a, 3);
		// With no home store yet, the picker shows a prompt and no row carries the home flag.
		assertEquals("Choose your home store.", text(a, R.id.txtStoreToast));
		assertEquals(View.VISIBLE, a.findViewById(R.id.txtStoreToast).getVisibility());
		assertEquals(View.GONE, row(a, 0).findViewById(R.id.imvStoreFlagDefault).getVisibility());

		a.findViewById(R.id.btnChooseStoreDone).performClick();
		assertEquals("Please choose a store.", ShadowToast.getTextOfLatestToast());
		row(a, 0).performClick();
		a.findViewById(R.id.btnChooseStoreDone).performClick();
		waitFor("the home store saved", finished(a));
		assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("storeId"));
		assertEquals("1", StoreState.defaultStoreOf(email));

		// The result makes home start service selection for the chosen store.
		shadowOf(home).receiveResult(choose, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		assertEquals("1", started(com.taltador.android.qis.schedule.SelectServiceActivity.class).getStringExtra("storeId"));

		// with a home store the tile goes straight to booking there
		tapTile(home, "schedule");
		Intent book = started(com.taltador.android.qis.schedule.SelectServiceActivity.class);
		assertEquals("1", book.getStringExtra("storeId"));
		assertEquals("Demo Salon Downtown", book.getStringExtra("storeName"));
	}

	// ---------------------------------------------------------------- add favorite stores

	@Test
	public void newUserAddsFavoriteStoresAfterSkippingTextAlerts() {
		String email = Members.signUp();
		UserVO user = SessionManager.getInstance(app).getUser();
		// Opens the text-alert screen as sign-up does, with type 2.
		SmsAuthActivity sms = launch(SmsAuthActivity.class, smsIntent(user));
		// The fix is set before Skip, so the guide started next has a position.
		phoneAt(LAT, LNG);
		sms.findViewById(R.id.btnSkip).performClick();
		Intent add = started(AddFavoriteStoresActivity.class);
		// Skipping text alerts asks for favorites only, with come-from 2.
		assertEquals(2, add.getIntExtra(AddFavoriteStoresActivity.EXTRA_COME_FROM, 0));
		assertEquals(AddFavoriteStoresActivity.FAV_ONLY, add.getIntExtra(AddFavoriteStoresActivity.EXTRA_FAV_AUTH_TYPE, -1));

		final AddFavoriteStoresActivity a = launch(AddFavoriteStoresActivity.class, add);
		waitRows(a, 3);
		// Skip is offered in this sign-up flow; opened from the favorites list it is gone, as
		// checked further down.
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnAddFavSkip).getVisibility());
		// Done with nothing ticked shows the alertaddfavs toast instead of finishing.
		a.findViewById(R.id.btnAddFavDone).performClick();
		assertEquals(a.getString(R.string.alertaddfavs), ShadowToast.getTextOfLatestToast());

		// Ticks rows 2 then 0; the server keeps that order, so the favorites read 3 then 1.
		row(a, 2).findViewById(R.id.chbAddFav).performClick();
		row(a, 0).findViewById(R.id.chbAddFav).performClick();
		assertTrue(((CheckBox) row(a, 2).findViewById(R.id.chbAddFav)).isChecked());
		a.findViewById(R.id.btnAddFavDone).performClick();
		waitFor("favorites saved", finished(a));
		assertEquals("2 store(s) added to your favorites.", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(Arrays.asList("3", "1"), StoreState.favoriteStoresOf(email));

		// the guide offers only the stores that are not favorites yet
		AddFavoriteStoresActivity again = launch(AddFavoriteStoresActivity.class, add);
		// Only store 2, Mission, is not yet a favorite, so the guide lists one row.
		waitRows(again, 1);
		assertEquals("Demo Salon Mission", text(row(again, 0), R.id.tvStoreName));
	}

	/**
	 * Accepting text alerts leads to choosing the stores that send them, at most the brand's
	 * maximum (3).
	 */
	@Test
	public void textAlertStoresAreLimitedToTheBrandMaximum() {
		String email = Members.signUp();
		// Two extras make five stores, more than the limit of three, so the limit can be reached.
		List<String> extra = StoreState.addStores(2);
		try {
			UserVO user = SessionManager.getInstance(app).getUser();
			// Brand settings are stored first; the prompt below is formatted with 3.
			loadBrand();
			SmsAuthActivity sms = launch(SmsAuthActivity.class, smsIntent(user));
			phoneAt(LAT, LNG);
			((EditText) sms.findViewById(R.id.etPhone)).setText("4155550123");
			sms.findViewById(R.id.btnDone).performClick();
			Intent add = started(AddFavoriteStoresActivity.class);
			// 0: favorites that also send text alerts
			assertEquals(0, add.getIntExtra(AddFavoriteStoresActivity.EXTRA_FAV_AUTH_TYPE, -1));

			final AddFavoriteStoresActivity a = launch(AddFavoriteStoresActivity.class, add);
			waitRows(a, 5);
			assertEquals(a.getString(R.string.txtToastAddAuthStores, 3), text(a, R.id.txtAddFavorite));
			// Taps four rows; the fourth exceeds the limit of 3, so a toast repeats the limit and
			// row 3 stays unticked.
			for (int i = 0; i < 4; i++)
				row(a, i).performClick();
			assertEquals(a.getString(R.string.txtToastAddAuthStores, 3), ShadowToast.getTextOfLatestToast());
			assertFalse(((CheckBox) row(a, 3).findViewById(R.id.chbAddFav)).isChecked());
			a.findViewById(R.id.btnAddFavDone).performClick();
			waitFor("stores saved", finished(a));
			// Only the first three ticked stores are saved.
			assertEquals(Arrays.asList("1", "2", "3"), StoreState.favoriteStoresOf(email));
		} finally {
			StoreState.removeStores(extra);
		}
	}

	// ---------------------------------------------------------------- my favorite stores

	@Test
	public void myFavoriteStoresFromTheProfileMenu() {
		String email = Members.signUp();
		// Sets favorites 1 and 2 through the REST proxy before the profile opens.
		addFavorites("1,2");
		MyProfileActivity profile = launch(MyProfileActivity.class, null);
		phoneAt(LAT, LNG);
		// The menu row is found by its title text, not by position.
		menuRow(profile, "My Favorite Store").performClick();
		Intent list = started(FavoriteStoresActivity.class);

		final FavoriteStoresActivity a = launch(FavoriteStoresActivity.class, list);
		waitRows(a, 2);
		assertEquals("Demo Salon Mission", text(row(a, 1), R.id.tvStoreName));
		// The delete icon asks for confirmation; after confirm the list reloads to one row.
		row(a, 1).findViewById(R.id.ivDel).performClick();
		confirm();
		waitRows(a, 1);
		assertEquals("The store was removed from your favorites.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("1"), StoreState.favoriteStoresOf(email));

		// A row click opens store detail with the store id as a string.
		row(a, 0).performClick();
		assertEquals("1", started(qisStoreDetailAct.class).getStringExtra("extra_store_id"));

		// the header's add icon picks more favorites; the list shows them on return
		a.findViewById(R.id.imgRight).performClick();
		Intent add = started(AddFavoriteStoresActivity.class);
		AddFavoriteStoresActivity adding = launch(AddFavoriteStoresActivity.class, add);
		// After the removal, stores 2 and 3 are not favorites, so the guide offers two.
		waitRows(adding, 2);
		// Opened from the favorites list, the guide hides Skip.
		assertEquals(View.GONE, adding.findViewById(R.id.btnAddFavSkip).getVisibility());
		row(adding, 0).performClick();
		adding.findViewById(R.id.btnAddFavDone).performClick();
		waitFor("favorite saved", finished(adding));
		// Handing the guide's result back makes the favorites list reload, now with two rows.
		shadowOf(a).receiveResult(add, shadowOf(adding).getResultCode(), shadowOf(adding).getResultIntent());
		waitRows(a, 2);
	}

	// ---------------------------------------------------------------- store locator

	@Test
	public void storeLocatorListsAllAndNearbyStores() {
		List<String> extra = StoreState.addStores(2);
		try {
			DesktopActivity home = launch(DesktopActivity.class, null);
			// The fix is set before the store tile, so both locator tabs have a position.
			phoneAt(LAT, LNG);
			tapTile(home, "store");
			qisStoreLocatorAct locator = launch(qisStoreLocatorAct.class, started(qisStoreLocatorAct.class));
			// The locator hosts its tabs as child activities; the one on screen comes from its
			// LocalActivityManager.
			final Activity all = locator.getLocalActivityManager().getCurrentActivity();
			assertTrue(all instanceof qisStoreListAllAct);
			// Three original stores plus two extras; the all tab lists the original ones first and
			// the extras last.
			waitRows(all, 5);
			assertEquals("Demo Salon Downtown", text(row(all, 0), R.id.tvStoreName));
			assertEquals("Demo Salon Branch 2", text(row(all, 4), R.id.tvStoreName));

			Button toggle = (Button) locator.findViewById(R.id.imgRight);
			// The header button switches to nearby, and its label then names the all-stores tab.
			toggle.performClick();
			assertEquals(locator.getString(R.string.titleAllStore), toggle.getText().toString());
			Activity nearby = locator.getLocalActivityManager().getCurrentActivity();
			assertTrue(nearby instanceof qisStoreListNearbyAct);
			// At this fix nearby lists 3 of the 5 stores, with Oakland third.
			waitRows(nearby, 3);
			assertEquals("Demo Salon Oakland", text(row(nearby, 2), R.id.tvStoreName));

			((EditText) nearby.findViewById(R.id.etSearch)).setText("mission");
			nearby.findViewById(R.id.btnSearch).performClick();
			waitRows(nearby, 1);
			row(nearby, 0).performClick();
			assertEquals("2", started(qisStoreDetailAct.class).getStringExtra("extra_store_id"));

			toggle.performClick();
			assertEquals(locator.getString(R.string.titleNearby), toggle.getText().toString());
			assertTrue(locator.getLocalActivityManager().getCurrentActivity() instanceof qisStoreListAllAct);
		} finally {
			StoreState.removeStores(extra);
		}
	}

	/** Far from every store, the nearby tab says so. */
	@Test
	public void nearbyIsEmptyFarFromTheStores() {
		DesktopActivity home = launch(DesktopActivity.class, null);
		// A fix far from every store; the nearby empty text names a 25-mile radius.
		phoneAt(40.7128, -74.0060);
		tapTile(home, "store");
		qisStoreLocatorAct locator = launch(qisStoreLocatorAct.class, started(qisStoreLocatorAct.class));
		locator.findViewById(R.id.imgRight).performClick();
		final Activity nearby = locator.getLocalActivityManager().getCurrentActivity();
		waitFor("the empty list", new Callable<Boolean>() {
			public Boolean call() {
				return "No stores within 25 miles.".equals(text(nearby, R.id.tvEmpty));
			}
		});
		assertEquals(0, rows(nearby).getCount());
	}

	// ---------------------------------------------------------------- store detail

	@Test
	public void storeDetailShowsHoursAndDealsAndTogglesTheFavorite() {
		String email = Members.signUp();
		loadBrand();
		final qisStoreDetailAct a = launch(qisStoreDetailAct.class, detailIntent("1"));
		waitFor("the store", textIs(a, R.id.tvStoreName, "Demo Salon Downtown"));
		assertEquals("100 Market St, San Francisco, CA 94105", text(a, R.id.tvStoreAddress));
		assertEquals("415-555-0101", text(a, R.id.tvStorePhone));
		// Tapping the phone row starts a dial intent, which started matches by action rather than
		// class.
		a.findViewById(R.id.linStorePhone).performClick();
		assertEquals("tel:415-555-0101", started(Intent.ACTION_DIAL).getDataString());
		assertEquals("Our first store, by the ferry building.", text(a, R.id.tvStoreDetailDescription));
		assertEquals("Stylist", text(a, R.id.tvStylist));
		assertEquals(View.VISIBLE, a.findViewById(R.id.linMakeAppt).getVisibility());
		GridView days = (GridView) a.findViewById(R.id.mgvOpenHours);
		assertEquals(7, days.getAdapter().getCount());
		// getView builds a new cell on each call, so the cell is fetched again after the click to
		// read its title.
		dayCell(a, 6).performClick();
		assertEquals("Sunday", text(dayCell(a, 6), R.id.tvTitle));
		// The hours block shows the picked day; for store 1, Sunday starts 11:00 AM -- 5:00 PM.
		assertTrue(hoursShown(a).startsWith("11:00 AM -- 5:00 PM"));

		ViewGroup deals = (ViewGroup) a.findViewById(R.id.lyDealsItem);
		assertEquals(2, deals.getChildCount());
		assertEquals("5 Haircuts", text(deals.getChildAt(0), R.id.tvDealName));
		// With two deals, the all-deals link stays gone.
		assertEquals(View.GONE, a.findViewById(R.id.AllDeals).getVisibility());

		final CheckBox fav = (CheckBox) a.findViewById(R.id.cbFav);
		assertFalse(fav.isChecked());
		// The tap does not tick the box at once: a confirm dialog comes first, and the box ticks
		// after the server adds the favorite.
		fav.performClick();
		assertFalse(fav.isChecked());
		confirm();
		waitFor("the favorite", new Callable<Boolean>() {
			public Boolean call() {
				return fav.isChecked();
			}
		});
		assertEquals(Arrays.asList("1"), StoreState.favoriteStoresOf(email));
		// Adding a favorite earned 5 points: the sign-up 50 became 55.
		assertEquals(55, SessionManager.getInstance(app).getPoints());

		// Unticking shows no dialog here; the wait covers both the box and the server's list.
		fav.performClick();
		waitFor("the favorite removed", new Callable<Boolean>() {
			public Boolean call() {
				return !fav.isChecked() && StoreState.favoriteStoresOf(email).isEmpty();
			}
		});

		// onService is called directly with a null view and starts the services list for store 1.
		a.onService(null);
		Intent services = started(ServiceActivity.class);
		assertEquals("1", services.getStringExtra("storeId"));
	}

	/**
	 * A guest's favorite tap asks for sign-in first; back signed in, the store reloads and the day
	 * picked before stays both marked and shown.
	 */
	@Test
	public void favoriteAsGuestSignsInFirst() {
		final qisStoreDetailAct a = launch(qisStoreDetailAct.class, detailIntent("2"));
		waitFor("the store", textIs(a, R.id.tvStoreName, "Demo Salon Mission"));
		// For store 2, cell 0 shows Closed.
		dayCell(a, 0).performClick();
		assertEquals("Closed", hoursShown(a));
		// Cell 6 is Sunday; on a Sunday cell 5 is used instead, so the picked day is never today
		// and the check after the reload cannot pass just by falling back to today.
		int other = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 5 : 6;
		dayCell(a, other).performClick();
		final String hours = hoursShown(a);
		assertTrue(hours.startsWith("10:00 AM -- 4:00 PM"));

		final CheckBox fav = (CheckBox) a.findViewById(R.id.cbFav);
		fav.performClick();
		// A guest's tap leaves the box unticked and starts sign-in for a result.
		assertFalse(fav.isChecked());
		ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(962, signIn.requestCode);
		// Signs up and favorites store 2 on the server before the sign-in result returns, so the
		// reloaded store comes back ticked.
		Members.signUp();
		addFavorites("2");
		shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		waitFor("the store reloaded", new Callable<Boolean>() {
			public Boolean call() {
				return fav.isChecked();
			}
		});
		assertEquals(hours, hoursShown(a));
		// The picked cell's point marker is visible, while cell 0's is invisible rather than gone.
		assertEquals(View.VISIBLE, dayCell(a, other).findViewById(R.id.ivPoint).getVisibility());
		assertEquals(View.INVISIBLE, dayCell(a, 0).findViewById(R.id.ivPoint).getVisibility());
	}

	@Test
	public void unknownStoreShowsTheServerMessage() {
		// Store 999 does not exist; the toast shows the server's message text.
		launch(qisStoreDetailAct.class, detailIntent("999"));
		waitFor("the message", new Callable<Boolean>() {
			public Boolean call() {
				return "No store with id 999.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	// ---------------------------------------------------------------- helpers

	private void addFavorites(String storeIds) {
		// A one-element holder that the callback fills with the result or the exception; non-null
		// means done either way.
		Object[] reply = new Object[1];
		RESTfulClient.getInstance().getClientProxy(StoreService.class).addMoreFav(storeIds, "0", callback(reply));
		// Either outcome ends the wait.
		waitFor("favorites", done(reply));
	}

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

	private static Callable<Boolean> done(final Object[] reply) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return reply[0] != null;
			}
		};
	}

	/** Runs the splash screen until the brand settings are stored. */
	private void loadBrand() {
		// Launching the splash starts its brand-settings fetch; the wait ends once
		// IS_SUPPORT_ORDER_SERVICE reads "1".
		launch(SplashActivity.class, null);
		waitFor("brand settings", new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(ServerConfig.getBrandsParamValue(app, "IS_SUPPORT_ORDER_SERVICE"));
			}
		});
	}

	/** The text-alert screen as sign-up opens it (ResourceNavigator.gotoSmsAuthActivity(user, 2)). */
	private Intent smsIntent(UserVO user) {
		return new Intent(app, SmsAuthActivity.class).putExtra("user", user).putExtra("type", 2);
	}

	private Intent detailIntent(String storeId) {
		return new Intent(app, qisStoreDetailAct.class).putExtra("extra_store_id", storeId);
	}

	private void simulateLocation(double lat, double lng) {
		// Builds a GPS fix with 10 m accuracy and the current time, hands it to the shadow
		// manager, then idles the main looper so listeners posted there run.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone is at lat,lng: the location service has that fix. */
	private void phoneAt(double lat, double lng) {
		GpsService gps = GpsService.getInstance();
		// Stopping first makes startGetLocation register afresh with this test's manager; stopping
		// after the fix ends the updates once that fix is delivered.
		gps.stopGetLocation();
		gps.startGetLocation();
		simulateLocation(lat, lng);
		gps.stopGetLocation();
	}

	/** Waits for the start of a screen of this class (others started before it are passed over). */
	private static Intent started(Class<?> cls) {
		return started(cls.getName());
	}

	/** Waits for the start of an activity of this class name or intent action. */
	private static Intent started(final String what) {
		final Intent[] found = new Intent[1];
		waitFor(what, new Callable<Boolean>() {
			public Boolean call() {
				Intent i;
				// Drains the queue of started activities, discarding those that do not match by
				// action or component class name; starts drained in an earlier poll are not seen
				// again.
				while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
					if (what.equals(i.getAction()) || (i.getComponent() != null && what.equals(i.getComponent().getClassName())))
						found[0] = i;
				return found[0] != null;
			}
		});
		return found[0];
	}

	/**
	 * True once finish() has been called on the activity.
	 */
	private static Callable<Boolean> finished(final Activity a) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		};
	}

	/** Presses the confirm button of the dialog on screen. */
	private static void confirm() {
		// Takes the latest dialog shown; the test fails if there is none.
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		d.findViewById(R.id.confirm_button).performClick();
	}

	/** The row of the profile menu with this title. */
	private static View menuRow(Activity profile, String title) {
		// Scans the menu rows in order and returns the first whose tv_common_title equals the
		// title; otherwise the test fails.
		ViewGroup menu = (ViewGroup) profile.findViewById(R.id.lvMoreOther);
		for (int i = 0; i < menu.getChildCount(); i++)
			if (title.equals(text(menu.getChildAt(i), R.id.tv_common_title)))
				return menu.getChildAt(i);
		throw new AssertionError("no menu row " + title);
	}

	private static View dayCell(Activity a, int i) {
		// A new cell view for day i, built from the adapter's current state on each call.
		GridView days = (GridView) a.findViewById(R.id.mgvOpenHours);
		return days.getAdapter().getView(i, null, days);
	}

	/** The hours the detail shows for the day picked. */
	private static String hoursShown(Activity a) {
		ViewGroup hours = (ViewGroup) a.findViewById(R.id.linOpenHours);
		// Empty string when no hours row is shown; otherwise the first row's text.
		return hours.getChildCount() == 0 ? "" : text(hours.getChildAt(0), R.id.tvOpenHours);
	}

	/**
	 * Counts data rows through rows, so the pull-to-refresh header is not counted.
	 */
	private static void waitRows(final Activity a, final int count) {
		waitFor(count + " rows", new Callable<Boolean>() {
			public Boolean call() {
				return rows(a).getCount() == count;
			}
		});
	}

	/**
	 * For the pickers that wait for a fix of their own: the phone reports its position (near the
	 * Downtown store) until the list shows count rows.
	 */
	private void waitLocatedRows(final Activity a, final int count) {
		waitFor(count + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// The fix is simulated on every poll, because the picker may register for updates
				// after the wait has begun.
				simulateLocation(LAT, LNG);
				return rows(a).getCount() == count;
			}
		});
	}

	/** The adapter of the screen's store list (lvStores). */
	private static Adapter rows(Activity a) {
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.lvStores)).getRefreshableView();
		ListAdapter ad = lv.getAdapter();
		// A ListView with header views wraps its adapter in HeaderViewListAdapter; unwrapping it
		// makes position 0 the first store rather than the header.
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	private static View row(Activity a, int i) {
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.lvStores)).getRefreshableView();
		// Builds the row with no recycled view, from the adapter's current data.
		return rows(a).getView(i, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
