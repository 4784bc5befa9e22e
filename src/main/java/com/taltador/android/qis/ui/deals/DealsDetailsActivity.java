/*
 * Shows one deal package fetched by id from the schedule service: name, prices, included services,
 * participating stores and a tabbed description, then lets the user choose a quantity and check
 * out. onCreate reads the package id from the launching intent, binds the views, and starts the
 * detail request. Its success callback stores the parsed result in mDealsDetailsVO, which
 * updateView, the tab listener and the stores link all read afterwards. Checkout needs a login: a
 * logged-out user is sent to sign-in with REQUEST_LOGIN, and onActivityResult resumes checkout
 * when that returns RESULT_OK.
 */
package com.taltador.android.qis.ui.deals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.util.ScheduleNavigator;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.DealsCheckoutVO;
import com.taltador.android.qis.vo.DealsDetailsVO;
import com.taltador.android.qis.vo.DealsDetailsVO.DealsDetailsServiceVO;
import com.taltador.android.qis.vo.DealsDetailsVO.DealsDetailsStoreVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

public class DealsDetailsActivity extends AppActivity implements OnClickListener {

	/**
	 * Request code for the sign-in screen started from checkout; onActivityResult matches it to
	 * resume checkout.
	 */
	private final int REQUEST_LOGIN = 1003;

	private ScheduleService mScheduleService;

	private String mPackageId;

	private TextView tvDealsName;
	private TextView tvPrice;
	private TextView tvOriginalPrice;

	private LinearLayout linPackageInclude;

	private TextView tvItemParticipatingStores;
	private TextView tvTitleParticipatingStores;
	private LinearLayout linParticipatingStores;

	private RadioGroup rgDesc;

	private View viewDealTabCursor1;
	private View viewDealTabCursor2;
	private View viewDealTabCursor3;

	private TextView tvContent;

	private TextView tvQuantityNum;
	/**
	 * Quantity sent with checkout. It starts at 1, onClick never lowers it below 1, and it has no
	 * upper bound.
	 */
	private int mQuantity = 1;

	private DealsDetailsVO mDealsDetailsVO;

	public DealsDetailsActivity() {
		// The proxy is created in the constructor, before onCreate, so it is ready when loadData
		// and checkOut first run.
		mScheduleService = RESTfulClient.getInstance().getClientProxy(ScheduleService.class);
	}

	/**
	 * Requests details for mPackageId. On success it parses the result and fills the screen, or
	 * toasts the server's response text when the parsed result is not a success; on error it shows
	 * the generic network toast.
	 */
	private void loadData() {
		showWaitingProgress();
		addOperation(mScheduleService.getDealsDetails(mPackageId, new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				// Returns when SsoCheckUtil flags the result, leaving the views empty and
				// mDealsDetailsVO unchanged.
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}

				mDealsDetailsVO = DealsDetailsVO.parseDetail(result);
				if (mDealsDetailsVO.isSuccess()) {
					updateView();
				} else {
					toast(mDealsDetailsVO.getRespDesc());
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
	 * Both row containers are emptied before rows are added, so calling this again does not
	 * duplicate rows.
	 */
	private void updateView() {
		tvDealsName.setText(mDealsDetailsVO.getName());
		tvPrice.setText(mDealsDetailsVO.getDisplayPrice());
		tvOriginalPrice.setText("Value: " + mDealsDetailsVO.getDisplayOriginalPrice());

		linPackageInclude.removeAllViews();
		// Counts rows so the last service row hides its divider; with 3 services, rows 0 and 1
		// show a divider and row 2 does not.
		int x = 0;
		for (DealsDetailsServiceVO service : mDealsDetailsVO.getDealServiceList()) {
			View view = LayoutInflater.from(this).inflate(R.layout.adapter_my_deals_service_list, null);
			TextView tvName = (TextView) view.findViewById(R.id.tvDealsServiceName);
			TextView tvQty = (TextView) view.findViewById(R.id.tvDealsServiceQty);
			TextView tvUsed = (TextView) view.findViewById(R.id.tvDealsServiceUsed);
			View vDiv = view.findViewById(R.id.vDiv);
			vDiv.setVisibility(x == mDealsDetailsVO.getDealServiceList().size() - 1 ? View.GONE : View.VISIBLE);
			x++;

			tvName.setText(service.getName());
			tvQty.setText("x" + service.getQuantity());
			tvUsed.setText(String.valueOf(service.getDisplayTotalPrice()));

			linPackageInclude.addView(view);
		}

		final List<DealsDetailsStoreVO> storeList = mDealsDetailsVO.getDealStoreList();
		// The whole stores section is hidden when STORE_TYPE is 0 or the list is null or empty.
		if (ServerConfig.STORE_TYPE == 0 || storeList == null || storeList.size() <= 0) {
			tvItemParticipatingStores.setVisibility(View.GONE);
			tvTitleParticipatingStores.setVisibility(View.GONE);
			linParticipatingStores.setVisibility(View.GONE);
		} else {
			// With more than two stores only a clickable link is shown, and onClick passes the
			// whole VO to the participating stores screen. With one or two stores they are listed
			// inline; for 2 stores the second row hides its divider.
			if (storeList.size() > 2) {
				tvItemParticipatingStores.setVisibility(View.VISIBLE);
				tvTitleParticipatingStores.setVisibility(View.GONE);
				linParticipatingStores.setVisibility(View.GONE);

				tvItemParticipatingStores.setOnClickListener(this);

			} else {
				tvItemParticipatingStores.setVisibility(View.GONE);
				tvTitleParticipatingStores.setVisibility(View.VISIBLE);
				linParticipatingStores.setVisibility(View.VISIBLE);

				linParticipatingStores.removeAllViews();
				//add store list
				for (int i = 0; i < storeList.size(); i++) {
					final DealsDetailsStoreVO store = storeList.get(i);
					View view = LayoutInflater.from(this).inflate(R.layout.adapter_store_item, null);
					TextView tvStoreName = (TextView) view.findViewById(R.id.tvStoreName);
					TextView tvDetailAddress = (TextView) view.findViewById(R.id.tvDetailAddress);
					TextView tvDistance = (TextView) view.findViewById(R.id.tvDistance);
					View vDiv = view.findViewById(R.id.vDiv);
					vDiv.setVisibility(i == storeList.size() - 1 ? View.GONE : View.VISIBLE);
					tvStoreName.setText(store.getName());
					tvDetailAddress.setText(store.getDetailAddress());
					tvDistance.setText(store.getDistance());
					// Each inline row opens the store detail screen by path, passing that store's
					// id as an extra.
					view.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							BaseNavigator.gotoActivityByPath(
									"com.taltador.android.qis.qisStoreDetailAct",
									"extra_store_id",
									store.getStoreId());
						}
					});
					linParticipatingStores.addView(view);
				}

			}

		}

		// Selects the description tab. When this changes the checked button, the listener set in
		// initView fills tvContent from the VO loaded just before.
		rgDesc.check(R.id.rbDesc);
		// Hides the checkout bar only when getIsDelete returns 1; any other value shows it.
		findViewById(R.id.linCheckout).setVisibility(mDealsDetailsVO.getIsDelete() == 1 ? View.GONE : View.VISIBLE);
	}

	private void initView() {
		tvDealsName = (TextView) findViewById(R.id.tvDealsName);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		tvOriginalPrice = (TextView) findViewById(R.id.tvOriginalPrice);

		linPackageInclude = (LinearLayout) findViewById(R.id.linPackageInclude);

		tvItemParticipatingStores = (TextView) findViewById(R.id.tvItemParticipatingStores);
		tvTitleParticipatingStores = (TextView) findViewById(R.id.tvTitleParticipatingStores);
		linParticipatingStores = (LinearLayout) findViewById(R.id.linParticipatingStores);

		rgDesc = (RadioGroup) findViewById(R.id.rgDesc);
		viewDealTabCursor1 = findViewById(R.id.viewDealTabCursor1);
		viewDealTabCursor2 = findViewById(R.id.viewDealTabCursor2);
		viewDealTabCursor3 = findViewById(R.id.viewDealTabCursor3);

		tvContent = (TextView) findViewById(R.id.tvContent);

		// Each tab puts its own text in tvContent and highlights its cursor, clearing the other
		// two with resource 0. The null checks cover a tab picked before details arrive; the
		// content then stays as it was, but the cursor still moves.
		rgDesc.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rbDesc) {
					if (mDealsDetailsVO != null) {
						tvContent.setText(mDealsDetailsVO.getDescription());
					}
					viewDealTabCursor1.setBackgroundResource(R.color.system_sign_in_bg_color_normal);
					viewDealTabCursor2.setBackgroundResource(0);
					viewDealTabCursor3.setBackgroundResource(0);
				} else if (checkedId == R.id.rbFinePrint) {
					if (mDealsDetailsVO != null) {
						tvContent.setText(mDealsDetailsVO.getFinePrint());
					}
					viewDealTabCursor2.setBackgroundResource(R.color.system_sign_in_bg_color_normal);
					viewDealTabCursor1.setBackgroundResource(0);
					viewDealTabCursor3.setBackgroundResource(0);
				} else if (checkedId == R.id.rbDisclaimer) {
					if (mDealsDetailsVO != null) {
						tvContent.setText(mDealsDetailsVO.getDisclaimer());
					}
					viewDealTabCursor3.setBackgroundResource(R.color.system_sign_in_bg_color_normal);
					viewDealTabCursor2.setBackgroundResource(0);
					viewDealTabCursor1.setBackgroundResource(0);
				}
			}
		});

		findViewById(R.id.btnQuantitySubtract).setOnClickListener(this);
		findViewById(R.id.btnQuantityAdd).setOnClickListener(this);
		findViewById(R.id.btnCheckout).setOnClickListener(this);

		tvQuantityNum = (TextView) findViewById(R.id.tvQuantityNum);
		// Shows the starting quantity of 1 before any button is pressed.
		tvQuantityNum.setText(mQuantity + "");
	}

	private void initActionBar() {
		setBarBackOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deals_details);

		// Same key that createIntent writes; the value is null if the extra is absent.
		mPackageId = getIntent().getStringExtra("PackageId");

		// Views are bound before loadData because its callback writes into them.
		initActionBar();
		initView();
		loadData();

	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	/**
	 * Builds the launch intent from the app's current activity, carrying the package id under the
	 * key that onCreate reads.
	 */
	public static Intent createIntent(String packageId) {
		Intent intent = new Intent(App.getCurrentActivity(), DealsDetailsActivity.class);
		intent.putExtra("PackageId", packageId);
		return intent;
	}

	/**
	 * Sends the package id and the current quantity. On success the parsed checkout VO goes to the
	 * pay-now screen together with the same id and quantity; otherwise the server's response text
	 * is toasted.
	 */
	private void checkOut() {
		showWaitingProgress();
		addOperation(mScheduleService.dealCheckout(mPackageId, mQuantity, new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}

				final DealsCheckoutVO vo = DealsCheckoutVO.parseAll(result);
				if (vo.isSuccess()) {
					ScheduleNavigator.gotoDealsPayNowActivity(vo, mPackageId, mQuantity);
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
		// Only a sign-in started from checkout that returns RESULT_OK resumes checkout; a
		// cancelled sign-in leaves the user on this screen.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
			checkOut();
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.tvItemParticipatingStores) {
			ScheduleNavigator.gotoParticipatingStoresForSpecifiedDealActivity(mDealsDetailsVO);
		} else if (id == R.id.btnQuantitySubtract) {
			// Pressing subtract at quantity 1 does nothing, so the quantity stays at least 1.
			if (mQuantity > 1) {
				mQuantity--;
				tvQuantityNum.setText(mQuantity + "");
			}
		} else if (id == R.id.btnQuantityAdd) {
			mQuantity++;
			tvQuantityNum.setText(mQuantity + "");
		} else if (id == R.id.btnCheckout) {
			// A logged-out user goes to sign-in instead of checking out; checkout resumes from
			// onActivityResult.
			if (!SessionManager.getInstance(this).isLogin()) {
				BaseNavigator.goToSignInActivity(REQUEST_LOGIN);
				return;
			}

			checkOut();
		}
	}
}
