/*
 * Turns an appointment-date JSON response into a calendar model. parseDetail runs the shared base
 * parsing and, only when the response reports success, reads the start day, optional default day
 * and day count. It then expands them into one child ApptDateVO per day. The container holds
 * fromDate, toDate, defaultIndex and the child list, while each child holds only its own
 * displayDate, displayWeek, realDate and dateValue. parseObject must run before initApptDateList,
 * because the list is built from the fromDate and cycleDate it sets.
 */
package com.taltador.android.qis.vo;

import com.taltador.utils.StringTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.minidev.json.JSONObject;

public class ApptDateVO extends Response {
	private String startDate;//请以它来定日历的起始时间。格式是 yyyymmdd
	private String defalutDate; // 指出默认要选择的日期,格式是 yyyymmdd
	private int cycleDate;//总过要显示几天
	/**
	 * Index into apptDateList of the day matching defalutDate; it stays -1 when no default is
	 * given or no generated day matches it.
	 */
	private int defaultIndex = -1;
	private String displayDate;//显示的日期
	private String displayWeek;//显示的周期
	private String dateValue;//日期 保存的是 yyyyMMdd
	
	private List<ApptDateVO> apptDateList;
	private Date fromDate;
	private Date toDate;
	/**
	 * Set only on child entries: the Date of that day, from which dateValue is formatted.
	 */
	private Date realDate;
	
	/**
	 * Parsed form of defalutDate, kept on the container; it is left null when defalutDate is
	 * empty.
	 */
	private Date defaultRealDate;
	
	public static final String[] MONTH_NAME = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
	
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0 and Saturday (7) to
	 * index 6.
	 */
	public static final String[] WEEK_NAME = {"Sun","Mon","Tues","Wed","Thur","Fri","Sat"};

	public static final String[] TODAY_TOMORROW_NAME = {"Today","Tomorrow"};
	
	/**
	 * Casts result to JSONObject, so any other object type fails with a ClassCastException. On a
	 * response that does not report success, the returned object carries only the base fields and
	 * apptDateList stays null.
	 */
	public static ApptDateVO parseDetail(Object result){
		JSONObject jObj = (JSONObject) result;
		ApptDateVO apptDateVO = new ApptDateVO();
		basicParse(apptDateVO, jObj);
		if(apptDateVO.isSuccess()){
			parseObject(apptDateVO, jObj);
			initApptDateList(apptDateVO);
		}
		return apptDateVO;
	}
	
	/**
	 * Walks forward one day at a time from fromDate and produces cycleDate entries; a cycleDate of
	 * zero or less leaves an empty list.
	 */
	private static void initApptDateList(ApptDateVO apptDateVO){
		apptDateVO.apptDateList = new ArrayList<ApptDateVO>();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(apptDateVO.fromDate);
		
		// The English locale keeps month abbreviations in English whatever the device locale is;
		// the second formatter produces the same yyyyMMdd text that defalutDate is compared
		// against.
		SimpleDateFormat sdFormat1 = new SimpleDateFormat("MMM dd",Locale.ENGLISH);
		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd");
		
		for(int i = 0; i < apptDateVO.cycleDate; i++){
			// The first pass keeps fromDate itself and each later pass moves one day, so entry i
			// is fromDate plus i days.
			if(i > 0){
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			ApptDateVO vo = new ApptDateVO();
			vo.displayDate = sdFormat1.format(calendar.getTime());
			// The first two entries are labelled Today and Tomorrow by position, whatever fromDate
			// actually is; from index 2 on, the weekday name is used.
			if(i <= 1){
				vo.displayWeek = TODAY_TOMORROW_NAME[i];
			}else{
				vo.displayWeek = WEEK_NAME[calendar.get(Calendar.DAY_OF_WEEK) -1];
			}
			vo.realDate = calendar.getTime();
			vo.dateValue = sdFormat.format(vo.realDate);
			
			// Generated days are all distinct, so at most one index can match; the default is
			// compared as the same yyyyMMdd text.
			if(!StringTools.isEmpty(apptDateVO.defalutDate) && apptDateVO.defalutDate.equals(vo.dateValue)){
				apptDateVO.defaultIndex = i;
			}
			apptDateVO.apptDateList.add(vo);
		}
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getDefalutDate() {
		return defalutDate;
	}

	public void setDefalutDate(String defalutDate) {
		this.defalutDate = defalutDate;
	}

	public int getCycleDate() {
		return cycleDate;
	}

	public void setCycleDate(int cycleDate) {
		this.cycleDate = cycleDate;
	}

	public int getDefaultIndex() {
		return defaultIndex;
	}

	public void setDefaultIndex(int defaultIndex) {
		this.defaultIndex = defaultIndex;
	}

	public String getDisplayDate() {
		return displayDate;
	}

	public void setDisplayDate(String displayDate) {
		this.displayDate = displayDate;
	}

	public String getDisplayWeek() {
		return displayWeek;
	}

	public void setDisplayWeek(String displayWeek) {
		this.displayWeek = displayWeek;
	}

	public String getDateValue() {
		return dateValue;
	}

	public void setDateValue(String dateValue) {
		this.dateValue = dateValue;
	}

	public List<ApptDateVO> getApptDateList() {
		return apptDateList;
	}

	public void setApptDateList(List<ApptDateVO> apptDateList) {
		this.apptDateList = apptDateList;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public Date getRealDate() {
		return realDate;
	}

	public void setRealDate(Date realDate) {
		this.realDate = realDate;
	}

	public Date getDefaultRealDate() {
		return defaultRealDate;
	}

	public void setDefaultRealDate(Date defaultRealDate) {
		this.defaultRealDate = defaultRealDate;
	}
	
	private static void parseObject(ApptDateVO apptDateVO,JSONObject jObj){
		apptDateVO.startDate = getStringValue("startDate",jObj);
		apptDateVO.defalutDate = getStringValue("defalutDate",jObj);
		apptDateVO.cycleDate = getIntValue("cycleDate",jObj);

		try {
			SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd");
			// Parsed in the device's default time zone, giving midnight local time on that day. A
			// ParseException here skips every later step, leaving defaultRealDate and toDate
			// unset.
			apptDateVO.fromDate = sdFormat.parse(apptDateVO.startDate);
			TimeZone tz = TimeZone.getDefault();
			// These lines only write the time zone and the parsed start date to standard output;
			// they change no fields.
			System.out.println("======tz===="  + tz.getDisplayName());
			System.out.println("=========sdFormat==========="  + sdFormat.format(apptDateVO.fromDate));
			
			System.out.println("======apptDateVO.startDate====="  + apptDateVO.startDate);
			System.out.println("======apptDateVO.fromDate====="  + apptDateVO.fromDate.getDate());
			
			Calendar c2 = Calendar.getInstance();
			c2.setTime(apptDateVO.fromDate);
			System.out.println("=========Calendar.fromDate============" + c2.get(Calendar.DAY_OF_MONTH));
			
			// 没有默认日期时不解析，以免影响 toDate 的计算
			if(!StringTools.isEmpty(apptDateVO.defalutDate)){
				apptDateVO.defaultRealDate = sdFormat.parse(apptDateVO.defalutDate);
			}
			
			Calendar c = Calendar.getInstance();
			c.setTime(apptDateVO.fromDate);
			// The range is inclusive: a cycleDate of 7 puts toDate six days after fromDate, the
			// same day as the last list entry.
			c.add(Calendar.DAY_OF_MONTH, apptDateVO.cycleDate - 1);
			apptDateVO.toDate = c.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

}
