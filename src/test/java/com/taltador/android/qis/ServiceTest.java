/*
 * Drives the services list and service detail screens under Robolectric against the stub backend's
 * stores, reaching them three ways: from the home tile through the all-stores picker, from a
 * store's detail screen, and by a direct intent carrying a store id. Each test launches an
 * activity and waits for its asynchronous load. It then checks the rendered views, clicks, and
 * inspects the intent the screen started, launching that intent as the next screen. labelled finds
 * the clickable Services entry of the store detail screen by its text, searching the view tree.
 */
package com.taltador.android.qis;

import static com.taltador.android.qis.AccountTest.className;
import static com.taltador.android.qis.AccountTest.waitStartedForResult;
import static com.taltador.android.qis.CouponTest.phoneAt;
import static com.taltador.android.qis.CouponTest.waitRows;
import static com.taltador.android.qis.CouponTest.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltador.android.qis.schedule.SelectStylistActivity;
import com.taltador.android.qis.ui.ChooseAllStoresActivity;
import com.taltador.stub.StoreState;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * A store's services and a service's detail with Book now.
 */
public class ServiceTest extends QisTest {

	@Test
	public void servicesOfChosenStoreFromHome() {
		// Signed out, the service tile is expected to open the store picker for a result rather
		// than the services list.
		Members.signOut();
		DesktopActivity home = launch(DesktopActivity.class, null);
		tapTile(home, "service");
		IntentForResult choose = waitStartedForResult(home);
		assertEquals(ChooseAllStoresActivity.class.getName(), className(choose.intent));
		ChooseAllStoresActivity chooser = launch(ChooseAllStoresActivity.class, choose.intent);
		// Gives the phone a location fix before searching, so the picker has a position when it
		// lists stores.
		phoneAt(37.7749, -122.4194);
		type(chooser, R.id.etSearch, "Mission");
		chooser.findViewById(R.id.btnSearch).performClick();
		waitRows(chooser, R.id.lvStores, 1);
		row(chooser, R.id.lvStores, 0).performClick();
		chooser.findViewById(R.id.btnChooseStoreDone).performClick();
		assertTrue(chooser.isFinishing());
		// Robolectric does not pass results between activities by itself, so the picker's result
		// code and intent are handed back to home by hand; that is what makes home start the
		// services screen.
		shadowOf(home).receiveResult(choose.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

		ServiceActivity services = launch(ServiceActivity.class, waitStarted(ServiceActivity.class));
		// Reached from home, the address line shows the chosen store's name and is visible.
		waitFor("the store's name", textIs(services, R.id.tvAddress, "Demo Salon Mission"));
		assertEquals(View.VISIBLE, services.findViewById(R.id.tvAddress).getVisibility());
		// The chosen store has two services; the second row is Kids Cut, whose click starts the
		// detail with its store service id.
		assertEquals(2, rows(services, R.id.lvServices));
		View kids = row(services, R.id.lvServices, 1);
		assertEquals("Kids Cut", ((TextView) kids.findViewById(R.id.tvServiceName)).getText().toString());
		kids.performClick();
		assertEquals("202", waitStarted(ServiceDetailActivity.class).getStringExtra("StoreServiceId"));
	}

	@Test
	public void servicesFromStoreDetail() {
		// The store id travels as a string extra under the key the detail screen reads.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), qisStoreDetailAct.class).putExtra("extra_store_id", "1");
		qisStoreDetailAct store = launch(qisStoreDetailAct.class, intent);
		waitFor("the store", textIs(store, R.id.tvStoreName, "Demo Salon Downtown"));
		// The Services entry is found by its label, searching the whole decor view tree.
		View entry = labelled(store.getWindow().getDecorView(), "Services");
		assertNotNull(entry);
		entry.performClick();
		Intent open = waitStarted(ServiceActivity.class);
		// The detail screen marks the launch with fromStoreDetail, and the services screen opened
		// that way keeps its address line gone.
		assertTrue(open.getBooleanExtra("fromStoreDetail", false));
		ServiceActivity services = launch(ServiceActivity.class, open);
		waitRows(services, R.id.lvServices, 3);
		assertEquals(View.GONE, services.findViewById(R.id.tvAddress).getVisibility());
	}

	@Test
	public void otherStoreWithoutServicesShowsNone() {
		// Adds one extra store and removes it in finally, so later tests see the original store
		// set even if an assertion fails.
		List<String> added = StoreState.addStores(1);
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceActivity.class).putExtra("storeId", "1");
			ServiceActivity services = launch(ServiceActivity.class, intent);
			waitRows(services, R.id.lvServices, 3);
			// Tapping the address line opens a store picker for a result; the request code is
			// checked so the result fed back below reaches the handler that switches stores.
			services.findViewById(R.id.tvAddress).performClick();
			IntentForResult choose = waitStartedForResult(services);
			assertEquals(4728, choose.requestCode);
			// Answers as if the picker returned the added store; the screen reloads for that
			// store, which has no services, so the list is empty and the empty text shows.
			shadowOf((Activity) services).receiveResult(choose.intent, Activity.RESULT_OK,
					new Intent().putExtra("storeId", added.get(0)));
			waitFor("the other store", textIs(services, R.id.tvAddress, "Demo Salon Branch 1"));
			assertEquals(0, rows(services, R.id.lvServices));
			assertEquals("No services found.", text(services, R.id.tvEmpty));
		} finally {
			StoreState.removeStores(added);
		}
	}

	@Test
	public void serviceDetailAndBookNow() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceActivity.class).putExtra("storeId", "1");
		ServiceActivity services = launch(ServiceActivity.class, intent);
		// Stores the brand settings through the shared helper before the detail screen opens.
		AccountTest.loadBrandSettings(services);
		waitRows(services, R.id.lvServices, 3);
		// Row 1 of store 1 is Hair Color, which shows $70.00 as its price and $80.00 in the
		// visible discount block.
		row(services, R.id.lvServices, 1).performClick();
		ServiceDetailActivity detail = launch(ServiceDetailActivity.class, waitStarted(ServiceDetailActivity.class));
		waitFor("the service", textIs(detail, R.id.tvServiceTitle, "Hair Color"));
		assertEquals("$70.00", text(detail, R.id.tvServicePrice));
		assertEquals("$80.00", text(detail, R.id.tvDiscountPrice));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.relServiceDiscountPrice).getVisibility());
		assertEquals("90 min", text(detail, R.id.btnServiceDuration));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.linBookNow).getVisibility());
		// Book now passes both the store id and the store service id on to stylist selection.
		detail.findViewById(R.id.btnBookNow).performClick();
		Intent book = waitStarted(SelectStylistActivity.class);
		assertEquals("1", book.getStringExtra("storeId"));
		assertEquals("102", book.getStringExtra("storeServiceId"));

		// Back on the same services screen, row 0 is a service with a single price, so its
		// discount block stays gone.
		row(services, R.id.lvServices, 0).performClick();
		ServiceDetailActivity plain = launch(ServiceDetailActivity.class, waitStarted(ServiceDetailActivity.class));
		waitFor("the service", textIs(plain, R.id.tvServiceTitle, "Men's Haircut"));
		assertEquals("$30.00", text(plain, R.id.tvServicePrice));
		assertEquals(View.GONE, plain.findViewById(R.id.relServiceDiscountPrice).getVisibility());
	}

	/** The clickable row whose first text is label. */
	static View labelled(View v, String label) {
		// A plain view cannot be the clickable row, so the search stops there.
		if (!(v instanceof ViewGroup))
			return null;
		ViewGroup g = (ViewGroup) v;
		// A group matches when it is clickable and its first child is a TextView whose text equals
		// the label exactly; it is checked before its children, so the outermost match wins.
		if (g.isClickable() && g.getChildCount() > 0 && g.getChildAt(0) instanceof TextView
				&& label.equals(((TextView) g.getChildAt(0)).getText().toString()))
			return g;
		// Depth-first in child order; the first match found is returned, and null when no view in
		// the subtree matches.
		for (int i = 0; i < g.getChildCount(); i++) {
			View found = labelled(g.getChildAt(i), label);
			if (found != null)
				return found;
		}
		return null;
	}
}
