/*
 * Rounds doubles to a given number of decimals, counts calendar days between two dates, and
 * formats durations as mm:ss.
 */
package com.taltador.android.qis.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MathUtil {
	
	/**
	 * 四舍五入-向上取舍
	 * @param n 要处理的数值
	 * @param deep 保留deep位数小数，即保留的位数
	 */
	public static double roundUp(double n, int deep) {
	    // Parsing String.valueOf(n) rounds the decimal as printed, so round(2.675, 2) gives 2.68
	    // rather than acting on the binary value just below it. ROUND_UP moves away from zero:
	    // roundUp(-1.21, 1) is -1.3.
	    return new BigDecimal(String.valueOf(n)).setScale(deep,BigDecimal.ROUND_UP).doubleValue();
	}
	
	/**
	 * 四舍五入-向下取舍
	 * @param n 要处理的数值
	 * @param deep 保留deep位数小数，即保留的位数
	 */
	public static double roundDown(double n, int deep) {
	    // ROUND_DOWN truncates toward zero: roundDown(-1.29, 1) is -1.2.
	    return new BigDecimal(String.valueOf(n)).setScale(deep,BigDecimal.ROUND_DOWN).doubleValue();
	}
	
	
	/**
	 * 四舍五入
	 * @param n 要处理的数值
	 * @param deep 保留deep位数小数，即保留的位数
	 */
	public static double round(double n, int deep) {
	    return new BigDecimal(String.valueOf(n)).setScale(deep,BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
	
	/**
	  * 计算两个日期之间相差的天数
	  * @param smdate 较小的时间 
	  * @param bdate  较大的时间 
	  * @return 相差天数
	  */
	public static int daysBetween(Date smdate, Date bdate) {
			
		int days=0;
			
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Formatting and reparsing drops the time of day, so any two moments on consecutive
			// days count as 1.
			smdate = sdf.parse(sdf.format(smdate));
			bdate = sdf.parse(sdf.format(bdate));
			
			Calendar cal = Calendar.getInstance();
			 	cal.setTime(smdate);
			 	// Adding the zone and daylight offsets makes each local midnight an exact multiple
			 	// of a day, so a daylight-saving change between the dates cannot make the division
			 	// lose a day.
			 	long time1 = cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
			 	cal.setTime(bdate);
			 	long time2 = cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
			 	long between_days = (time2 - time1) / (1000 * 3600 * 24);
			 	
			 	days = Integer.parseInt(String.valueOf(between_days));
				
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Reversed dates give a negative count; a parse failure returns 0.
		return days;
		
	}
	
	public static String milsecondsToMinutes(long milseconds) {
		return secondsToMinutes((int)(milseconds / 1000));
	}
	
	public static String secondsToMinutes(int seconds) {
		int m = seconds / 60;
		int s = seconds % 60;
		// Minutes are not capped: 3725 gives "62:05". milsecondsToMinutes truncates, so 125999
		// gives "02:05".
		return (m < 10 ? ("0" + m) : ("" + m)) + ":" + (s < 10 ? ("0" + s) : ("" + s));
	}



}
