package com.taltador.android.qis.entry;

/**
 * A calendar of the phone's calendar provider (ServerConfig.CALENDAR_URL) that bookings are
 * written to.
 */
public class CalendarUserEntry {

	private final long id;

	public CalendarUserEntry(long id) {
		this.id = id;
	}

	/**
	 * The calendar's _id, the calendar_id of the events written to it.
	 */
	public long getId() {
		return id;
	}
}
