/*
 * Maps rows of the t_calendar_alert table to objects and provides static helpers to read, insert,
 * update and delete those rows. queryAllAvailable opens its own readable database, selects every
 * row whose service_time is no later than one hour from now, ordered by _id, and turns the cursor
 * into a list through listAllAlerts before closing the cursor and database. The other helpers take
 * an SQLiteDatabase from the caller and never close it. Service times are epoch milliseconds,
 * because they are compared against System.currentTimeMillis().
 */
package com.taltador.android.qis.entry;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taltador.android.qis.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class CalendarAlertEntry {
	/**
	 * One hour in milliseconds, 1000*60*60 = 3,600,000, which fits in int arithmetic before it is
	 * widened to long; it sets how far ahead queryAllAvailable looks.
	 */
	public static final long MILL_SEC_BEFORE = 1000*60*60;
	public static final long MILL_SEC_MINUTE_AGO = 1000*60;
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SERVICE_TIME = "service_time";
	public static final String COLUMN_SERVICE_NAME = "service_name";
	public static final String COLUMN_SERVICE_DESC = "service_desc";
	public static final String COLUMN_ORDER_ID = "order_id";
	public static final String COLUMN_MY_SERVICE_ID = "my_service_id";
	public static final String COLUMN_EVENT_ID = "event_id";

	private int id;
	private long serviceTime;
	private String serviceName;
	private String serviceDesc;
	private String orderId;
	private String myServiceId;
	private long eventId;

	/**
	 * Reads the row the cursor currently points at, looking each column up by name, so the cursor
	 * must be on a valid row and its result must contain all seven columns.
	 */
	public CalendarAlertEntry(Cursor c) {
		this.id = c.getInt(c.getColumnIndex(COLUMN_ID));
		this.serviceTime = c.getLong(c.getColumnIndex(COLUMN_SERVICE_TIME));
		this.serviceName = c.getString(c.getColumnIndex(COLUMN_SERVICE_NAME));
		this.serviceDesc = c.getString(c.getColumnIndex(COLUMN_SERVICE_DESC));
		this.orderId = c.getString(c.getColumnIndex(COLUMN_ORDER_ID));
		this.myServiceId = c.getString(c.getColumnIndex(COLUMN_MY_SERVICE_ID));
		this.eventId = c.getLong(c.getColumnIndex(COLUMN_EVENT_ID));
	}
	
	/**
	 * 查找所有的有效的提醒（在一个小时内需要提醒的）
	 * @param dbHelper
	 * @return
	 */
	public static List<CalendarAlertEntry> queryAllAvailable(
			DatabaseHelper dbHelper) {
		//setup
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		List<CalendarAlertEntry> calendarAlerts = null;
		
		// Example: when the current time is 1,000,000 ms, the bound is "4600000", so rows at or
		// below that time are returned, including rows whose time has already passed.
		String currentPlusHour = Long.toString(System.currentTimeMillis()+MILL_SEC_BEFORE);
		//build query
		String sql = "SELECT * FROM t_calendar_alert where service_time <= ? ORDER BY _id";
		String[] ars = new String[] { currentPlusHour };
		
		//query
		c = dbHelper.getReadableDatabase().rawQuery(
				sql,
				ars);

		if (c != null) {
			// When no row matches, calendarAlerts stays null, so callers receive null rather than
			// an empty list.
			if (c.moveToFirst()) {
				calendarAlerts = listAllAlerts(c);
			}
		}

		//destory
		if (c != null)
			c.close();
		db.close();

		//return result
		return calendarAlerts;
	}

	/**
	 * Removes the single row with the given _id; the caller owns the database and any transaction.
	 */
	public static void delete(int id,
			SQLiteDatabase db) {
		//build sql
		String sql = "_id=?";
		String[] ars = new String[] { Integer.toString(id) };

		//delete 
		db.delete("t_calendar_alert",
				sql,
				ars);
	}
	

	/**
	 * Applies cvs to every row that shares the given my_service_id, not just one row.
	 */
	public static void modify(String myServiceId,ContentValues cvs,
			SQLiteDatabase db) {
		//build sql
		String sql = "my_service_id=?";
		String[] ars = new String[] { myServiceId };

		//update 
		db.update("t_calendar_alert",cvs,
				sql,
				ars);
	}



	/**
	 * list all Alerts
	 * 
	 * @param c
	 * @return
	 */
	public static List<CalendarAlertEntry> listAllAlerts(Cursor c) {
		// The do-while reads the current row before it advances, so the cursor must already be on
		// its first row, as it is after a successful moveToFirst; on an empty cursor the first
		// read would fail.
		List<CalendarAlertEntry> alerts = new ArrayList<CalendarAlertEntry>();

		do {
			alerts.add(new CalendarAlertEntry(c));
		} while (c.moveToNext());

		return alerts;
	}

	public static void saveCalendarAlert(SQLiteDatabase db, long serviceTime,
			String serviceName, String serviceDesc, String orderId,
			String myServiceId, long eventId) {

		// Values go in as bind arguments, with both long values converted to strings; _id is left
		// for the table to assign.
		db.execSQL(
				"insert into t_calendar_alert(service_time,service_name,service_desc,order_id,my_service_id,event_id) values(?,?,?,?,?,?)",
				new String[] { Long.toString(serviceTime), serviceName,
						serviceDesc, orderId, myServiceId,
						Long.toString(eventId)

				});

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getServiceTime() {
		return serviceTime;
	}

	public void setServiceTime(long serviceTime) {
		this.serviceTime = serviceTime;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceDesc() {
		return serviceDesc;
	}

	public void setServiceDesc(String serviceDesc) {
		this.serviceDesc = serviceDesc;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getMyServiceId() {
		return myServiceId;
	}

	public void setMyServiceId(String myServiceId) {
		this.myServiceId = myServiceId;
	}

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

}
