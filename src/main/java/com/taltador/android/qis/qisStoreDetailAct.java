/*
 * Shows one store's details, fetched by the store id passed in the launching intent. onCreate
 * binds the views, then loadData requests the detail, and the success callback hands the parsed
 * StoreVO to initData, which fills the rows, the week-day grid, the selected day's hours and the
 * deals list. The loaded store, the list of working days and the selected day index are shared by
 * initData, the click handlers and the inner grid adapter. Favorite toggling, the map and the
 * dialer all need mStore, so onClick refuses to act until a load has succeeded.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.StoreLocatorService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.DealVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.vo.WorkFromToVO;
import com.taltador.android.qis.vo.WorkHoursVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qisstore.StoreNavigator;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.view.MeasuredGridView;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Store detail page
 */
public class qisStoreDetailAct extends AppActivity implements View.OnClickListener {

    /**
     * Key under which createIntent stores the store id and onCreate reads it back.
     */
    private static final String EXTRA_STORE_ID = "extra_store_id";

    /**
     * Request code passed to the sign-in screen; onActivityResult matches it to reload the store
     * after a successful sign-in.
     */
    private static final int REQUEST_CODE_FAV = 0x03c2;

    private TextView tvStoreName;
    private TextView tvStoreAddress;
    private TextView tvStorePhone;
    private TextView tvStylist;
    private TextView tvDescription;
    private CheckBox cbFav;
    private Button btnAllDeals;

    /**
     * Null until the first successful load; onClick uses this to tell whether data has arrived.
     */
    private StoreVO mStore;
    /**
     * Taken from the intent, so the stylist, service, appointment and all-deals actions work
     * before the detail request returns.
     */
    private String mStoreId;
    private View linMakeAppt;

    private LinearLayout linOpenHours;

    private MeasuredGridView mgvOpenHours;

    private OpenHoursAdapter openHoursAdapter;

    /**
     * Backing list for OpenHoursAdapter, emptied and refilled by initData on each successful load.
     */
    private List<WorkHoursVO> workHoursList = new ArrayList<WorkHoursVO>();

    private StoreLocatorService storeService = RESTfulClient.getInstance().getClientProxy(
            StoreLocatorService.class);

    /**
     * Position of the highlighted day in workHoursList; initData sets it on the first load and the
     * adapter's click handler changes it afterwards.
     */
    private int selectIndex = 0;
    /**
     * Set once the first load has matched a day, so later reloads do not reset the chosen day.
     */
    private boolean checkWeek = false;
    private View linStoreAddress;
    private View linStorePhone;
    private View linStoreDetailDescription;

    /**
     * Default label; onCreate replaces it with the brand parameter before initView copies it into
     * tvStylist.
     */
    private String stylistName = "Stylist";
    private ViewGroup lyDeals;
    private ViewGroup lyDealsItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before loadData because the request callback writes straight into the
        // bound views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_store_detail);
        mStoreId = getIntent().getStringExtra(EXTRA_STORE_ID);
        stylistName = ServerConfig.getBrandsParamValue(qisStoreDetailAct.this, "STYLISTName");
        initActionBar();
        initView();
        loadData();
    }

    private void initView() {
        btnAllDeals = (Button) findViewById(R.id.AllDeals);
        tvStoreName = (TextView) findViewById(R.id.tvStoreName);
        lyDeals = findViewById(R.id.lyDeals);
        lyDealsItem = findViewById(R.id.lyDealsItem);
        cbFav = (CheckBox) findViewById(R.id.cbFav);

        // The favorite checkbox is hidden for store type 0 and only gets a click listener
        // otherwise.
        if (ServerConfig.STORE_TYPE == 0) {
            cbFav.setVisibility(View.GONE);
        } else {
            cbFav.setVisibility(View.VISIBLE);
            cbFav.setOnClickListener(this);
        }
        linStoreAddress = findViewById(R.id.linStoreAddress);
        linStoreAddress.setOnClickListener(this);
        linStorePhone = findViewById(R.id.linStorePhone);
        linStorePhone.setOnClickListener(this);
        tvStoreAddress = (TextView) findViewById(R.id.tvStoreAddress);
        tvStorePhone = (TextView) findViewById(R.id.tvStorePhone);
        linOpenHours = (LinearLayout) findViewById(R.id.linOpenHours);
        tvDescription = (TextView) findViewById(R.id.tvStoreDetailDescription);
        linStoreDetailDescription = findViewById(R.id.linStoreDetailDescription);

        mgvOpenHours = (MeasuredGridView) findViewById(R.id.mgvOpenHours);
        openHoursAdapter = new OpenHoursAdapter();
        mgvOpenHours.setAdapter(openHoursAdapter);

        linMakeAppt = findViewById(R.id.linMakeAppt);
        // The string is compared from the literal side, so a missing parameter hides the
        // appointment row instead of throwing.
        if ("1".equals(ServerConfig.getBrandsParamValue(qisStoreDetailAct.this, "IS_SUPPORT_ORDER_SERVICE"))) {
            linMakeAppt.setVisibility(View.VISIBLE);
        } else {
            linMakeAppt.setVisibility(View.GONE);
        }
        tvStylist = (TextView) findViewById(R.id.tvStylist);
        tvStylist.setText(stylistName);
    }


    // 复用同一个视图，将每个时间段追加为新的一行
    private View getWorkHourFromToView(View convertView, WorkHoursVO workHoursVO, WorkFromToVO fromToVO) {
        // Each call appends one time range to the text already in the view it is given, so a loop
        // passing its previous result back in builds a single multi-line block; the first call
        // passes null and gets a freshly inflated view.
        View fromToView = null;
        if (convertView == null) {
            fromToView = App.getLayoutInflater().inflate(R.layout.adapter_open_hours_fromto, null);
        } else {
            fromToView = convertView;
        }
        TextView tvOpenHours = (TextView) fromToView.findViewById(R.id.tvOpenHours);
        View vDiv = fromToView.findViewById(R.id.vDiv);
        // Example: ranges 09:00–12:00 and 13:00–18:00 give "09:00 -- 12:00 TZ", then a newline and
        // "13:00 -- 18:00 TZ". When either end is empty, the two values are joined with no
        // separator. A day that is not open shows only "Closed", whatever the range count.
        if (workHoursVO.isOpen()) {
            String content = tvOpenHours.getText().toString();
            if (!content.equals("")) {
                content += "\n";
            }
            String from = fromToVO.getWorkingFrom();
            String to = fromToVO.getWorkingTo();
            if (!StringTools.isEmpty(from) && !StringTools.isEmpty(to)) {
                // Reads mStore, so this may only run after initData has stored the loaded store.
                tvOpenHours.setText(content + from + " -- " + to + " " + mStore.getDisplayTimeZone());
            } else {
                tvOpenHours.setText(content + from + to + " " + mStore.getDisplayTimeZone());
            }
        } else {
            tvOpenHours.setText("Closed");
        }
        vDiv.setVisibility(View.GONE);
        return fromToView;
    }


    private void initActionBar() {

        setBarBackOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });

    }

    private void loadData() {
        // The progress indicator is closed on both the success and the error path.
        showWaitingProgress();
        addOperation(storeService.getStoreDetail(mStoreId, new AsyncCallback() {

            @Override
            public void success(Object result, Object id) {
                closeProgress();
                // When the session is reported as signed in elsewhere, the callback stops here and
                // leaves the screen unchanged.
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    return;
                }
                // The response is parsed even on a server-side failure, so the failure description
                // can be shown in a toast.
                StoreVO store = StoreVO.parseDetail(result);
                if (store.isSuccess()) {
                    initData(store);
                } else {
                    toast(store.getRespDesc());
                }
            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                App.toastNetworkError();
            }
        }));
    }

    private void initData(StoreVO store) {
        mStore = store;
        tvStoreName.setText(mStore.getName());
        // The address, phone and description rows are hidden when their value is empty and
        // refilled on every load, so a reload can hide a row that was shown before.
        if (StringUtil.isEmpty(mStore.getDetailAddress())) {
            linStoreAddress.setVisibility(View.GONE);
        } else {
            tvStoreAddress.setText(mStore.getDetailAddress());
            linStoreAddress.setVisibility(View.VISIBLE);
        }
        if (StringUtil.isEmpty(mStore.getPhone())) {
            linStorePhone.setVisibility(View.GONE);
        } else {
            tvStorePhone.setText(mStore.getPhone());
            linStorePhone.setVisibility(View.VISIBLE);
        }
        if (StringUtil.isEmpty(mStore.getDescription())) {
            linStoreDetailDescription.setVisibility(View.GONE);
        } else {
            linStoreDetailDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(mStore.getDescription());
        }

        // When the store is enabled but has no working hours, the list stays empty and the hours
        // views keep their previous visibility.
        workHoursList.clear();
        if (!mStore.isEnabled()) {
            mgvOpenHours.setVisibility(View.GONE);
            linOpenHours.setVisibility(View.GONE);
        } else {
            if (mStore.getWorkingHours() != null) {
                mgvOpenHours.setVisibility(View.VISIBLE);
                linOpenHours.setVisibility(View.VISIBLE);
                workHoursList.addAll(mStore.getWorkingHours());
                // The column count equals the number of days, so every day sits in one grid row.
                mgvOpenHours.setNumColumns(workHoursList.size());
            }
        }

        // Matching the store's working flag to a day runs only on the first successful load of
        // this activity. Later loads keep the day picked and the hours shown for it.
        if (!checkWeek) {
            checkWeek = true;
            selectIndex = 0;
            // If no day's flag equals the store's working flag, selectIndex stays 0 and the hours
            // panel is not filled on this pass.
            for (int i = 0; i < workHoursList.size(); i++) {
                if (workHoursList.get(i).getFlag() == mStore.getWorkingFlag()) {
                    selectIndex = i;
                    // Cleared before the hours are added, so the panel never shows two days at
                    // once.
                    linOpenHours.removeAllViews();
                    // 显示所选日期的营业时间
                    int size = workHoursList.get(selectIndex).getWorkingTimeList().size();
                    View fromToView = null;
                    // A matched day with no time ranges leaves the panel empty.
                    if (size > 0) {
                        List<WorkFromToVO> workFromToVOList = workHoursList.get(selectIndex).getWorkingTimeList();
                        for (int j = 0; j < size; j++) {
                            fromToView = getWorkHourFromToView(fromToView, workHoursList.get(selectIndex), workFromToVOList.get(j));
                        }
                        linOpenHours.addView(fromToView);
                    }
                    break;
                }
            }
        }
        // Redraws the grid so the day list and the highlight match selectIndex.
        openHoursAdapter.notifyDataSetChanged();

        btnAllDeals.setVisibility(store.isMoreDeals() ? View.VISIBLE : View.GONE);
        // Deal rows are rebuilt from scratch on every load, so a reload does not duplicate them.
        lyDealsItem.removeAllViews();
        if (store.getDealsList() != null && store.getDealsList().size() > 0) {
            int size = store.getDealsList().size();
            for (int i = 0; i < size; i++) {
                // Held in a final local so each row's click listener opens its own deal.
                final DealVO deal = store.getDealsList().get(i);
                View viewItem = LayoutInflater.from(this).inflate(R.layout.layout_deal_item, null);
                TextView tvDealName = (TextView) viewItem.findViewById(R.id.tvDealName);
                TextView tvDealPrice = (TextView) viewItem.findViewById(R.id.tvDealPrice);
                View line = viewItem.findViewById(R.id.vLine);
                // Only the last row hides its divider; with three deals, rows 0 and 1 show a line
                // and row 2 does not.
                line.setVisibility((i + 1) == size ? View.GONE : View.VISIBLE);
                tvDealName.setText(deal.getName());
                tvDealPrice.setText(deal.getDisplayPrice());
                viewItem.setTag(deal);
                viewItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseNavigator.gotoActivityByPath(
                                "com.taltador.android.qis.ui.deals.DealsDetailsActivity",
                                "PackageId", deal.getPackageId());
                    }
                });
                lyDealsItem.addView(viewItem);
            }
            lyDeals.setVisibility(View.VISIBLE);
        } else {
            lyDeals.setVisibility(View.GONE);
        }
        // A disabled store cannot be toggled; for an enabled one, the box starts checked when the
        // store already carries a favorite id.
        if (!mStore.isEnabled()) {
            cbFav.setEnabled(false);
        } else {
            cbFav.setEnabled(true);
            cbFav.setChecked(!StringUtil.isEmpty(mStore.getFavoriteId()));
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch below reads mStore, so clicks before the first successful load only show a
        // notice.
        if (mStore == null) {
            toast(getString(R.string.alertDataNotLoad));
            return;
        }

        if (v.getId() == R.id.linStoreAddress) {
            openMap();
        } else if (v.getId() == R.id.linStorePhone) {
            dialPhone();
        } else if (v.getId() == R.id.cbFav) {
            // The checkbox has already flipped itself before this listener runs, so this flips it
            // back to the state before the click. From here on, isChecked means the store was a
            // favorite, and the box changes for real only when the server call succeeds.
            cbFav.setChecked(!cbFav.isChecked());
            if (!SessionManager.getInstance(this).isLogin()) {
                // 未登录
                BaseNavigator.goToSignInActivity(REQUEST_CODE_FAV);
            } else if (cbFav.isChecked()) {
                // Already a favorite, so the click removes it without confirmation; otherwise a
                // dialog asks first.
                deleteFav();
            } else {
                alertFav();
            }
        }
    }

    /**
     * 地址
     */
    private void openMap() {
        // The 0,0 coordinates leave positioning to the URL-encoded address query, and the chooser
        // lets the user pick a map app.
        String url = String.format("geo:0,0?q=%s", Uri.encode(mStore.getDetailAddress()));
        Uri uri = Uri.parse(url);
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), "Locating Map"));
    }

    /**
     * Opens a mail chooser with the store's email as recipient and an empty subject; any exception
     * while starting it is logged rather than thrown.
     */
    private void sendEmail() {
        try {
            Intent email = new Intent();
            email.setType("message/rfc822");
            email.setAction(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{mStore.getEmail()});
            email.putExtra(Intent.EXTRA_SUBJECT, "");
            startActivity(Intent.createChooser(email, "Sending  mail..."));
        } catch (Exception e) {
            logError("Send Error:", e);
        }
    }

    private void dialPhone() {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        Intent inCall = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mStore.getPhone()));
        startActivity(inCall);
    }

    private void alertFav() {
        // Only the confirm button calls addFav; cancelling leaves the checkbox unchecked and sends
        // nothing.
        App.buildSweetDialog().
                setTitleText(getString(R.string.titleMessage)).
                setContentText(getString(R.string.alertSubscribeStore)).
                setCancelText(getString(R.string.btnNo)).
                showCancelButton(true).
                setConfirmText(getString(R.string.btnYes)).
                setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        addFav();
                    }
                }).
                show();
    }

    private void addFav() {
        showWaitingProgress();
        addOperation(storeService.addFav(mStore.getStoreId(), SessionManager.getInstance(this).getUserId(),
                new AsyncCallback() {

                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        if (SsoCheckUtil.isLoginOtherPhone(result)) {
                            return;
                        }
                        // The server's description is shown in a toast whether the add succeeded
                        // or not.
                        Response response = Response.parse(result);
                        toast(response.getRespDesc());
                        if (response.isSuccess()) {
                            String favId = (String) response.getParam("favoriteId");
                            // The points value is read as a Long and narrowed to int before it is
                            // stored in the session, which is then saved.
                            long points = (Long) response.getParam("points");
                            SessionManager.getInstance(qisStoreDetailAct.this).setPoints((int) points);
                            SessionManager.getInstance(qisStoreDetailAct.this).save(qisStoreDetailAct.this);
                            // Storing the new id means the next click on the checkbox takes the
                            // delete path.
                            mStore.setFavoriteId(favId);
                            cbFav.setChecked(true);
                        }
                    }

                    @Override
                    public void error(Exception ex, Object id) {
                        closeProgress();
                        App.toastNetworkError();
                    }
                }));
    }

    private void deleteFav() {
        showWaitingProgress();
        addOperation(storeService.deleteFav(mStore.getFavoriteId(), new AsyncCallback() {

            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    return;
                }
                Response response = Response.parse(result);
                toast(response.getRespDesc());
                if (response.isSuccess()) {
                    cbFav.setChecked(false);
                    if (mStore != null) {
                        // An empty id is what initData and onClick read as "not a favorite".
                        mStore.setFavoriteId("");
                    }
                }
            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                App.toastNetworkError();
            }
        }));
    }

    public void onStylist(View view) {
        StoreNavigator.goToStylistActivity(mStoreId);
    }

    public void onService(View view) {
        StoreNavigator.goToServiceActivity(mStoreId, true);
    }

    public void onMakeAppt(View view) {
        BaseNavigator.gotoActivityByPath(
                "com.taltador.android.qis.schedule.SelectServiceActivity",
                "storeId", mStoreId);
    }

    /**
     * Only a successful return from the sign-in screen started for favoriting triggers a reload;
     * the reload keeps the selected day because checkWeek is already set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FAV) {
            if (resultCode == RESULT_OK) {
                // 重新加载，同步数据
                loadData();
            }
        }
    }

    @Override
    protected void backKeyCallBack() {
        finish();
    }

    public void onAllDeals(View view) {
        BaseNavigator.gotoActivityByPath(
                "com.taltador.android.qis.ui.deals.DealsActivity",
                "StoreId", mStoreId);
    }

    /**
     * Uses the current activity from App as the intent's context, so a caller does not need its
     * own Context.
     */
    public static Intent createIntent(String storeId) {
        Intent intent = new Intent(App.getCurrentActivity(), qisStoreDetailAct.class);
        intent.putExtra(EXTRA_STORE_ID, storeId);
        return intent;
    }

    class OpenHoursAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            // Sizes the grid to the shared workHoursList, which initData refills before each
            // notifyDataSetChanged.
            return workHoursList != null ? workHoursList.size() : 0;
        }

        @Override
        public Object getItem(int position) {

            // Returns the position itself, not the day object; callers that need the day read
            // workHoursList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new cell is inflated on every call and convertView is ignored, so no old highlight
            // or listener carries over to a new position.
            convertView = App.getLayoutInflater().inflate(R.layout.adapter_open_hours, null);
            TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            ImageView ivPoint = (ImageView) convertView.findViewById(R.id.ivPoint);
            if (workHoursList != null && workHoursList.get(position) != null) {
                tvTitle.setText(workHoursList.get(position).getWeekDisplay());
            }
            // Only the cell at selectIndex gets the highlight color and a visible dot; the others
            // keep their space with an invisible dot.
            if (selectIndex == position) {
                tvTitle.setTextColor(getResources().getColor(R.color.work_hours_color));
                ivPoint.setVisibility(View.VISIBLE);
            } else {
                tvTitle.setTextColor(getResources().getColor(R.color.system_content_color));
                ivPoint.setVisibility(View.INVISIBLE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the day already selected does nothing. Any other day rebuilds the
                    // hours panel from that day's ranges and redraws the grid so the highlight
                    // moves.
                    if (selectIndex != position) {
                        selectIndex = position;
                        // 显示所选日期的营业时间
                        linOpenHours.removeAllViews();
                        List<WorkFromToVO> workFromToVOList = workHoursList.get(position).getWorkingTimeList();
                        int size = workFromToVOList.size();
                        View fromToView = null;
                        for (int i = 0; i < size; i++) {
                            fromToView = getWorkHourFromToView(fromToView, workHoursList.get(position), workFromToVOList.get(i));
                        }
                        // fromToView is still null when the tapped day has no ranges, so the panel
                        // stays empty.
                        if (fromToView != null) {
                            linOpenHours.addView(fromToView);
                        }
                        notifyDataSetChanged();
                    }
                }
            });
            return convertView;
        }
    }
}
