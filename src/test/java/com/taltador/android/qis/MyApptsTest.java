/*
 * Robolectric tests of the appointments screens, driven through the real activities against the
 * test server and the shared helpers from ScheduleTest, AccountTest and QisTest. Bookings are made
 * either through the booking screens or straight through ScheduleService calls (bookByCalls). The
 * list, detail, reschedule and book-again screens are then launched by hand from the intents that
 * each screen records as started, so every step opens the next activity explicitly and hands
 * results back with returnTo. The calendar tests set up a calendar content provider before the
 * booking, so the app's event and reminder can be read back through the content resolver.
 */
package com.taltador.android.qis;

import static com.taltador.android.qis.AccountTest.waitToast;
import static com.taltador.android.qis.ScheduleTest.book;
import static com.taltador.android.qis.ScheduleTest.call;
import static com.taltador.android.qis.ScheduleTest.contact;
import static com.taltador.android.qis.ScheduleTest.into;
import static com.taltador.android.qis.ScheduleTest.next;
import static com.taltador.android.qis.ScheduleTest.nextForResult;
import static com.taltador.android.qis.ScheduleTest.pickFreeTime;
import static com.taltador.android.qis.ScheduleTest.returnTo;
import static com.taltador.android.qis.ScheduleTest.startSignedUp;
import static com.taltador.android.qis.ScheduleTest.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.clockpush.ClockPushService;
import com.taltador.android.qis.entry.CalendarAlertEntry;
import com.taltador.android.qis.schedule.SchedulePlaceOrderActivity;
import com.taltador.android.qis.schedule.SelectApptTimeActivity;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.ui.WebsiteActivity;
import com.taltador.android.qis.ui.appts.MyApptsActivity;
import com.taltador.android.qis.ui.appts.MyApptsDetailActivity;
import com.taltador.android.qis.util.DatabaseHelper;
import com.taltador.android.qis.vo.ApptTimeVO;
import com.taltador.android.qis.vo.ApptsItemVO;
import com.taltador.android.qis.vo.PlaceOrderVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.utils.restful.RESTfulClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The user's appointments: the list with its tabs and pages, the detail with
 * reschedule and book again, and the booking's calendar entry and reminders.
 */
public class MyApptsTest extends QisTest {

	/**
	 * Runs after every test, pass or fail, so a member signed up by one test does not carry into
	 * the next.
	 */
	@After
	public void signOut() {
		Members.signOut();
	}

	/**
	 * Books n haircuts with Dan at the Oakland store through the booking calls (paid in store), the
	 * earliest free times first.
	 */
	static void bookByCalls(int n) {
		// One proxy serves every request; each reply comes back through the one-element reply
		// array and is read with call(reply).
		ScheduleService s = RESTfulClient.getInstance().getClientProxy(ScheduleService.class);
		Calendar day = Calendar.getInstance();
		// Walks at most 14 days from today and stops early once n bookings are made, so asking for
		// more than 14 days of free slots books fewer without failing; e.g. n = 16 with 10 free
		// times a day books 10 on the first day and 6 on the second.
		for (int d = 0; d < 14 && n > 0; d++, day.add(Calendar.DAY_OF_MONTH, 1)) {
			Object[] reply = new Object[1];
			// The day goes out as yyyyMMdd with Locale.US, so its digits do not depend on the
			// device locale.
			s.getApptTime("301", "31", new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime()), into(reply));
			for (ApptTimeVO t : ApptTimeVO.parseDetail(call(reply)).getApptTimeList()) {
				// Once n is used up, or a slot has no room left, the time is skipped rather than
				// the loop broken, so the rest of the day's list is just passed over.
				if (n == 0 || !t.isRemain())
					continue;
				// The slot is reset to null before each reuse, so every request starts from an
				// empty slot, as it did when first created.
				reply[0] = null;
				s.bookIt("301", "31", t.getFromMilSec(), into(reply));
				// bookIt holds the time and yields the service id that submit needs; on failure
				// assertTrue shows the server's description.
				PlaceOrderVO order = PlaceOrderVO.parseDetail(call(reply));
				assertTrue(order.getRespDesc(), order.isSuccess());
				reply[0] = null;
				// The hold is submitted under the service id from bookIt, and a booking counts
				// toward n only once this reply succeeds.
				s.submit(order.getMyServiceId(), 1, "", "Carl Doe", "4155550123", false, "", 0, 0, 0, into(reply));
				assertTrue(Response.parse(call(reply)).isSuccess());
				n--;
			}
		}
	}

	/** Home, the My Appt tile. */
	static MyApptsActivity openMyAppts() {
		// Home is launched with no intent; the tile click only records the start of
		// MyApptsActivity, which is then launched from that intent.
		DesktopActivity home = launch(DesktopActivity.class, null);
		GridView grid = (GridView) home.findViewById(R.id.gvDesktop);
		// The tile's position is its index in the comma-separated HOME_MENU_NAME list, so a
		// reordered menu moves the tile without breaking the test.
		grid.getAdapter().getView(StartTest.indexOf(ServerConfig.HOME_MENU_NAME.split(","), "myappt"), null, grid).performClick();
		return launch(MyApptsActivity.class, next(MyApptsActivity.class));
	}

	/**
	 * Text of the view with this id inside the i-th row; the view must be a TextView, or the cast
	 * throws.
	 */
	static String rowText(ListView lv, int i, int id) {
		return ((TextView) row(lv, i).findViewById(id)).getText().toString();
	}

	/** Upcoming appointments by pages of 15 grouped by day, the past tab, the policy page. */
	@Test
	public void myAppointmentsTabsAndPages() {
		startSignedUp();
		// Sixteen is one more than a page of 15, so the last booking appears only after a pull-up
		// loads the second page.
		bookByCalls(16);
		final MyApptsActivity appts = openMyAppts();
		final ListView lv = waitRows(appts, R.id.lvPtrPs, 15);
		// The adapter count includes the list's header views, so they are subtracted to count the
		// appointments alone.
		assertEquals(15, lv.getAdapter().getCount() - lv.getHeaderViewsCount());
		assertEquals("Men's Haircut", rowText(lv, 0, R.id.tvServiceName));
		assertEquals("with Dan Park", rowText(lv, 0, R.id.tvStylistName));
		// the first of each day shows the day, the others of that day do not
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.tvDate).getVisibility());
		int days = 0;
		for (int i = 0; i < 15; i++)
			days += row(lv, i).findViewById(R.id.tvDate).getVisibility() == View.VISIBLE ? 1 : 0;
		// Each day's first row shows its date, so the visible dates count the days; 15 earliest
		// bookings are allowed to span 2 to 4 days, depending on the free slots each day offers.
		assertTrue(days >= 2 && days <= 4);
		PullToRefreshListView ptr = (PullToRefreshListView) appts.findViewById(R.id.lvPtrPs);
		// a pull-up that fails asks for the same page the next time
		serverDown();
		// The finally brings the server back even when the toast never shows, so the rest of the
		// test is not left offline.
		try {
			ptr.pullToRefresh(false);
			waitToast(appts.getString(R.string.network_error));
		} finally {
			serverUp();
		}
		// Retried with the server up, the list reaches 16 rows only by loading the second page.
		ptr.pullToRefresh(false);
		waitRows(appts, R.id.lvPtrPs, 16);

		// The right tab lists past appointments; every booking made here lies ahead, so the list
		// empties.
		appts.findViewById(R.id.rbTabRight).performClick();
		waitFor("the past tab", textIs(appts, R.id.tvEmpty, "You have no past appointments."));
		// lv is the same ListView, now holding the past tab's rows.
		assertEquals(0, lv.getAdapter().getCount() - lv.getHeaderViewsCount());

		appts.findViewById(R.id.imgRight).performClick();
		Intent help = next(WebsiteActivity.class);
		// Only the start of the url is checked, since the token that follows depends on the
		// member.
		assertTrue(help.getStringExtra("url").startsWith("http://127.0.0.1:18089/qis/orders/help?token="));
	}

	/**
	 * The detail of a booking, moved to another time (its calendar event moves
	 * along), then booked again.
	 */
	@Test
	public void detailRescheduleAndBookAgain() {
		// The provider must be in place before the booking, so that the app's calendar insert
		// lands where event() and count() read.
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
		startSignedUp();
		SchedulePlaceOrderActivity po = book(0, 0);
		contact(po);
		// Paying in store submits with no checkout screen, so submit goes straight on to
		// MyApptsActivity.
		po.findViewById(R.id.rlPayInStore).performClick();
		po.findViewById(R.id.btnSubmit).performClick();
		final MyApptsActivity appts = launch(MyApptsActivity.class, next(MyApptsActivity.class));
		assertEquals(po.getString(R.string.alertAddCalendarSuccess, "Carl Doe"), toast());
		final ListView lv = waitRows(appts, R.id.lvPtrPs, 1);
		// The first start time and the event's start are kept, to compare after the reschedule.
		final String before = rowText(lv, 0, R.id.tvStartTime);
		long eventStart = event("dtstart");

		row(lv, 0).findViewById(R.id.linInfo).performClick();
		// The detail is started for a result, and the IntentForResult is kept so returnTo can
		// later hand the detail's result back to the list.
		IntentForResult detailStarted = nextForResult(MyApptsDetailActivity.class);
		final MyApptsDetailActivity detail = launch(MyApptsDetailActivity.class, detailStarted.intent);
		waitFor("the detail", textIs(detail, R.id.tvApptService, "Men's Haircut"));
		assertEquals("Ana Reyes", text(detail, R.id.tvApptStylistsName));
		assertEquals("Demo Salon Downtown", text(detail, R.id.tvApptStoreName));
		assertTrue(text(detail, R.id.tvApptStatus).contains("Booked"));
		assertEquals(View.GONE, detail.findViewById(R.id.linPayment).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btnReschedule).getVisibility());

		// screens started earlier in the booking are passed over
		while (shadowOf(detail).getNextStartedActivityForResult() != null)
			;
		// With the queue drained, the next activity started for a result is the one this click
		// opens.
		detail.findViewById(R.id.btnReschedule).performClick();
		IntentForResult timeStarted = nextForResult(SelectApptTimeActivity.class);
		final SelectApptTimeActivity time = launch(SelectApptTimeActivity.class, timeStarted.intent);
		// In reschedule mode the time screen's book button reads Done.
		assertEquals(time.getString(R.string.btnDone), text(time, R.id.btnBookIt));
		pickFreeTime(time);
		time.findViewById(R.id.btnBookIt).performClick();
		// The time screen finishes once the new time is accepted; waitFor polls the callable until
		// then.
		waitFor("the new time", new Callable<Boolean>() {
			public Boolean call() {
				return time.isFinishing();
			}
		});
		// The time screen's result makes the detail finish, and the detail's result is then handed
		// to the list, which reloads.
		returnTo(detail, timeStarted, time);
		assertTrue(detail.isFinishing());
		returnTo(appts, detailStarted, detail);
		waitFor("the list again", new Callable<Boolean>() {
			public Boolean call() {
				// The row-count check comes first, so rowText is never called on a list with no
				// rows.
				return lv.getAdapter().getCount() > lv.getHeaderViewsCount() && !before.equals(rowText(lv, 0, R.id.tvStartTime));
			}
		});
		// A later start with still one event shows that the reschedule moved the existing event
		// instead of adding a second.
		assertTrue(event("dtstart") > eventStart);
		assertEquals(1, count(Uri.parse("content://com.android.calendar/events")));

		// book again: the same service and stylist at a new time
		row(lv, 0).findViewById(R.id.linInfo).performClick();
		MyApptsDetailActivity again = launch(MyApptsDetailActivity.class, nextForResult(MyApptsDetailActivity.class).intent);
		waitFor("the detail", textIs(again, R.id.tvApptService, "Men's Haircut"));
		again.findViewById(R.id.btnBookAgain).performClick();
		SelectApptTimeActivity time2 = launch(SelectApptTimeActivity.class, nextForResult(SelectApptTimeActivity.class).intent);
		// Book again preselects no time, so the first tap only gives the select-a-time toast.
		time2.findViewById(R.id.btnBookIt).performClick();
		assertEquals("Please select a time", toast());
		pickFreeTime(time2);
		time2.findViewById(R.id.btnBookIt).performClick();
		// Unlike reschedule, a new booking goes on to the place-order screen.
		SchedulePlaceOrderActivity po2 = launch(SchedulePlaceOrderActivity.class, next(SchedulePlaceOrderActivity.class));
		assertEquals("Men's Haircut", text(po2, R.id.tvServiceName));
		assertEquals("Ana Reyes", text(po2, R.id.tvStylistName));

		// cancelled meanwhile, the booking leaves the list at the next pull-down
		Object[] reply = new Object[1];
		// The order is cancelled straight through the service, behind the app; the item just after
		// the headers is the booking on screen.
		RESTfulClient.getInstance().getClientProxy(ScheduleService.class)
				.cancleOrder(((ApptsItemVO) lv.getAdapter().getItem(lv.getHeaderViewsCount())).getOrderId(), into(reply));
		assertTrue(Response.parse(call(reply)).isSuccess());
		((PullToRefreshListView) appts.findViewById(R.id.lvPtrPs)).pullToRefresh(true);
		waitFor("the emptied list", textIs(appts, R.id.tvEmpty, "You have no upcoming appointments."));
		assertEquals(0, rows(lv));
	}

	/** The one event's value in the calendar stand-in. */
	static long event(String column) {
		// Asks the events table for just this column; moveToFirst asserts that a row exists, and
		// the first row's value is returned as a long, e.g. dtstart in epoch milliseconds.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
				new String[] { column }, null, null, null);
		assertTrue(c.moveToFirst());
		long v = c.getLong(0);
		c.close();
		return v;
	}

	static int count(Uri uri) {
		// Rows the provider returns for uri with no projection or filter; the cursor is closed
		// before the count is returned.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * A booking goes into the phone's calendar with a reminder an hour ahead and is kept in
	 * t_calendar_alert; the reminder service started from home wakes ClockPushBroadcast, which
	 * shows the appointments due within the hour and forgets them and the stale ones.
	 */
	@Test
	public void calendarEntryAndReminders() {
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
		startSignedUp();
		// a day after the first one offered, so more than an hour ahead
		SelectApptTimeActivity time = ScheduleTest.chooseServiceAndStylist(0, 0);
		GridView dates = (GridView) time.findViewById(R.id.mgvApptDate);
		// Waits for two dates, so that index 1 exists before it is tapped.
		waitFor("the dates", ScheduleTest.adapterCount(dates, 2));
		dates.getAdapter().getView(1, null, dates).performClick();
		ScheduleTest.waitProgress();
		pickFreeTime(time);
		time.findViewById(R.id.btnBookIt).performClick();
		SchedulePlaceOrderActivity po = launch(SchedulePlaceOrderActivity.class, next(SchedulePlaceOrderActivity.class));
		contact(po);
		po.findViewById(R.id.rlPayInStore).performClick();
		po.findViewById(R.id.btnSubmit).performClick();
		next(MyApptsActivity.class);
		Context ctx = RuntimeEnvironment.getApplication();
		// One reminder row: the app added a reminder along with the event.
		assertEquals(1, count(Uri.parse("content://com.android.calendar/reminders")));
		long begin = event("dtstart");
		Cursor c = ctx.getContentResolver().query(Uri.parse("content://com.android.calendar/events"), new String[] { "title", "eventLocation" },
				null, null, null);
		c.moveToFirst();
		assertEquals("Men's Haircut", c.getString(0));
		assertEquals("100 Market St, San Francisco, CA 94105", c.getString(1));
		c.close();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		// The alarm is due 3600000 ms, one hour, before the event's start; an event at 10:00 gives
		// an alarm at 9:00.
		assertEquals(begin - 3600000L, alarms.getNextScheduledAlarm().triggerAtTime);

		// the reminder service, started by the home screen, repeats every 15 minutes
		launch(DesktopActivity.class, null);
		// Started services are taken in order until ClockPushService; any others the home screen
		// started are passed over, and null means it never started.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (service != null && !ClockPushService.class.getName().equals(service.getComponent().getClassName()))
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertTrue(service != null);
		// Robolectric does not run started services itself, so this one is built and started by
		// hand with the recorded intent.
		Robolectric.buildService(ClockPushService.class, service).create().startCommand(0, 1);
		ShadowAlarmManager.ScheduledAlarm repeating = null;
		// The repeating alarm is told apart from the one-hour alarm by its 15 minute interval; if
		// several match, the last wins.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (a.interval == AlarmManager.INTERVAL_FIFTEEN_MINUTES)
				repeating = a;
		assertTrue(repeating != null);

		// one appointment due in half an hour, one long past, besides the booking
		SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
		long now = System.currentTimeMillis();
		// Written straight into t_calendar_alert: this row 1800000 ms (30 minutes) ahead, so
		// within the hour, and the next one 86400000 ms (a day) in the past.
		CalendarAlertEntry.saveCalendarAlert(db, now + 1800000L, "Hot Towel Shave", "Demo Salon Downtown", "9001", "9002", 1);
		CalendarAlertEntry.saveCalendarAlert(db, now - 86400000L, "Kids Cut", "Demo Salon Mission", "9003", "9004", 2);
		db.close();
		try {
			// Sending the repeating alarm's PendingIntent delivers its broadcast as the alarm
			// would; a cancelled intent fails the test.
			repeating.operation.send();
		} catch (PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
		// Idling the main looper runs the broadcast's handling before the notifications are read.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the half-hour row is shown: the booking is over an hour away, and the past row is
		// not shown.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertTrue(String.valueOf(shadowOf(n).getContentText()).startsWith("Hot Towel Shave at "));
		// The notification opens the order by the id saved with it.
		assertEquals("9001", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("orderId"));
		Cursor left = new DatabaseHelper(ctx).getReadableDatabase().rawQuery("SELECT service_name, service_time FROM t_calendar_alert", null);
		// Only the booking remains: the row just shown and the stale one are deleted, and the
		// booking keeps its event's start as service_time.
		assertEquals(1, left.getCount());
		left.moveToFirst();
		assertEquals("Men's Haircut", left.getString(0));
		assertEquals(begin, left.getLong(1));
		left.close();
	}
}
