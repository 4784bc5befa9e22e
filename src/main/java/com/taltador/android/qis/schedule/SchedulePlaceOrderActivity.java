/*
 * Runs the checkout screen for one booked service. It shows the order data passed in the intent
 * and lets the user pick a payment method, one discount (coupon, promo code or loyalty points) and
 * a tip, recomputing the on-screen total after each change. Shared state drives the screen:
 * curPaymentType, curCodeType, the selected and server-priced discount objects, and the tip
 * fields. The user sees price panels, edits them, and the choices are then validated and
 * submitted. After a successful submit it may reload the user, may route card payments to a
 * checkout screen, and then writes a calendar entry before going to the appointments list. A
 * 15-minute countdown closes the screen with RESULT_CANCELED if no order is placed.
 */
package com.taltador.android.qis.schedule;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.AccessToken;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.entry.CalendarUserEntry;
import com.taltador.android.qis.popupwindow.PopupWindowUtil;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.util.CalendarUtil;
import com.taltador.android.qis.util.MathUtil;
import com.taltador.android.qis.util.ScheduleNavigator;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.BeUsedCouponPromoLoyaltyVO;
import com.taltador.android.qis.vo.LoyaltyRewadrListVO;
import com.taltador.android.qis.vo.PlaceOrderVO;
import com.taltador.android.qis.vo.PromoCodeVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.ServiceSubmitVO;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qis.widget.view.GuideView;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.SimpleAsyncAction;
import com.taltador.android.utils.thread.TaskFactory;
import com.taltador.utils.StringTools;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * methods need to override. <br>
 * protected void backKeyCallBack()<br>
 * <br>
 */

public class SchedulePlaceOrderActivity extends AppActivity implements
		View.OnClickListener {
	/**
	 * Discount kinds. The value is sent as codeType to getCouponPromoLoyaltyUse, and setSaveDollar
	 * uses it to pick which curUsed slot to fill.
	 */
	public static final int CODE_TYPE_NONE = 0;
	public static final int CODE_TYPE_COUPON = 1;
	public static final int CODE_TYPE_PROMO = 2;
	public static final int CODE_TYPE_LOYALTY = 3;

	/**
	 * Request code for the checkout screen opened from afterLoadOrAdd; onActivityResult reacts
	 * only to this code.
	 */
	private static final int REQUEST_CODE_CHECKOUT = 1003;

	/**
	 * Payment choices. curPaymentType holds exactly one of these and is passed unchanged to
	 * submit; NONE blocks submission in checkValue.
	 */
	public static final int PAYMENT_TYPE_NONE = 0;
	public static final int PAYMENT_TYPE_STORE = 1;
	public static final int PAYMENT_TYPE_CARD = 2;
	public static final int PAYMENT_TYPE_DEAL = 3;

	/**
	 * 900000 ms, i.e. 15 minutes, measured from startTime; when it runs out the handler finishes
	 * the screen.
	 */
	private static final long COUNT_DOWN_MILSEC = 900000;
	// 倒数时间

	private long mCurTimeMilsec;

	/**
	 * Fires once per second on a background thread; it only posts message 1 so the UI work runs in
	 * handler.
	 */
	private Timer mCountDownTimer = null;

	private Button btnSubmit;
	private Button btnApplyPromo;
	private EditText etPromoCode;
	private Button btnApplyLoyalty;
	private EditText etInputLoyalty;
	private View relCartDiscount, relCartTax, relCartGiftCard, relCartTip;
	private View linCheckOutCouponView, linCheckOutPromoView,
			linCheckOutLoyaltyView;
	private EditText etFirstName, etPhone;

	// view for tips
	private View linTip;
	private TextView tvTipUnable;
	private View linTipEnable;
	private EditText etTip;
	private TextView tvTip1;
	private TextView tvTip2;
	private TextView tvTip3;

	// view for gift card
	private View linUseGiftCard;
	private CheckBox chbUseGiftCard;
	private ImageView ivGiftCardNotice;

	// view for payment
	private View linPayment;
	private View rlPayInStore;
	private View rlUseCreditCard;
	private View rlUseDeals;
	private CheckBox cbPayInStore;
	private CheckBox cbUseCreditCard;
	private CheckBox cbUseDeals;
	private View vPaymentDiscountDiv;

	// view for deals
	private View linSelectDeals;
	private ImageView ivDeleteDeal;
	private TextView tvSelectDealsOrTitle;
	private TextView tvAvailableDealsOrDiscountInfo;

	// view for coupon promo loyalty
	private View linCouponPromoCodeLoyalty;
	private View linUseCoupon, linUsePromoCode, linUseLoyalty;
	private CheckBox cbUseCoupon, cbUsePromoCode, cbUseLoyalty;

	// view for Selected Coupon
	private View linOrderUseCoupon;
	private TextView txtCheckoutSelecCoupon;
	private ImageView imvCheckOutCouponDelete;
	private TextView txtCheckoutCouponTitle;
	private TextView txtCheckoutCouponDiscount;

	// view for Selected promoCode
	private View linOrderUsePromoCode;
	private View linInputPromo;
	private ImageView imvCheckOutPromoDelete;
	private TextView txtCheckoutPromoTitle;
	private TextView txtCheckoutPromoDiscount;

	// view for Selected Loyalty
	private View linOrderUseLoyalty;
	private View linApplyLoyalty;
	private ImageView imvCheckOutLoyaltyDelete;
	private TextView txtCheckoutLoyaltyTitle;
	private TextView txtCheckoutLoyaltyDiscount;
	private TextView txtCheckoutLoyaltyDiscount2;
	private TextView tvLoyaltyExpand;
	private TextView tvCurrentPoints;
	private TextView tvSwitchedLoyalty;

	// view for price
	private TextView txtSubTotal;
	private TextView txtPlaceorderDiscount;
	private TextView txtPlaceorderDiscountTitle;
	private TextView txtTax;
	private TextView txtTotal;
	private TextView txtPlaceorderTip;
	private TextView txtPlaceorderGiftCard;

	/**
	 * Background colours for the selected and unselected tip preset buttons, resolved in onCreate
	 * before initView, because initTipView already calls initTipChoose.
	 */
	private int COLOR_TIP_CHOOSE;
	private int COLOR_TIP_NOT_CHOOSE;

	private GuideView vGuide;

	/**
	 * Order data from the launching intent. Almost every method reads it, so onCreate sets it
	 * before initView and initPopupWindow.
	 */
	private PlaceOrderVO mPlaceOrderVO;// 数据
	/**
	 * Deal picked in the deal popup; null means none. It is used only while curPaymentType is
	 * PAYMENT_TYPE_DEAL.
	 */
	private PlaceOrderVO.PlaceOrderDealsVO mPlaceOrderDealVO;// 数据
	private PlaceOrderVO.PlaceOrderCouponsVO mCouponVO;// 数据
	private LoyaltyRewadrListVO mLoyaltyVO;// 数据
	private PromoCodeVO mPromoCodeVO;

	/**
	 * Order id from a successful submit, later stored with the calendar entry in saveCalendar.
	 */
	private String mOrderId; // 订单ID

	/**
	 * Brand-configured display name for loyalty points, used in hints, titles and toasts.
	 */
	private String LOYALTY_NAME;

	private PopupWindowUtil mPopupWindowUtil;

	// info
	private TextView tvStoreName;
	private TextView tvStoreAddress;
	private TextView tvStorePhone;
	private TextView tvServiceName;
	private TextView tvServicePrice;
	private TextView tvStylistName;
	private TextView tvServiceTime;
	private CheckBox chbUpLoad;
	private TextView tvCountDown;

	private View linchbUploadMargin;
	private View linchbUpload;

	private RelativeLayout relServiceDiscountPrice;
	private TextView tvDiscountPrice;

	private ScheduleService mScheduleService = RESTfulClient.getInstance()
			.getClientProxy(ScheduleService.class);
	private UserService userService = RESTfulClient.getInstance()
			.getClientProxy(UserService.class);

	/**
	 * How many of coupon, promo and loyalty this order supports (0 to 3). With 1 or fewer the
	 * chooser row is hidden and the only supported panel is shown directly.
	 */
	private int numOfDiscountSupport = 0;

	/**
	 * Active discount kind; initTotalText and checkValue read only the slot matching this kind.
	 */
	private int curCodeType = CODE_TYPE_NONE;// 使用哪个折扣
	private int curPaymentType = PAYMENT_TYPE_NONE;

	/**
	 * Highest point count the loyalty input accepts, computed in setSaveDollar from service price
	 * and point balance.
	 */
	private int maxSwitchLoyalty;

	/**
	 * Tip preset rate from initTipChoose; 0 when no preset is selected.
	 */
	private double curTipPercent = 0;// 当前提成比例
	private double curTipValue;
	/**
	 * Index of the highlighted tip preset (0, 1, 2) or -1 for a custom or empty tip.
	 */
	private int curTipChooseIndex = -1;

	/**
	 * Server-priced results per discount kind. They are kept separately so that switching kinds
	 * and back through showCouponPromoLoyalty restores the earlier result without a new request.
	 */
	private BeUsedCouponPromoLoyaltyVO curUsedCouponVO;
	private BeUsedCouponPromoLoyaltyVO curUsedPromoVO;
	private BeUsedCouponPromoLoyaltyVO curUsedLoyaltyVO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call in initView.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place_order);
		QISApplication.getInstance().addActivity(this);
		initActionBar();
		// Extra key must match the one written by createIntent.
		mPlaceOrderVO = (PlaceOrderVO) getIntent()
				.getSerializableExtra("PlaceOrderVO");
		LOYALTY_NAME = ServerConfig.getBrandsParamValue(this, "loyaltyName");
		COLOR_TIP_CHOOSE = getResources().getColor(R.color.color_tip_select_bg);
		COLOR_TIP_NOT_CHOOSE = getResources().getColor(
				R.color.system_round_bg_color);

		initView();
		initPopupWindow();
		// Starts the countdown last, after tvCountDown exists.
		startTime();
	}

	/**
	 * Records the start time and schedules a tick every second, starting after one second. The
	 * handler computes the remaining time from mCurTimeMilsec, so missed ticks do not drift the
	 * deadline.
	 */
	private void startTime() {
		mCurTimeMilsec = System.currentTimeMillis();
		tvCountDown.setText("Please place your order in "
				+ MathUtil.milsecondsToMinutes(COUNT_DOWN_MILSEC));
		mCountDownTimer = new Timer();
		mCountDownTimer.schedule(new TimerTask() {
			public void run() {
				handler.sendEmptyMessage(1);
			}
		}, 1000, 1000);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer and dropping queued tick messages stops the handler from calling
		// finish or touching views after the activity is gone.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		handler.removeMessages(1);
		super.onDestroy();
	}

	/**
	 * Builds the coupon, loyalty and deal popups from the order's lists. A coupon or loyalty pick
	 * asks the server to price it; a deal pick only refreshes the deal row, the fixed deal tip and
	 * the total locally.
	 */
	private void initPopupWindow() {
		mPopupWindowUtil = new PopupWindowUtil(SchedulePlaceOrderActivity.this);
		mPopupWindowUtil.initCouponPW(mPlaceOrderVO.getCouponsList(),
				new PopupWindowUtil.onCouponClickListener() {

					@Override
					public void onCouponOkClick(PlaceOrderVO.PlaceOrderCouponsVO couponVO) {
						mCouponVO = couponVO;
						loadCouponPromoLoyaltyUse(CODE_TYPE_COUPON);
					}
				});
		mPopupWindowUtil.initLoyaltyPW(LOYALTY_NAME, mPlaceOrderVO.getPoint(),
				mPlaceOrderVO.getRewardList(), new PopupWindowUtil.onLoyaltyClickListener() {
					@Override
					public void onLoyaltyOkClick(LoyaltyRewadrListVO loyaltyVO) {
						mLoyaltyVO = loyaltyVO;
						loadCouponPromoLoyaltyUse(CODE_TYPE_LOYALTY);

					}
				});
		mPopupWindowUtil.initDealPW(mPlaceOrderVO.getDealsList(),
				new PopupWindowUtil.onDealsClickListener() {

					@Override
					public void onDealOkClick(
							PlaceOrderVO.PlaceOrderDealsVO placeOrderDealVO) {
						mPlaceOrderDealVO = placeOrderDealVO;
						refreshSelectDealsView();
						initTipValueWhenDeal();
						initTotalText();
					}
				});
	}

	/**
	 * Fills store, service, stylist and time text, and pre-fills the contact name and phone from
	 * the session. When a discounted price exists, the main price field shows the discounted price
	 * and tvDiscountPrice shows the regular one.
	 */
	private void initInfoView() {
		tvStoreName = (TextView) this.findViewById(R.id.tvStoreName);
		tvStoreAddress = (TextView) this.findViewById(R.id.tvStoreAddress);
		tvStorePhone = (TextView) this.findViewById(R.id.tvStorePhone);
		tvStoreName.setText(mPlaceOrderVO.getStoreName());
		tvStoreAddress.setText(mPlaceOrderVO.getStoreAddress());
		tvStorePhone.setText(mPlaceOrderVO.getStorePhone());

		tvServiceName = (TextView) this.findViewById(R.id.tvServiceName);
		tvServicePrice = (TextView) this.findViewById(R.id.tvServicePrice);
		tvStylistName = (TextView) this.findViewById(R.id.tvStylistName);
		tvServiceTime = (TextView) this.findViewById(R.id.tvServiceTime);
		relServiceDiscountPrice = (RelativeLayout) this
				.findViewById(R.id.relServiceDiscountPrice);
		tvDiscountPrice = (TextView) this.findViewById(R.id.tvDiscountPrice);

		tvServiceName.setText(mPlaceOrderVO.getServiceName());
		if (StringUtil.isEmpty(mPlaceOrderVO.getDisplayDiscountPrice())) {
			relServiceDiscountPrice.setVisibility(View.GONE);

			tvDiscountPrice.setText("");
			tvServicePrice.setText(mPlaceOrderVO.getServiceDisplayPrice());
		} else {
			tvDiscountPrice.setText(mPlaceOrderVO.getServiceDisplayPrice());
			relServiceDiscountPrice.setVisibility(View.VISIBLE);
			tvServicePrice.setText(mPlaceOrderVO.getDisplayDiscountPrice());
		}
		tvStylistName.setText(mPlaceOrderVO.getStylistsName());
		tvServiceTime.setText(mPlaceOrderVO.getDisplayServiceTime());

		etFirstName = (EditText) this.findViewById(R.id.etFirstName);
		etPhone = (EditText) this.findViewById(R.id.etPhone);
		// Attaches the phone formatting watcher before setText, so the pre-filled phone is
		// formatted too. checkValue later strips dashes again.
		etPhone.addTextChangedListener(StringUtil
				.getFormatTelePhoneWatcher(etPhone));
		String firstName = SessionManager.getInstance(this).getFirstName();
		String lastName = SessionManager.getInstance(this).getLastName();
		// The name is pre-filled when either part is non-empty, joined with a single space.
		if (!StringTools.isEmpty(firstName) || !StringTools.isEmpty(lastName)) {
			etFirstName.setText(firstName + " " + lastName);
		}
		etPhone.setText(SessionManager.getInstance(this).getPhone());

		linchbUpload = (LinearLayout) this.findViewById(R.id.linchbUpload);
		linchbUploadMargin = this.findViewById(R.id.linchbUploadMargin);
		chbUpLoad = (CheckBox) findViewById(R.id.chbUploadUser);
		// A flag of 0 hides the sync checkbox row and shows a spacer instead; only when shown does
		// the row toggle chbUpLoad on tap.
		if (mPlaceOrderVO.getIsShowSyncBtn() == 0) {// 不显示同步按钮
			linchbUpload.setVisibility(View.GONE);
			linchbUploadMargin.setVisibility(View.VISIBLE);
		} else {
			linchbUpload.setVisibility(View.VISIBLE);
			linchbUploadMargin.setVisibility(View.GONE);
			linchbUpload.setOnClickListener(this);
		}
	}

	/**
	 * Wires the gift card views but hides the row; onClick gives their clicks no action.
	 */
	private void initGiftCardView() {
		linUseGiftCard = this.findViewById(R.id.linUseGiftCard);
		chbUseGiftCard = (CheckBox) this.findViewById(R.id.chbUseGiftCard);
		ivGiftCardNotice = (ImageView) this.findViewById(R.id.ivGiftCardNotice);
		chbUseGiftCard.setOnClickListener(this);
		ivGiftCardNotice.setOnClickListener(this);
		linUseGiftCard.setVisibility(View.GONE);
	}

	/**
	 * Shows each payment option only if the order allows it; deals also need a non-empty deals
	 * list. Shown options get this activity as click listener via showAndClickView.
	 */
	private void initPaymentView() {
		linPayment = this.findViewById(R.id.linPayment);
		rlPayInStore = this.findViewById(R.id.rlPayInStore);
		rlUseCreditCard = this.findViewById(R.id.rlUseCreditCard);
		rlUseDeals = this.findViewById(R.id.rlUseDeals);
		cbPayInStore = (CheckBox) this.findViewById(R.id.cbPayInStore);
		cbUseCreditCard = (CheckBox) this.findViewById(R.id.cbUseCreditCard);
		cbUseDeals = (CheckBox) this.findViewById(R.id.cbUseDeals);
		vPaymentDiscountDiv = this.findViewById(R.id.vPaymentDiscountDiv);

		showAndClickView(mPlaceOrderVO.isPayByStore(), rlPayInStore);
		showAndClickView(mPlaceOrderVO.isPayByCredit(), rlUseCreditCard);
		boolean showByDeal = false;
		if (mPlaceOrderVO.getDealsList() != null
				&& mPlaceOrderVO.getDealsList().size() > 0
				&& mPlaceOrderVO.isPayByDeals()) {
			showByDeal = true;
		}
		showAndClickView(showByDeal, rlUseDeals);

		if (!mPlaceOrderVO.isPayByStore() && !mPlaceOrderVO.isPayByCredit()
				&& showByDeal) {
			linPayment.setVisibility(View.GONE);// 隐藏Payment
			vPaymentDiscountDiv.setVisibility(View.GONE);
		} else {
			linPayment.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds the deal selector row; its content is set by refreshSelectDealsView.
	 */
	private void initSelectDealsView() {
		linSelectDeals = this.findViewById(R.id.linSelectDeals);
		ivDeleteDeal = (ImageView) this.findViewById(R.id.ivDeleteDeal);
		tvSelectDealsOrTitle = (TextView) this
				.findViewById(R.id.tvSelectDealsOrTitle);
		tvAvailableDealsOrDiscountInfo = (TextView) this
				.findViewById(R.id.tvAvailableDealsOrDiscountInfo);

		linSelectDeals.setOnClickListener(this);
		ivDeleteDeal.setOnClickListener(this);
	}

	/**
	 * The row appears only when paying by deal and deals exist. With a deal chosen it shows the
	 * deal name and a delete icon; otherwise it shows a prompt and a count such as "3 Available".
	 */
	private void refreshSelectDealsView() {
		if (curPaymentType == PAYMENT_TYPE_DEAL
				&& mPlaceOrderVO.getDealsList() != null
				&& mPlaceOrderVO.getDealsList().size() > 0) {
			linSelectDeals.setVisibility(View.VISIBLE);
			if (mPlaceOrderDealVO != null) {
				ivDeleteDeal.setVisibility(View.VISIBLE);
				tvAvailableDealsOrDiscountInfo.setText("");
				tvSelectDealsOrTitle.setText(mPlaceOrderDealVO.getName());
			} else {
				ivDeleteDeal.setVisibility(View.GONE);
				tvAvailableDealsOrDiscountInfo.setText(mPlaceOrderVO
						.getDealsList().size() + " Available");
				tvSelectDealsOrTitle.setText("Select Your Deals");
			}
		} else {
			linSelectDeals.setVisibility(View.GONE);
		}
	}

	/**
	 * Each discount chooser row is shown and clickable only when the order supports that kind.
	 */
	private void initCouponPromoCodeLoyaltyView() {
		linCouponPromoCodeLoyalty = this
				.findViewById(R.id.linCouponPromoCodeLoyalty);
		linUseCoupon = findViewById(R.id.linUseCoupon);
		linUsePromoCode = findViewById(R.id.linUsePromoCode);
		linUseLoyalty = findViewById(R.id.linUseLoyalty);
		cbUseCoupon = (CheckBox) findViewById(R.id.cbUseCoupon);
		cbUsePromoCode = (CheckBox) findViewById(R.id.cbUsePromoCode);
		cbUseLoyalty = (CheckBox) findViewById(R.id.cbUseLoyalty);

		showAndClickView(mPlaceOrderVO.isSupportCoupon(), linUseCoupon);
		showAndClickView(mPlaceOrderVO.isSupportPromo(), linUsePromoCode);
		showAndClickView(mPlaceOrderVO.isSupportLoyalty(), linUseLoyalty);
	}

	/**
	 * Hides the chooser when paying by deal, since deals carry no discount, or when one or no kind
	 * is supported, since there is nothing to choose between.
	 */
	private void refreshCouponPromoCodeLoyaltyView() {
		if (curPaymentType == PAYMENT_TYPE_DEAL || numOfDiscountSupport <= 1) {
			linCouponPromoCodeLoyalty.setVisibility(View.GONE);
		} else {
			linCouponPromoCodeLoyalty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both the prompt text and the selected coupon card open the coupon popup; the delete icon
	 * clears the coupon.
	 */
	private void initUsingCouponView() {
		linOrderUseCoupon = (LinearLayout) findViewById(R.id.linOrderUseCoupon);
		txtCheckoutSelecCoupon = (TextView) findViewById(R.id.txtCheckoutSelecCoupon);
		txtCheckoutSelecCoupon.setOnClickListener(this);

		linCheckOutCouponView = (LinearLayout) findViewById(R.id.linCheckOutCouponView);

		imvCheckOutCouponDelete = (ImageView) findViewById(R.id.imvCheckOutCouponDelete);

		txtCheckoutCouponTitle = (TextView) findViewById(R.id.txtCheckoutCouponTitle);
		txtCheckoutCouponDiscount = (TextView) findViewById(R.id.txtCheckoutCouponDiscount);

		linCheckOutCouponView.setOnClickListener(this);

		imvCheckOutCouponDelete.setOnClickListener(this);
	}

	/**
	 * Promo panel: code entry with an apply button, replaced by a card with a delete icon once a
	 * code is priced.
	 */
	private void initUsingPromoCodeView() {
		linOrderUsePromoCode = (LinearLayout) findViewById(R.id.linOrderUsePromoCode);
		linInputPromo = this.findViewById(R.id.linInputPromo);
		etPromoCode = (EditText) findViewById(R.id.etPromoCode);
		btnApplyPromo = (Button) findViewById(R.id.btnApplyPromo);
		btnApplyPromo.setOnClickListener(this);

		linCheckOutPromoView = findViewById(R.id.linCheckOutPromoView);

		imvCheckOutPromoDelete = (ImageView) findViewById(R.id.imvCheckOutPromoDelete);

		txtCheckoutPromoTitle = (TextView) findViewById(R.id.txtCheckoutPromoTitle);
		txtCheckoutPromoDiscount = (TextView) findViewById(R.id.txtCheckoutPromoDiscount);

		imvCheckOutPromoDelete.setOnClickListener(this);
	}

	/**
	 * Loyalty panel: either a point entry with live dollar preview and apply button, or an expand
	 * link that opens the reward popup. setSaveDollar picks which one by the REWARD_OPTIONS brand
	 * parameter.
	 */
	private void initUsingLoyaltyView() {
		linOrderUseLoyalty = this.findViewById(R.id.linOrderUseLoyalty);
		linApplyLoyalty = this.findViewById(R.id.linApplyLoyalty);
		tvSwitchedLoyalty = (TextView) findViewById(R.id.tvSwitchedLoyalty);
		etInputLoyalty = (EditText) findViewById(R.id.etInputLoyalty);
		btnApplyLoyalty = (Button) findViewById(R.id.btnApplyLoyalty);
		tvLoyaltyExpand = (TextView) findViewById(R.id.tvLoyaltyExpand);
		tvCurrentPoints = (TextView) findViewById(R.id.tvCurrentPoints);

		String txtUseLoyaltyPoint = getString(R.string.txt_use_loyalty_point,
				LOYALTY_NAME);
		etInputLoyalty.setHint(txtUseLoyaltyPoint);
		tvLoyaltyExpand.setText(txtUseLoyaltyPoint);
		btnApplyLoyalty.setOnClickListener(this);
		tvLoyaltyExpand.setOnClickListener(this);

		linCheckOutLoyaltyView = this
				.findViewById(R.id.linCheckOutLoyaltyView);
		imvCheckOutLoyaltyDelete = (ImageView) findViewById(R.id.imvCheckOutLoyaltyDelete);
		txtCheckoutLoyaltyTitle = (TextView) findViewById(R.id.txtCheckoutLoyaltyTitle);
		txtCheckoutLoyaltyDiscount = (TextView) findViewById(R.id.txtCheckoutLoyaltyDiscount);
		txtCheckoutLoyaltyDiscount2 = (TextView) findViewById(R.id.txtCheckoutLoyaltyDiscount2);

		// The applied loyalty card reopens the reward popup only when REWARD_OPTIONS is "2".
		if ("2".equals(ServerConfig.getBrandsParamValue(this,
				"REWARD_OPTIONS"))) {
			linCheckOutLoyaltyView.setOnClickListener(this);
		}

		imvCheckOutLoyaltyDelete.setOnClickListener(this);
	}

	/**
	 * Sets up the tip section when tips are open: selects preset index 1 (20%) and fills the field
	 * and totals. The watcher treats any text that differs from the formatted curTipValue as a
	 * custom entry.
	 */
	private void initTipView() {
		linTip = this.findViewById(R.id.linTip);
		tvTipUnable = (TextView) findViewById(R.id.tvTipUnable);
		linTipEnable = this.findViewById(R.id.linTipEnable);
		etTip = (EditText) findViewById(R.id.etTip);
		tvTip1 = (TextView) this.findViewById(R.id.tvTip1);
		tvTip2 = (TextView) this.findViewById(R.id.tvTip2);
		tvTip3 = (TextView) this.findViewById(R.id.tvTip3);

		if (mPlaceOrderVO.isOpenTip()) {
			linTip.setVisibility(View.VISIBLE);

			// Needs txtPlaceorderTip and txtTotal, so initPriceView must run before this method.
			initTipChoose(1);// 默认是20%
			initTipValue(false, false);
			etTip.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					// 保留两位小数
					String temp = s.toString();
					// Keeps at most two decimals by removing one character after the second
					// decimal. For example, "12.345" has the dot at 2 and three decimals, so the
					// character at index 5 is deleted, giving "12.34".
					int posDot = temp.indexOf(".");
					if (posDot > 0 && posDot != temp.length() - 1) {
						if (temp.length() - posDot - 1 > 2) {
							s.delete(posDot + 3, posDot + 4);
						}
					}
					// Keeps the cursor at the end after the possible deletion.
					etTip.setSelection(s.length());
					// Text equal to the formatted current tip was written by initTipValue itself,
					// so it is ignored. Any other text clears the preset and reparses the field,
					// which prevents a feedback loop between setText and this watcher.
					if (!s.toString().equals(
							String.format(Locale.US, "%.2f", curTipValue))) {
						initTipChoose(-1);
						initTipValue(true, false);
					}
				}
			});
			tvTip1.setOnClickListener(this);
			tvTip2.setOnClickListener(this);
			tvTip3.setOnClickListener(this);

		} else {
			linTip.setVisibility(View.GONE);
		}
	}

	/**
	 * Under deal payment the editable tip is replaced by a read-only label holding the deal's
	 * fixed tip; otherwise the editor is shown again.
	 */
	private void refreshTipEditableView() {
		if (mPlaceOrderVO.isOpenTip()) {
			if (curPaymentType == PAYMENT_TYPE_DEAL) {
				tvTipUnable.setVisibility(View.VISIBLE);
				linTipEnable.setVisibility(View.GONE);
				initTipValueWhenDeal();
			} else {
				tvTipUnable.setVisibility(View.GONE);
				linTipEnable.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Deal tip is shown with two decimals, for example a tip of 5 shows as 5.00 and $5.00. With no
	 * deal chosen it shows 0.00.
	 */
	private void initTipValueWhenDeal() {
		if (mPlaceOrderVO.isOpenTip()) {
			if (mPlaceOrderDealVO != null) {
				String tipTxt = String.format("%.2f", mPlaceOrderDealVO.getTip());
				tvTipUnable.setText(tipTxt);
				txtPlaceorderTip.setText("$" + tipTxt);
			} else {
				tvTipUnable.setText("0.00");
				txtPlaceorderTip.setText("$0.00");
			}
		}
	}

	/**
	 * Binds the price summary. Subtotal uses the discounted price when present. Tax and tip rows
	 * follow the order's flags, and the gift card row starts hidden.
	 */
	private void initPriceView() {
		txtSubTotal = (TextView) this.findViewById(R.id.txtPlaceordersubTotal);
		relCartDiscount = this.findViewById(R.id.relCartDiscount);
		txtPlaceorderDiscountTitle = (TextView) this
				.findViewById(R.id.txtPlaceorderDiscountTitle);
		txtPlaceorderDiscount = (TextView) this
				.findViewById(R.id.txtPlaceorderDiscount);
		relCartTax = this.findViewById(R.id.relCartTax);
		txtTax = (TextView) this.findViewById(R.id.txtPlaceorderTax);
		relCartGiftCard = this.findViewById(R.id.relCartGiftCard);
		txtPlaceorderGiftCard = (TextView) this
				.findViewById(R.id.txtPlaceorderGiftCard);
		relCartTip = this.findViewById(R.id.relCartTip);
		txtPlaceorderTip = (TextView) this.findViewById(R.id.txtPlaceorderTip);
		txtTotal = (TextView) this.findViewById(R.id.txtPlaceOrderTotal);

		if (StringUtil.isEmpty(mPlaceOrderVO.getDisplayDiscountPrice())) {
			txtSubTotal.setText(mPlaceOrderVO.getServiceDisplayPrice());
		} else {
			txtSubTotal.setText(mPlaceOrderVO.getDisplayDiscountPrice());
		}

		relCartTax
				.setVisibility(mPlaceOrderVO.isOpenTax() ? View.VISIBLE
						: View.GONE);
		relCartGiftCard.setVisibility(View.GONE);
		relCartTip
				.setVisibility(mPlaceOrderVO.isOpenTip() ? View.VISIBLE
						: View.GONE);
	}

	/**
	 * Highlights one preset and maps it to a rate: 0 to 15%, 1 to 20%, 2 to 25%, -1 to 0. Any
	 * other index leaves the previous rate.
	 */
	private void initTipChoose(int index) {
		curTipChooseIndex = index;
		tvTip1.setBackgroundColor(curTipChooseIndex == 0 ? COLOR_TIP_CHOOSE
				: COLOR_TIP_NOT_CHOOSE);
		tvTip2.setBackgroundColor(curTipChooseIndex == 1 ? COLOR_TIP_CHOOSE
				: COLOR_TIP_NOT_CHOOSE);
		tvTip3.setBackgroundColor(curTipChooseIndex == 2 ? COLOR_TIP_CHOOSE
				: COLOR_TIP_NOT_CHOOSE);
		if (curTipChooseIndex == 0) {
			curTipPercent = 0.15;
		} else if (curTipChooseIndex == 1) {
			curTipPercent = 0.2;
		} else if (curTipChooseIndex == 2) {
			curTipPercent = 0.25;
		} else if (curTipChooseIndex == -1) {
			curTipPercent = 0;
		}
	}

	/**
	 * Sets curTipValue, rounded to 2 decimals, either from the typed text (input true; unparsable
	 * text gives 0) or as service price times the preset rate. Example: price 40 at index 1 gives
	 * 8.00. In the non-input case it rewrites the field, or empties it when clearEtTip is set,
	 * then refreshes the tip label and total.
	 */
	private void initTipValue(boolean input, boolean clearEtTip) {
		if (input) {
			try {
				curTipValue = MathUtil.round(
						Double.parseDouble(etTip.getText().toString()), 2);
			} catch (Exception e) {
				curTipValue = 0;
			}
		} else {
			if (mPlaceOrderVO != null) {
				curTipValue = MathUtil.round(
						mPlaceOrderVO.getServicePrice() * curTipPercent, 2);
			}
			if (clearEtTip) {
				etTip.setText("");
			} else {
				etTip.setText(String.format(Locale.US, "%.2f", curTipValue));
			}
		}
		txtPlaceorderTip.setText("$" + String.format("%.2f", curTipValue));
		initTotalText();
	}

	/**
	 * Hidden views get no click listener, so unsupported options cannot be tapped.
	 */
	private void showAndClickView(boolean show, View v) {
		if (show) {
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(this);
		} else {
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Counts supported discount kinds before any panel logic reads numOfDiscountSupport. The init
	 * calls are ordered so that views are bound before others use them, for example price views
	 * before tips.
	 */
	private void initView() {
		tvCountDown = (TextView) this.findViewById(R.id.tvCountDown);
		btnSubmit = (Button) this.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		numOfDiscountSupport = 0;
		numOfDiscountSupport += mPlaceOrderVO.isSupportCoupon() ? 1 : 0;
		numOfDiscountSupport += mPlaceOrderVO.isSupportPromo() ? 1 : 0;
		numOfDiscountSupport += mPlaceOrderVO.isSupportLoyalty() ? 1 : 0;

		initInfoView();
		initPriceView();
		initTipView();
		initGiftCardView();
		initPaymentView();
		initSelectDealsView();
		initCouponPromoCodeLoyaltyView();
		initUsingCouponView();
		initUsingPromoCodeView();
		initUsingLoyaltyView();

		// Applies the layout's initial checkbox states. This sets curPaymentType and runs the
		// discount, tip and deal refresh once all views exist.
		showPaymentClickView(cbPayInStore.isChecked(),
				cbUseCreditCard.isChecked(), cbUseDeals.isChecked());

		vGuide = (GuideView) this.findViewById(R.id.vGuide);
	}

	private void initActionBar() {
		setBarBackOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				backKeyCallBack();
			}
		});
	}

	/**
	 * Asks for confirmation before leaving with RESULT_CANCELED, but does nothing while the guide
	 * overlay is visible.
	 */
	@Override
	protected void backKeyCallBack() {
		if (vGuide == null || vGuide.getVisibility() != View.VISIBLE) {
			App.buildSweetDialog()
					.setTitleText(getString(R.string.title_place_order))
					.setContentText(getString(R.string.titleplaceordercancel))
					.setCancelText(getString(R.string.btnNo))
					.showCancelButton(true)
					.setConfirmText(getString(R.string.btnYes))
					.setConfirmClickListener(
							new SweetAlertDialog.OnSweetClickListener() {

								@Override
								public void onClick(
										SweetAlertDialog sweetAlertDialog) {
									setResult(RESULT_CANCELED);
									finish();
								}
							}).show();
		}
	}

	/**
	 * Makes the discount kinds mutually exclusive. Under deal payment all panels are hidden and
	 * only the total is refreshed. Otherwise the checkboxes follow the arguments, the only
	 * supported kind is shown even when unchecked, and the first visible panel in coupon, promo,
	 * loyalty order becomes curCodeType. Its cached server result is re-applied.
	 */
	private void showCouponPromoLoyalty(boolean showCoupon,
			boolean showPromo, boolean showLoyalty) {

		if (curPaymentType == PAYMENT_TYPE_DEAL) {
			linOrderUseCoupon.setVisibility(View.GONE);
			linOrderUsePromoCode.setVisibility(View.GONE);
			linOrderUseLoyalty.setVisibility(View.GONE);
			initTotalText();
		} else {
			cbUseCoupon.setChecked(showCoupon);
			cbUsePromoCode.setChecked(showPromo);
			cbUseLoyalty.setChecked(showLoyalty);
			boolean showCouponLin = showCoupon
					|| (numOfDiscountSupport == 1 && mPlaceOrderVO
							.isSupportCoupon());
			boolean showPromoLin = showPromo
					|| (numOfDiscountSupport == 1 && mPlaceOrderVO
							.isSupportPromo());
			boolean showLoyaltyLin = showLoyalty
					|| (numOfDiscountSupport == 1 && mPlaceOrderVO
							.isSupportLoyalty());

			linOrderUseCoupon.setVisibility(showCouponLin ? View.VISIBLE
					: View.GONE);
			linOrderUsePromoCode.setVisibility(showPromoLin ? View.VISIBLE
					: View.GONE);
			linOrderUseLoyalty.setVisibility(showLoyaltyLin ? View.VISIBLE
					: View.GONE);
			if (showCouponLin) {
				curCodeType = CODE_TYPE_COUPON;
				setSaveDollar(curCodeType, curUsedCouponVO);
			} else if (showPromoLin) {
				curCodeType = CODE_TYPE_PROMO;
				setSaveDollar(curCodeType, curUsedPromoVO);
			} else if (showLoyaltyLin) {
				curCodeType = CODE_TYPE_LOYALTY;
				setSaveDollar(curCodeType, curUsedLoyaltyVO);
			} else {
				curCodeType = CODE_TYPE_NONE;
				setSaveDollar(curCodeType, null);
			}
		}
	}

	/**
	 * 设置优惠券
	 */
	private void setSaveDollar(int codeType,
			BeUsedCouponPromoLoyaltyVO usedCouponPromoLoyaltyVo) {
		if (codeType == CODE_TYPE_COUPON) {
			curUsedCouponVO = usedCouponPromoLoyaltyVo;
			if (mCouponVO != null) {
				linCheckOutCouponView.setVisibility(View.VISIBLE);
				txtCheckoutSelecCoupon.setVisibility(View.GONE);
				txtCheckoutCouponTitle.setText(mCouponVO.getName());
				txtCheckoutCouponDiscount.setText(mCouponVO.getDiscountInfo());
				relCartDiscount.setVisibility(View.VISIBLE);
			} else {
				linCheckOutCouponView.setVisibility(View.GONE);
				txtCheckoutSelecCoupon.setVisibility(View.VISIBLE);
				relCartDiscount.setVisibility(View.GONE);
			}
		} else if (codeType == CODE_TYPE_PROMO) {
			curUsedPromoVO = usedCouponPromoLoyaltyVo;
			if (mPromoCodeVO != null) {
				linCheckOutPromoView.setVisibility(View.VISIBLE);
				linInputPromo.setVisibility(View.GONE);
				txtCheckoutPromoTitle.setText(mPromoCodeVO.getCode());
				txtCheckoutPromoDiscount.setText(getString(
						R.string.txtPromoDiscount, mPromoCodeVO.getDiscount()));
				relCartDiscount.setVisibility(View.VISIBLE);
			} else {
				linCheckOutPromoView.setVisibility(View.GONE);
				linInputPromo.setVisibility(View.VISIBLE);
				relCartDiscount.setVisibility(View.GONE);
			}
		} else if (codeType == CODE_TYPE_LOYALTY) {
			curUsedLoyaltyVO = usedCouponPromoLoyaltyVo;
			tvCurrentPoints.setVisibility(View.VISIBLE);
			tvCurrentPoints.setText(getString(
					R.string.txt_current_loyalty_point, LOYALTY_NAME,
					"" + mPlaceOrderVO.getPoint()));
			// An applied loyalty card needs both a selected reward and a priced result.
			if (mLoyaltyVO != null && usedCouponPromoLoyaltyVo != null) {
				linCheckOutLoyaltyView.setVisibility(View.VISIBLE);
				linApplyLoyalty.setVisibility(View.GONE);
				txtCheckoutLoyaltyTitle.setText(mLoyaltyVO.getPts() + " "
						+ LOYALTY_NAME);
				if ("1".equals(ServerConfig.getBrandsParamValue(this,
						"REWARD_OPTIONS"))) {
					txtCheckoutLoyaltyDiscount.setVisibility(View.VISIBLE);
					txtCheckoutLoyaltyDiscount2.setVisibility(View.GONE);
					txtCheckoutLoyaltyDiscount.setText("("
							+ usedCouponPromoLoyaltyVo.getDisplayDiscount()
							+ ")");
				} else {
					txtCheckoutLoyaltyDiscount2.setVisibility(View.VISIBLE);
					txtCheckoutLoyaltyDiscount.setVisibility(View.GONE);
					txtCheckoutLoyaltyDiscount2.setText("("
							+ usedCouponPromoLoyaltyVo.getDisplayDiscount()
							+ ")");
				}

				relCartDiscount.setVisibility(View.VISIBLE);

			} else {
				linApplyLoyalty.setVisibility(View.VISIBLE);

				if ("1".equals(ServerConfig.getBrandsParamValue(this,
						"REWARD_OPTIONS"))) {
					etInputLoyalty.setVisibility(View.VISIBLE);
					tvSwitchedLoyalty.setVisibility(View.VISIBLE);

					// Caps the point input at the points needed to cover the service price,
					// rounded up, and at the user's balance. Example: price 12.34 at 10 points per
					// dollar gives 123.4, rounded up to 124, then lowered to the balance if the
					// balance is smaller.
					double douSubPoint = mPlaceOrderVO.getServicePrice()
							* mPlaceOrderVO.getPointsOfPerDollar();
					int intSubPoint = (int) douSubPoint;
					if (douSubPoint > intSubPoint) {
						intSubPoint++;
					}
					if (intSubPoint > mPlaceOrderVO.getPoint()) {
						intSubPoint = mPlaceOrderVO.getPoint();
					}
					maxSwitchLoyalty = intSubPoint;

					initLoyaltySwitchValue(etInputLoyalty.getText().toString());
					etInputLoyalty.addTextChangedListener(new TextWatcher() {
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}

						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {

						}

						public void afterTextChanged(Editable s) {
							try {
								// Values above maxSwitchLoyalty are replaced with the cap. Parse
								// failures, such as empty text or numbers too large for an int,
								// fall to the catch, which previews the current text.
								int va = Integer.parseInt(s.toString());
								if (va > maxSwitchLoyalty) {
									etInputLoyalty.setText("" + maxSwitchLoyalty);
									initLoyaltySwitchValue("" + maxSwitchLoyalty);
								} else {
									initLoyaltySwitchValue(s.toString());
								}
								if (s.toString().length() > 0) {
									Selection.setSelection(s, s.toString()
											.length());
								}
							} catch (Exception e) {
								initLoyaltySwitchValue(etInputLoyalty.getText()
										.toString());// s.toString()有可能是长度太长了
							}
						}
					});

					btnApplyLoyalty.setVisibility(View.VISIBLE);
					tvLoyaltyExpand.setVisibility(View.GONE);

				} else {
					etInputLoyalty.setVisibility(View.GONE);
					tvSwitchedLoyalty.setVisibility(View.GONE);
					btnApplyLoyalty.setVisibility(View.GONE);
					tvLoyaltyExpand.setVisibility(View.VISIBLE);
				}
				linCheckOutLoyaltyView.setVisibility(View.GONE);
				relCartDiscount.setVisibility(View.GONE);
			}
		} else {
			relCartDiscount.setVisibility(View.GONE);
		}
		// With a priced result, discount and tax come from the server's display strings. Otherwise
		// tax is computed locally: price 40 at a ratio of 8.25 gives 40 × 8.25 / 100 = $3.30.
		if (usedCouponPromoLoyaltyVo != null) {
			System.out.println("==========1");
			txtPlaceorderDiscount.setText("("
					+ usedCouponPromoLoyaltyVo.getDisplayDiscount() + ")");
			txtTax.setText(usedCouponPromoLoyaltyVo.getDisplayTax());
		} else {
			txtPlaceorderDiscount.setText("");
			String displayTax = "$"
					+ String.format(
							"%.2f",
							mPlaceOrderVO.getServicePrice()
									* mPlaceOrderVO.getTaxRatio() / 100.0);
			txtTax.setText(displayTax);
		}
		// Re-running the preset keeps a percentage tip in sync; a custom tip only needs the total
		// refreshed.
		if (curTipChooseIndex >= 0) {
			initTipChoose(curTipChooseIndex);
			initTipValue(false, false);
		} else {
			initTotalText();
		}
		if (codeType == CODE_TYPE_LOYALTY) {
			txtPlaceorderDiscountTitle.setText(LOYALTY_NAME);

		} else {
			txtPlaceorderDiscountTitle
					.setText(getString(R.string.txt_shopping_cart_discount));
		}
	}

	/**
	 * Total for store, card or no payment type: the server-priced payment of the active discount
	 * plus the tip, or the service price with tax and tip when no discount is priced. Example: 40
	 * at 8.25% with tip 8 gives 40 × 1.0825 + 8 = 51.30. Under deal payment the total is service
	 * price plus the deal's tip.
	 */
	private void initTotalText() {
		double total = 0;
		double tipvalue = 0;
		if (curPaymentType == PAYMENT_TYPE_STORE
				|| curPaymentType == PAYMENT_TYPE_CARD
				|| curPaymentType == PAYMENT_TYPE_NONE) {
			if (mPlaceOrderVO.isOpenTip()) {
				tipvalue = curTipValue;
			}
			if (curCodeType == CODE_TYPE_COUPON && curUsedCouponVO != null) {
				total = MathUtil.round(curUsedCouponVO.getPayment() + tipvalue,
						2);
			} else if (curCodeType == CODE_TYPE_PROMO && curUsedPromoVO != null) {
				total = MathUtil
						.round(curUsedPromoVO.getPayment() + tipvalue, 2);
			} else if (curCodeType == CODE_TYPE_LOYALTY
					&& curUsedLoyaltyVO != null) {
				total = MathUtil.round(curUsedLoyaltyVO.getPayment()
						+ tipvalue, 2);
			} else {
				if (mPlaceOrderVO.isOpenTax()) {
					total = MathUtil.round(
							mPlaceOrderVO.getServicePrice()
									* (1.0 + mPlaceOrderVO.getTaxRatio() / 100.0)
									+ tipvalue, 2);
				} else {
					total = MathUtil.round(mPlaceOrderVO.getServicePrice()
							+ tipvalue, 2);
				}
			}
		} else if (curPaymentType == PAYMENT_TYPE_DEAL) {
			if (mPlaceOrderDealVO != null) {
				tipvalue = mPlaceOrderDealVO.getTip();
			}
			total = mPlaceOrderVO.getServicePrice() + tipvalue;
		} else {
			if (mPlaceOrderVO.isOpenTip()) {
				tipvalue = curTipValue;
			}
			total = MathUtil.round(mPlaceOrderVO.getServicePrice() + tipvalue,
					2);
		}
		txtTotal.setText("$" + String.format("%.2f", total));
	}

	/**
	 * Asks the server to price the selected discount: a coupon sends its favorite id, a promo its
	 * promotion id, loyalty its point count. It returns without a request when the matching
	 * selection is null. curCodeType changes only when the server reports success.
	 */
	private void loadCouponPromoLoyaltyUse(int codeType) {
		String id = "";
		int points = 0;
		if (codeType == CODE_TYPE_COUPON && mCouponVO != null) {
			id = mCouponVO.getFavoriteId();
		} else if (codeType == CODE_TYPE_PROMO && mPromoCodeVO != null) {
			id = mPromoCodeVO.getPromotionId();
		} else if (codeType == CODE_TYPE_LOYALTY && mLoyaltyVO != null) {
			points = mLoyaltyVO.getPts();
		} else {
			return;
		}

		showProgress("Loading");
		addOperation(mScheduleService.getCouponPromoLoyaltyUse(codeType, id,
				0.0, points, mPlaceOrderVO
						.getMyServiceId(), new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						// Handling is skipped when SsoCheckUtil.isLoginOtherPhone returns true for
						// the result.
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							BeUsedCouponPromoLoyaltyVO usedCouponPromoLoyaltyVo = BeUsedCouponPromoLoyaltyVO
									.parseAll(result);
							if (usedCouponPromoLoyaltyVo.isSuccess()) {
								curCodeType = codeType;
								setSaveDollar(codeType,
										usedCouponPromoLoyaltyVo);

							} else {
								toast(usedCouponPromoLoyaltyVo.getRespDesc());
							}
						}
					}

					@Override
					public void error(Exception ex, Object id) {

						toast(getString(R.string.network_not_available));
						closeProgress();

					}
				}));
	}

	/**
	 * Treats the three payment checkboxes like radio buttons, checking at most the first true
	 * argument's option. Tapping the checked option passes false for all three, which returns to
	 * PAYMENT_TYPE_NONE. Card payment relabels the submit button. The refresh calls after the
	 * branch update the chooser, discount panels (which recompute the total), tip section and deal
	 * row for the new type.
	 */
	private void showPaymentClickView(boolean showPayInStore,
			boolean showUseCreditCard, boolean showUseDeal) {
		cbPayInStore.setChecked(showPayInStore);
		cbUseCreditCard.setChecked(showUseCreditCard);
		cbUseDeals.setChecked(showUseDeal);

		if (showPayInStore) {
			vPaymentDiscountDiv.setVisibility(View.VISIBLE);
			curPaymentType = PAYMENT_TYPE_STORE;
			btnSubmit.setText(getString(R.string.btnSubmit));
			if (mPlaceOrderVO.isOpenTax()) {
				relCartTax.setVisibility(View.VISIBLE);
			}

		} else if (showUseCreditCard) {
			vPaymentDiscountDiv.setVisibility(View.VISIBLE);
			curPaymentType = PAYMENT_TYPE_CARD;
			btnSubmit.setText(getString(R.string.btn_place_order_checkout));
			if (mPlaceOrderVO.isOpenTax()) {
				relCartTax.setVisibility(View.VISIBLE);
			}
		} else if (showUseDeal) {
			vPaymentDiscountDiv.setVisibility(View.GONE);// 隐藏
			curPaymentType = PAYMENT_TYPE_DEAL;
			btnSubmit.setText(getString(R.string.btnSubmit));
			// Tax row is hidden under deal payment, matching initTotalText, which adds no tax
			// there.
			relCartTax.setVisibility(View.GONE);
		} else {
			vPaymentDiscountDiv.setVisibility(View.VISIBLE);
			curPaymentType = PAYMENT_TYPE_NONE;
			btnSubmit.setText(getString(R.string.btnSubmit));
			if (mPlaceOrderVO.isOpenTax()) {
				relCartTax.setVisibility(View.VISIBLE);
			}
		}
		refreshCouponPromoCodeLoyaltyView();
		showCouponPromoLoyalty(cbUseCoupon.isChecked(),
				cbUsePromoCode.isChecked(), cbUseLoyalty.isChecked());
		refreshTipEditableView();
		refreshSelectDealsView();
	}

	/**
	 * Result of the checkout screen: cancel closes this screen with cancel too, success continues
	 * to the calendar save.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_CHECKOUT) {
			if (resultCode == RESULT_CANCELED) {
				setResult(RESULT_CANCELED);
				finish();
			} else if (resultCode == RESULT_OK) {
				saveCalendar();
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.linchbUpload) {
			chbUpLoad.setChecked(!chbUpLoad.isChecked());
		} else if (id == R.id.chbUseGiftCard || id == R.id.ivGiftCardNotice) {
			// gift card clicks have no action
		} else if (id == R.id.rlPayInStore) {
			// Each payment row toggles its own checkbox and clears the other two.
			showPaymentClickView(!cbPayInStore.isChecked(), false, false);
		} else if (id == R.id.rlUseCreditCard) {
			showPaymentClickView(false, !cbUseCreditCard.isChecked(), false);
		} else if (id == R.id.rlUseDeals) {
			showPaymentClickView(false, false, !cbUseDeals.isChecked());
		} else if (id == R.id.linSelectDeals) {// 选择deal
			mPopupWindowUtil.showDealPW(linSelectDeals, mPlaceOrderDealVO);
		} else if (id == R.id.ivDeleteDeal) {
			// Removing the deal resets the deal row, shows a 0.00 tip and recomputes the total.
			mPlaceOrderDealVO = null;
			refreshSelectDealsView();
			initTipValueWhenDeal();
			initTotalText();
		} else if (id == R.id.linUseCoupon) {
			showCouponPromoLoyalty(!cbUseCoupon.isChecked(), false, false);
		} else if (id == R.id.linUsePromoCode) {
			showCouponPromoLoyalty(false, !cbUsePromoCode.isChecked(), false);
		} else if (id == R.id.linUseLoyalty) {
			showCouponPromoLoyalty(false, false, !cbUseLoyalty.isChecked());
		} else if (id == R.id.txtCheckoutSelecCoupon
				|| id == R.id.linCheckOutCouponView) {
			mPopupWindowUtil.showCouponPW(txtCheckoutSelecCoupon);
		} else if (id == R.id.imvCheckOutCouponDelete) {
			// Clearing the selection first makes setSaveDollar show the entry prompt and drop the
			// cached result.
			mCouponVO = null;
			setSaveDollar(CODE_TYPE_COUPON, null);
		} else if (id == R.id.btnApplyPromo) {
			// Empty codes send no request. A valid code is stored in mPromoCodeVO and then priced
			// through loadCouponPromoLoyaltyUse.
			String code = etPromoCode.getText().toString();
			if (!StringTools.isEmpty(code)) {
				showWaitingProgress();
				addOperation(mScheduleService.checkPromotioncode(code,
						mPlaceOrderVO.getServicePrice(), mPlaceOrderVO
								.getStoreId(), new AsyncCallback() {

							@Override
							public void success(Object result, Object id) {
								closeProgress();
								PromoCodeVO vo = PromoCodeVO.parseAll(result);
								if (vo.isSuccess()) {
									mPromoCodeVO = vo;
									loadCouponPromoLoyaltyUse(CODE_TYPE_PROMO);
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

		} else if (id == R.id.imvCheckOutPromoDelete) {
			mPromoCodeVO = null;
			setSaveDollar(CODE_TYPE_PROMO, null);
		} else if (id == R.id.btnApplyLoyalty) {
			// Builds a loyalty selection from typed points. Non-numeric or non-positive input
			// sends nothing.
			String loyStr = etInputLoyalty.getText().toString();
			try {
				int pts = Integer.parseInt(loyStr);
				if (pts > 0) {
					mLoyaltyVO = new LoyaltyRewadrListVO();
					mLoyaltyVO.setPts(pts);
					loadCouponPromoLoyaltyUse(CODE_TYPE_LOYALTY);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == R.id.tvLoyaltyExpand
				|| id == R.id.linCheckOutLoyaltyView) {
			mPopupWindowUtil.showLoyaltyPW(tvLoyaltyExpand);
		} else if (id == R.id.imvCheckOutLoyaltyDelete) {
			mLoyaltyVO = null;
			setSaveDollar(CODE_TYPE_LOYALTY, null);
		} else if (id == R.id.tvTip1) {
			clickTipChoose(0);
		} else if (id == R.id.tvTip2) {
			clickTipChoose(1);
		} else if (id == R.id.tvTip3) {
			clickTipChoose(2);
		} else if (id == R.id.btnSubmit) {
			checkValue();
		}
	}

	/**
	 * Validates in order: name, phone (dashes removed, exactly 10 digits), a deal when paying by
	 * deal, and any payment type. Card and store payments with a visible chooser also need a
	 * selection for the active discount kind. It then collects coupon id, promo id, points or deal
	 * package id and the tip, and submits.
	 */
	private void checkValue() {
		if (StringTools.isEmpty(String.valueOf(etFirstName.getText()))) {
			toast(getString(R.string.alertPlaceOrderPickupFirstN));
			return;
		}

		String tempPhone = etPhone.getText().toString();
		String phone = tempPhone.replaceAll("-", "");
		if (StringTools.isEmpty(phone)) {
			toastShort(getString(R.string.alertEmpty, "phone"));
			etPhone.requestFocus();
			return;
		}
		if (!StringTools.isPhoneNumber(phone) || (phone.length() != 10)) {
			toastShort(getString(R.string.alertPhoneNumber));
			etPhone.requestFocus();
			return;
		}

		if (curPaymentType == PAYMENT_TYPE_DEAL && mPlaceOrderDealVO == null) {
			toast("Please select a deal");
			return;
		}
		if (curPaymentType == PAYMENT_TYPE_NONE) {
			toast("Please choose the method of payment");
			return;
		}

		String couponId = "";
		long promoId = 0;
		int point = 0;
		String payInfo = "";

		double tipvalue = 0;
		if (curPaymentType == PAYMENT_TYPE_STORE
				|| curPaymentType == PAYMENT_TYPE_CARD) {
			if (numOfDiscountSupport > 1) {
				if (curCodeType == CODE_TYPE_COUPON && mCouponVO == null) {
					toast("Please choose a coupon");
					return;
				} else if (curCodeType == CODE_TYPE_PROMO
						&& mPromoCodeVO == null) {
					toast("Please enter a promotion code");
					return;
				} else if (curCodeType == CODE_TYPE_LOYALTY
						&& mLoyaltyVO == null) {
					if ("1".equals(ServerConfig.getBrandsParamValue(this,
							"REWARD_OPTIONS"))) {
						toast("Please enter a " + LOYALTY_NAME);
					} else {
						toast("Please choose a " + LOYALTY_NAME);
					}
					return;
				}
			}

			if (curCodeType == CODE_TYPE_COUPON && mCouponVO != null) {
				couponId = mCouponVO.getFavoriteId();
				if (StringTools.isEmpty(couponId)) {
					couponId = "";
				}
			} else if (curCodeType == CODE_TYPE_PROMO && mPromoCodeVO != null) {
				try {
					// A promotion id that does not parse as a long is sent as 0.
					promoId = Long.parseLong(mPromoCodeVO.getPromotionId());
				} catch (Exception e) {
				}
			} else if (curCodeType == CODE_TYPE_LOYALTY && mLoyaltyVO != null) {
				point = mLoyaltyVO.getPts();
			}
			if (mPlaceOrderVO.isOpenTip()) {
				tipvalue = curTipValue;
			}
		} else if (curPaymentType == PAYMENT_TYPE_DEAL) {
			// Deal payment sends the deal's package id as payInfo and its fixed tip; no discount
			// ids are sent.
			payInfo = mPlaceOrderDealVO.getMyPackageId();
			if (mPlaceOrderVO.isOpenTip()) {
				tipvalue = mPlaceOrderDealVO.getTip();
			}
		}

		// submit
		showProgress("Loading");
		// Effectively-final copy of the coupon id for the callback, passed on to the checkout
		// screen.
		final String favoriteId = couponId;
		addOperation(mScheduleService.submit(mPlaceOrderVO.getMyServiceId(),
				curPaymentType, payInfo, etFirstName.getText().toString(),
				phone, chbUpLoad.isChecked(), couponId, promoId, point,
				tipvalue, new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						ServiceSubmitVO submitVO = ServiceSubmitVO
								.parseAll(result);
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							// On success the order id is kept for the calendar entry. If sync was
							// checked the user is reloaded before continuing.
							if (submitVO.isSuccess()) {
								mOrderId = submitVO.getOrderId();
								if (chbUpLoad.isChecked()) {
									loadUser(submitVO, favoriteId);
								} else {
									afterLoadOrAdd(submitVO, favoriteId);
								}
							} else {
								// Error type "1" shows a dialog that cannot be cancelled; its OK
								// button closes this screen. The key listener consumes the search
								// key so it cannot dismiss the dialog.
								if ("1"
										.equals(submitVO.getErrorType())) {
									SweetAlertDialog d = App
											.buildSweetDialog()
											.setContentText(
													submitVO.getRespDesc())
											.setConfirmText("OK")
											.setConfirmClickListener(
													new SweetAlertDialog.OnSweetClickListener() {

														@Override
														public void onClick(
																SweetAlertDialog sweetAlertDialog) {
															sweetAlertDialog
																	.dismiss();
															finish();
														}
													});
									d.setCancelable(false);
									d.setOnKeyListener(new DialogInterface.OnKeyListener() {

										@Override
										public boolean onKey(
												DialogInterface dialog,
												int keyCode, KeyEvent event) {
											// 拦截搜索键
											return (keyCode == KeyEvent.KEYCODE_SEARCH);
										}
									});
									d.show();
								} else {
									toast(submitVO.getRespDesc());
								}
							}
						}
					}

					@Override
					public void error(Exception ex, Object id) {
						toast(getString(R.string.network_not_available));
						closeProgress();
					}
				}));
	}

	/**
	 * Runs the once-per-second tick on the thread that created this activity. It finishes with
	 * RESULT_CANCELED once 15 minutes have passed; otherwise it shows the remaining time.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				long dur = System.currentTimeMillis() - mCurTimeMilsec;
				if (dur >= COUNT_DOWN_MILSEC) {
					setResult(RESULT_CANCELED);
					finish();
				} else {
					tvCountDown.setText("Please place your order in "
							+ MathUtil.milsecondsToMinutes(COUNT_DOWN_MILSEC
									- dur));
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Tapping a different preset selects it. Tapping the selected preset again deselects it, sets
	 * the tip to 0 and empties the field.
	 */
	private void clickTipChoose(int i) {
		if (curTipChooseIndex != i) {
			initTipChoose(i);
			initTipValue(false, false);
		} else {
			initTipChoose(-1);
			initTipValue(false, true);
		}
	}

	/**
	 * Previews the dollar value of typed points. Example: 250 points at 10 per dollar shows
	 * ($25.00). Values above the service price show the service's display price, and empty or
	 * unparsable input shows ($0.00).
	 */
	private void initLoyaltySwitchValue(String s) {
		try {
			if (StringTools.isEmpty(s)) {
				tvSwitchedLoyalty.setText("($0.00)");
			} else {
				int curSwitchPoint = Integer.parseInt(s);
				double switchedValue = (double) curSwitchPoint
						/ (double) mPlaceOrderVO.getPointsOfPerDollar();
				if (switchedValue > mPlaceOrderVO.getServicePrice()) {
					tvSwitchedLoyalty.setText("("
							+ mPlaceOrderVO.getServiceDisplayPrice() + ")");
				} else {
					tvSwitchedLoyalty.setText("($"
							+ String.format("%.2f",
									MathUtil.round(switchedValue, 2)) + ")");

				}
			}
		} catch (Exception e) {
			tvSwitchedLoyalty.setText("($0.00)");
		}
	}

	/**
	 * Reloads the user by device id, updates Profile and SessionManager, then continues with
	 * afterLoadOrAdd. On failure it shows a toast and stops.
	 */
	private void loadUser(final ServiceSubmitVO submitVO,
			final String favoriteId) {
		String imei = AccessToken.getDeviceId(this);
		addOperation(userService.loadUser(imei, new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				if (!SsoCheckUtil.isLoginOtherPhone(result)) {
					UserVO user = UserVO.parse(result);
					if (user.isSuccess()) {
						Profile.getInstance(
								SchedulePlaceOrderActivity.this)
								.setUserId(user.getId());
						Profile.getInstance(
								SchedulePlaceOrderActivity.this).setEmail(
								user.getEmail());
						Profile.getInstance(
								SchedulePlaceOrderActivity.this).save();
						SessionManager.getInstance(
								SchedulePlaceOrderActivity.this).init(user);
						afterLoadOrAdd(submitVO, favoriteId);
					} else {
						toast(user.getRespDesc());
					}
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				App.toastNetworkError();
			}
		}));
	}

	/**
	 * Card orders with a payment of 0 or less are settled through paidOrderCIM with "free" and
	 * blank card fields, then saved to the calendar. Other card orders open the checkout screen.
	 * Store and deal orders go straight to the calendar save.
	 */
	private void afterLoadOrAdd(ServiceSubmitVO submitVO, String favoriteId) {
		if (curPaymentType == PAYMENT_TYPE_CARD) {
			if (submitVO.getPayment() <= 0) {
				showWaitingProgress();
				addOperation(mScheduleService.paidOrderCIM(
						submitVO.getOrderId(), "", "free", "", "", "", "", "",
						"", "", "", "", "", new AsyncCallback() {

							@Override
							public void success(Object result, Object id) {
								closeProgress();
								if (!SsoCheckUtil.isLoginOtherPhone(result)) {
									Response response = Response.parse(result);
									if (response.isSuccess()) {
										saveCalendar();
									} else {
										toast(response.getRespDesc());
									}
								}
							}

							@Override
							public void error(Exception ex, Object id) {
								closeProgress();
								App.toastNetworkError();
							}
						}));
			} else {
				ScheduleNavigator.gotoScheduleCheckOutActivity(submitVO,
						mPlaceOrderVO.getStoreId(), favoriteId,
						REQUEST_CODE_CHECKOUT);
			}
		} else {
			saveCalendar();
		}
	}

	/**
	 * Builds the launch intent from the current activity. The extra key must match the one read in
	 * onCreate.
	 */
	public static Intent createIntent(PlaceOrderVO placeOrderVO) {
		Intent intent = new Intent(App.getCurrentActivity(),
				SchedulePlaceOrderActivity.class);
		intent.putExtra("PlaceOrderVO", placeOrderVO);
		return intent;
	}

	/**
	 * Writes the appointment to the first calendar account on a background task, throwing when
	 * none exists so the error path runs. Success and failure both close the app's activities,
	 * open the appointments list and finish; only the toast text differs.
	 */
	private void saveCalendar() {
		logDebug("Saving calendar...");
		TaskFactory.excuteAsyTask(new SimpleAsyncAction() {

			@Override
			public void act(Object... _args) throws Exception {
				List<CalendarUserEntry> users = CalendarUtil
						.readCalendar(SchedulePlaceOrderActivity.this);
				if (users == null || users.isEmpty()) {
					throw new Exception();
				}
				CalendarUserEntry user = users.get(0);
				CalendarUtil.saveCalendar(user.getId(),
						mPlaceOrderVO.getMyServiceId(), mOrderId,
						mPlaceOrderVO.getServiceBeginUtcTimeMilsec(),
						mPlaceOrderVO.getServiceEndUtcTimeMilsec(),
						mPlaceOrderVO.getServiceName(),
						mPlaceOrderVO.getStoreAddress(),
						SchedulePlaceOrderActivity.this);
			}

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				logWarning("Save success.");
				QISApplication.getInstance().exit();
				ScheduleNavigator.gotoMyApptsActivity();
				finish();
				toast(getString(R.string.alertAddCalendarSuccess, etFirstName
						.getText().toString()));
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				logError("Save failed.", ex);
				QISApplication.getInstance().exit();
				ScheduleNavigator.gotoMyApptsActivity();
				finish();
				toast(getString(R.string.alertAddCalendarFailed, mPlaceOrderVO
						.getDisplayServiceTime(), etFirstName.getText()
						.toString()));
			}
		});
	}

}
