/*
 * Writes appointments into the device's calendar provider and arranges the app's own reminder for
 * them. saveCalendar inserts the event and its reminder, records the event id in t_calendar_alert
 * and sets a wakeup alarm. modifyCalendar finds that record again by order or service id to move
 * the same event, and falls back to saveCalendar when none exists. When the alarm's broadcast
 * arrives, queryAndAlert reads the kept alerts, posts a notification for each one still current
 * and deletes every row it read. readCalendar lists the calendar ids that the other calls expect.
 */
package com.taltador.android.qis.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.clockpush.ClockPushBroadcast;
import com.taltador.android.qis.entry.CalendarAlertEntry;
import com.taltador.android.qis.entry.CalendarUserEntry;
import com.taltador.android.qis.ui.appts.MyApptsDetailActivity;
import com.taltador.android.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Appointments in the device's calendar: an event with a reminder an hour before, a row of
 * t_calendar_alert that remembers the event, and an alarm (action SALON_PUSH_CLOCK) an hour
 * before the appointment that makes queryAndAlert show the app's own reminder.
 */
public class CalendarUtil {

	private static final String TAG = "CalendarUtil";
	private static final String CHANNEL_ID = "appointments";
	/**
	 * Minutes before the start at which the calendar's own reminder is due, stored with the event.
	 */
	private static final int REMINDER_MINUTES = 60;

	/**
	 * The device's calendars; empty when there is none or the calendar can't be read.
	 */
	public static List<CalendarUserEntry> readCalendar(Context context) {
		List<CalendarUserEntry> users = new ArrayList<CalendarUserEntry>();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Uri.parse(ServerConfig.CALENDAR_URL),
					new String[] { "_id" }, null, null, null);
			// A null cursor simply gives an empty list; any exception is logged, and the calendars
			// read so far are still returned.
			while (c != null && c.moveToNext()) {
				users.add(new CalendarUserEntry(c.getLong(0)));
			}
		} catch (Exception e) {
			Logger.e(TAG, "Read calendars failed", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return users;
	}

	/**
	 * Adds the appointment to calendar calendarId and keeps its alert.
	 */
	public static void saveCalendar(long calendarId, String myServiceId, String orderId, long beginMs, long endMs,
			String title, String location, Context context) throws Exception {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = resolver.insert(Uri.parse(ServerConfig.CALENDAR_EVENT_URL), eventValues(calendarId, beginMs, endMs, title, location));
		// A null URI means nothing was inserted, so there is no event id to remember, and the
		// method stops before touching the database or the alarm.
		if (uri == null) {
			throw new Exception("The calendar refused the event.");
		}
		long eventId = ContentUris.parseId(uri);
		ContentValues reminder = new ContentValues();
		reminder.put("event_id", eventId);
		reminder.put("minutes", REMINDER_MINUTES);
		reminder.put("method", 1);
		resolver.insert(Uri.parse(ServerConfig.CALENDAR_REMINDER_URL), reminder);

		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		try {
			CalendarAlertEntry.saveCalendarAlert(db, beginMs, title, location, orderId, myServiceId, eventId);
		} finally {
			db.close();
		}
		setAlarm(context, beginMs);
	}

	/**
	 * Moves the appointment of the order (an earlier event of the order, else of myServiceId) to
	 * its new time; with no earlier event it is added as new.
	 */
	public static void modifyCalendar(long calendarId, String orderId, String myServiceId, long beginMs, long endMs,
			String title, String location, Context context) throws Exception {
		long eventId = -1;
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		try {
			// Null ids are replaced by empty strings because rawQuery rejects null bind arguments;
			// ordering by _id descending takes the most recently saved row.
			Cursor c = db.rawQuery("SELECT event_id FROM t_calendar_alert WHERE order_id = ? OR my_service_id = ? ORDER BY _id DESC",
					new String[] { orderId == null ? "" : orderId, myServiceId == null ? "" : myServiceId });
			if (c.moveToFirst()) {
				eventId = c.getLong(0);
			}
			c.close();
			// The row's time and service id are updated in the same open database before the
			// calendar event itself is changed, so a failing event update below leaves the row at
			// the new time.
			if (eventId >= 0) {
				ContentValues cv = new ContentValues();
				cv.put(CalendarAlertEntry.COLUMN_SERVICE_TIME, beginMs);
				cv.put(CalendarAlertEntry.COLUMN_MY_SERVICE_ID, myServiceId);
				db.update("t_calendar_alert", cv, "event_id = ?", new String[] { Long.toString(eventId) });
			}
		} finally {
			db.close();
		}
		if (eventId < 0) {
			saveCalendar(calendarId, myServiceId, orderId, beginMs, endMs, title, location, context);
			return;
		}
		Uri eventUri = ContentUris.withAppendedId(Uri.parse(ServerConfig.CALENDAR_EVENT_URL), eventId);
		int rows = context.getContentResolver().update(eventUri, eventValues(calendarId, beginMs, endMs, title, location), null, null);
		// Zero updated rows means no event has that id any more; the exception is thrown before a
		// new alarm is set.
		if (rows <= 0) {
			throw new Exception("The calendar event was not found.");
		}
		setAlarm(context, beginMs);
	}

	/**
	 * Shows a reminder for each kept alert whose appointment is less than an hour away, then
	 * forgets it; alerts of appointments long past are dropped silently.
	 */
	public static void queryAndAlert(Context context) {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		List<CalendarAlertEntry> alerts = CalendarAlertEntry.queryAllAvailable(dbHelper);
		if (alerts == null) {
			return;
		}
		long now = System.currentTimeMillis();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			for (CalendarAlertEntry alert : alerts) {
				// Each alert returned is deleted after this check, whether or not it was shown, so
				// a reminder is posted at most once for each row.
				if (alert.getServiceTime() >= now - CalendarAlertEntry.MILL_SEC_MINUTE_AGO) {
					notifyAlert(context, alert);
				}
				CalendarAlertEntry.delete(alert.getId(), db);
			}
		} finally {
			db.close();
		}
	}

	private static ContentValues eventValues(long calendarId, long beginMs, long endMs, String title, String location) {
		ContentValues event = new ContentValues();
		event.put("calendar_id", calendarId);
		event.put("title", title);
		event.put("description", title);
		event.put("eventLocation", location);
		event.put("dtstart", beginMs);
		// An end time not after the start is replaced by the start plus MILL_SEC_BEFORE, the same
		// span the alarm is set ahead of the start.
		event.put("dtend", endMs > beginMs ? endMs : beginMs + CalendarAlertEntry.MILL_SEC_BEFORE);
		event.put("eventTimezone", TimeZone.getDefault().getID());
		event.put("hasAlarm", 1);
		return event;
	}

	private static void setAlarm(Context context, long beginMs) {
		long at = beginMs - CalendarAlertEntry.MILL_SEC_BEFORE;
		// An alarm time already past is moved to now, so an appointment closer than that span
		// still triggers the broadcast at once.
		if (at < System.currentTimeMillis()) {
			at = System.currentTimeMillis();
		}
		Intent intent = new Intent(ClockPushBroadcast.intentName);
		intent.setClass(context, ClockPushBroadcast.class);
		// The request code is the start time in whole seconds; for example 7,200,000 ms gives
		// 7200. A later call for the same start reuses and replaces that PendingIntent instead of
		// adding a second alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, (int) (beginMs / 1000), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am != null) {
			am.set(AlarmManager.RTC_WAKEUP, at, pi);
		}
	}

	private static void notifyAlert(Context context, CalendarAlertEntry alert) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		String time = new SimpleDateFormat("h:mm a", Locale.US).format(new Date(alert.getServiceTime()));
		String text = alert.getServiceName() + " at " + time
				+ (alert.getServiceDesc() == null || alert.getServiceDesc().length() == 0 ? "" : ", " + alert.getServiceDesc());
		Intent open = new Intent(context, MyApptsDetailActivity.class);
		open.putExtra("orderId", alert.getOrderId());
		open.putExtra("from", "push");
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The alert's row id serves as both the PendingIntent request code and the notification
		// id, so reminders of different rows do not replace each other.
		PendingIntent pi = PendingIntent.getActivity(context, alert.getId(), open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		// From API level 26 a notification needs a channel; creating an existing channel again
		// leaves it as it is.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Appointments", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.icon).setContentTitle("Appointment reminder").setContentText(text)
				.setContentIntent(pi).setAutoCancel(true);
		nm.notify(alert.getId(), builder.getNotification());
	}
}
