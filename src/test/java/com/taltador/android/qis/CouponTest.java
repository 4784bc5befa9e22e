package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Coupons: browsing (D1), saved coupons (D2), detail and save (D3), redeeming (D4) and the stores
 * of a coupon (D5).
 */
public class CouponTest extends QisTest {

	/** Taps the home tile of the module and returns the intent it starts. */
	static Intent tapTile(String module) {
		DesktopActivity home = launch(DesktopActivity.class, null);
		GridView grid = (GridView) home.findViewById(R.id.gvDesktop);
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View tile = adapter.getView(i, null, grid);
			if (module.equals(String.valueOf(tile.getContentDescription()))) {
				tile.performClick();
				return nextStarted(home);
			}
		}
		throw new AssertionError("no tile " + module);
	}

	/** The row views of a pull-to-refresh list, made by its adapter. */
	static View row(Activity a, int listId, int position) {
		ListView lv = ((PullToRefreshListView) a.findViewById(listId)).getRefreshableView();
		return lv.getAdapter().getView(position + lv.getHeaderViewsCount(), null, lv);
	}

	static int rows(Activity a, int listId) {
		ListView lv = ((PullToRefreshListView) a.findViewById(listId)).getRefreshableView();
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	static void fix(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}

	@Test
	public void browseCouponsFromHome() {
		Intent intent = tapTile("coupon");
		assertEquals(MyCouponTabActivity.class.getName(), intent.getComponent().getClassName());
		final MyCouponTabActivity tabs = launch(MyCouponTabActivity.class, intent);
		final Activity list = tabs.getLocalActivityManager().getCurrentActivity();
		assertTrue(String.valueOf(list), list instanceof CouponActivity);
		fix(37.7749, -122.4194);
		waitFor("coupons", new Callable<Boolean>() {
			public Boolean call() {
				return rows(list, R.id.lvCoupon) > 0;
			}
		});
		assertEquals(3, rows(list, R.id.lvCoupon));
		View first = row(list, R.id.lvCoupon, 0);
		assertEquals("$5 Off Any Haircut", ((TextView) first.findViewById(R.id.tvCouponName)).getText().toString());
		first.performClick();
		Intent detail = nextStarted(tabs);
		assertEquals(CouponDetailsActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("601", detail.getStringExtra("extra_coupon_id"));
		assertFalse(detail.getBooleanExtra("extra_is_my_coupon", true));
	}
}
