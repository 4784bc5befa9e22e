/*
 * Shows one appointment, fetched by the order id passed in the intent, and lets the user
 * reschedule it or book it again. onCreate reads the extras, then loadDetail calls apptsDetail. On
 * success, the parsed ApptDetailVO is kept in mApptDetailVO and drawn by updateView, which picks
 * payment and price rows by pay type and hides zero amounts. Both button handlers call reCheckout,
 * which on success opens time selection with the stored detail. When time selection returns OK,
 * the activity passes RESULT_OK to its caller and closes.
 */
package com.taltador.android.qis.ui.appts;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.util.ScheduleNavigator;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.ApptDetailVO;
import com.taltador.android.qis.vo.ReCheckoutVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

public class MyApptsDetailActivity extends AppActivity {

    /**
     * Request code for the time-selection screen; onActivityResult checks it before passing the OK
     * result on.
     */
    private static final int REQUEST_CODE_APPT_TIME = 823;
    public static final int BOOK_TYPE_NONE = 0;
    /**
     * Booking types, sent as the type argument of reCheckout and handed on to time selection.
     */
    public static final int BOOK_TYPE_AGAIN = 1;
    public static final int BOOK_TYPE_CHANGETIME = 2;

    /**
     * Values compared with ApptDetailVO.getPaidType to choose which payment rows are shown.
     */
    public static final int PAY_TYPE_IN_STORE = 1;
    public static final int PAY_TYPE_CARD = 2;
    public static final int PAY_TYPE_PACKAGE = 3;
    public static final int PAY_TYPE_GIFT = 4;

    private ScheduleService scheduleService;
    private TextView mApptId, mStatus, mApptService, mApptStylistName, mOrderTime, mApptServiceTime, mApptStoreName;
    private TextView mApptStoreAddress, mApptStorePhone, mApptPrice, tvApptPaidCardInfo, tvApptPaidDealInfo;
    private String orderId;
    /**
     * Kept after loadDetail so that reCheckout can hand the full detail to the time-selection
     * screen.
     */
    private ApptDetailVO mApptDetailVO;

    private View linPayment;
    private TextView tvApptPaidGiftInfo;

    private TextView txtSubTotal, txtPlaceorderDiscountTitle, txtPlaceorderDiscount, txtTax, txtPlaceorderGiftCard,
            txtPlaceorderTip, txtTotal;
    private View relCartDiscount, relCartTax, relCartGiftCard, relCartTip;
    private Button btnReschedule;
    private View vDivide;
    /**
     * Holds the "from" extra; when it equals "push", closing this screen also opens the desktop
     * activity.
     */
    private String from;

    public MyApptsDetailActivity() {
        scheduleService = RESTfulClient.getInstance().getClientProxy(ScheduleService.class);
    }

    private void initView() {
        mApptId = (TextView) findViewById(R.id.tvApptId);
        mOrderTime = (TextView) findViewById(R.id.tvApptOrderTime);
        mStatus = (TextView) findViewById(R.id.tvApptStatus);
        mApptService = (TextView) findViewById(R.id.tvApptService);
        mApptPrice = (TextView) findViewById(R.id.tvApptPrice);
        mApptStylistName = (TextView) findViewById(R.id.tvApptStylistsName);
        mApptServiceTime = (TextView) findViewById(R.id.tvApptServiceTime);

        mApptStoreName = (TextView) findViewById(R.id.tvApptStoreName);
        mApptStoreAddress = (TextView) findViewById(R.id.tvApptStoreAddress);
        mApptStorePhone = (TextView) findViewById(R.id.tvApptStorePhone);

        linPayment = findViewById(R.id.linPayment);
        tvApptPaidCardInfo = (TextView) findViewById(R.id.tvApptPaidCardInfo);
        tvApptPaidGiftInfo = (TextView) findViewById(R.id.tvApptPaidGiftInfo);
        tvApptPaidDealInfo = (TextView) findViewById(R.id.tvApptPaidDealInfo);

        txtSubTotal = (TextView) findViewById(R.id.txtPlaceordersubTotal);

        relCartDiscount = findViewById(R.id.relCartDiscount);
        txtPlaceorderDiscountTitle = (TextView) findViewById(R.id.txtPlaceorderDiscountTitle);
        txtPlaceorderDiscount = (TextView) findViewById(R.id.txtPlaceorderDiscount);

        relCartTax = findViewById(R.id.relCartTax);
        txtTax = (TextView) findViewById(R.id.txtPlaceorderTax);

        relCartGiftCard = findViewById(R.id.relCartGiftCard);
        txtPlaceorderGiftCard = (TextView) findViewById(R.id.txtPlaceorderGiftCard);

        relCartTip = findViewById(R.id.relCartTip);
        txtPlaceorderTip = (TextView) findViewById(R.id.txtPlaceorderTip);

        txtTotal = (TextView) findViewById(R.id.tvApptTotal);

        btnReschedule = (Button) findViewById(R.id.btnReschedule);
        vDivide = findViewById(R.id.vDivide);
    }

    private void initActionBar() {
        this.setBarBackOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
    }

    private void updateView(ApptDetailVO apptsVO) {
        mApptId.setText(getString(R.string.txtApptId, apptsVO.getOrderNum()));
        mOrderTime.setText(getString(R.string.txtApptsOrderTime, apptsVO.getDisplayTime()));
        mStatus.setText(Html.fromHtml(getString(R.string.txtApptsStatus, apptsVO.getDisplayStatus())));
        mApptService.setText(apptsVO.getServiceName());
        mApptPrice.setText(apptsVO.getServiceDisplayPrice());
        mApptStylistName.setText(apptsVO.getStylistsName());
        mApptServiceTime.setText(apptsVO.getServiceTime());

        mApptStoreName.setText(apptsVO.getStoreName());
        mApptStoreAddress.setText(apptsVO.getStoreAddress());
        mApptStorePhone.setText(apptsVO.getStorePhone());

        // Paying in store hides the whole payment block. Card and package payments each show only
        // their own info line, filled with getPaidInfo.
        if (apptsVO.getPaidType() == PAY_TYPE_IN_STORE) {
            linPayment.setVisibility(View.GONE);
        } else {
            linPayment.setVisibility(View.VISIBLE);
            if (apptsVO.getPaidType() == PAY_TYPE_CARD) {
                tvApptPaidCardInfo.setVisibility(View.VISIBLE);
                tvApptPaidGiftInfo.setVisibility(View.GONE);
                tvApptPaidDealInfo.setVisibility(View.GONE);

                tvApptPaidCardInfo.setText(apptsVO.getPaidInfo());
            } else if (apptsVO.getPaidType() == PAY_TYPE_PACKAGE) {
                tvApptPaidCardInfo.setVisibility(View.GONE);
                tvApptPaidGiftInfo.setVisibility(View.GONE);
                tvApptPaidDealInfo.setVisibility(View.VISIBLE);

                tvApptPaidDealInfo.setText(apptsVO.getPaidInfo());
            } else if (apptsVO.getPaidType() == PAY_TYPE_GIFT) {
            }
        }
        txtSubTotal.setText(apptsVO.getDisplaySubTotal());

        // The discount is wrapped in parentheses before the zero check. So "$0.00" becomes
        // "($0.00)", which isZeroPrice matches and hides, while "$5.00" is shown as "($5.00)".
        showPriceView("(" + apptsVO.getDisplayDiscount() + ")", relCartDiscount, txtPlaceorderDiscount);
        // Package payments never show a tax row; every other type shows it only when the tax is
        // not zero.
        if (apptsVO.getPaidType() == PAY_TYPE_PACKAGE) {
            relCartTax.setVisibility(View.GONE);
        } else {
            showPriceView(apptsVO.getDisplayTax(), relCartTax, txtTax);
        }
        showPriceView(apptsVO.getDisplayTip(), relCartTip, txtPlaceorderTip);
        // The gift card row is hidden for every pay type.
        relCartGiftCard.setVisibility(View.GONE);
        txtTotal.setText(apptsVO.getDisplayPayment());

        // The reschedule button and its divider appear only when the detail reports that the time
        // can be changed.
        if (apptsVO.isSupportChangeTime()) {
            btnReschedule.setVisibility(View.VISIBLE);
            vDivide.setVisibility(View.VISIBLE);
        } else {
            btnReschedule.setVisibility(View.GONE);
            vDivide.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the row for a zero price; otherwise shows the row and sets the text to the string
     * exactly as given.
     */
    private void showPriceView(String displayPrice, View lin, TextView tv) {
        if (isZeroPrice(displayPrice)) {
            lin.setVisibility(View.GONE);
        } else {
            lin.setVisibility(View.VISIBLE);
            tv.setText(displayPrice);
        }
    }

    /**
     * The check compares exact display text. Empty, "$0.00" and "($0.00)" count as zero, but "$0"
     * or "0.00" would not.
     */
    private boolean isZeroPrice(String displayPrice) {
        return StringUtil.isEmpty(displayPrice) || "$0.00".equals(displayPrice) || "($0.00)".equals(displayPrice);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QISApplication.getInstance().addActivity(this);

        setContentView(R.layout.activity_my_appts_detail);

        // Every request on this screen uses orderId. createIntent sets only orderId, so a screen
        // started that way has a null from.
        orderId = getIntent().getStringExtra("orderId");
        from = getIntent().getStringExtra("from");
        initActionBar();
        initView();
        loadDetail();
    }

    protected void loadDetail() {
        showWaitingProgress();
        addOperation(scheduleService.apptsDetail(orderId, new AsyncCallback() {

            @Override
            public void success(Object result, Object id) {
                closeProgress();
                Response response = Response.parse(result);
                if (response.isSuccess()) {
                    // The detail is parsed from the raw result, not from the Response. A failed
                    // response leaves mApptDetailVO unchanged and only shows the server message.
                    mApptDetailVO = ApptDetailVO.parseDetail(result);
                    updateView(mApptDetailVO);
                } else {
                    toast(response.getRespDesc());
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
     * Public with a single View parameter, the form Android uses for layout onClick handlers. The
     * two handlers differ only in the book type they send.
     */
    public void onReschedule(View v) {
        reCheckout(BOOK_TYPE_CHANGETIME);
    }

    public void onBookAgain(View v) {
        reCheckout(BOOK_TYPE_AGAIN);
    }

    private void reCheckout(final int type) {
        showWaitingProgress();
        addOperation(scheduleService.reCheckout(orderId, type, new AsyncCallback() {

            @Override
            public void success(Object result, Object id) {
                closeProgress();
                // When SsoCheckUtil.isLoginOtherPhone reports true for this result, the callback
                // stops here, with no toast and no navigation.
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    return;
                }
                ReCheckoutVO vo = ReCheckoutVO.parseDetail(result);
                if (vo.isSuccess()) {
                    // The store service id and stylist id come from the re-checkout reply, while
                    // the type and the stored detail come from this screen.
                    ScheduleNavigator.gotoSelectApptTimeActivity(vo.getStoreServiceId(), vo.getStylistsId(), type,
                            mApptDetailVO, REQUEST_CODE_APPT_TIME);
                } else {
                    toast(vo.getRespDesc());
                }
            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                App.toastNetworkError();

            }
        }));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing RESULT_OK on lets MyApptsActivity reload its list once this screen closes.
        if (requestCode == REQUEST_CODE_APPT_TIME && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            backKeyCallBack();
        }
    }

    @Override
    protected void backKeyCallBack() {
        // finish runs first; when from is "push", the desktop activity is then opened as well.
        finish();
        if ("push".equals(from)) {
            BaseNavigator.gotoDesktopActivity();
        }
    }

    public static Intent createIntent(String orderId) {
        // Only orderId is put here, so from stays unset on screens opened this way.
        Intent intent = new Intent(App.getCurrentActivity(), MyApptsDetailActivity.class);
        intent.putExtra("orderId", orderId);
        return intent;
    }
}
