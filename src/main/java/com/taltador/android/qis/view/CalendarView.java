/*
 * Draws a month calendar as a row of week names over a 6-by-7 grid of day numbers. Days of the
 * adjacent months are greyed out, and so are days outside an optional fromDate/toDate range. The
 * user can press a day or switch months by touch. Every onDraw rebuilds the grid from curDate
 * through calculateDate, which also works out the start, end, bound and pressed indices that the
 * drawing and touch code read. A touch is classified into touchType on ACTION_DOWN and acted on at
 * ACTION_UP. The calendar field is shared scratch state, so each method calls setTime before
 * reading it, and the Surface sizes and paints exist only after onLayout has run Surface.init.
 */
package com.taltador.android.qis.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.taltador.android.qis.R;

import java.util.Calendar;
import java.util.Date;

/**
 * The view registers itself as its own touch listener in init, so touches reach onTouch without
 * outside wiring.
 */
public class CalendarView extends View implements View.OnTouchListener {
    private static final String TAG = "anCalendar";

    // 日期表
    private int[] date = new int[6 * 7];
    /**
     * Shared and mutable: calculateDate, onDraw, the month switches and touch handling all reuse
     * it, so its value between calls means nothing until setTime is called.
     */
    private Calendar calendar;
    /**
     * Only its year and month decide the grid, but its time of day is carried into downDate when a
     * cell is pressed.
     */
    private Date curDate;
    /**
     * Date whose cell gets the today bitmap when it falls in the displayed month;
     * initFromAndToDate sets it to fromDate.
     */
    private Date today;
    /**
     * Optional lower bound; it disables cells only while it lies in the displayed month.
     */
    private Date fromDate;
    /**
     * 按下（选中）的日期
     */
    private Date downDate;
    /**
     * Grid index of downDate, or -1 when downDate is null or in another month; calculateDate
     * recomputes it on every draw and a press overwrites it.
     */
    private int downIndex;
    private Date toDate;
    /**
     * 当月第一天的角标
     */
    private int curStartIndex;
    /**
     * 当月之后（下一个月）日期的起始角标
     */
    private int curEndIndex;
    /**
     * 当月开始日期的角标
     */
    private int curFromIndex = -1;
    /**
     * 当月结束日期的角标
     */
    private int curToIndex = -1;

    /**
     * Replaced by init; its sizes and paints are filled only by Surface.init, which runs from
     * onLayout when the size changes.
     */
    private Surface surface;

    /**
     * On release both start and end are set to the pressed day, so the range here is always a
     * single day.
     */
    private Date selectedStartDate;
    private Date selectedEndDate;

    private OnItemClickListener onItemClickListener;
    private OnDrawCompleteListener onDrawCompleteListener;

    private boolean completed = false;
    private boolean isSelectMore = false;

    /**
     * Cell types for drawCellBg: 1 draws the pressed bitmap, 2 draws the today bitmap.
     */
    int CELL_DOWN_DATE = 1;
    int CELL_TODAY_DATE = 2;

    public CalendarView(Context context) {
        super(context);
        init(new Date(), new Date());
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(new Date(), new Date());
    }

    /**
     * Both constructors pass the current time for both arguments, so a new view shows this month
     * with today pressed. A null tobeSetDate shows today's month with nothing pressed. The
     * selected range starts as today.
     */
    private void init(Date today, Date tobeSetDate) {
        // 如果没有传入日期，则用today
        if (tobeSetDate == null) {
            tobeSetDate = today;
            curDate = today;
            this.downDate = null;
        } else {
            curDate = tobeSetDate;
            this.downDate = tobeSetDate;
        }
        this.today = today;
        selectedStartDate = today;
        selectedEndDate = today;

        calendar = Calendar.getInstance();
        calendar.setTime(tobeSetDate);
        // A new Surface has no paints or cell sizes until its init runs from onLayout.
        surface = new Surface();
        surface.density = getResources().getDisplayMetrics().density;
        setBackgroundColor(surface.bgColor);// 背景白色

        setOnTouchListener(this);

    }

    public void initFromAndToDate(Date fromDate, Date toDate, Date tobeSetDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;

        // fromDate is passed as init's today argument, so it becomes both the today marker and the
        // initial selected start and end date.
        init(fromDate,tobeSetDate);
        invalidate();
    }

    /**
     * Unlike initFromAndToDate, this keeps today and the selection and does not call invalidate,
     * so the caller must request a redraw.
     */
    public void refreshDownDate(Date fromDate, Date toDate,Date tobeSetDate){
        this.fromDate = fromDate;
        this.toDate = toDate;

        // 如果没有传入日期，则用fromDate
        if (tobeSetDate == null) {
            curDate = fromDate;
            this.downDate = null;
        } else {
            curDate = tobeSetDate;
            this.downDate = tobeSetDate;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored: the width is the full screen width and the height is two
        // fifths of the screen height, so a 1920 px tall screen gives 768 px.
        surface.width = getResources().getDisplayMetrics().widthPixels;
        // 这里只考虑全屏
        surface.height = getResources().getDisplayMetrics().heightPixels * 2 / 5;

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(surface.width, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(surface.height, MeasureSpec.EXACTLY);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        // super.onMeasure then records the same sizes from the EXACTLY specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        Log.d(TAG, "[onLayout] changed:" + (changed ? "new size" : "not change") + " left:" + left + " top:" + top
                + " right:" + right + " bottom:" + bottom);
        // Cell sizes depend on width and height, so the Surface is rebuilt only when the layout
        // size changes.
        if (changed) {
            surface.init();
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Log.d(TAG, "onDraw");

        canvas.drawPath(surface.boxPath, surface.borderPaint);

        // The baseline sits three quarters of the way down the week header, because monthHeight is
        // zero.
        float y = surface.monthHeight + surface.weekHeight * 3 / 4; // 星期，居中
        for (int i = 0; i < surface.weekText.length; i++) {
            float x = i * surface.cellWidth + (surface.cellWidth - surface.weekPaint.measureText(surface.weekText[i]))
                    / 2;
            canvas.drawText(surface.weekText[i], x, y, surface.weekPaint);
        }

        int todayIndex = -1;
        // Must run before the index checks below, because it sets curStartIndex, curEndIndex, the
        // bound indices and downIndex, which those checks read.
        calculateDate();

        calendar.setTime(curDate);
        //两日期的年月不等，则无有今日日历，故todayIndex一直为-1
        String curYearAndMonth = calendar.get(Calendar.YEAR) + ""
                + calendar.get(Calendar.MONTH);
        calendar.setTime(today);
        String todayYearAndMonth = calendar.get(Calendar.YEAR) + ""
                + calendar.get(Calendar.MONTH);
        if(curYearAndMonth.equals(todayYearAndMonth)){
            // The day of month is counted from the first-day index; for example, the 10th in a
            // month starting on Wednesday (index 3) gives 3 + 10 - 1 = 12.
            int todayNumber = calendar.get(Calendar.DATE);
            todayIndex = curStartIndex + todayNumber - 1;
        }

        // Backgrounds are drawn before the numbers so the text lands on top of the bitmaps.
        drawDownOrSelectedBg(canvas, todayIndex);

        // 填充日期的画笔为黑色
        for (int i = 0; i < 6 * 7; i++) {

            int color = surface.textColor; // 日期黑色

            // 不可点击的日期为灰色，按下的日期为白色
            if (isDisableToClick(i)) {
                // The grey of a disabled cell wins over the pressed colour.
                color = surface.borderColor;
            } else if (i == downIndex) {
                color = surface.textDownColor;
            }
            drawCellText(canvas, i, date[i] + "", color); // 画日期
        }

        if (onDrawCompleteListener != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(curDate);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            // month is the 0-based Calendar.MONTH, unlike the 1-based value that getYearAndmonth
            // returns.
            onDrawCompleteListener.OnDrawComplete(curFromIndex < 0, curToIndex < 0, month, year);
        }
        super.onDraw(canvas);
    }

    /**
     * Rewrites all 42 cells on each call, so the array is never cleared. Indices before
     * curStartIndex get the previous month's last days, indices up to curEndIndex - 1 get 1 to the
     * month's length, and the rest count up from 1. Sunday is mapped to 8, so a month starting on
     * Sunday begins at index 7 and always shows an earlier week. The largest curEndIndex is 7 + 31
     * = 38, so the month always fits.
     */
    private void calculateDate() {
        //根据日历的规则，为date赋值
        calendar.setTime(curDate);
        calendar.set(Calendar.DATE, 1); // 把日期设置为当月第一天

        // 1-->7,2-->1,3-->2,4-->3,5-->4,6-->5,7-->6
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        Log.d(TAG, "day in week:" + day);

        if (day == 1) {
            day = 8;
        }
        curStartIndex = day - 1;
        date[day - 1] = 1;//当月第一天

        //为开始和结束日期对应的角标赋值
        Calendar fromDateCalendar = Calendar.getInstance();
        if (fromDate != null) {
            fromDateCalendar.setTime(fromDate);
            if(fromDateCalendar.get(Calendar.MONTH) == calendar
                    .get(Calendar.MONTH)
                    && fromDateCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)){
                // Grid index of fromDate is its day of month plus day minus 2. Example: the 10th,
                // in a month starting on Wednesday (day 4), lands at index 12. The YEAR and MONTH
                // fields are compared; any other month gives -1, which means no lower bound in this
                // view.
                curFromIndex = fromDateCalendar.get(Calendar.DATE) + day - 1 - 1;
            }else{
                curFromIndex = -1;
            }
        }else{
            curFromIndex = -1;
        }

        Calendar toDateCalendar = Calendar.getInstance();
        if (toDate != null) {
            toDateCalendar.setTime(toDate);
            if(toDateCalendar.get(Calendar.MONTH) == calendar
                    .get(Calendar.MONTH)
                    && toDateCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)){
                curToIndex = toDateCalendar.get(Calendar.DATE) + day - 1 - 1;
            }else{
                curToIndex = -1;
            }
        }else{
            curToIndex = -1;
        }

        Calendar downDateCalendar = Calendar.getInstance();
        if (downDate != null) {
            downDateCalendar.setTime(downDate);
            if(downDateCalendar.get(Calendar.MONTH) == calendar
                    .get(Calendar.MONTH)
                    && downDateCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)){
                downIndex = downDateCalendar.get(Calendar.DATE) + day - 1 - 1;
            }else{
                downIndex = -1;
            }
        }else{
            downIndex = -1;
        }

        //填充当月之前日期数组，同理日期也从大到小退一格
        if (day > 0) {
            calendar.set(Calendar.DATE, 0); // 把日期设置为当月第0天，上个月的最后一天
            int count = calendar.get(Calendar.DATE);
            // Example: a month starting on Wednesday (day 4) that follows a 30-day month fills
            // indices 2, 1 and 0 with 30, 29 and 28.
            for (int i = day - 1 - 1; i >= 0; i--) { // 日期从大到小退
                date[i] = count;
                count--;
            }
            calendar.set(Calendar.DATE, date[0]);
        }

        //填充当月日期
        calendar.setTime(curDate);

        // add clamps the day to the shorter month first, so 31 January becomes 28 or 29 February,
        // and day 0 then gives 31 January, making max 31.
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, 0);// 把日期设置为下个月第0天
        int max = calendar.get(Calendar.DATE);

        // Starts at 1 because index day - 1 already holds 1, so this loop fills days 2 to max.
        for (int i = 1; i < max; i++) {
            date[day - 1 + i] = i + 1;
        }

        //填充当月之后日期数组
        curEndIndex = day - 1 + max;

        // Example: a 31-day month starting on Wednesday has curEndIndex 34, so indices 34 to 41
        // get 1 to 8.
        for (int i = day - 1 + max; i < 6 * 7; i++) { // 月份正常增长，为1，2，3...
            date[i] = i - (day - 1 + max) + 1;
        }

        if (curEndIndex < 6 * 7) {
            calendar.add(Calendar.DATE, 1); // 当月结束日期下一个月的第一
        }
        calendar.set(Calendar.DATE, date[6 * 7 - 1]); // 设置为表格中最后一格的日期
    }

    // 画日期
    private void drawCellText(Canvas canvas, int index, String text, int color) {
        // cellX and cellY are the 1-based column and row.
        int cellX = getXByIndex(index);
        int cellY = getYByIndex(index);

        surface.datePaint.setColor(color);

        Rect rc = new Rect();
        surface.datePaint.getTextBounds(text, 0, text.length(), rc);
        // The baseline is the row's top plus half of the cell height and half of the text's bound
        // height, which centres the digits vertically.
        float y = surface.monthHeight + surface.weekHeight + (cellY - 1) * surface.cellHeight
                + (surface.cellHeight + rc.bottom - rc.top) / 2;

        float x = surface.cellWidth * (cellX - 1) + (surface.cellWidth - surface.datePaint.measureText(text)) / 2; // 居中显示
        canvas.drawText(text, x, y, surface.datePaint);
    }

    // 画日期背景图片，居中为正方形
    private void drawCellBg(Canvas canvas, int index, int color, int cellType) {
        // Draws a centred square whose side is the smaller of cellWidth and cellHeight; right and
        // bottom hold a width and a height, not edges. Example: a 154 by 111 cell gives a 111 px
        // square shifted 21.5 px to the right.
        int cellX = getXByIndex(index);
        int cellY = getYByIndex(index);

        // What appears is the bitmap drawn with downTodayPaint; this colour only changes
        // cellBgPaint.
        surface.cellBgPaint.setColor(color);

        //画背景
        float left = surface.cellWidth * (cellX - 1);
        float top = (surface.monthHeight + surface.weekHeight + (cellY - 1) * surface.cellHeight) ;
        float right = surface.cellWidth;
        float bottom = surface.cellHeight;
        if(right>=bottom){
            left = left + (right - bottom)/2;
            right = bottom;
        }else{
            top = top + (bottom - right)/2;
            bottom = right;
        }

        RectF dst = new RectF(left , top, left + right, top + bottom );
        // Any cellType other than the two constants draws nothing.
        if(cellType == CELL_DOWN_DATE){
            canvas.drawBitmap(surface.downBitmap,surface.downBR,dst,surface.downTodayPaint);
        }else if(cellType == CELL_TODAY_DATE){
            canvas.drawBitmap(surface.todayBitmap,surface.todayBR,dst,surface.downTodayPaint);
        }
    }

    /**
     * Draws the pressed bitmap when downDate is in the displayed month, then the today bitmap
     * unless today's cell is the pressed one, so the pressed look wins.
     */
    private void drawDownOrSelectedBg(Canvas canvas, int todayIndex) {
        // 按下日期背景
        if (downDate != null) {
            if(curDate.getMonth() == downDate.getMonth() && curDate.getYear() == downDate.getYear()){
                drawCellBg(canvas, downIndex, surface.cellDownColor, CELL_DOWN_DATE);
            }
        }
        // 今天日期背景
        if (todayIndex >= 0 && todayIndex <= 41 && downIndex != todayIndex) {
            drawCellBg(canvas, todayIndex, surface.cellSelectedColor, CELL_TODAY_DATE);
        }
    }

    /**
     * Walks cells start to end - 1, setting c's day to each cell's number. The index that matches
     * selectedStartDate goes into data[0], and the one that matches selectedEndDate goes into
     * data[1], where the scan stops. compareTo returns 0 only for equal milliseconds, so c's month
     * and time of day must already match the selected dates.
     */
    private void findSelectedIndex(int start, int end, Calendar c, int[] data) {
        for (int i = start; i < end; i++) {
            c.set(Calendar.DATE, date[i]);
            Date d = c.getTime();
            if (d.compareTo(selectedStartDate) == 0) {
                data[0] = i;

            }
            if (d.compareTo(selectedEndDate) == 0) {
                data[1] = i;
                break;
            }
        }

    }

    public Date getSelectedStartDate() {
        return selectedStartDate;
    }

    public Date getSelectedEndDate() {
        return selectedEndDate;
    }

    /**
     * A cell is disabled when it belongs to an adjacent month or lies outside a bound that falls
     * in the displayed month.
     */
    private boolean isDisableToClick(int i) {
        return isLastMonth(i) || isNextMonth(i) || isEarlierThanFromDate(i) || isLaterThanToDate(i);
    }

    private boolean isEarlierThanFromDate(int i) {
        // A negative curFromIndex means there is no lower bound in this month; with curFromIndex
        // 12, cells 0 to 11 count as earlier.
        return curFromIndex >= 0 && i < curFromIndex;
    }

    private boolean isLaterThanToDate(int i) {
        return curToIndex >= 0 && i > curToIndex;
    }

    private boolean isLastMonth(int index) {
        return index < curStartIndex;
    }

    private boolean isNextMonth(int index) {
        // curEndIndex is the first next-month cell, hence the greater-or-equal test.
        return index >= curEndIndex;
    }

    private int getXByIndex(int index) {
        // 0-->1,1-->2,2-->3,3-->4,4-->5,5-->6,6-->7,7-->1
        return index % 7 + 1;
    }

    private int getYByIndex(int index) {
        // 0-6-->1,7-13-->2,14-20-->3,21-27-->4,28-34-->5,35-41-->6
        return index / 7 + 1;
    }

    /**
     * Returns month first and year second, with the month 1-based, so March gives 3.
     */
    public int[] getYearAndmonth() {
        calendar.setTime(curDate);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;

        return new int[] { month, year };
    }

    /**
     * Calendar.add clamps the day, so the 31st moves to the last day of a shorter month; downDate
     * and the selection stay unchanged.
     */
    public int[] clickLeftMonth() {
        calendar.setTime(curDate);

        calendar.add(Calendar.MONTH, -1);

        curDate = calendar.getTime();
        invalidate();
        return getYearAndmonth();
    }

    public int[] clickRightMonth() {
        calendar.setTime(curDate);

        calendar.add(Calendar.MONTH, 1);

        curDate = calendar.getTime();
        invalidate();

        return getYearAndmonth();
    }

    /**
     * Shows the month of the given date without changing downDate or the selection.
     */
    public void setCalendarData(Date date) {
        calendar.setTime(date);
        curDate = date;
        invalidate();
    }

    public void getCalendatData() {
        calendar.getTime();
    }

    /**
     * Holds the sizes derived from the view's width and height, plus the paints and bitmaps onDraw
     * uses; these are valid only after init.
     */
    private class Surface {
        public float density;

        // 日历的宽与高
        public int width;
        public int height;

        // 日历格子属性
        public float monthHeight; // 月的高度
        public float weekHeight; // 星期的高度
        public float cellHeight; // 每个格子的高度
        public float cellWidth; // 每个格子的宽度

        // 日历边框属性
        public Path boxPath;
        public Paint borderPaint;
        public float borderWidth;

        // 日历画笔
        public Paint monthPaint;
        public Paint weekPaint;
        public Paint datePaint;
        public Paint cellBgPaint;
        public Paint monthChangeBtnPaint;

        public Bitmap downBitmap;
        public Bitmap todayBitmap;
        public Rect downBR;
        public Rect todayBR;
        public Paint downTodayPaint;

        // 颜色属性
        public int bgColor = Color.parseColor("#FFFFFF");
        private int textColor = Color.parseColor("#000000");
        private int textDownColor = Color.parseColor("#FFFFFF");
        private int btnColor = Color.parseColor("#666666");
        private int borderColor = Color.parseColor("#CCCCCC");
        public int cellDownColor = Color.parseColor("#CCFFFF");
        public int cellSelectedColor = Color.parseColor("#99CCFF");

        // 星期
        public String[] weekText = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

        public void init() {

            // 日历的格子行高
            float rowHeight = height / 7.0f;
            // 日历每格的高度和宽度
            monthHeight = 0;
            // The week header is 0.91 of a row (rowHeight × 1.3 × 0.7); for a height of 768, a row
            // is about 109.7, the header about 99.8 and each of the six cell rows about 111.4.
            weekHeight = (float) ((rowHeight * 0.3f + rowHeight) * 0.7);
            this.cellHeight = (height - monthHeight - weekHeight) / 6;
            cellWidth = width / 7.0f;

            // 日历的边框，目前是灰色的线条
            borderPaint = new Paint();
            borderPaint.setColor(borderColor);
            borderPaint.setStyle(Paint.Style.STROKE);
            // Half a pixel per density unit, but at least 1 px: density 3 gives 1.5, density 1
            // gives 1.
            borderWidth = (float) (1 * 0.5 * density);
            borderWidth = (borderWidth < 1) ? 1 : borderWidth;

            borderPaint.setStrokeWidth(borderWidth);

            // 日历顶部年月信息
            monthPaint = new Paint();
            monthPaint.setColor(textColor);
            monthPaint.setAntiAlias(true);
            float textSize = cellHeight * 0.4f;
            Log.d(TAG, "text size:" + textSize);
            monthPaint.setTextSize(textSize);
            monthPaint.setTypeface(Typeface.DEFAULT_BOLD);

            // 日历星期指示器
            weekPaint = new Paint();
            weekPaint.setColor(textColor);
            weekPaint.setAntiAlias(true);
            textSize = weekHeight * 0.6f;
            weekPaint.setTextSize(textSize);
            weekPaint.setTypeface(Typeface.DEFAULT);

            // 日历里面的日期
            datePaint = new Paint();
            datePaint.setColor(textColor);
            datePaint.setAntiAlias(true);
            textSize = cellHeight * 0.5f;
            datePaint.setTextSize(textSize);
            datePaint.setTypeface(Typeface.DEFAULT);

            // The only border drawn is one horizontal line across the full width at the bottom of
            // the week header.
            boxPath = new Path();
            boxPath.moveTo(0, monthHeight + weekHeight);
            boxPath.rLineTo(width, 0);

            monthChangeBtnPaint = new Paint();
            monthChangeBtnPaint.setAntiAlias(true);
            monthChangeBtnPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            monthChangeBtnPaint.setColor(btnColor);

            cellBgPaint = new Paint();
            cellBgPaint.setAntiAlias(true);
            cellBgPaint.setStyle(Paint.Style.FILL);
            cellBgPaint.setColor(cellSelectedColor);

            // The bitmaps are decoded again on every size change, and downBR and todayBR make each
            // whole bitmap the source rectangle.
            downBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_calendar_selected);
            todayBitmap= BitmapFactory.decodeResource(getResources(), R.drawable.icon_calendar_today);

            downBR = new Rect(0,0,downBitmap.getWidth(),downBitmap.getHeight());
            todayBR = new Rect(0,0,todayBitmap.getWidth(),todayBitmap.getHeight());

            downTodayPaint = new Paint();
            downTodayPaint.setAntiAlias(true);
            downTodayPaint.setFilterBitmap(true);
        }
    }

    public boolean isSelectMore() {
        return isSelectMore;
    }

    public void setSelectMore(boolean isSelectMore) {
        this.isSelectMore = isSelectMore;
    }

    /**
     * Touches on the header leave touchType as it was. x and y map to a 1-based column and row,
     * then to an index. Example: with cellWidth 154, header 99.8 and cellHeight 111.4, a touch at
     * (400, 350) gives column 3, row 3 and index 16.
     */
    private void setSelectedDateByCoor(float x, float y) {
        if (y > surface.monthHeight + surface.weekHeight) {
            int xx = (int) (Math.floor(x / surface.cellWidth) + 1);
            int yy = (int) (Math.floor((y - (surface.monthHeight + surface.weekHeight)) / Float.valueOf(surface.cellHeight)) + 1);

            int index = (yy - 1) * 7 + xx - 1;
            Log.d(TAG, "downIndex:" + downIndex);
            if (!isDisableToClick(index)) {
                downIndex = index;
                calendar.setTime(curDate);
                // The pressed date is curDate with only the day replaced, so it keeps curDate's
                // time of day.
                calendar.set(Calendar.DATE, date[downIndex]);
                downDate = calendar.getTime();
                touchType = TOUCH_TYPE_DOWN;
            }else if(isEarlierThanFromDate(index) || isLaterThanToDate(index)){
                touchType = TOUCH_TYPE_NONE;
            } else if (isLastMonth(index) && curFromIndex < 0) {
                touchType = TOUCH_TYPE_LEFT;
            } else if (isNextMonth(index) && curToIndex < 0) {
                touchType = TOUCH_TYPE_RIGHT;
            }
            else {
                touchType = TOUCH_TYPE_NONE;
            }
        }

        // Redraws after every press, header touches included, so the pressed highlight shows at
        // once.
        invalidate();
    }

    private final int TOUCH_TYPE_NONE = 0;
    private final int TOUCH_TYPE_DOWN = 1;
    private final int TOUCH_TYPE_LEFT = 2;
    private final int TOUCH_TYPE_RIGHT = 3;
    private int touchType = TOUCH_TYPE_NONE;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:// 按下

            setSelectedDateByCoor(event.getX(), event.getY());
            break;

        case MotionEvent.ACTION_UP:// 起来
            if(touchType == TOUCH_TYPE_DOWN){
                if (downDate != null) {
                    selectedStartDate = downDate;
                    selectedEndDate = downDate;

                    onItemClickListener.OnItemClick(selectedStartDate, selectedEndDate,downDate);
                    this.invalidate();
                }
            }else if(touchType == TOUCH_TYPE_LEFT){
                clickLeftMonth();
                this.invalidate();
            }else if(touchType == TOUCH_TYPE_RIGHT){
                clickRightMonth();
                this.invalidate();
            }else{
                // All three dates are null when the press was on a disabled cell, on the header,
                // or unclassified.
                onItemClickListener.OnItemClick(null, null,null);
            }
            // Reset here, so a release without a new classified press only reports nulls.
            touchType = TOUCH_TYPE_NONE;
            break;

        default:

            break;
        }
        return true;
    }

    public interface OnItemClickListener {
        public void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnDrawCompleteListener(OnDrawCompleteListener onDrawCompleteListener) {
        this.onDrawCompleteListener = onDrawCompleteListener;
    }

    public interface OnDrawCompleteListener {
        /**
         * isBeyondFrom and isBeyondTo are true when that bound is null or outside the displayed
         * month.
         */
        public void OnDrawComplete(boolean isBeyondFrom, boolean isBeyondTo, int month, int year);
    }

}
