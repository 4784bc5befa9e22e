package com.taltador.android.qis.utils;

import java.util.Calendar;

public class DateUtil {

	/**
	 * True when cal falls on the current day of the device's calendar.
	 */
	public static boolean isToday(Calendar cal) {
		Calendar now = Calendar.getInstance();
		return cal != null && cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
	}
}
