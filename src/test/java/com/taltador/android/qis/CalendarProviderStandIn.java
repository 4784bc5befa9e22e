/*
 * A ContentProvider that answers the calendar authority from an in-memory SQLite database built in
 * onCreate. The first path segment of a URI names the table. An optional second segment is read as
 * a row id and ANDed onto the caller's selection, so ".../events/5" touches only row 5 of events.
 * query, insert, update and delete hand the resolved table and where clause directly to
 * SQLiteDatabase.
 */
package com.taltador.android.qis;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stands in for the phone's calendar provider (content://com.android.calendar) in tests: one
 * calendar "Test calendar" and the tables calendars, events and reminders, kept in memory.
 */
public class CalendarProviderStandIn extends ContentProvider {

	/**
	 * The same authority the platform's CalendarContract URIs use.
	 */
	public static final String AUTHORITY = "com.android.calendar";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// create(null) opens an in-memory database, so each provider instance starts fresh with
		// just the seeded calendar.
		db = SQLiteDatabase.create(null);
		db.execSQL("create table calendars(_id integer primary key autoincrement, calendar_displayName text)");
		db.execSQL("create table events(_id integer primary key autoincrement, calendar_id integer, title text, description text,"
				+ " eventLocation text, dtstart integer, dtend integer, eventTimezone text, hasAlarm integer)");
		db.execSQL("create table reminders(_id integer primary key autoincrement, event_id integer, minutes integer, method integer)");
		// As the first row, the seeded calendar gets _id 1 from autoincrement.
		db.execSQL("insert into calendars(calendar_displayName) values('Test calendar')");
		return true;
	}

	private static String table(Uri uri) {
		// The table name is taken from the URI without checking; a URI with no path segments
		// throws here.
		return uri.getPathSegments().get(0);
	}

	private static String where(Uri uri, String selection) {
		// With a single segment, the caller's selection passes through unchanged, null included.
		if (uri.getPathSegments().size() < 2)
			return selection;
		// For ".../events/5" and the selection "title = ?", the result is "(title = ?) and _id =
		// 5"; with a null selection it is just "_id = 5".
		String byId = "_id = " + ContentUris.parseId(uri);
		return selection == null ? byId : "(" + selection + ") and " + byId;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No grouping or having clause is ever passed.
		return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row id is appended to the given URI, so an insert into ".../events" answers
		// ".../events/3" when 3 is the new id.
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}
}
