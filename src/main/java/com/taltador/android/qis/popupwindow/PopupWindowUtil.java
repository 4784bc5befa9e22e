/*
 * Builds and runs four centred popup windows for an order screen: a month calendar for picking a
 * date, and three single-choice lists for a coupon, a deal and a loyalty reward. Each popup has an
 * init method and a show method that must run after it. The init method inflates a fresh layout,
 * wires its listeners and reuses one PopupWindow object across calls. For the lists, an int mark
 * array is allocated by the show method, with one slot per row. Row taps toggle marks and rebind
 * the list, and the OK button passes the first marked element to the caller's listener, or null
 * when nothing is marked. The date popup reports through a listener too and keeps a flag that
 * tracks whether it is on screen.
 */
package com.taltador.android.qis.popupwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.util.ViewUtils;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.view.CalendarView;
import com.taltador.android.qis.vo.LoyaltyRewadrListVO;
import com.taltador.android.qis.vo.PlaceOrderVO;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.SimpleListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PopupWindowUtil {
    /**
     * Used to inflate the popup layouts and to read resources and strings; list rows are inflated
     * through App.getLayoutInflater() instead.
     */
    private Context context;
    private PopupWindow popupDateWindow;
    private PopupWindow popupCouponWindow;
    private PopupWindow popupDealWindow;
    private PopupWindow popupLoyaltyWindow;
    private CalendarView vCalendar;
    /**
     * Set true by showAdvancedDatePW and set back to false by every path that closes the date
     * popup, the dismiss listener included.
     */
    private boolean isShowingDatePW = false;
    private ListView lsvCouponChoose;
    private ListView lsvDealChoose;
    private ListView lsvLoyaltyChoose;
    /**
     * Refers to the same list object the caller passed to initCouponPW, since assignment does not
     * copy it; the OK handler reads the chosen element from it by index.
     */
    private List<PlaceOrderVO.PlaceOrderCouponsVO> popuCouponList = new ArrayList<>();
    private SimpleListAdapter<PlaceOrderVO.PlaceOrderCouponsVO> mCouponAdapter;
    /**
     * Position of the last tapped coupon row, -1 until the first tap; showCouponPW does not reset
     * it.
     */
    private int couponSelector = -1;
    /**
     * One slot per coupon row, 1 for the chosen row and 0 otherwise; it is null until showCouponPW
     * runs, and each show replaces it with a fresh all-zero array, so no earlier choice is
     * preselected.
     */
    private int[] popuCouponArr;
    private List<PlaceOrderVO.PlaceOrderDealsVO> popuDealList = new ArrayList<>();
    private SimpleListAdapter<PlaceOrderVO.PlaceOrderDealsVO> mDealAdapter;
    private int dealSelector = -1;
    /**
     * Same mark scheme as the coupon array, but showDealPW can preset one slot from a deal the
     * caller already holds.
     */
    private int[] popuDealArr;
    private List<LoyaltyRewadrListVO> popuLoyaltyList = new ArrayList<>();
    private SimpleListAdapter<LoyaltyRewadrListVO> mLoyaltyAdapter;
    private int loyaltySelector = -1;
    /**
     * Same mark scheme as the coupon array, allocated all zero by showLoyaltyPW.
     */
    private int[] popuLoyaltyArr;
    /**
     * The user's point balance from initLoyaltyPW; each reward row compares its cost against it to
     * decide whether the row can be chosen.
     */
    private int mLoyaltyPoint;

    public PopupWindowUtil(Context context) {
        this.context = context;
    }

    /**
     * Indexed directly by the month number the calendar reports, so that number must lie in 0 to
     * 11, with January at 0.
     */
    public static final String[] MONTH_FULL_NAME = {"January",
            "February",
            "March",
            "April",
            "May",
            "June",
            "July",
            "August",
            "September",
            "October",
            "November",
            "December"};

    /**
     * Requires initCalendarPW to have run first, because vCalendar and popupDateWindow are both
     * created there and are null before.
     */
    public void showAdvancedDatePW(View view, Date otherNow, Date previousNow, Date downDate) {
        // The calendar is refreshed before the window appears, so the dates passed here are what
        // the user first sees.
        vCalendar.refreshDownDate(otherNow, previousNow, downDate);
        popupDateWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        isShowingDatePW = true;

    }

    public void dismissDatePW() {
        // The flag is not cleared here; the dismiss listener set in initCalendarPW does that.
        popupDateWindow.dismiss();
    }

    public boolean isShowingDatePW() {
        // Returns the flag, not PopupWindow.isShowing(), so a value forced through
        // setShowingDatePW holds until the next show or close.
        return isShowingDatePW;
    }

    public void setShowingDatePW(boolean isShow) {
        isShowingDatePW = isShow;
    }

    /**
     * 初始化popup window
     */
    public void initCalendarPW(Date otherDate, Date previousTime, Date startDate, final onDateOkClickListener lis) {
        // A new content view is inflated on every call while the PopupWindow is built only once;
        // setContentView below swaps the fresh view into the existing window, and listeners wired
        // to the old view leave with it.
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_window_calendar, null);
        if (popupDateWindow == null)
            popupDateWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        popupDateWindow.setContentView(contentView);
        final ImageView ivLastMonth = (ImageView) contentView.findViewById(R.id.ivLastMonth);
        final TextView tvMonth = (TextView) contentView.findViewById(R.id.tvMonth);
        final TextView tvYear = (TextView) contentView.findViewById(R.id.tvYear);
        final ImageView ivNextMonth = (ImageView) contentView.findViewById(R.id.ivNextMonth);
        // Reassigned to the calendar inside the new layout, which is the one showAdvancedDatePW
        // later refreshes.
        vCalendar = (CalendarView) contentView.findViewById(R.id.vCalendar);
        vCalendar.destroyDrawingCache();
        vCalendar.initFromAndToDate(otherDate, previousTime, startDate);
        Button btnToday = (Button) contentView.findViewById(R.id.btnToday);
        ivLastMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vCalendar.clickLeftMonth();
            }
        });

        ivNextMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vCalendar.clickRightMonth();
            }
        });

        vCalendar.setOnDrawCompleteListener(new CalendarView.OnDrawCompleteListener() {

            @Override
            public void OnDrawComplete(boolean toShowLeft, boolean toShowRight, int month, int year) {
                // The arrows are hidden with GONE when the calendar reports no further month in
                // that direction, so they cannot be tapped at the ends of the range.
                ivLastMonth.setVisibility(toShowLeft ? View.VISIBLE : View.GONE);
                ivNextMonth.setVisibility(toShowRight ? View.VISIBLE : View.GONE);
                tvMonth.setText(MONTH_FULL_NAME[month]);
                // Concatenating with an empty string turns the int year into text; passing the int
                // itself to setText would be read as a string resource id.
                tvYear.setText("" + year);
            }
        });

        vCalendar.setOnItemClickListener(new CalendarView.OnItemClickListener() {

            @Override
            public void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate) {
                // A day tap closes the popup even when downDate is null, but the caller is
                // notified only when a date is present.
                if (downDate != null)
                    lis.onDateOkClick(downDate);
                popupDateWindow.dismiss();
                isShowingDatePW = false;
            }
        });

        btnToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the otherDate given to initCalendarPW, not a fresh reading of the clock.
                lis.onDateOkClick(otherDate);
                popupDateWindow.dismiss();
                isShowingDatePW = false;
            }
        });

        popupDateWindow.setFocusable(true);
        popupDateWindow.setTouchable(true); // 设置PopupWindow可触摸
        popupDateWindow.setOutsideTouchable(true); // 设置非PopupWindow区域可触摸
        // 使其聚集
        popupDateWindow.getContentView().setFocusableInTouchMode(true);
        popupDateWindow.getContentView().setFocusable(true);
        // A background drawable lets PopupWindow dismiss on outside touches and the back key;
        // wrapping a null bitmap makes it draw nothing.
        popupDateWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        // Keeps the flag correct however the window closes, including outside taps and the back
        // key, which bypass the button handlers.
        popupDateWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isShowingDatePW = false;
            }
        });

    }

    public interface onDateOkClickListener {
        void onDateOkClick(Date date);
    }

    public void initCouponPW(List<PlaceOrderVO.PlaceOrderCouponsVO> couponList, final onCouponClickListener lis) {
        popuCouponList = couponList;
        // Every row uses adapter_choose_item, with the coupon name, the discount text in the price
        // field, and a check icon that follows the row's mark.
        mCouponAdapter = new SimpleListAdapter<>(popuCouponList, new ListViewCreator<PlaceOrderVO.PlaceOrderCouponsVO>() {

            @Override
            public View createView(final PlaceOrderVO.PlaceOrderCouponsVO entry, View convertView, final int position) {
                if (convertView == null) {
                    // Inflates only when the ListView has no recycled row to offer; a recycled row
                    // gets a new click listener on each bind, which replaces the one tied to its
                    // previous position.
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_choose_item, null);
                }
                TextView tvMenuTitle = (TextView) convertView.findViewById(R.id.txtChooseName);
                final ImageView btnChoose = (ImageView) convertView.findViewById(R.id.btnChooseItem);
                tvMenuTitle.setText(entry.getName());

                TextView txtChoosePrice = (TextView) convertView.findViewById(R.id.txtChoosePrice);
                txtChoosePrice.setText(entry.getDiscountInfo());

                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        for (int i = 0; i < popuCouponArr.length; i++) {
                            // At most one entry stays marked after this loop: every slot is
                            // cleared except the tapped row when it is also the last one tapped.
                            // The toggle below then flips only that row,
                            // so the OK handler's first-match scan sees a single choice.
                            if (couponSelector < 0 || couponSelector != i || couponSelector != position) {
                                popuCouponArr[i] = 0;
                            }
                        }
                        if (popuCouponArr[position] == 1) {
                            popuCouponArr[position] = 0;
                            // This visibility is only temporary: notifyDataSetChanged below
                            // rebinds every row, and the bind code further down sets the icon
                            // again from popuCouponArr.
                            btnChoose.setVisibility(View.VISIBLE);
                        } else {
                            popuCouponArr[position] = 1;
                            btnChoose.setVisibility(View.INVISIBLE);
                        }
                        // Recorded after the toggle so the next tap can tell whether it hits the
                        // same row again. For example, tapping row 2 gives marks [0,0,1], and
                        // tapping row 2 again keeps slot 2 through the clear and toggles it to 0,
                        // leaving nothing chosen.
                        couponSelector = position;
                        // Rebinding every row is what moves the check icon off the row that was
                        // chosen before.
                        mCouponAdapter.notifyDataSetChanged();
                    }
                });

                // The icon is set on every bind from the marks array, so a recycled convertView
                // never keeps another row's state. popuCouponArr must have at least as many
                // slots as the list, which showCouponPW ensures by allocating it before the list
                // is drawn.
                if (popuCouponArr[position] == 1) {
                    btnChoose.setVisibility(View.VISIBLE);
                } else {
                    btnChoose.setVisibility(View.INVISIBLE);
                }
                return convertView;
            }
        });

        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_menu_list, null);
        if (popupCouponWindow == null)
            popupCouponWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        popupCouponWindow.setContentView(contentView);
        lsvCouponChoose = (ListView) contentView.findViewById(R.id.lsvPopopMenuList);
        lsvCouponChoose.setAdapter(mCouponAdapter);
        // Handles only item clicks that the ListView dispatches itself; taps that reach the row
        // OnClickListener set in createView mark rows and do not close the popup.
        lsvCouponChoose.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                popupCouponWindow.dismiss();
            }
        });
        TextView txtPopuTitle = (TextView) contentView.findViewById(R.id.txtPopuTitle);
        txtPopuTitle.setText("Select coupon");
        Button btnClose = (Button) contentView.findViewById(R.id.btnPopuClose);
        // Closing does not call the listener, so marks set during this session are not reported.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupCouponWindow.dismiss();
            }
        });

        Button btnOk = (Button) contentView.findViewById(R.id.btnPopuOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaceOrderVO.PlaceOrderCouponsVO mCouponVO = null;
                // count tallies the unmarked slots passed before the first mark and equals the
                // array length only when no slot is marked. Marks [0,1,0] stop at j = 1 with count
                // 1 and yield element 1. Marks [0,0,0] end with count 3 and yield null, as does an
                // empty list, where length and count are both 0.
                int count = 0;
                for (int j = 0; j < popuCouponArr.length; j++) {
                    if (popuCouponArr[j] == 1) {
                        mCouponVO = popuCouponList.get(j);
                        break;
                    }
                    count++;
                }
                if (count == popuCouponArr.length) {
                    mCouponVO = null;
                }
                // The listener receives null for no coupon, so it must accept null.
                lis.onCouponOkClick(mCouponVO);
                popupCouponWindow.dismiss();
            }
        });

        popupCouponWindow.setFocusable(true);
        popupCouponWindow.setTouchable(true); // 设置PopupWindow可触摸
        popupCouponWindow.setOutsideTouchable(true); // 设置非PopupWindow区域可触摸
        // 使其聚集
        popupCouponWindow.getContentView().setFocusableInTouchMode(true);
        popupCouponWindow.getContentView().setFocusable(true);
        popupCouponWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        // Nothing reacts when the coupon list closes; the marks stay until the next showCouponPW
        // replaces them.
        popupCouponWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }


    public interface onCouponClickListener {
        void onCouponOkClick(PlaceOrderVO.PlaceOrderCouponsVO couponVO);
    }

    public void showCouponPW(View view) {
        // Allocating here, before the rebind below, gives createView a slot for every row, and
        // marks from the last time the popup was open are discarded.
        popuCouponArr = new int[popuCouponList.size()];
        mCouponAdapter.notifyDataSetChanged();
        ViewUtils.setPullLvHeight(lsvCouponChoose, 2);
        popupCouponWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Same flow as initCouponPW, with deal entries, except that the price field is hidden and
     * showDealPW may preselect a row.
     */
    public void initDealPW(List<PlaceOrderVO.PlaceOrderDealsVO> couponList, final onDealsClickListener lis) {
        popuDealList = couponList;
        mDealAdapter = new SimpleListAdapter<>(popuDealList, new ListViewCreator<PlaceOrderVO.PlaceOrderDealsVO>() {

            @Override
            public View createView(final PlaceOrderVO.PlaceOrderDealsVO entry, View convertView, final int position) {
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_choose_item, null);
                }
                TextView tvMenuTitle = (TextView) convertView.findViewById(R.id.txtChooseName);
                final ImageView btnChoose = (ImageView) convertView.findViewById(R.id.btnChooseItem);
                tvMenuTitle.setText(entry.getName());
                TextView txtChoosePrice = (TextView) convertView.findViewById(R.id.txtChoosePrice);
                // Deal rows have no price text; GONE also removes the field's space from the row.
                txtChoosePrice.setVisibility(View.GONE);
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        for (int i = 0; i < popuDealArr.length; i++) {
                            // Same single-mark rule as the coupon list: only the tapped row can
                            // survive the clear, and only when it was the last one tapped.
                            if (dealSelector < 0 || dealSelector != i || dealSelector != position) {
                                popuDealArr[i] = 0;
                            }
                        }
                        if (popuDealArr[position] == 1) {
                            // Here the icon is set before the mark changes, unlike in the coupon
                            // code; the result is the same because the rebind below resets every
                            // icon from popuDealArr.
                            btnChoose.setVisibility(View.VISIBLE);
                            popuDealArr[position] = 0;
                        } else {
                            btnChoose.setVisibility(View.INVISIBLE);
                            popuDealArr[position] = 1;
                        }
                        dealSelector = position;
                        mDealAdapter.notifyDataSetChanged();
                    }
                });

                // The icon follows the mark on each bind, so a row preset by showDealPW appears
                // checked as soon as the list is drawn.
                if (popuDealArr[position] == 1) {
                    btnChoose.setVisibility(View.VISIBLE);
                } else {
                    btnChoose.setVisibility(View.INVISIBLE);
                }
                return convertView;
            }
        });
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_menu_list, null);
        if (popupDealWindow == null)
            popupDealWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        popupDealWindow.setContentView(contentView);
        lsvDealChoose = (ListView) contentView.findViewById(R.id.lsvPopopMenuList);
        lsvDealChoose.setAdapter(mDealAdapter);
        lsvDealChoose.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                popupDealWindow.dismiss();
            }
        });
        TextView txtPopuTitle = (TextView) contentView.findViewById(R.id.txtPopuTitle);
        txtPopuTitle.setText("Select Your Deals");
        Button btnClose = (Button) contentView.findViewById(R.id.btnPopuClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupDealWindow.dismiss();
            }
        });

        Button btnOk = (Button) contentView.findViewById(R.id.btnPopuOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaceOrderVO.PlaceOrderDealsVO mPlaceOrderDealVO = null;
                int count = 0;
                // Same first-mark scan as the coupon OK button; onDealOkClick gets null when no
                // deal is marked.
                for (int j = 0; j < popuDealArr.length; j++) {
                    if (popuDealArr[j] == 1) {
                        mPlaceOrderDealVO = popuDealList.get(j);
                        break;
                    }
                    count++;
                }
                if (count == popuDealArr.length) {
                    mPlaceOrderDealVO = null;
                }
                lis.onDealOkClick(mPlaceOrderDealVO);
                popupDealWindow.dismiss();
            }
        });

        popupDealWindow.setFocusable(true);
        popupDealWindow.setTouchable(true); // 设置PopupWindow可触摸
        popupDealWindow.setOutsideTouchable(true); // 设置非PopupWindow区域可触摸
        // 使其聚集
        popupDealWindow.getContentView().setFocusableInTouchMode(true);
        popupDealWindow.getContentView().setFocusable(true);
        popupDealWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        popupDealWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    public interface onDealsClickListener {
        void onDealOkClick(PlaceOrderVO.PlaceOrderDealsVO dealVO);
    }

    /**
     * Resets all marks, then marks the first row whose myPackageId is not empty and equals that of
     * placeOrderDealVO, so reopening shows the deal the caller already holds. Ids a, b, c with a
     * held id of b give marks [0,1,0] and dealSelector 1. A null deal, or no match, leaves every
     * mark at 0 and dealSelector unchanged.
     */
    public void showDealPW(View view, PlaceOrderVO.PlaceOrderDealsVO placeOrderDealVO) {
        popuDealArr = new int[popuDealList.size()];
        if (placeOrderDealVO != null) {
            for (int i = 0; i < popuDealList.size(); i++) {
                // Null entries and entries whose id StringUtil.isEmpty reports as empty are
                // skipped, so equals is only called on a non-empty id from the list.
                if (popuDealList.get(i) != null && !StringUtil.isEmpty(popuDealList.get(i).getMyPackageId()) && popuDealList.get(i).getMyPackageId().equals(placeOrderDealVO.getMyPackageId())) {
                    popuDealArr[i] = 1;
                    dealSelector = i;
                    break;
                }
            }
        }
        mDealAdapter.notifyDataSetChanged();
        ViewUtils.setPullLvHeight(lsvDealChoose, 2);
        popupDealWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Same flow as initCouponPW for loyalty rewards, plus a subtitle with the user's balance and
     * greyed, disabled rows for rewards the balance cannot cover.
     */
    public void initLoyaltyPW(final String loyaltyName, final int loyaltyPoint, List<LoyaltyRewadrListVO> loyaltyList, final onLoyaltyClickListener lis) {
        mLoyaltyPoint = loyaltyPoint;
        popuLoyaltyList = loyaltyList;
        mLoyaltyAdapter = new SimpleListAdapter<>(popuLoyaltyList, new ListViewCreator<LoyaltyRewadrListVO>() {

            @Override
            public View createView(final LoyaltyRewadrListVO entry, View convertView, final int position) {
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_choose_item, null);
                }
                TextView tvMenuTitle = (TextView) convertView.findViewById(R.id.txtChooseName);
                final ImageView btnChoose = (ImageView) convertView.findViewById(R.id.btnChooseItem);
                // The title is the cost followed by the loyalty name; a cost of 500 and a name of
                // Points give "500 Points".
                tvMenuTitle.setText(entry.getPts() + " " + loyaltyName);

                final TextView txtChoosePrice = (TextView) convertView.findViewById(R.id.txtChoosePrice);
                txtChoosePrice.setText(entry.getDisplayDollarAmount());

                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        for (int i = 0; i < popuLoyaltyArr.length; i++) {
                            // Same single-mark clear as the coupon list.
                            if (loyaltySelector < 0 || loyaltySelector != i || loyaltySelector != position) {
                                popuLoyaltyArr[i] = 0;
                            }
                        }
                        if (popuLoyaltyArr[position] == 1) {
                            btnChoose.setVisibility(View.VISIBLE);
                            popuLoyaltyArr[position] = 0;
                        } else {
                            btnChoose.setVisibility(View.INVISIBLE);
                            popuLoyaltyArr[position] = 1;
                        }
                        loyaltySelector = position;
                        mLoyaltyAdapter.notifyDataSetChanged();
                    }
                });

                // Rewards costing more points than the user has are shown disabled
                if (mLoyaltyPoint < entry.getPts()) {
                    // A reward costing exactly the balance stays enabled: with 300 points, a
                    // 300-point reward can be chosen but a 500-point one cannot. Taps on a
                    // disabled view do not reach the click listener set above.
                    convertView.setEnabled(false);
                    // Hidden regardless of the mark, so a row the user cannot afford never looks
                    // chosen.
                    btnChoose.setVisibility(View.INVISIBLE);
                    tvMenuTitle.setTextColor(context.getResources().getColor(R.color.system_content_color));
                    txtChoosePrice.setTextColor(context.getResources().getColor(R.color.system_content_color));
                } else {
                    // Enabled state and colours are reset on every bind, because a recycled row
                    // may last have shown a reward the balance could not cover.
                    convertView.setEnabled(true);
                    tvMenuTitle.setTextColor(context.getResources().getColor(R.color.system_title_color));
                    txtChoosePrice.setTextColor(context.getResources().getColor(R.color.system_font_mark_color));
                    if (popuLoyaltyArr[position] == 1) {
                        btnChoose.setVisibility(View.VISIBLE);
                    } else {
                        btnChoose.setVisibility(View.INVISIBLE);
                    }
                }
                return convertView;
            }
        });
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_menu_list, null);
        if (popupLoyaltyWindow == null)
            popupLoyaltyWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        popupLoyaltyWindow.setContentView(contentView);
        lsvLoyaltyChoose = (ListView) contentView.findViewById(R.id.lsvPopopMenuList);
        lsvLoyaltyChoose.setAdapter(mLoyaltyAdapter);
        lsvLoyaltyChoose.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                popupLoyaltyWindow.dismiss();
            }
        });
        TextView txtPopuTitle = (TextView) contentView.findViewById(R.id.txtPopuTitle);
        txtPopuTitle.setText("Select a Reward");

        TextView txtPopuSubTitle = (TextView) contentView.findViewById(R.id.txtPopuSubTitle);
        // Fills a format string with the loyalty name and the balance; the balance is passed as
        // text through empty-string concatenation.
        txtPopuSubTitle.setText(context.getString(R.string.txt_current_loyalty_point, loyaltyName, "" + mLoyaltyPoint));
        Button btnClose = (Button) contentView.findViewById(R.id.btnPopuClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupLoyaltyWindow.dismiss();
            }
        });

        Button btnOk = (Button) contentView.findViewById(R.id.btnPopuOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoyaltyRewadrListVO mLoyaltyVO = null;
                int count = 0;
                // Same first-mark scan as the coupon OK button; onLoyaltyOkClick gets null when no
                // reward is marked.
                for (int j = 0; j < popuLoyaltyArr.length; j++) {
                    if (popuLoyaltyArr[j] == 1) {
                        mLoyaltyVO = popuLoyaltyList.get(j);
                        break;
                    }
                    count++;
                }
                if (count == popuLoyaltyArr.length) {
                    mLoyaltyVO = null;
                }
                lis.onLoyaltyOkClick(mLoyaltyVO);
                popupLoyaltyWindow.dismiss();
            }
        });

        popupLoyaltyWindow.setFocusable(true);
        popupLoyaltyWindow.setTouchable(true); // 设置PopupWindow可触摸
        popupLoyaltyWindow.setOutsideTouchable(true); // 设置非PopupWindow区域可触摸
        // 使其聚集
        popupLoyaltyWindow.getContentView().setFocusableInTouchMode(true);
        popupLoyaltyWindow.getContentView().setFocusable(true);
        popupLoyaltyWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        popupLoyaltyWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }


    public interface onLoyaltyClickListener {
        void onLoyaltyOkClick(LoyaltyRewadrListVO loyaltyVO);
    }

    public void showLoyaltyPW(View view) {
        // Allocates all-zero marks before the rebind, so no reward is preselected and createView
        // has a slot for every row.
        popuLoyaltyArr = new int[popuLoyaltyList.size()];
        mLoyaltyAdapter.notifyDataSetChanged();
        ViewUtils.setPullLvHeight(lsvLoyaltyChoose, 2);
        popupLoyaltyWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }
}
