/*
 * Lets the user pick an appointment date from a paged strip of date cells and a time slot from a
 * grid, then either books a new appointment or moves an existing one. Each onResume calls
 * loadApptDate, which fetches the dates, picks the server's default, rebuilds the calendar popup
 * and then calls loadApptTime to fill the slot grid. Both adapters read the shared lists and the
 * index fields curFirstDateIndex, curChooseDateIndex and curChooseTimeIndex, which the click
 * handlers update. The book button needs a chosen slot and a login. It then calls bookIt, which
 * opens the order screen, or changeTime, which calls modifyCalendar and finishes with RESULT_OK.
 */
package com.taltador.android.qis.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.entry.CalendarUserEntry;
import com.taltador.android.qis.popupwindow.PopupWindowUtil;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.util.CalendarUtil;
import com.taltador.android.qis.util.MathUtil;
import com.taltador.android.qis.util.ScheduleNavigator;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.ApptDateVO;
import com.taltador.android.qis.vo.ApptDetailVO;
import com.taltador.android.qis.vo.ApptTimeVO;
import com.taltador.android.qis.vo.PlaceOrderVO;
import com.taltador.android.qis.vo.ServiceUtcTimeVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.SimpleAsyncAction;
import com.taltador.android.utils.thread.TaskFactory;
import com.taltador.android.view.MeasuredGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SelectApptTimeActivity extends AppActivity {

    /**
     * Request code for the sign-in screen; onActivityResult runs the pending booking or time
     * change only when this code comes back with RESULT_OK.
     */
    private final int REQUEST_LOGIN = 1003;
    /**
     * Request code passed to the order screen that bookIt opens after a successful booking.
     */
    private final int REQUEST_CHECKOUT = 1116;

    /**
     * Keys shared by createIntent, which writes them, and onCreate, which reads them back; the two
     * must stay in step.
     */
    public static final String EXTRA_STORE_SERVICE_ID = "STORE_SERVICE_ID";
    public static final String EXTRA_STYLISTS_ID = "STYLISTS_ID";
    public static final String EXTRA_BOOK_TYPE_ID = "BOOK_TYPE_ID";
    public static final String EXTRA_APPT_DETAIL_VO = "APPT_DETAIL_VO";

    /**
     * Largest number of date cells shown at once. DATE_SHOW_NUM holds the current column count,
     * which loadApptDate lowers when fewer dates come back.
     */
    private int DATE_SHOW_NUM_DEFAULT = 4;
    private int DATE_SHOW_NUM = DATE_SHOW_NUM_DEFAULT;

    private MeasuredGridView mgvApptDate;
    private GridView mgvApptTime;
    private PopupWindowUtil mPopupWindowUtil;

    private Button btnBookIt;

    private ApptDateAdapter mApptDateAdapter;
    private ApptTimeAdapter mApptTimeAdapter;

    private ScheduleService mScheduleService;

    private TextView tvEmpty;
    private TextView tvApptTimeValue;

    private List<ApptDateVO> mApptDateList;
    private List<ApptTimeVO> mApptTimeList;

    /**
     * Number of date cells currently visible. ApptDateAdapter.getCount recomputes it, and the
     * paging arrows and the calendar callback step by it.
     */
    private int curDateShowNum = DATE_SHOW_NUM;
    /**
     * Index in mApptDateList of the leftmost visible date cell; cell position p shows list entry
     * curFirstDateIndex + p.
     */
    private int curFirstDateIndex = 0;
    /**
     * Absolute index in mApptDateList of the selected date, not a cell position; -1 until the
     * first date load sets the server default.
     */
    private int curChooseDateIndex = -1;
    /**
     * Position in mApptTimeList of the selected slot, or -1 for none. The book button refuses to
     * act at -1, and every date change resets it because the slot list is replaced.
     */
    private int curChooseTimeIndex = -1;

    private String mStoreServiceId;
    private String mStylistsId;
    private int mBookType;
    /**
     * Set by onActivityResult after sign-in so the next onResume skips the reload, which would
     * replace the lists and clear the slot the pending request just used.
     */
    private boolean isFromSignOk = false;
    private ApptDetailVO mApptDetailVO;
    /**
     * Remembers that the calendar popup was open when the activity resumed, so the next successful
     * date load can reopen it on the new popup instance.
     */
    private boolean isShowingDatePopupWindow;

    public SelectApptTimeActivity() {
        super();

        // The service proxy is created in the constructor, before onCreate. Each call on it takes
        // a callback and returns an operation that is passed to addOperation.
        mScheduleService = RESTfulClient.getInstance().getClientProxy(
                ScheduleService.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QISApplication.getInstance().addActivity(this);

        setContentView(R.layout.activity_select_appt_time);

        // A missing book type reads as 0, which takes the new-booking path; only 2 switches to
        // changing an existing appointment.
        mStoreServiceId = getIntent().getStringExtra(EXTRA_STORE_SERVICE_ID);
        mStylistsId = getIntent().getStringExtra(EXTRA_STYLISTS_ID);
        mBookType = getIntent().getIntExtra(EXTRA_BOOK_TYPE_ID, 0);
        mApptDetailVO = (ApptDetailVO) getIntent().getSerializableExtra(
                EXTRA_APPT_DETAIL_VO);

        // initView must run here because it creates mPopupWindowUtil, which onResume dereferences
        // right after onCreate.
        initActionBar();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onActivityResult runs before onResume and has already sent bookIt or changeTime with the
        // current slot. Reloading here would reset the selection and lists under that request, so
        // this one resume is skipped.
        if (isFromSignOk) {
            isFromSignOk = false;
            return;
        }

        // loadApptDate replaces mPopupWindowUtil with a new instance, so an open popup is closed
        // first. The flag tells the load's success path to reopen it.
        if (mPopupWindowUtil.isShowingDatePW()) {
            isShowingDatePopupWindow = true;
            mPopupWindowUtil.dismissDatePW();
        }
        // Dates reload on every other resume, so returning from another screen shows current
        // availability.
        loadApptDate();
    }

    /**
     * Fetches the bookable dates for the store service and stylist. On success it moves the window
     * back to the first date, selects the server's default, clears the slot choice, loads that
     * day's slots, builds a calendar popup limited to the response's from/to range, and wires the
     * bar button to open it.
     */
    private void loadApptDate() {
        showWaitingProgress();
        addOperation(mScheduleService.getApptDate(mStoreServiceId,
                mStylistsId, new AsyncCallback() {

                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        // When this check returns true, the callback stops without touching any
                        // state; the progress indicator is already closed.
                        if (SsoCheckUtil.isLoginOtherPhone(result)) {
                            return;
                        }

                        final ApptDateVO vo = ApptDateVO.parseDetail(result);
                        if (vo.isSuccess()) {
                            curFirstDateIndex = 0;
                            // The default index is used directly in mApptDateList.get below, so it
                            // has to fall inside the returned list.
                            curChooseDateIndex = vo.getDefaultIndex();
                            mApptDateList = vo.getApptDateList();

                            // With fewer dates than the default of 4, the grid drops to that many
                            // columns so the cells fill the row. For example, 3 dates give 3
                            // columns. Otherwise the default width is restored.
                            DATE_SHOW_NUM = Math.min(mApptDateList.size(), DATE_SHOW_NUM_DEFAULT);
                            curDateShowNum = DATE_SHOW_NUM;
                            mgvApptDate.setNumColumns(DATE_SHOW_NUM);
                            mApptDateAdapter.notifyDataSetChanged();

                            curChooseTimeIndex = -1;
                            tvApptTimeValue.setText(mApptDateList
                                    .get(curChooseDateIndex).getDisplayDate());

                            // Slots are requested with the response's default date string, not
                            // with a value read from the list entry.
                            loadApptTime(vo.getDefalutDate());

                            // Each successful load builds a new popup, so its date range and the
                            // vo captured by the listeners always match the latest response.
                            mPopupWindowUtil = new PopupWindowUtil(
                                    getApplicationContext());
                            mPopupWindowUtil
                                    .initCalendarPW(
                                            vo.getFromDate(),
                                            vo.getToDate(),
                                            vo.getDefaultRealDate(),
                                            new PopupWindowUtil.onDateOkClickListener() {

                                                @Override
                                                public void onDateOkClick(
                                                        Date downDate) {
                                                    // The day count from the range start to the picked
                                                    // day is used as the list index. For example,
                                                    // picking the fourth day of the range gives index 3.
                                                    int tempIndex = MathUtil
                                                            .daysBetween(
                                                                    vo.getFromDate(),
                                                                    downDate);
                                                    if (curChooseDateIndex != tempIndex) {
                                                        curChooseDateIndex = tempIndex;

                                                        // Places the window so the picked date is visible.
                                                        // With 10 dates and 4 cells, picking 8 gives 8 + 4 >
                                                        // 10, so the window starts at 6 and shows 6 to 9.
                                                        // Picking 3 gives 7 ≤ 10, so the window starts at 3.
                                                        if (curChooseDateIndex
                                                                + curDateShowNum > mApptDateList
                                                                .size()) {
                                                            curFirstDateIndex = mApptDateList
                                                                    .size()
                                                                    - curDateShowNum;
                                                        } else {
                                                            curFirstDateIndex = curChooseDateIndex;
                                                        }
                                                        curChooseTimeIndex = -1;
                                                        tvApptTimeValue
                                                                .setText(mApptDateList
                                                                        .get(curChooseDateIndex)
                                                                        .getDisplayDate());

                                                        // The picked day is formatted as yyyyMMdd for the
                                                        // slot request.
                                                        loadApptTime(new SimpleDateFormat(
                                                                "yyyyMMdd")
                                                                .format(downDate));

                                                        mApptDateAdapter
                                                                .notifyDataSetChanged();
                                                    }

                                                }
                                            });

                            // Reopens the popup that was open before the resume, anchored to the
                            // book button. The preselected day stays null if the chosen index is
                            // outside the list.
                            if (isShowingDatePopupWindow) {
                                isShowingDatePopupWindow = false;
                                Date downDate = null;
                                if (curChooseDateIndex >= 0
                                        && curChooseDateIndex < mApptDateList
                                        .size()) {
                                    downDate = mApptDateList
                                            .get(curChooseDateIndex)
                                            .getRealDate();
                                }
                                mPopupWindowUtil
                                        .showAdvancedDatePW(btnBookIt,
                                                vo.getFromDate(),
                                                vo.getToDate(), downDate);
                            }

                            // The calendar icon and its listener are installed only after a
                            // successful load, and each install captures that load's vo for the
                            // range.
                            setRightBarDrawable(R.drawable.icon_title_calendar);
                            setBarHomeOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Date downDate = null;
                                    if (curChooseDateIndex >= 0
                                            && curChooseDateIndex < mApptDateList
                                            .size()) {
                                        downDate = mApptDateList
                                                .get(curChooseDateIndex)
                                                .getRealDate();
                                    }
                                    mPopupWindowUtil.showAdvancedDatePW(v,
                                            vo.getFromDate(), vo.getToDate(),
                                            downDate);
                                }
                            });
                        } else {
                            // On a failed response only the message is shown; the previous lists,
                            // selection and popup stay as they were.
                            toast(vo.getRespDesc());
                        }

                    }

                    @Override
                    public void error(Exception ex, Object id) {
                        closeProgress();
                        // On a network error the earlier data stays on screen and only a message
                        // is shown.
                        App.toastNetworkNotAvailable();
                    }
                }));
    }

    /**
     * Fetches the slots for one date into mApptTimeList and refreshes the grid, or shows the tip
     * or a network message in tvEmpty when there are no slots.
     */
    private void loadApptTime(String date) {
        showWaitingProgress();
        addOperation(mScheduleService.getApptTime(mStoreServiceId,
                mStylistsId, date, new AsyncCallback() {

                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        // The list is cleared before the checks, so slots from the previous date
                        // disappear even when the check below stops early or the response reports
                        // failure.
                        mApptTimeList = new ArrayList<ApptTimeVO>();
                        mApptTimeAdapter.notifyDataSetChanged();
                        if (SsoCheckUtil.isLoginOtherPhone(result)) {
                            return;
                        }

                        ApptTimeVO vo = ApptTimeVO.parseDetail(result);
                        if (vo.isSuccess()) {
                            mApptTimeList = vo.getApptTimeList();
                            // A null or empty list shows the server's tip text instead of the grid
                            // content; the adapter counts a null list as zero cells.
                            if (mApptTimeList != null
                                    && mApptTimeList.size() > 0) {
                                tvEmpty.setVisibility(View.GONE);
                            } else {
                                tvEmpty.setVisibility(View.VISIBLE);
                                tvEmpty.setText(vo.getTip());
                            }
                            mApptTimeAdapter.notifyDataSetChanged();
                        } else {
                            // On a failed response the grid stays empty from the clearing above,
                            // and tvEmpty keeps whatever visibility it had.
                            toast(vo.getRespDesc());
                        }
                    }

                    @Override
                    public void error(Exception ex, Object id) {
                        closeProgress();
                        App.toastNetworkNotAvailable();

                        // On a network error the grid is emptied and tvEmpty shows the network
                        // message in place of slots.
                        mApptTimeList = new ArrayList<ApptTimeVO>();
                        tvEmpty.setVisibility(View.VISIBLE);
                        tvEmpty.setText(getString(R.string.network_error));
                        mApptTimeAdapter.notifyDataSetChanged();
                    }
                }));
    }

    /**
     * Runs in the background through TaskFactory. It reads the device calendar accounts, takes the
     * first, and updates the event for this order with the new UTC start and end. Both callbacks
     * set RESULT_OK and finish, because the server has already accepted the new time; only the
     * toast differs.
     */
    private void modifyCalendar(final ServiceUtcTimeVO timeVO) {
        logDebug("modify calendar...");
        TaskFactory.excuteAsyTask(new SimpleAsyncAction() {
            @Override
            public void act(Object... _args) throws Exception {
                List<CalendarUserEntry> users = CalendarUtil
                        .readCalendar(SelectApptTimeActivity.this);
                if (users == null || users.isEmpty()) {
                    // With no calendar account there is nothing to update, so the exception sends
                    // control to the error callback.
                    throw new Exception();
                }
                CalendarUserEntry user = users.get(0);
                CalendarUtil.modifyCalendar(user.getId(),
                        mApptDetailVO.getOrderId(),
                        timeVO.getMyServiceId(),
                        timeVO.getServiceBeginUtcTimeMilsec(),
                        timeVO.getServiceEndUtcTimeMilsec(),
                        mApptDetailVO.getServiceName(),
                        mApptDetailVO.getStoreAddress(),
                        SelectApptTimeActivity.this);
            }

            @Override
            public void success(Object result, Object id) {
                closeProgress();
                logWarning("Save success.");
                setResult(RESULT_OK);
                backKeyCallBack();
                toast(getString(R.string.alertAddCalendarSuccess, ""));
            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                logError("Save failed.", ex);
                // RESULT_OK is still returned because the time change itself succeeded on the
                // server before this calendar step.
                setResult(RESULT_OK);
                backKeyCallBack();
                toast(getString(R.string.alertAddCalendarFailed,
                        mApptDetailVO.getServiceTime(), ""));
            }
        });
    }

    /**
     * Moves an existing appointment (book type 2) to the slot starting at fromMisSec. Without an
     * ApptDetailVO the method does nothing at all: no request, no progress indicator and no
     * message.
     */
    private void changeTime(long fromMisSec, long toMilSec) {
        if (mApptDetailVO != null) {
            showWaitingProgress();
            addOperation(mScheduleService.changeTime(
                    mApptDetailVO.getOrderId(), fromMisSec,
                    new AsyncCallback() {
                        @Override
                        public void success(Object result, Object id) {
                            closeProgress();
                            if (SsoCheckUtil.isLoginOtherPhone(result)) {
                                return;
                            }

                            ServiceUtcTimeVO resp = ServiceUtcTimeVO
                                    .parseTime(result);
                            if (resp.isSuccess()) {
                                // The calendar update uses the begin and end times returned by the
                                // server, not the values of the chosen slot.
                                modifyCalendar(resp);
                            } else {
                                toast(resp.getRespDesc());
                            }
                        }

                        @Override
                        public void error(Exception ex, Object id) {
                            closeProgress();
                            App.toastNetworkError();
                        }
                    }));
        }
    }

    /**
     * Books a new appointment for the slot starting at fromMilSec. On success it opens the order
     * screen. On failure it reloads the dates, which resets the selection and shows current
     * availability, and then shows the server's message.
     */
    private void bookIt(long fromMilSec) {
        showWaitingProgress();
        addOperation(mScheduleService.bookIt(mStoreServiceId,
                mStylistsId, fromMilSec, new AsyncCallback() {
                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        if (SsoCheckUtil.isLoginOtherPhone(result)) {
                            return;
                        }

                        PlaceOrderVO poVO = PlaceOrderVO.parseDetail(result);
                        if (poVO.isSuccess()) {
                            ScheduleNavigator.gotoSchedulePlaceOrderActivity(
                                    poVO, REQUEST_CHECKOUT);
                        } else {
                            loadApptDate();
                            toast(poVO.getRespDesc());
                        }
                    }

                    @Override
                    public void error(Exception ex, Object id) {
                        closeProgress();
                        App.toastNetworkError();
                    }
                }));
    }

    /**
     * Binds the views and attaches both adapters to the shared lists. The popup instance created
     * here lets onResume query it before the first date load has finished.
     */
    private void initView() {
        mgvApptDate = (MeasuredGridView) findViewById(R.id.mgvApptDate);
        mgvApptTime = (GridView) findViewById(R.id.mgvApptTime);

        mApptDateAdapter = new ApptDateAdapter();
        mgvApptDate.setAdapter(mApptDateAdapter);

        mApptTimeAdapter = new ApptTimeAdapter();
        mgvApptTime.setAdapter(mApptTimeAdapter);

        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        tvApptTimeValue = (TextView) findViewById(R.id.tvApptTimeValue);
        mPopupWindowUtil = new PopupWindowUtil(getApplicationContext());

        btnBookIt = (Button) findViewById(R.id.btnBookIt);
        // Book type 2 relabels the button, since the action then changes an existing appointment
        // instead of booking one.
        if (mBookType == 2) {
            btnBookIt.setText(getString(R.string.btnDone));
        }

        btnBookIt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A slot must be chosen first; date changes reset the choice to -1, so a new date
                // always needs a new slot.
                if (curChooseTimeIndex < 0) {
                    toast("Please select a time");
                    return;
                }
                // If the user is not logged in, the sign-in screen opens and the selection is
                // kept; onActivityResult later runs the same action with it.
                if (!SessionManager.getInstance(SelectApptTimeActivity.this)
                        .isLogin()) {
                    BaseNavigator.goToSignInActivity(REQUEST_LOGIN);
                } else {
                    if (mBookType == 2) {
                        changeTime(
                                mApptTimeList.get(curChooseTimeIndex)
                                        .getFromMilSec(),
                                mApptTimeList.get(curChooseTimeIndex)
                                        .getToMilSec());
                    } else {
                        bookIt(mApptTimeList.get(curChooseTimeIndex)
                                .getFromMilSec());
                    }
                }

            }
        });
    }

    private void initActionBar() {
        // The back button in the bar goes through backKeyCallBack, which finishes the activity.
        setBarBackOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
    }

    @Override
    protected void backKeyCallBack() {
        // The modifyCalendar callbacks also call this after setResult, so the result reaches the
        // caller when the activity closes.
        finish();
    }

    /**
     * Shows a window of curDateShowNum dates starting at curFirstDateIndex. It draws the selected
     * date highlighted, puts paging arrows on the edge cells, and selecting a date loads that
     * day's slots.
     */
    class ApptDateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Besides counting, this sets curDateShowNum to the smaller of the list size and
            // DATE_SHOW_NUM, which the paging code reads. For example, 2 dates with 4 columns give
            // 2 cells.
            int itemCount = 0;
            if (mApptDateList != null) {
                if (mApptDateList.size() >= DATE_SHOW_NUM) {
                    curDateShowNum = DATE_SHOW_NUM;
                } else {
                    curDateShowNum = mApptDateList.size();
                }
                itemCount = curDateShowNum;
            }
            return itemCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            if (convertView == null) {
                convertView = App.getLayoutInflater().inflate(
                        R.layout.adapter_appt_date, null);
            }
            final View rlView = convertView.findViewById(R.id.rlView);
            ImageView ivGoBack = (ImageView) convertView
                    .findViewById(R.id.ivGoBack);
            ImageView ivGoForward = (ImageView) convertView
                    .findViewById(R.id.ivGoForward);
            TextView tvWeekName = (TextView) convertView
                    .findViewById(R.id.tvWeekName);
            TextView tvDateName = (TextView) convertView
                    .findViewById(R.id.tvDateName);
            View vLine = convertView.findViewById(R.id.vLine);
            // Cell positions map to absolute list indexes through the window start, so
            // curFirstDateIndex + curDateShowNum must not exceed the list size.
            final ApptDateVO entry = mApptDateList
                    .get(curFirstDateIndex + position);
            tvWeekName.setText(entry.getDisplayWeek());
            tvDateName.setText(entry.getDisplayDate());

            // The selected date is compared by absolute index, so it keeps its highlight only
            // while it lies inside the visible window.
            if (curChooseDateIndex == curFirstDateIndex + position) {
                vLine.setBackgroundColor(getResources().getColor(
                        R.color.system_font_mark_color));
                tvWeekName.setTextColor(getResources().getColor(
                        R.color.system_font_mark_color));
                tvDateName.setTextColor(getResources().getColor(
                        R.color.system_font_mark_color));
                rlView.setBackgroundColor(getResources().getColor(
                        R.color.coupon_tab_bg_select_color));
            } else {
                vLine.setBackgroundColor(getResources().getColor(
                        R.color.system_listview_line_bg));
                tvWeekName.setTextColor(getResources().getColor(
                        R.color.system_content_color));
                tvDateName.setTextColor(getResources().getColor(
                        R.color.system_content_color));
                rlView.setBackgroundColor(getResources().getColor(
                        R.color.coupon_tab_bg_color));
            }

            // The back arrow appears only on the first cell when earlier dates exist. The forward
            // arrow appears only on the last cell when dates remain after the window.
            ivGoBack.setVisibility(position == 0 && curFirstDateIndex > 0 ? View.VISIBLE
                    : View.GONE);
            ivGoForward
                    .setVisibility(position == curDateShowNum - 1
                            && curFirstDateIndex + curDateShowNum < mApptDateList
                            .size() ? View.VISIBLE : View.GONE);

            ivGoBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pages back one full window, clamped at 0. With 4 cells, a start of 6 moves
                    // to 2, and a start of 2 moves to -2, which is clamped to 0.
                    if (curFirstDateIndex > 0) {
                        curFirstDateIndex -= curDateShowNum;
                        if (curFirstDateIndex < 0) {
                            curFirstDateIndex = 0;
                        }
                        notifyDataSetChanged();
                    }
                }
            });
            ivGoForward.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pages forward one window, clamped so the last cell shows the last date. With
                    // 10 dates and 4 cells, a start of 4 moves to 8, which is clamped to 6.
                    if (curFirstDateIndex < (mApptDateList.size() - curDateShowNum)) {
                        curFirstDateIndex += curDateShowNum;
                        if (curFirstDateIndex > (mApptDateList.size() - curDateShowNum)) {
                            curFirstDateIndex = mApptDateList.size()
                                    - curDateShowNum;
                        }
                        notifyDataSetChanged();
                    }
                }
            });

            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an unselected date selects it, clears the slot choice and loads its
                    // slots with that entry's date value; tapping the selected date again does
                    // nothing.
                    if (curChooseDateIndex != curFirstDateIndex + position) {
                        curChooseDateIndex = curFirstDateIndex + position;
                        curChooseTimeIndex = -1;
                        tvApptTimeValue.setText(mApptDateList.get(
                                curChooseDateIndex).getDisplayDate());

                        loadApptTime(entry.getDateValue());

                        notifyDataSetChanged();
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * One cell per slot. Three overlapping text views show the same start time, and only one of
     * them is visible, for the selected, unavailable or available state.
     */
    class ApptTimeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mApptTimeList != null ? mApptTimeList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            if (convertView == null) {
                convertView = App.getLayoutInflater().inflate(
                        R.layout.adapter_appt_time, null);
            }
            TextView tvTimeDisable = (TextView) convertView
                    .findViewById(R.id.tvTimeDisable);
            TextView tvTimeEnable = (TextView) convertView
                    .findViewById(R.id.tvTimeEnable);
            TextView tvTimeSelected = (TextView) convertView
                    .findViewById(R.id.tvTimeSelected);
            final ApptTimeVO entry = mApptTimeList.get(position);
            tvTimeDisable.setText(entry.getDisplayFromTime());
            tvTimeEnable.setText(entry.getDisplayFromTime());
            tvTimeSelected.setText(entry.getDisplayFromTime());

            // The selected state wins over availability. Only available slots can be selected, so
            // the selected view always belongs to an available slot.
            if (curChooseTimeIndex == position) {
                tvTimeDisable.setVisibility(View.GONE);
                tvTimeEnable.setVisibility(View.GONE);
                tvTimeSelected.setVisibility(View.VISIBLE);
            } else {
                if (!entry.isRemain()) {
                    tvTimeDisable.setVisibility(View.VISIBLE);
                    tvTimeEnable.setVisibility(View.GONE);
                    tvTimeSelected.setVisibility(View.GONE);
                } else {
                    tvTimeDisable.setVisibility(View.GONE);
                    tvTimeEnable.setVisibility(View.VISIBLE);
                    tvTimeSelected.setVisibility(View.GONE);
                }
            }

            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only slots with isRemain true react to taps. Tapping the selected slot again
                    // clears the choice, and the header then shows the date alone instead of the
                    // date and time.
                    if (entry.isRemain()) {
                        if (curChooseTimeIndex != position) {
                            curChooseTimeIndex = position;
                            tvApptTimeValue.setText(mApptDateList.get(
                                    curChooseDateIndex).getDisplayDate()
                                    + " " + entry.getDisplayFromTime());
                        } else {
                            curChooseTimeIndex = -1;
                            tvApptTimeValue.setText(mApptDateList.get(
                                    curChooseDateIndex).getDisplayDate());
                        }
                        notifyDataSetChanged();
                    }
                }
            });
            return convertView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful sign-in, this sets the flag that makes the next onResume skip its
        // reload. It then runs the pending action with the slot chosen before sign-in; the button
        // opens sign-in only once a slot is chosen, so curChooseTimeIndex is still valid here.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            isFromSignOk = true;
            if (mBookType == 2) {
                changeTime(
                        mApptTimeList.get(curChooseTimeIndex).getFromMilSec(),
                        mApptTimeList.get(curChooseTimeIndex).getToMilSec());
            } else {
                bookIt(mApptTimeList.get(curChooseTimeIndex).getFromMilSec());
            }
        }
    }

    /**
     * @param bookType 预约的方式，2 表示是修改预约，其他表示新预约
     */
    public static Intent createIntent(String storeServiceId, String stylistsId,
                                      int bookType, ApptDetailVO apptDetailVO) {
        // The intent is built from the current activity, and onCreate reads the extras back. The
        // appointment detail is needed when bookType is 2, because changeTime does nothing without
        // it and modifyCalendar reads the order id, service name and address from it.
        Intent intent = new Intent(App.getCurrentActivity(),
                SelectApptTimeActivity.class);
        intent.putExtra(EXTRA_STORE_SERVICE_ID, storeServiceId);
        intent.putExtra(EXTRA_STYLISTS_ID, stylistsId);
        intent.putExtra(EXTRA_BOOK_TYPE_ID, bookType);
        intent.putExtra(EXTRA_APPT_DETAIL_VO, apptDetailVO);
        return intent;
    }
}
