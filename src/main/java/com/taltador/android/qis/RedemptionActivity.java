/*
 * Fills the screen from two serialized extras, the redemption result and the coupon, showing each
 * only when it is present. A positive count-down in seconds starts a timer that redraws the clock
 * every tenth of a second and closes the screen at zero. The back key and the bar button both go
 * through backKeyCallBack, which closes only after the user confirms. onDestroy stops the timer.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.vo.CouponVO;
import com.taltador.android.qis.vo.UseCouponVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;

import java.util.Locale;

/**
 * The last step of redeeming a coupon: the coupon, its redemption code, where and when it was
 * redeemed, and a count-down of the time the code stays on screen for the store's staff. When the
 * time is over the screen closes; leaving earlier asks first, as the code can't be shown again.
 */
public class RedemptionActivity extends AppActivity {

	private static final String EXTRA_REDEEM = "extra_redeem";
	private static final String EXTRA_COUPON = "extra_coupon";
	/**
	 * Ten ticks a second, so the tenths digit changes on each tick.
	 */
	private static final long TICK_MILLIS = 100;

	private TextView tvMinute;
	private TextView tvSeconds;
	private TextView tvMillSecs;
	private CountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_redemption);
		setBarTitle(getString(R.string.titleCouponRedemption));
		setBarBackOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				backKeyCallBack();
			}
		});

		UseCouponVO redeem = (UseCouponVO) getIntent().getSerializableExtra(EXTRA_REDEEM);
		CouponVO coupon = (CouponVO) getIntent().getSerializableExtra(EXTRA_COUPON);
		if (coupon != null) {
			((TextView) findViewById(R.id.tvCouponName)).setText(coupon.getName());
			((TextView) findViewById(R.id.tvExpires)).setText(getString(R.string.tvOfferValidValue,
					coupon.getValidBeginDate(), coupon.getValidEndDate()));
		}
		tvMinute = (TextView) findViewById(R.id.tvMinute);
		tvSeconds = (TextView) findViewById(R.id.tvSeconds);
		tvMillSecs = (TextView) findViewById(R.id.tvMillSecs);
		// The clock reads 00 00 0 when there is no redemption or no positive count-down.
		showTime(0);
		if (redeem != null) {
			((TextView) findViewById(R.id.tvRedemptionCode)).setText(redeem.getRedemptionCode());
			((TextView) findViewById(R.id.tvRedeemedAt)).setText(redeem.getRedeemedAt());
			((TextView) findViewById(R.id.tvRedeemedOn)).setText(redeem.getRedeemedOn());
			if (redeem.getCountDown() > 0) {
				// Seconds to milliseconds: for example, 300 becomes 300000 and the clock starts at
				// 05 00 0.
				startCountDown(redeem.getCountDown() * 1000L);
			}
		}
	}

	private void startCountDown(long millis) {
		showTime(millis);
		timer = new CountDownTimer(millis, TICK_MILLIS) {
			@Override
			public void onTick(long millisUntilFinished) {
				showTime(millisUntilFinished);
			}

			@Override
			public void onFinish() {
				showTime(0);
				// When the time is over, the screen closes without the confirm dialog.
				finish();
			}
		};
		timer.start();
	}

	/**
	 * Minutes, seconds and tenths of a second left, e.g. 04 59 9.
	 */
	private void showTime(long millis) {
		// For example, 61234 ms gives 61 seconds, shown as 01 and 01, and 234 / 100 gives the
		// tenths digit 2.
		long seconds = millis / 1000;
		tvMinute.setText(String.format(Locale.US, "%02d", seconds / 60));
		tvSeconds.setText(String.format(Locale.US, "%02d", seconds % 60));
		tvMillSecs.setText(String.valueOf((millis % 1000) / 100));
	}

	@Override
	protected void backKeyCallBack() {
		// The dialog is built on the current activity, which this screen set when it resumed.
		App.buildSweetDialog().setTitleText(getString(R.string.titleMessage)).setContentText(getString(R.string.alertExitCoupon))
				.setCancelText(getString(R.string.btnNo)).showCancelButton(true).setConfirmText(getString(R.string.btnYes))
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						// Dismissed first so the dialog does not outlive the finishing screen.
						sweetAlertDialog.dismiss();
						finish();
					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		// Null when no count-down started; cancelling keeps onTick and onFinish from running after
		// the screen is gone.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	public static Intent createIntent(UseCouponVO redeem, CouponVO coupon) {
		// Built from the current activity, so callers need no Context.
		Intent intent = new Intent(App.getCurrentActivity(), RedemptionActivity.class);
		intent.putExtra(EXTRA_REDEEM, redeem);
		intent.putExtra(EXTRA_COUPON, coupon);
		return intent;
	}
}
