/*
 * Shows the checkout screen for a deal: the deal line, the buyer's name and phone, an optional
 * tip, and the subtotal, tax, tip and total. It then submits the order. onCreate reads the extras
 * written by createIntent, and initView fills the views from that checkout data. Tip state is
 * shared by initTipChoose, which sets the percent, and initTipValue, which sets the amount and
 * refreshes the total. Pay Now runs checkValue, then dealSubmit, then loadUser when syncing is
 * ticked, then afterLoadOrAdd. That last step either marks a zero-payment order paid as free or
 * opens the checkout screen.
 */
package com.taltador.android.qis.ui.deals;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.AccessToken;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.util.MathUtil;
import com.taltador.android.qis.util.ScheduleNavigator;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.DealsCheckoutVO;
import com.taltador.android.qis.vo.DealsSubmitVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

public class DealsPayNowActivity extends AppActivity implements
		View.OnClickListener {
	/**
	 * Sent with the checkout screen; onActivityResult closes this screen when that request comes
	 * back RESULT_CANCELED, and other result codes leave it open.
	 */
	private static final int REQUEST_CODE_CHECKOUT = 1003;
	private ScheduleService mScheduleService = RESTfulClient.getInstance()
			.getClientProxy(ScheduleService.class);
	private UserService userService = RESTfulClient
			.getInstance().getClientProxy(UserService.class);

	private DealsCheckoutVO mDealsCheckoutVO;
	private int mQuantity;
	private String mPackageId;

	private TextView tvDealName;
	private TextView tvDealQty;
	private TextView tvDealPrice;
	private EditText etFirstName;
	private EditText etPhone;
	private View linchbUpload;
	private View linchbUploadMargin;
	private CheckBox chbUpLoad;
	private TextView txtSubTotal;
	private View relCartDiscount;
	private TextView txtPlaceorderDiscountTitle;
	private TextView txtPlaceorderDiscount;
	private View relCartTax;
	private TextView txtTax;
	private TextView txtTotal;
	private Button btnPayNow;

	private View linTip;
	private EditText etTip;
	private TextView tvTip1;
	private TextView tvTip2;
	private TextView tvTip3;
	/**
	 * Holds 0.15, 0.20 or 0.25 for presets 0 to 2, and 0 when no preset is chosen.
	 */
	private double curTipPercent = 0;
	/**
	 * The value -1 means no preset is highlighted; 0 to 2 match tvTip1 to tvTip3.
	 */
	private int curTipChooseIndex = -1;
	/**
	 * The tip in dollars, rounded to two decimals; it is added to the total and sent with the
	 * order.
	 */
	private double curTip;

	private int COLOR_TIP_CHOOSE;
	private int COLOR_TIP_NOT_CHOOSE;

	private View relCartTip;
	private TextView txtPlaceorderTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deals_pay_now);
		QISApplication.getInstance().addActivity(this);
		initActionBar();
		// These keys must match the ones written in createIntent; the quantity falls back to 1
		// when the extra is absent.
		mDealsCheckoutVO = (DealsCheckoutVO) getIntent().getSerializableExtra(
				"DealsCheckoutVO");
		mQuantity = getIntent().getIntExtra("Quantity", 1);
		mPackageId = getIntent().getStringExtra("PackageId");
		// Resolved once so that initTipChoose can repaint the three preset backgrounds on every
		// selection.
		COLOR_TIP_CHOOSE = getResources().getColor(R.color.color_tip_select_bg);
		COLOR_TIP_NOT_CHOOSE = getResources().getColor(
				R.color.system_round_bg_color);
		initView();
	}

	private void initActionBar() {

		setBarBackOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				backKeyCallBack();
			}
		});
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_CHECKOUT:
			if (resultCode == RESULT_CANCELED) {
				finish();
			}
			break;

		default:
			break;
		}
	}

	private void initView() {
		tvDealName = (TextView) findViewById(R.id.tvDealName);
		tvDealQty = (TextView) findViewById(R.id.tvDealQty);
		tvDealPrice = (TextView) findViewById(R.id.tvDealPrice);

		// initView dereferences mDealsCheckoutVO without a null check, so the intent must always
		// carry it.
		tvDealName.setText(mDealsCheckoutVO.getName());
		tvDealQty.setText("x" + mQuantity);
		tvDealPrice.setText(mDealsCheckoutVO.getDisplayPrice());

		etFirstName = (EditText) findViewById(R.id.etFirstName);
		etPhone = (EditText) findViewById(R.id.etPhone);
		// The watcher is attached before the stored phone is set, so the prefilled number also
		// passes through it.
		etPhone.addTextChangedListener(StringUtil
				.getFormatTelePhoneWatcher(etPhone));
		etFirstName.setText(mDealsCheckoutVO.getUserName());
		etPhone.setText(mDealsCheckoutVO.getUserPhone());
		linchbUpload = (LinearLayout) findViewById(R.id.linchbUpload);
		linchbUploadMargin = findViewById(R.id.linchbUploadMargin);
		chbUpLoad = (CheckBox) findViewById(R.id.chbUploadUser);
		// A value of 0 hides the sync row and shows a spacer instead; any other value shows the
		// row, and the whole row then toggles the checkbox in onClick.
		if (mDealsCheckoutVO.getIsShowSyncBtn() == 0) {
			linchbUpload.setVisibility(View.GONE);
			linchbUploadMargin.setVisibility(View.VISIBLE);
		} else {
			linchbUpload.setVisibility(View.VISIBLE);
			linchbUploadMargin.setVisibility(View.GONE);
			linchbUpload.setOnClickListener(this);
		}

		txtSubTotal = (TextView) findViewById(R.id.txtPlaceordersubTotal);
		txtSubTotal.setText(mDealsCheckoutVO.getDisplayPrice());

		relCartDiscount = findViewById(R.id.relCartDiscount);
		txtPlaceorderDiscountTitle = (TextView) findViewById(R.id.txtPlaceorderDiscountTitle);
		txtPlaceorderDiscount = (TextView) findViewById(R.id.txtPlaceorderDiscount);
		relCartDiscount.setVisibility(View.GONE);

		relCartTax = findViewById(R.id.relCartTax);
		txtTax = (TextView) findViewById(R.id.txtPlaceorderTax);

		txtTotal = (TextView) findViewById(R.id.tvTotalPrice);

		txtSubTotal.setText(mDealsCheckoutVO.getDisplayPrice());
		// The tax row appears only when the display tax text is non-empty.
		if (StringUtil.isEmpty(mDealsCheckoutVO.getDisplayTax())) {
			relCartTax.setVisibility(View.GONE);
		} else {
			relCartTax.setVisibility(View.VISIBLE);
			txtTax.setText(mDealsCheckoutVO.getDisplayTax());
		}
		btnPayNow = (Button) findViewById(R.id.btnPayNow);
		btnPayNow.setOnClickListener(this);

		linTip = findViewById(R.id.linTip);
		etTip = (EditText) findViewById(R.id.etTip);
		tvTip1 = (TextView) findViewById(R.id.tvTip1);
		tvTip2 = (TextView) findViewById(R.id.tvTip2);
		tvTip3 = (TextView) findViewById(R.id.tvTip3);

		relCartTip = findViewById(R.id.relCartTip);
		txtPlaceorderTip = (TextView) findViewById(R.id.txtPlaceorderTip);

		if (mDealsCheckoutVO.isOpenTip()) {
			linTip.setVisibility(View.VISIBLE);
			relCartTip.setVisibility(View.VISIBLE);

			// Preset 1 (20%) is selected by default. Its amount is written into etTip before the
			// watcher is attached, so this first write cannot clear the selection.
			initTipChoose(1);
			initTipValue(false, false);
			etTip.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// 判断小数点后只能输入两位
					String temp = s.toString();
					int posDot = temp.indexOf(".");
					// Keeps at most two decimals by deleting the third one. For "12.345", posDot
					// is 2 and three digits follow, so delete(5,6) leaves "12.34". Changing s here
					// re-enters this watcher, so a longer tail is trimmed one digit per pass. A
					// leading dot (posDot 0) is left alone.
					if (posDot > 0) {
						if (posDot != temp.length() - 1
								&& temp.length() - posDot - 1 > 2) {
							s.delete(posDot + 3, posDot + 4);
						}
					}
					etTip.setSelection(s.length());
					// initTipValue writes curTip in this same "%.2f" form, so its own writes match
					// and keep the preset. Any other text, such as a typed amount, clears the
					// preset and parses the field. Clearing the field writes "", which differs
					// from "0.00", so the parse runs, fails and leaves curTip at 0.
					if (!s.toString().equals(String.format(Locale.US, "%.2f", curTip))) {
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
			relCartTip.setVisibility(View.GONE);
		}

		initTotalText();
	}

	/**
	 * Toasts only the first missing field (name before phone). It strips dashes from the phone,
	 * then submits the package, quantity, name, phone, sync flag and current tip. On success it
	 * continues with loadUser when sync is ticked, or straight to afterLoadOrAdd otherwise.
	 */
	private void checkValue() {
		if (StringTools
				.isEmpty(String.valueOf(etFirstName.getText()))) {
			toast(getString(R.string.alertPlaceOrderPickupFirstN));
		} else if (StringTools.isEmpty(String.valueOf(etPhone.getText())))
			toast(getString(R.string.alertPlaceOrderPickupPhone));
		else {
			String phone = etPhone
					.getText().toString().replace("-", "");
			showWaitingProgress();
			addOperation(mScheduleService.dealSubmit(mPackageId, mQuantity,
					etFirstName
							.getText().toString(), phone, chbUpLoad.isChecked(),curTip,
					new AsyncCallback() {

						@Override
						public void success(Object result, Object id) {
							DealsSubmitVO submitVO = DealsSubmitVO
									.parseAll(result);
							closeProgress();
							// When this check returns true, the callback does nothing further
							// after closing the progress.
							if (!SsoCheckUtil.isLoginOtherPhone(result)) {
								if (submitVO.isSuccess()) {
									if (chbUpLoad.isChecked()) {
										loadUser(submitVO);
									} else {
										afterLoadOrAdd(submitVO);
									}
								} else
									toast(submitVO.getRespDesc());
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
	 * Highlights only the matching preset and maps the index to a percent. An index outside -1 to
	 * 2 highlights nothing and keeps the previous percent.
	 */
	private void initTipChoose(int index) {
		curTipChooseIndex = index;
		tvTip1.setBackgroundColor(curTipChooseIndex == 0 ? COLOR_TIP_CHOOSE
				: COLOR_TIP_NOT_CHOOSE);
		tvTip2.setBackgroundColor(curTipChooseIndex == 1 ? COLOR_TIP_CHOOSE
				: COLOR_TIP_NOT_CHOOSE);
		tvTip3.setBackgroundColor(curTipChooseIndex == 2 ? COLOR_TIP_CHOOSE
				: COLOR_TIP_NOT_CHOOSE);

		if (curTipChooseIndex == 0)
			curTipPercent = 0.15;
		else if (curTipChooseIndex == 1)
			curTipPercent = 0.20;
		else if (curTipChooseIndex == 2)
			curTipPercent = 0.25;
		else if (curTipChooseIndex == -1)
			curTipPercent = 0;

	}

	/**
	 * With input true, the tip is the typed amount rounded to two decimals, and empty or
	 * unparsable text gives 0. In that case etTip is not rewritten, so the watcher does not loop.
	 * Otherwise the tip is price times percent; for example, 40.00 at 0.15 gives 6.00. That value,
	 * or an empty string, is then written to etTip, which re-enters the watcher before the tip row
	 * below is set.
	 */
	private void initTipValue(boolean input, boolean clearEtTip) {
		if (input) {
			try {
				curTip = MathUtil.round(Double.parseDouble(etTip.getText()
						.toString()), 2);
			} catch (Exception e) {
				curTip = 0;
			}
		} else {
			if (mDealsCheckoutVO != null) {
				curTip = MathUtil
						.round(mDealsCheckoutVO.getPrice() * curTipPercent, 2);
			}
			if (clearEtTip)
				etTip.setText("");
			else
				etTip.setText(String.format(Locale.US, "%.2f", curTip));
		}
		txtPlaceorderTip.setText("$" + String.format("%.2f", curTip));

		initTotalText();
	}

	private void initTotalText() {
		// Total is price plus tax plus tip; for example, 40.00 + 3.20 + 8.00 shows "$51.20".
		double total = mDealsCheckoutVO.getPrice() + mDealsCheckoutVO.getTax()
				+ curTip;
		txtTotal.setText("$" + String.format("%.2f", total));
	}

	/**
	 * Fetches the account for this device id, stores its id and email in Profile, saves it and
	 * initialises the session, and only then continues to payment. A failed response toasts its
	 * description and stops the flow there.
	 */
	private void loadUser(final DealsSubmitVO submitVO) {
		String imei = AccessToken.getDeviceId(DealsPayNowActivity.this);
		addOperation(userService
				.loadUser(imei, new AsyncCallback()
				{

					@Override
					public void success(Object result, Object id) {
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							UserVO user = UserVO.parse(result);
							if (user.isSuccess()) {
								Profile.getInstance(DealsPayNowActivity.this)
										.setUserId(user.getId());
								Profile.getInstance(DealsPayNowActivity.this)
										.setEmail(user.getEmail());
								Profile.getInstance(DealsPayNowActivity.this)
										.save();
								SessionManager.getInstance(
										DealsPayNowActivity.this).init(user);
								afterLoadOrAdd(submitVO);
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
	 * A payment of zero or less is settled immediately through paidOrderCIM with the "free" flag
	 * and empty card fields. On success the screen exits and opens My Deals. Any positive payment
	 * goes to the checkout screen with REQUEST_CODE_CHECKOUT.
	 */
	private void afterLoadOrAdd(final DealsSubmitVO submitVO) {
		if (submitVO.getPayment() <= 0) {
			showWaitingProgress();
			addOperation(mScheduleService
					.paidOrderCIM(submitVO.getOrderId(),"","free","","","","","","","","","","",
							new AsyncCallback() {

								@Override
								public void success(Object result, Object id) {
									closeProgress();
									if (!SsoCheckUtil.isLoginOtherPhone(result)) {
										Response response = Response
												.parse(result);
										if (response.isSuccess()) {
											// This activity registered itself with addActivity in
											// onCreate, before exit is called here.
											QISApplication.getInstance()
													.exit();
											finish();
											ScheduleNavigator.gotoMyDealsActivity();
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
					mDealsCheckoutVO.getStoreId(), "", REQUEST_CODE_CHECKOUT);

		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnPayNow) {
			checkValue();
		} else if (id == R.id.tvTip1) {
			clickTipChoose(0);
		} else if (id == R.id.tvTip2) {
			clickTipChoose(1);
		} else if (id == R.id.tvTip3) {
			clickTipChoose(2);
		} else if (id == R.id.linchbUpload) {
			chbUpLoad.setChecked(!chbUpLoad.isChecked());
		}

	}

	private void clickTipChoose(int i) {
		// Tapping the preset that is already selected turns it off and clears the field, which
		// sets the tip to 0. Tapping another preset selects it and fills in its amount.
		if (curTipChooseIndex != i) {
			initTipChoose(i);
			initTipValue(false, false);
		} else {
			initTipChoose(-1);
			initTipValue(false, true);
		}
	}

	/**
	 * Keys written here are the ones onCreate reads back.
	 */
	public static Intent createIntent(DealsCheckoutVO dealsCheckoutVO,
			String packageId, int quantity) {
		Intent intent = new Intent(App.getCurrentActivity(),
				DealsPayNowActivity.class);
		intent.putExtra("DealsCheckoutVO", dealsCheckoutVO);
		intent.putExtra("PackageId", packageId);
		intent.putExtra("Quantity", quantity);
		return intent;
	}

}
