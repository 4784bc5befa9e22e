/*
 * Shows the splash screen while brand parameters load, then routes the user on once the configured
 * splash time has passed. A successful load starts MessageReceivingService and calls
 * goLoginOrLaunchHome. That method shows the version name, schedules the move to the introduction
 * or desktop screen after the rest of the splash time, and refreshes message counts for a
 * logged-in user. A network error or a failed load shows a message and exits the app. Pressing
 * back asks for confirmation and cancels the pending move before finishing.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.push.MessageReceivingService;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.service.PushService;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.MsgCountVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qisstartup.app.Navigator;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.SystemUtils;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 启动页面
 */
public class SplashActivity extends AppActivity {

	private static final int DEFAULT_SPLASH_TIME = 3000;
	private static final int REQUEST_CODE_DOWNLOAD = 11002;
	private TextView tvVersionName;
	private Handler timerHandler = new Handler();
	private int splash_wait_time;
	private long startTime;
	private PushService pushService = RESTfulClient.getInstance().getClientProxy(PushService.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		System.out.println("=========dpi==============" + getResources().getDisplayMetrics().densityDpi);
		// Logs a Base64 SHA digest of each signing certificate of this package; lookup failures
		// are ignored.
		printHash(this.getPackageName());
		abortCheckVersion = true;
		try {
			// A missing or non-numeric resource leaves splash_wait_time at 0, and any value of 0
			// or less falls back to 5000 ms.
			splash_wait_time = Integer.parseInt(getString(R.string.splash_wait_time));
		} catch (Exception e) {

		}
		if (splash_wait_time <= 0) {
			splash_wait_time = 5000;
		}

		// startTime marks when loading began, so the brand-parameter load counts toward the splash
		// time.
		startTime = System.currentTimeMillis();
		loadBrandParam(new LoadBrandParamListener() {
			@Override
			public void onSuccess() {
				goLoginOrLaunchHome();
				startService(new Intent(SplashActivity.this, MessageReceivingService.class));
			}

			@Override
			public void onError() {
				App.toastNetworkNotAvailable();
				exitApp();
			}

			@Override
			public void onFail(String msg) {
				toastShort(msg);
				exitApp();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void printHash(String pkgName) {
		PackageInfo info;
		try {
			info = getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
			for (Signature  signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Logger.d("KeyHash:", keyHash);
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CODE_DOWNLOAD:
				// startTime is still the value from onCreate. Once more than splash_wait_time has
				// passed since then, the navigation delay is the 100 ms floor.
				if (RESULT_OK == resultCode) {
					goLoginOrLaunchHome();
				}
				break;
		}
	}

	private void goLoginOrLaunchHome() {
		tvVersionName = (TextView) findViewById(R.id.tvVersionName);
		tvVersionName.setText(SystemUtils.getAppVersionName(this));
		long duration = System.currentTimeMillis() - startTime;
		// The delay is whatever remains of splash_wait_time, with a floor of 100 ms. With 5000 ms
		// and a 1200 ms load it is 3800 ms; a 6000 ms load gives 100 ms.
		long remainTime = 100;
		if (splash_wait_time > duration)
			remainTime = splash_wait_time - duration;
		timerHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// checkAlert saves the current versionCode when it is newer than the saved
						// one. handleLogin follows whether it returns true or false.
						if (checkAlert()) {
							handleLogin();
						} else {
							handleLogin();
						}
					}
				});
			}
		}, remainTime);

		// The message-count request starts at once and does not wait for the delayed navigation.
		checkMsg();
	}

	private void checkMsg() {
		if (SessionManager.getInstance(this).isLogin()) {
			// Counts are fetched only for a logged-in session with a non-empty MAC address value.
			// refreshNotify runs first with the counts already held, then again with the new ones
			// after a successful reply. An error leaves the counts unchanged.
			if(!StringUtil.isEmpty(ServerConfig.getMacAddress(this))) {
				NotifyHelper.refreshNotify();
				addOperation(pushService.getMsgCount(ServerConfig.getMacAddress(this), new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						MsgCountVO vo = MsgCountVO.parseAll(result);
						if (vo.isSuccess()) {
							NotifyHelper.BULLETION_COUNT = vo.getNewsNum();
							NotifyHelper.COUPON_COUNT = vo.getCouponNum();
							NotifyHelper.refreshNotify();
						}
					}

					@Override
					public void error(Exception ex, Object id) {

					}
				}));
			}
		}
	}

	private void handleLogin() {
		if (isGoIntroduction()) {
			Navigator.goToIntroductionActivity();
		} else {
			login();
		}
		// The splash activity finishes after starting either screen, so back does not return to
		// it.
		finish();
	}

	private void login() {
		Navigator.goToDeskTopActivity(true);
	}

	@Override
	protected void backKeyCallBack() {
		new SweetAlertDialog(this).setTitleText("Exit App").setContentText("Are you sure want to exit app?")
				.setCancelText("No").showCancelButton(true)
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						// Removing pending callbacks keeps the delayed navigation from opening a
						// new screen after the user chose to exit.
						timerHandler.removeCallbacksAndMessages(null);
						App.setStartApp(false);
						SplashActivity.this.finish();
					}
				}).show();
	}

	@Override
	protected boolean checkAlert() {
		boolean result = false;
		SharedPreferences pref = SplashActivity.this.getSharedPreferences("operation_alert", MODE_PRIVATE);
		// The saved value is keyed by this class name and defaults to 0, so the first run with any
		// positive versionCode returns true and saves it. If the package lookup fails, currVersion
		// stays 0 and nothing is saved.
		int updatedVersion = pref.getInt(getClass().getName(), 0);
		int currVersion = 0;
		PackageManager pm = getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			currVersion = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (updatedVersion < currVersion) {
			saveAlert(pref, currVersion);
			result = true;
		}
		return result;
	}

	private boolean isGoIntroduction() {
		boolean result = false;
		SharedPreferences sp = getSharedPreferences(getString(R.string.introduction_preferences),MODE_PRIVATE);
		// On API levels above 9 the preferences are reopened with MODE_MULTI_PROCESS, so a value
		// written by another process is seen.
		if (Build.VERSION.SDK_INT > 9) {
			sp = getSharedPreferences(getString(R.string.introduction_preferences), MODE_MULTI_PROCESS);
		}
		boolean introduced = sp.getBoolean(getString(R.string.introduction_preferences_param), false);
		// the introduction is shown only when its bundled asset exists
		String fielnameString = "/assets/app/1.1.png";
		InputStream is = getClass().getResourceAsStream(fielnameString);
		// The introduced flag must also be false. The stream serves only as a presence check and
		// is closed right after.
		if (is != null && !introduced) {
			result = true;
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return result;
	}

}
