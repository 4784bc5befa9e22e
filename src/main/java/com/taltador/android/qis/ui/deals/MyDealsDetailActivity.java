/*
 * Shows one purchased deal order, fetched by its order id, and lets the user open the deal's
 * package page or buy the same package again. onCreate reads the "orderId" extra and binds the
 * views. onStart calls loadDetail each time the screen becomes visible; loadDetail requests the
 * detail, keeps it in mDealsVO and fills the views through updateView. The two click handlers do
 * nothing until a load has succeeded and mDealsVO is set. Discount, tax and tip rows are hidden
 * when their display value is empty or reads as zero.
 */
package com.taltador.android.qis.ui.deals;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.util.ScheduleNavigator;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.DealsCheckoutVO;
import com.taltador.android.qis.vo.DealsVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

public class MyDealsDetailActivity extends AppActivity {

	/**
	 * Taken from the launching intent and sent unchanged with every detail request; it is null if
	 * the extra was not set.
	 */
	private String orderId = null;
	/**
	 * Last detail that loaded successfully; null until then, which is what onDealDetail and
	 * onOrderAgain test before acting.
	 */
	private DealsVO mDealsVO;

	private TextView mDealsId, mDealsOrderTime,mDealsName, mDealsQty, mDealsPrice;

	private LinearLayout mDealsService;

	private TextView mDealsCreditCard;
	private View linDealsInclude;

	private TextView txtSubTotal,txtPlaceorderDiscount,txtPlaceorderDiscountTitle,txtTax,txtPlaceorderTip,txtTotal;

	private View relCartDiscount,relCartTax,relCartTip;

	/**
	 * Service proxy created from the shared REST client when the activity is instantiated; both
	 * requests on this screen go through it.
	 */
	private ScheduleService scheduleService = RESTfulClient.getInstance().getClientProxy(ScheduleService.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_deals_detail);
		orderId = getIntent().getStringExtra("orderId");

		initActionBar();
		initView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loading here rather than in onCreate refetches the detail whenever the screen comes back
		// to the foreground, for example after returning from the pay-now screen opened by
		// onOrderAgain.
		loadDetail();
	}

	private void initView() {
		mDealsService = (LinearLayout) findViewById(R.id.lyDealsService);
		mDealsId = (TextView) findViewById(R.id.tvDealsId);
		mDealsOrderTime = (TextView) findViewById(R.id.tvDealsOrderTime);
		mDealsName = (TextView) findViewById(R.id.tvDealsName);
		mDealsQty = (TextView) findViewById(R.id.tvDealsQty);
		mDealsPrice = (TextView) findViewById(R.id.tvDealsPrice);
		mDealsCreditCard = (TextView) findViewById(R.id.tvDealsCreditCard);

		txtSubTotal=(TextView)findViewById(R.id.txtPlaceordersubTotal);
		relCartDiscount=findViewById(R.id.relCartDiscount);
		txtPlaceorderDiscountTitle=(TextView)findViewById(R.id.txtPlaceorderDiscountTitle);
		txtPlaceorderDiscount=(TextView)findViewById(R.id.txtPlaceorderDiscount);
		relCartTax=findViewById(R.id.relCartTax);
		txtTax=(TextView)findViewById(R.id.txtPlaceorderTax);
		relCartTip=findViewById(R.id.relCartTip);
		txtPlaceorderTip=(TextView)findViewById(R.id.txtPlaceorderTip);
		txtTotal=(TextView)findViewById(R.id.tvDealsTotal);

		linDealsInclude=findViewById(R.id.linDealsInclude);
	}

	private void initActionBar() {
		this.setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}

	/**
	 * Writes every field of one parsed detail into the views. Optional price rows go through
	 * showPriceView, and the included-services block is rebuilt from scratch.
	 */
	private void updateView(DealsVO dealsVO) {

		mDealsId.setText(getString(R.string.txtApptId, dealsVO.getOrderNum()));
		mDealsOrderTime.setText(getString(R.string.txtApptsOrderTime, dealsVO.getDisplayTime()));
		mDealsName.setText(dealsVO.getPackageName());
		mDealsQty.setText("x " + String.valueOf(dealsVO.getQuantity()));
		mDealsPrice.setText(dealsVO.getDisplayPackagePrice());

		mDealsCreditCard.setText(dealsVO.getCardNum());

		txtSubTotal.setText(dealsVO.getDisplaySubTotal());
		// The discount is wrapped in parentheses before the zero check, so a "$0.00" discount
		// becomes "($0.00)", which isZeroPrice matches and hides.
		showPriceView("("+dealsVO.getDisplayDiscount()+")",relCartDiscount,txtPlaceorderDiscount);
		showPriceView(dealsVO.getDisplayTax(),relCartTax,txtTax);
		showPriceView(dealsVO.getDisplayTip(),relCartTip,txtPlaceorderTip);
		txtTotal.setText(dealsVO.getDisplayPayment());

		// The services block is shown only for a non-null, non-empty list; otherwise the whole
		// block is hidden.
		if((dealsVO.getServicesList()!=null)&&(dealsVO.getServicesList().size()>0)){
			linDealsInclude.setVisibility(View.VISIBLE);
			int position=0;
			// Clears the rows of an earlier load; because loadDetail runs on every onStart, the
			// rows would otherwise be appended again each time.
			mDealsService.removeAllViews();
			for(DealsVO.DealsServiceVO service:dealsVO.getServicesList()){
				View serviceView =  LayoutInflater.from(this).inflate(R.layout.adapter_my_deals_service_list, null);
				TextView tvDealsServiceName = (TextView) serviceView.findViewById(R.id.tvDealsServiceName);
				TextView tvDealsServiceQty = (TextView) serviceView.findViewById(R.id.tvDealsServiceQty);
				TextView tvDealsServiceUsed = (TextView) serviceView.findViewById(R.id.tvDealsServiceUsed);
				View vDiv = serviceView.findViewById(R.id.vDiv);
				tvDealsServiceName.setText(service.getName());
				tvDealsServiceQty.setText("x " +String.valueOf(service.getQuantity()));
				tvDealsServiceUsed.setText(String.valueOf(service.getUsed()));

				// Hides the divider under the last row only: with 3 services, positions 0 and 1
				// keep their divider and position 2 hides it.
				vDiv.setVisibility((position==dealsVO.getServicesList().size()-1)?View.GONE:View.VISIBLE);
				position=position+1;
				mDealsService.addView(serviceView);
			}
		}else{
			linDealsInclude.setVisibility(View.GONE);
		}


	}

	/**
	 * Hides the container for a zero or empty price; otherwise shows it and sets the text.
	 */
	private void showPriceView(String displayPrice,View lin,TextView tv){
		if(isZeroPrice(displayPrice)){
			lin.setVisibility(View.GONE);
		}else{
			lin.setVisibility(View.VISIBLE);
			tv.setText(displayPrice);
		}
	}

	private boolean isZeroPrice(String displayPrice){
		// Only exact strings count as zero besides empty ones: "$0.00" and "($0.00)". Any other
		// format, such as "$0", is shown.
		return StringUtil.isEmpty(displayPrice)||"$0.00".equals(displayPrice)||"($0.00)".equals(displayPrice);
	}


	protected void loadDetail() {
		showWaitingProgress();
		addOperation(scheduleService.dealsDetail(orderId, new AsyncCallback() {
			@Override
			public void success(Object data, Object id) {
				closeProgress();

				Response response=Response.parse(data);

				// On a failed response the views keep their previous content and mDealsVO is left
				// unchanged.
				if(response.isSuccess()) {
					// The detail is parsed from the raw data, not from the Response object built
					// above.
					mDealsVO = DealsVO.parseDetail(data);
					updateView(mDealsVO);
				}else{
					toast(response.getRespDesc());
				}
			}

			@Override
			public void error(Exception e, Object id) {
				closeProgress();
				App.toastNetworkError();
			}
		}));
	}

	/**
	 * Opens the package page of the loaded deal.
	 */
	public void onDealDetail(View v) {
		if (mDealsVO != null) {
			ScheduleNavigator.gotoDealsDetailsActivity(mDealsVO.getPackageId());
		}
	}

	/**
	 * Checks out the same package and quantity again. On success it passes the checkout result,
	 * package id and quantity to the pay-now screen.
	 */
	public void onOrderAgain(View v) {
		if (mDealsVO != null) {
			showWaitingProgress();
			addOperation(scheduleService.dealCheckout(mDealsVO.getPackageId(), mDealsVO.getQuantity(), new AsyncCallback() {
				@Override
				public void success(Object data, Object id) {
					closeProgress();
					// When this check is true the response is dropped here, with no toast and no
					// navigation.
					if (!SsoCheckUtil.isLoginOtherPhone(data)) {
						DealsCheckoutVO mCheckoutVO = DealsCheckoutVO.parseAll(data);
						if (mCheckoutVO.isSuccess()) {
							ScheduleNavigator.gotoDealsPayNowActivity(mCheckoutVO, mDealsVO.getPackageId(), mDealsVO.getQuantity());
						} else {
							toast(mCheckoutVO.getRespDesc());
						}
					}
				}

				@Override
				public void error(Exception e, Object id) {
					closeProgress();
					App.toastNetworkError();
				}
			}));
		}
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	//获取跳转
	public static Intent createIntent(String orderId) {
		// The intent's context is whichever activity App.getCurrentActivity returns at call time.
		Intent i = new Intent(App.getCurrentActivity(), MyDealsDetailActivity.class);
		i.putExtra("orderId", orderId);
		return i;
	}
}
