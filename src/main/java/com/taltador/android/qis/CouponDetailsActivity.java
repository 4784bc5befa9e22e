/*
 * Shows one coupon's details, lets a user save it for later or redeem it, and links to store
 * pages. The coupon loads on the first onResume, from one of two endpoints chosen by isMyCoupon.
 * Redeeming and saving need a login: without one, a pending flag is set and sign-in starts,
 * onActivityResult clears the flag if sign-in fails, and onResume runs the pending action once a
 * login exists. Redemption takes two server calls: a first call with "0" and, when STORE_TYPE is
 * 0, a second with "1" and the user's single store id, which opens the redemption screen. A static
 * instance lets closeCouponDetail finish the open screen from outside.
 */
package com.taltador.android.qis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.LoadImageCallBack;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.service.CouponService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.CouponVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UseCouponVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qiscoupon.CouponNavigator;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

public class CouponDetailsActivity extends AppActivity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Null until a detail load succeeds; the tab listener and the redeem and later listeners are
	 * attached only in initData, after this is set.
	 */
	private CouponVO mCoupon;
	/**
	 * Holds whichever instance ran onCreate last; any instance's onDestroy sets it back to null.
	 */
	private static Activity instance;
	public static final int REQUEST_CODE_SELECT_STORE = 4001;
	/**
	 * Request code for sign-in started from the later button; sign-in for redeem uses the literal
	 * 1001 instead.
	 */
	private static final int REQUEST_CODE_SIGNIN_FAV = 3001;
	private TextView tvCouponTitle;
	private TextView tvDiscount;
	private TextView tvOfferValid;
	private TextView tvContent;
	private ImageView ivLogo;
	private Button btnRedeem;
	private Button btnLaterUse;
	private RadioGroup rgDesc;
	private LinearLayout linGotoStore;
	private View viewCouponTabCursor1, viewCouponTabCursor2,viewCouponTabCursor3;
	private String couponId;
	/**
	 * Chooses both the load endpoint and the redeem endpoint (favorite id rather than coupon id),
	 * and hides the later button.
	 */
	private boolean isMyCoupon;
	private static final String EXTRA_COUPON_ID = "extra_coupon_id";
	private static final String EXTRA_IS_MY_COUPON = "extra_is_my_coupon";
	private static final String EXTRA_WHERE = "extra_where";
	/**
	 * "push" makes onResume clear the coupon notification count, and makes back open the desktop
	 * when the app was not started.
	 */
	private String where;
	/**
	 * Pending save that waits for sign-in; it is consumed in onResume or cleared by a failed
	 * sign-in result.
	 */
	private boolean signinForFav = false;
	/**
	 * Pending redeem that waits for sign-in; onResume clears it after one check whether or not a
	 * login exists.
	 */
	private boolean useCoupon = false;
	private CouponService couponService;
	/**
	 * Makes onResume load the coupon only once, not again after each return from sign-in or
	 * another screen.
	 */
	private boolean isInit = true;

	/**
	 * Builds the service proxy before onCreate; each call on it returns an operation that is
	 * registered through addOperation.
	 */
	public CouponDetailsActivity() {
		couponService = RESTfulClient.getInstance().getClientProxy(
				CouponService.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_details);
		instance = CouponDetailsActivity.this;
		couponId = getIntent().getStringExtra(EXTRA_COUPON_ID);
		// A missing extra reads as false, so an intent not built by createIntent opens the general
		// coupon path.
		isMyCoupon = getIntent().getBooleanExtra(EXTRA_IS_MY_COUPON, false);
		where = getIntent().getStringExtra(EXTRA_WHERE);

		initActionBar();
		// Only binds views here; the network load is started from onResume.
		initView();
	}

	private void initView() {
		tvCouponTitle = (TextView) this.findViewById(R.id.tvCouponTitle);
		tvDiscount = (TextView) this.findViewById(R.id.tvDiscount);
		tvOfferValid = (TextView) this.findViewById(R.id.tvOfferValid);
		tvContent = (TextView) this.findViewById(R.id.tvContent);
		ivLogo = (ImageView) this.findViewById(R.id.ivLogo);
		btnRedeem = (Button) this.findViewById(R.id.btnRedeem);
		btnLaterUse = (Button) this.findViewById(R.id.btnUseLater);
		rgDesc = (RadioGroup) this.findViewById(R.id.rgDesc);
		linGotoStore = (LinearLayout) this
				.findViewById(R.id.linCouponDetailToStore);
		linGotoStore.setOnClickListener(this);
		viewCouponTabCursor1 = this.findViewById(R.id.viewCouponTabCursor1);
		viewCouponTabCursor2 = this.findViewById(R.id.viewCouponTabCursor2);
		viewCouponTabCursor3 = this.findViewById(R.id.viewCouponTabCursor3);
		// The store link is shown only when STORE_TYPE is nonzero.
		if (ServerConfig.STORE_TYPE != 0) {
			linGotoStore.setVisibility(View.VISIBLE);
		} else {
			linGotoStore.setVisibility(View.GONE);
		}

	}

	/**
	 * isMyCoupon selects the detail endpoint; both paths end in initData on success.
	 */
	private void loadCoupon() {
		// 当此activity被mycoupon调用时与从desktop进入的接口不同
		if (isMyCoupon) {
			loadMyCoupon();
		} else {
			loadData();
		}
	}

	/**
	 * Shows progress, then requests couponDetail; on success it fills the screen or toasts the
	 * server's description, and on error it toasts a network error.
	 */
	private void loadData() {
		showWaitingProgress();
		this.addOperation(couponService.couponDetail(couponId,
				new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						// When the result is flagged as a login on another phone, nothing is shown
						// or toasted here.
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							CouponVO coupon = CouponVO.parseDetail(result);
							if (coupon.isSuccess()) {
								initData(coupon);
							} else {
								CouponDetailsActivity.this.toast(coupon.getRespDesc());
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

	// 通过会员提供接口获取数据
	private void loadMyCoupon() {
		showWaitingProgress();
		this.addOperation(couponService.myCouponDetail(couponId,
				new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							CouponVO coupon = CouponVO.parseDetail(result);
							if (coupon.isSuccess()) {
								initData(coupon);
							} else {
								CouponDetailsActivity.this.toast(coupon.getRespDesc());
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

	/**
	 * Stores the coupon and binds it to the views, then wires the listeners that depend on it.
	 */
	private void initData(CouponVO coupon) {
		this.mCoupon = coupon;
		rgDesc.setOnCheckedChangeListener(this);
		// Server button labels replace the layout text only when they are non-empty; otherwise the
		// layout's own labels remain.
		if (!StringUtil.isEmpty(coupon.getSaveBtnDesc())) {
			btnLaterUse.setText(coupon.getSaveBtnDesc());
		}
		if (!StringUtil.isEmpty(coupon.getRedeemBtnDesc())) {
			btnRedeem.setText(coupon.getRedeemBtnDesc());
		}

		tvCouponTitle.setText(mCoupon.getName());
		tvDiscount.setText(mCoupon.getDiscountInfo());
		tvOfferValid.setText(this.getString(R.string.tvOfferValidValue,
				mCoupon.getValidBeginDate(), mCoupon.getValidEndDate()));

		// The listener was attached at the start of this method, so a change of selection made
		// here runs onCheckedChanged and fills tvContent.
		rgDesc.check(R.id.rbDesc);

		// An empty logo URL shows the placeholder at once; otherwise the image loads
		// asynchronously and a null bitmap also falls back to the placeholder.
		String logo = mCoupon.getLogoUrl();
		if(StringTools.isEmpty(logo))
		{
			// Errors from setting the image are swallowed, so a failure leaves the previous image
			// in place.
			try{
				ivLogo
				.setImageResource(R.drawable.no_image);
			}catch (Exception e) {
			}
		}else{
			this.loadImage(mCoupon.getLogoUrl(), new LoadImageCallBack() {

				@Override
				public void action(Bitmap bitmap) {
					try{
						if(bitmap != null)
						{
							ivLogo.setImageBitmap(bitmap);
						}else
						{
							ivLogo
							.setImageResource(R.drawable.no_image);
						}
					}catch (Exception e) {
					}
					
				}
			});
		}
		
		// The redeem listener is attached in both cases; the later button is wired only for
		// coupons outside the member list.
		if (isMyCoupon) {
			btnLaterUse.setVisibility(View.GONE);
		} else {
			btnLaterUse.setVisibility(View.VISIBLE);
			btnLaterUse.setOnClickListener(this);
		}
		btnRedeem.setOnClickListener(this);
		
	}

	private void initActionBar() {
		// Routes the toolbar back button through backKeyCallBack, the same handling as the back
		// key.
		setBarBackOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}

	/**
	 * Maps the three tabs to description, fine print and disclaimer. The chosen tab's cursor gets
	 * the highlight color and the other two are cleared with resource 0; any other id changes
	 * nothing.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.rbDesc) {
			tvContent.setText(mCoupon.getDescription());
			viewCouponTabCursor1.setBackgroundResource(R.color.system_sign_in_bg_color_normal);
			viewCouponTabCursor2.setBackgroundResource(0);
			viewCouponTabCursor3.setBackgroundResource(0);
		} else if (checkedId == R.id.rbFinePrint) {
			tvContent.setText(mCoupon.getFinePrint());
			viewCouponTabCursor2.setBackgroundResource(R.color.system_sign_in_bg_color_normal);
			viewCouponTabCursor1.setBackgroundResource(0);
			viewCouponTabCursor3.setBackgroundResource(0);
		} else if (checkedId == R.id.rbDisclaimer) {
			tvContent.setText(mCoupon.getDisclaimer());
			viewCouponTabCursor3.setBackgroundResource(R.color.system_sign_in_bg_color_normal);
			viewCouponTabCursor2.setBackgroundResource(0);
			viewCouponTabCursor1.setBackgroundResource(0);
		}
	}


	/**
	 * Runs in order: clear the push count, do the one-time load, then any pending action. On
	 * return from sign-in, onActivityResult runs first, so a cancelled sign-in has already cleared
	 * its flag.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if ("push".equals(where)) {
			NotifyHelper.clearCouponCount(this);
		}
		if (isInit) {
			loadCoupon();
			isInit = false;
		}
		// 判断是否有登录
		if (signinForFav) {
			// The flag stays set if there is still no login, so it is tried again on a later
			// resume.
			if (SessionManager.getInstance(this).isLogin()) {
				addFav();
				signinForFav = false;
			}
		} else if (useCoupon) {
			if (SessionManager.getInstance(this).isLogin()) {
				// Asks for confirmation again instead of redeeming at once; useCoupon runs only on
				// the confirm button.
				App.buildSweetDialog()
						.setContentText(
								getString(R.string.coupon_redeem_confirm))
						.setCancelText(getString(R.string.btnNo))
						.showCancelButton(true)
						.setConfirmText(getString(R.string.btnYes))
						.setConfirmClickListener(
								new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(
											SweetAlertDialog sweetAlertDialog) {
										CouponDetailsActivity.this.useCoupon();
									}
								}).show();
			}
			useCoupon = false;
		}
	}

	/**
	 * Only the two sign-in codes are handled; any non-OK result drops the action waiting on that
	 * sign-in.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Matches the literal request code passed to goToSignInActivity for redeem.
		case 1001:
			if (RESULT_OK != resultCode) {
				useCoupon = false;
			}
			break;
		case REQUEST_CODE_SIGNIN_FAV:
			if (RESULT_OK != resultCode) {
				signinForFav = false;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Redeem and later each act at once when logged in, or set their pending flag and start
	 * sign-in.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btnRedeem) {

			if (SessionManager.getInstance(this).isLogin()) {
				 App.buildSweetDialog()
				 .setContentText(getString(R.string.coupon_redeem_confirm))
				 .setCancelText(getString(R.string.btnNo))
				 .showCancelButton(true)
				 .setConfirmText(getString(R.string.btnYes))
				 .setConfirmClickListener(
				 		new SweetAlertDialog.OnSweetClickListener() {
				 			@Override
				 			public void onClick(SweetAlertDialog
				 			sweetAlertDialog) {
				 CouponDetailsActivity.this.useCoupon();
				}
				}).show();
			} else {
				useCoupon = true;
				BaseNavigator.goToSignInActivity(1001);
			}
		} else if (v.getId() == R.id.btnUseLater) {
			if (SessionManager.getInstance(this).isLogin()) {
				addFav();
			} else {
				signinForFav = true;
				BaseNavigator.goToSignInActivity(REQUEST_CODE_SIGNIN_FAV);
			}
		} else if (v.getId() == R.id.linCouponDetailToStore) {
			// Choosing the store link cancels any pending redeem.
			useCoupon = false;
			if (ServerConfig.STORE_TYPE == 0) {
				try {
					// Loads the store detail class by name; if it cannot be found, the stack trace
					// is printed and nothing opens.
					Intent intent = new Intent(App.getCurrentActivity(), Class.forName("com.taltador.android.qis.qisStoreDetailAct"));
					intent.setAction("store");
	            	this.startActivity(intent);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			} else if (mCoupon != null) {
				CouponNavigator.goToCouponParticipatingStoresActivity(mCoupon
						.getCouponId());
			}
		}
	}

	/**
	 * Finishes first; when opened from a push and App.isStartApp() is false, it also opens the
	 * desktop activity.
	 */
	@Override
	protected void backKeyCallBack() {
		finish();
		if ("push".equals(where) && !App.isStartApp()) {
			BaseNavigator.gotoDesktopActivity();
		}
	}

	/**
	 * Clears the pending flag first, so a later onResume does not save the coupon twice. The
	 * server's description is toasted whether the save succeeded or not.
	 */
	private void addFav() {
		signinForFav = false;
		this.showProgress("Loading data");
		this.addOperation(couponService.addFav(mCoupon.getCouponId(),
				new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							UseCouponVO useVO = UseCouponVO.parseVO(result);
							CouponDetailsActivity.this.toast(useVO.getRespDesc());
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
	 * Clears the pending flag and starts the first redeem step with an empty store id.
	 */
	private void useCoupon() {
		useCoupon = false;
		if (isMyCoupon) {
			useMyCoupon("");
		} else {
			useNormalCoupon("");
		}
	}

	/**
	 * First step of redeeming a general coupon, sent with "0". On success, STORE_TYPE 0 moves on
	 * to the second step; any other value opens store selection with REQUEST_CODE_SELECT_STORE. On
	 * failure it toasts the server's description.
	 */
	private void useNormalCoupon(String storeId) {
		this.showProgress("Loading data");
		this.addOperation(couponService.useCoupon(mCoupon.getCouponId(), "0",
				storeId, new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							// Both objects are parsed from the same result; success is judged by
							// Response alone.
							Response response = Response.parse(result);
							UseCouponVO vo = UseCouponVO.parseVO(result);
							if (response.isSuccess()) {
								if (ServerConfig.STORE_TYPE == 0) {
									goRedeem(vo);
								} else {
									CouponNavigator.goToCouponStoresActivity(
											mCoupon, isMyCoupon,
											REQUEST_CODE_SELECT_STORE);
								}
							} else {
								CouponDetailsActivity.this.toast(response
										.getRespDesc());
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

	/**
	 * The same first step for a member coupon, sent through useFav with the favorite id instead of
	 * the coupon id.
	 */
	private void useMyCoupon(String storeId) {
		this.showProgress("Loading data");
		this.addOperation(couponService.useFav(mCoupon.getFavoriteId(), "0",
				storeId, new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							Response response = Response.parse(result);
							UseCouponVO vo = UseCouponVO.parseVO(result);
							if (response.isSuccess()) {
								if (ServerConfig.STORE_TYPE == 0) {
									goRedeem(vo);
								} else {
									CouponNavigator.goToCouponStoresActivity(
											mCoupon, isMyCoupon,
											REQUEST_CODE_SELECT_STORE);
								}
							} else {
								CouponDetailsActivity.this.toast(response
										.getRespDesc());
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

	/**
	 * Sends the second step with the logged-in user's single store id. For coupon id c and store
	 * s, the general path calls useCoupon(c, "0", "") and then useCoupon(c, "1", s).
	 */
	private void goRedeem(UseCouponVO vo) {
		if (isMyCoupon) {
			useRedeemMyCoupon(SessionManager
					.getInstance(CouponDetailsActivity.this).getUser()
					.getSingleStoreId());
		} else {
			useRedeemCoupon(SessionManager.getInstance(CouponDetailsActivity.this)
					.getUser().getSingleStoreId());
		}

	}

	/**
	 * Second step, sent with "1". On success it opens the redemption screen with the parsed result
	 * and the coupon, then finishes the detail screen.
	 */
	private void useRedeemCoupon(String storeId) {
		this.showProgress("Loading data");
		this.addOperation(couponService.useCoupon(mCoupon.getCouponId(), "1",
				storeId, new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							Response response = Response.parse(result);
							UseCouponVO vo = UseCouponVO.parseVO(result);
							if (response.isSuccess()) {
								CouponNavigator.goToCouponRedemption(vo,
										mCoupon);
								// Finishes whichever instance the static field holds before
								// finishing this one.
								closeCouponDetail();
								CouponDetailsActivity.this.finish();
							} else {
								CouponDetailsActivity.this.toast(response.getRespDesc());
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

	/**
	 * The same second step for a member coupon, keyed by favorite id through useFav.
	 */
	private void useRedeemMyCoupon(String storeId) {
		this.showProgress("Loading data");
		this.addOperation(couponService.useFav(mCoupon.getFavoriteId(), "1",
				storeId, new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							Response response = Response.parse(result);
							UseCouponVO vo = UseCouponVO.parseVO(result);
							if (response.isSuccess()) {
								CouponNavigator.goToCouponRedemption(vo,
										mCoupon);
								closeCouponDetail();
								CouponDetailsActivity.this.finish();
							} else {
								CouponDetailsActivity.this.toast(response.getRespDesc());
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

	/**
	 * Static so other screens can close the detail screen; it does nothing when no instance is
	 * recorded.
	 */
	public static void closeCouponDetail() {
		if (instance != null) {
			instance.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference so it no longer points to this destroyed activity.
		instance = null;
	}

	/**
	 * Uses the current activity as the intent's context.
	 */
	public static Intent createIntent(String couponId, String where) {
		Intent intent = createIntent(App.getCurrentActivity(), couponId, where);
		return intent;
	}

	/**
	 * The member flag comes only from where: "mycoupon" gives true, and any other value, null
	 * included, gives false.
	 */
	public static Intent createIntent(Context context, String couponId,
			String where) {
		Intent intent = new Intent(context, CouponDetailsActivity.class);
		intent.putExtra(EXTRA_COUPON_ID, couponId);
		intent.putExtra(EXTRA_WHERE, where);
		if ("mycoupon".equals(where)) {
			intent.putExtra(EXTRA_IS_MY_COUPON, true);
		} else {
			intent.putExtra(EXTRA_IS_MY_COUPON, false);
		}
		return intent;
	}
}
