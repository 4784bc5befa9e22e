/*
 * Robolectric test of the news list and one bulletin's detail, seen as a guest. The home news tile
 * only records the start of the list activity, which is launched by hand from that intent and
 * polled until the server's three bulletins load. The detail is opened the same way, from the
 * intent that a row's tap records.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;

public class NewsTest extends QisTest {

	/**
	 * Text of the TextView with this id inside a row view; if the view is not a TextView, the cast
	 * throws.
	 */
	static String field(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The news list grouped by day, and a bulletin's detail. */
	@Test
	public void newsListGroupsByDayAndOpensTheDetail() {
		// Signed out first, so the list is the one a guest sees.
		Members.signOut();
		DesktopActivity home = launch(DesktopActivity.class, null);
		tapTile(home, "news");
		Intent intent = nextStarted(home);
		assertEquals(qisNewsAct.class.getName(), intent.getComponent().getClassName());
		final qisNewsAct news = launch(qisNewsAct.class, intent);
		final ListView lv = list(news, R.id.lvPtr);
		// Rows load asynchronously; exactly three are awaited, so a longer list also fails here.
		waitFor("news", new Callable<Boolean>() {
			public Boolean call() {
				return rows(lv) == 3;
			}
		});
		View first = row(lv, 0), second = row(lv, 1), third = row(lv, 2);
		// The group label shows only on a day's first row: the first two rows share a day, and the
		// third starts another.
		assertEquals(View.VISIBLE, first.findViewById(R.id.tvBullentinGroup).getVisibility());
		assertEquals("Today", field(first, R.id.tvBullentinGroup));
		assertEquals(View.GONE, second.findViewById(R.id.tvBullentinGroup).getVisibility());
		assertEquals(View.VISIBLE, third.findViewById(R.id.tvBullentinGroup).getVisibility());
		assertEquals("Oakland holiday hours", field(third, R.id.bulTitle));
		assertEquals("Demo Salon Oakland", field(third, R.id.bulStoreName));

		second.findViewById(R.id.llGoDetails).performClick();
		Intent detailIntent = nextStarted(news);
		// The detail gets the bulletin by its id, passed as the bulletinId extra.
		assertEquals("902", detailIntent.getStringExtra("bulletinId"));
		final qisNewsDetailAct detail = launch(qisNewsDetailAct.class, detailIntent);
		waitFor("detail", new Callable<Boolean>() {
			public Boolean call() {
				return "Mission opens Sundays".equals(text(detail, R.id.tvNewsDetailsTitle));
			}
		});
		assertEquals("From this week the Mission store opens on Sundays.", text(detail, R.id.webViewDetail));
		assertEquals("2200 Mission St, San Francisco, CA 94110", text(detail, R.id.tvNewsDetailsStoreAddress));
	}
}
