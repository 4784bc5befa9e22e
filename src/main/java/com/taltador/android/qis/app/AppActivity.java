/*
 * Abstract base activity that supplies the shared lifecycle, top-bar, dialog, image-loading and
 * sharing behaviour for the app's screens. onCreate registers the activity with the application
 * and sets the analytics screen name. Each onResume runs a once-per-day version check, which
 * chains into a once-per-day check of the logged-in user. Network calls made through addOperation
 * are kept in one list and cancelled together on back key, onPause and onDestroy. Every share path
 * (Facebook, Twitter) can end in a two-step reward request: fetch a request id, then post points
 * with a token derived from it.
 */
package com.taltador.android.qis.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltador.android.image.ImageBitmapProcessor;
import com.taltador.android.image.ImageCache;
import com.taltador.android.image.ImageClient;
import com.taltador.android.image.ImageRequest;
import com.taltador.android.image.ImageRequest.ImageRequestCallback;
import com.taltador.android.qis.R;
import com.taltador.android.qis.app.QISApplication.TrackerName;
import com.taltador.android.qis.facebook.FacebookManager;
import com.taltador.android.qis.facebook.ShareStateListener;
import com.taltador.android.qis.service.GameService;
import com.taltador.android.qis.service.SystemService;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.DateUtil;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.ProfileVersion;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.utils.TwitterDialogListener;
import com.taltador.android.qis.vo.BrandsVO;
import com.taltador.android.qis.vo.GameConfigVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.SharePointsVO;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.qis.vo.VersionVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog.OnSweetClickListener;
import com.taltador.android.system.AndroidSettings;
import com.taltador.android.ui.UIStyle;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.SystemUtils;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;
import com.taltador.utils.StringTools;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.sugree.twitter.Twitter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses customise behaviour by overriding the empty hooks showAlert, menuKeyCallBack and
 * backKeyCallBack, and can set abortCheckVersion before onResume runs to skip the daily checks.
 */
public abstract class AppActivity extends FragmentActivity {

	/**
	 * Starts as the base class name and is replaced in onCreate with the runtime subclass name, so
	 * log lines written before onCreate carry the base name.
	 */
	protected String _TAG = AppActivity.class.getSimpleName();

	/**
	 * Only one progress dialog is referenced at a time: showProgress dismisses the previous one
	 * before replacing it, and closeProgress nulls the field so a second close does nothing.
	 */
	protected Dialog mProgressDialog;

	/**
	 * SharedPreferences file in which checkAlert stores, keyed by activity class name, the version
	 * code for which that screen's alert was last shown.
	 */
	protected final static String PREF_OPERATION_ALERT = "operation_alert";

	/**
	 * Set by exitApp after the framework back behaviour has run; this class only writes it.
	 */
	protected boolean isExit = false;

	/**
	 * Backs lock, unlock and isLock; AtomicBoolean makes the flag visible across threads, but any
	 * check-then-set sequence is left to the caller.
	 */
	protected AtomicBoolean isLock = new AtomicBoolean(false);

	/**
	 * Entries stay here, finished ones included, until stopAllOperations cancels and clears them
	 * all.
	 */
	protected List<AsyncOperation> operations = new ArrayList<AsyncOperation>();

	private TextView tvBarTitle;

	/**
	 * Client proxies are created per activity instance from the shared RESTfulClient; their calls
	 * return AsyncOperation handles that can be registered with addOperation.
	 */
	private SystemService systemService = RESTfulClient.getInstance().getClientProxy(SystemService.class);
	private GameService gameService = RESTfulClient.getInstance().getClientProxy(GameService.class);
	private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);

	/**
	 * When true, onResume skips checkVersion and therefore also the dayCheckUserLock that
	 * checkVersion chains into.
	 */
	protected boolean abortCheckVersion = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Done after super.onCreate so every later log line, and the lifecycle logs, use the
		// concrete subclass name.
		_TAG = this.getClass().getSimpleName();
		// Pairs with removeActivity in onDestroy, so the application's activity list only holds
		// live activities.
		QISApplication.getInstance().addActivity2(this);
		// A child activity hosted inside another activity hands over its parent, so the app
		// context always refers to the outer, window-owning activity.
		App.initAppContext(this.isChild() ? this.getParent() : this);
		App.initChildActivity(this);

		((QISApplication) getApplication()).getTracker(TrackerName.APP_TRACKER).setScreenName(this.getClass().getName());

		logInfo("onCreate");

	}

	/**
	 * Every result is forwarded to FacebookManager so Facebook flows started from this screen can
	 * complete; subclasses overriding this must call super to keep that working.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FacebookManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The bar helpers look up children inside the R.id.pageHeader view, so they only work after
	 * setContentView with a layout containing that header; otherwise the first findViewById
	 * returns null.
	 */
	protected void setBarTitle(String title) {
		tvBarTitle = (TextView) findViewById(R.id.pageHeader).findViewById(R.id.imgLeft);
		tvBarTitle.setText(title);
	}

	// set action listeners of top bar
	protected void setBarBackOnClickListener(OnClickListener listener) {
		findViewById(R.id.pageHeader).findViewById(R.id.btnLeft).setOnClickListener(listener);
	}

	protected void setBarHomeOnClickListener(OnClickListener listener) {
		findViewById(R.id.pageHeader).findViewById(R.id.imgRight).setOnClickListener(listener);
	}

	protected void setBarTitleOnClickListener(OnClickListener listener) {
		findViewById(R.id.pageHeader).findViewById(R.id.imgLeft).setOnClickListener(listener);
	}

	// control of left arrow
	protected void hideBarBack() {
		findViewById(R.id.pageHeader).findViewById(R.id.btnLeft).setVisibility(View.INVISIBLE);
	}

	protected void hideBarLeftArrow() {
		findViewById(R.id.pageHeader).findViewById(R.id.arrowLeft).setVisibility(View.INVISIBLE);
	}

	// control of right home
	protected void showBarHome() {
		findViewById(R.id.pageHeader).findViewById(R.id.btnBarHome).setVisibility(View.VISIBLE);
	}

	protected void hideBarHome() {
		findViewById(R.id.pageHeader).findViewById(R.id.btnBarHome).setVisibility(View.INVISIBLE);
	}

	protected void setLeftBarText(String text) {
		((TextView) findViewById(R.id.pageHeader).findViewById(R.id.imgLeft)).setText(text);
	}

	protected void setBarHomeText(String text) {
		((Button) findViewById(R.id.pageHeader).findViewById(R.id.imgRight)).setText(text);
	}

	/**
	 * Unlike the helpers above, these search the whole view hierarchy for imgLeft and imgRight
	 * rather than only inside pageHeader.
	 */
	protected void setLeftBarIcon(int resid) {
		findViewById(R.id.imgLeft).setBackgroundResource(resid);
	}

	protected void setRightBarIcon(int resid) {
		findViewById(R.id.imgRight).setBackgroundResource(resid);
	}

	protected void setRightBarDrawable(int resid) {
		// setCompoundDrawablesRelativeWithIntrinsicBounds only exists from API 14, so older
		// devices set the bounds by hand from the intrinsic size and use the absolute setter
		// instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Resources come from App.getCurrentActivity() rather than this activity; the drawable
			// is placed in the first (start or left) slot of the imgRight button.
			final Drawable drawableRight = App.getCurrentActivity().getResources().getDrawable(resid);
			int w = drawableRight.getIntrinsicWidth();
			int h = drawableRight.getIntrinsicHeight();
			drawableRight.setBounds(0, 0, w, h);
			((Button) findViewById(R.id.imgRight)).setCompoundDrawables(drawableRight, null, null, null);
		} else {
			((Button) findViewById(R.id.imgRight)).setCompoundDrawablesRelativeWithIntrinsicBounds(App.getCurrentActivity().getResources().getDrawable(resid), null, null, null);
		}

	}

	/**
	 * Same version split as setRightBarDrawable, but the drawable goes in the end (right) slot of
	 * the title TextView.
	 */
	protected void setTitleRightDrawable(int resid) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			final Drawable drawableRight = App.getCurrentActivity().getResources().getDrawable(resid);
			int w = drawableRight.getIntrinsicWidth();
			int h = drawableRight.getIntrinsicHeight();
			drawableRight.setBounds(0, 0, w, h);
			((TextView) findViewById(R.id.imgLeft)).setCompoundDrawables(null, null, drawableRight, null);
		} else {
			((TextView) findViewById(R.id.imgLeft)).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, App.getCurrentActivity().getResources().getDrawable(resid), null);
		}

	}

	protected void setRightBarText(int resId) {
		((Button) findViewById(R.id.imgRight)).setText(resId);
	}

	/**
	 * getDimensionPixelSize already converts the dimension to pixels, so COMPLEX_UNIT_PX keeps the
	 * size from being scaled a second time.
	 */
	protected void setRightBarTextSize(int resId) {
		((Button) findViewById(R.id.imgRight)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(resId));
	}

	protected void cancelNotify() {
		App.cancelNotifyMQ();
	}

	// finds an image button and applies the focus style to it
	protected ImageButton findImageButton(int id) {
		// UIStyle.setButtonFocusChanged is applied on every lookup, so buttons found through these
		// helpers all share the focus style.
		ImageButton imageButton = (ImageButton) findViewById(id);
		UIStyle.setButtonFocusChanged(imageButton);
		return imageButton;
	}

	protected ImageButton findImageButton(View layout, int id) {
		ImageButton imageButton = (ImageButton) layout.findViewById(id);
		UIStyle.setButtonFocusChanged(imageButton);
		return imageButton;
	}

	/**
	 * Left empty so the back key does not finish the activity by default; onKeyDown handles back
	 * instead, and exitApp calls the framework behaviour when a screen really wants to leave.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Shows the subclass alert once per installed version. Example: nothing stored yet gives 0,
	 * the versionCode is 12, so 0 < 12 shows the alert and stores 12; the next call compares 12 <
	 * 12 and returns false. If the package lookup fails, currVersion stays 0 and no alert is
	 * shown.
	 */
	protected boolean checkAlert() {
		boolean alert = false;
		SharedPreferences pref = this.getSharedPreferences(PREF_OPERATION_ALERT, 0);
		int updatedVersion = pref.getInt(this.getClass().getName(), 0);
		int currVersion = 0;

		PackageManager pm = this.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			currVersion = pi.versionCode;
		} catch (NameNotFoundException e) {
		}

		if (updatedVersion < currVersion) {
			showAlert();
			alert = true;
			saveAlert(pref, currVersion);
		}
		return alert;
	}

	/**
	 * Hook called by checkAlert; the default shows nothing.
	 */
	protected void showAlert() {
	}

	protected void saveAlert(SharedPreferences pref, int currVersion) {
		Editor editor = pref.edit();
		editor.putInt(this.getClass().getName(), currVersion);
		// commit writes synchronously and its boolean result is ignored.
		editor.commit();
	}

	public void exitApp() {
		// Runs the framework back handling that the overridden onBackPressed suppresses, then
		// records the exit.
		super.onBackPressed();
		isExit = true;
	}


	/**
	 * key call back functions for sub class
	 */

	protected void menuKeyCallBack() {

	}

	protected void backKeyCallBack() {

	}

	/**
	 * super is called for its side effects, but the method always returns false so the key event
	 * is never reported as consumed here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			{
				logInfo("[App]Press Back Key");
				// Back cancels pending requests (which also closes the progress dialog) before the
				// subclass hook runs, so the hook never sees stale callbacks arriving afterwards.
				this.stopAllOperations();
				backKeyCallBack();
				break;
			}
			case KeyEvent.KEYCODE_MENU:
			{
				logInfo("Press Menu Key");
				menuKeyCallBack();
				break;
			}
			default:
				break;
		}
		return false;
	}

	@Override
	protected void onResume() {
		// Re-pointed on every resume so the shared context follows whichever activity is now in
		// front.
		App.initAppContext(this.isChild() ? this.getParent() : this);
		logInfo("onResume");
		super.onResume();
		// Pairs with App.runInBackground in onPause.
		App.runOutBackground();
		if (!abortCheckVersion) {
			checkVersion();
		}
		// gotoGame sets the in-game flag before launching the game screen; coming back to any
		// screen clears it.
		App.setInGame(false);
	}

	/**
	 * Daily gate on the server version check. The profile is reloaded first so a time saved by
	 * another activity is seen. A stored time of 0 maps to 1970 and is never today, so a fresh
	 * install always checks.
	 */
	private void checkVersion() {
		// Check version once per day
		ProfileVersion.getInstance(this).load();
		long latestUpdateTime = ProfileVersion.getInstance(this).getLatestUpdateTime();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(latestUpdateTime);
		if (!DateUtil.isToday(cal)) {
			logDebug("Version hasn't been checked today.");

			// Registered so onPause or back cancels it; if it is cancelled, no time is saved and
			// the check repeats on the next resume.
			addOperation(systemService.checkUpVersion(SystemUtils.getAppVersionName(this), new AsyncCallback() {

				@Override
				public void success(Object result, Object id) {
					VersionVO version = VersionVO.parse(result);
					if (version.isSuccess()) {
						// The time is not saved on forced-upgrade or server-error paths, so those
						// checks repeat on every resume until the server answers otherwise.
						if (version.isNeedUpdateToLatestVersion()) { // Force
							// upgrade
							BaseNavigator.goToUpgradeActivity(version.getMsg(), version.getUpgradeUrl());
						} else if (version.isHasNewVersion()) {
							// Save latest update time so the check runs once per day
							ProfileVersion.getInstance(AppActivity.this).setLatestUpdateTime(System.currentTimeMillis());
							ProfileVersion.getInstance(AppActivity.this).save();
							// The user check only runs from the listener passed to this dialog,
							// not directly after the check.
							WidgetDialogHelper.showAbortUpgradeDialog(version.getMsg(), version.getUpgradeUrl(), new OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									dayCheckUserLock(); // Check user lock
								}
							});
						} else {
							ProfileVersion.getInstance(AppActivity.this).setLatestUpdateTime(System.currentTimeMillis());
							ProfileVersion.getInstance(AppActivity.this).save();
							// Mark the session as running the latest version
							SessionManager.getInstance(AppActivity.this).setLatest(true);
							dayCheckUserLock(); // Check user lock
						}
					} else { // Server error, force upgrade
						BaseNavigator.goToUpgradeActivity(version.getMsg(), version.getUpgradeUrl());
					}
				}

				// On transport failure no time is saved and the user check is skipped, so both
				// retry on the next resume.
				@Override
				public void error(Exception ex, Object id) {
					// Check server failed, don't block anyone
					SessionManager.getInstance(AppActivity.this).setLatest(false);
				}

			}));
		} else {
			logDebug("Version has been checked today.");
			dayCheckUserLock(); // Check user lock
		}
	}

	/**
	 * Same daily pattern with its own timestamp; that timestamp is only saved by a successful
	 * checkUserLock, so a logged-out user is rechecked on every call.
	 */
	protected void dayCheckUserLock() {
		// Check user only one time per day
		ProfileVersion.getInstance(this).load();
		long latesrUpdateUserTime = ProfileVersion.getInstance(this).getLatestUpdateUserTime();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(latesrUpdateUserTime);
		if (!DateUtil.isToday(cal)) {
			checkUserLock();
		}else {
			logDebug("User has been checked today.");
		}
	}

	/**
	 * Only runs for a logged-in session. Responses flagged by SsoCheckUtil.isLoginOtherPhone are
	 * left alone here, and failures are ignored, so in those cases no timestamp is saved and the
	 * next resume tries again.
	 */
	protected void checkUserLock() {
		if (SessionManager.getInstance(getApplicationContext()).isLogin()) {
			addOperation(userService.loadUser(ServerConfig.getMacAddress(this), new AsyncCallback() {

				@Override
					public void success(Object result, Object id) {
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							UserVO user = UserVO.parse(result);
							if (user.isSuccess()) {
								// Saved before the profile updates so the check counts as done for
								// today even if the navigation below moves away.
								saveTodayUpdateUser();
								Profile.getInstance(AppActivity.this).setUserId(user.getId());
								Profile.getInstance(AppActivity.this).setEmail(user.getEmail());
								Profile.getInstance(AppActivity.this).save();
								SessionManager.getInstance(AppActivity.this).init(user);

								// Guide user to hbc activity if he's not finished it
								if (user.isOpenHbc() && user.getIsGuidingHbc() == 0) {
									ResourceNavigator.gotoHBCActivity(user, 1);
								} else {
									// Guide user to sms auth activity if authorization is pending
									if (user.isOpenSms() && "pending".equals(user.getAuthorityStatus())) {
										ResourceNavigator.gotoSmsAuthActivity(user, 1);
									}
								}
							}
						}
					}

					@Override
					public void error(Exception ex, Object id) {
					}
			}));
		}
	}

	/**
	 * Stores the current time, which dayCheckUserLock compares against today.
	 */
	protected void saveTodayUpdateUser() {
		ProfileVersion.getInstance(this).setLatestUpdateUserTime(System.currentTimeMillis());
		ProfileVersion.getInstance(this).save();
	}

	@Override
	protected void onPause() {
		logInfo("onPause");
		// Cancels registered requests and closes the progress dialog before the activity leaves
		// the foreground; the game registration in gotoGame is not registered, so it is not
		// cancelled here.
		this.stopAllOperations();
		super.onPause();

		App.runInBackground();
	}

	@Override
	protected void onStart() {
		logInfo("onStart");
		super.onStart();

		// reportActivityStart and reportActivityStop are paired in onStart and onStop so analytics
		// sees each visible period.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		logInfo("onStop");
		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		logInfo("onDestroy");
		super.onDestroy();
		// Unregisters before the remaining cleanup, pairing with addActivity2 in onCreate.
		QISApplication.getInstance().removeActivity(this);
		FacebookManager.OnDestory();
		this.stopAllOperations();
		// Writes pending cache entries out; the System.gc call after it is only a hint to the
		// runtime.
		ImageCache.from(this.getApplicationContext()).flush();
		System.gc();
	}


	/**
	 * image load function
	 *
	 */
	//Target size not set means use default size(512)
	public void loadImage(ImageView imageView, String imgUrl) {
		// Each overload funnels into the six-argument loadImage. Example: loadImage(view, url)
		// becomes (view, url, true), then (view, url, true, true), which wraps the view in a
		// callback and calls (url, callback, null, true, true, 512).
		loadImage(imageView, imgUrl, true);
	}
	/**
	 * Only entry point with a caller-chosen target size; the others use 512.
	 */
	public void loadImage(String imgUrl, LoadImageCallBack callBack, int targetSize) {
		loadImage(imgUrl, callBack, null, true, true, targetSize);
	}
	//Here we set the target size to be 512
	public void loadImage(ImageView imageView, String imgUrl, boolean isHard) {
		loadImage(imageView, imgUrl, isHard , true);
	}
	public void loadImage(String imgUrl, LoadImageCallBack callBack) {
		loadImage(imgUrl, callBack, null);
	}
	public void loadImage(String imgUrl, LoadImageCallBack callBack, ImageBitmapProcessor imageBitmapProcessor) {
		loadImage(imgUrl, callBack, imageBitmapProcessor , true, true, 512);
	}

	public void loadImage(final ImageView imageView, final String imgUrl, final boolean isHard, final boolean isSave) {
		Log.d("tablet_v", "loadImage action: "+imgUrl);
		// A null bitmap is ignored, so a failed load leaves whatever image the view already shows.
		LoadImageCallBack callBack = new LoadImageCallBack() {

			@Override
			public void action(Bitmap bitmap) {
				Log.d("tablet_v", "loadImage action2");
				if (bitmap != null && imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}

		};
		loadImage(imgUrl, callBack, null, isHard, true, 512);

	}

	/**
	 * A null or empty URL answers the callback at once with null, on the caller's thread, without
	 * any request. Otherwise ImageClient is given the optional processor, this activity as context
	 * and the target size, and failure is reported as a null bitmap.
	 */
	public void loadImage(final String imgUrl, final LoadImageCallBack callBack, ImageBitmapProcessor imageBitmapProcessor, boolean isHard, boolean isSave, int targetSize) {
		if (StringTools.isEmpty(imgUrl)) {
			callBack.action(null);
		} else {
			logInfo("[queryImage] imgUrl:" + imgUrl);
			ImageClient.getInstance().loadImage(imgUrl, new ImageRequestCallback() {

					@Override
					public void onImageRequestEnded(ImageRequest request, Bitmap image) {
						if ( callBack != null) {
							callBack.action(image);
						}
					}

					@Override
					public void onImageRequestFailed(ImageRequest request, Throwable throwable) {
						callBack.action(null);
					}
			}, null, imageBitmapProcessor, null, this, targetSize);
		}
	}


	/**
	 * UI method
	 */


	protected void showProgress(String title) {
		// Fills in a fixed default message.
		showProgress(title, "Please wait...");
	}

	protected void showWaitingProgress() {
		showProgress(this.getString(R.string.titleLoading));
	}


	/**
	 * Skipped while the activity is finishing, since its window may already be going away; an
	 * existing dialog is closed first so only one is ever tracked.
	 */
	protected void showProgress(String title, String message) {
		if (!this.isFinishing()) {
			if (mProgressDialog != null) {
				closeProgress();
			}

			mProgressDialog = WidgetDialogHelper.showProgressDialog(title, message, true);
		}
	}

	protected void closeProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}


	protected void toast(String message) {
		App.toast(message);
	}

	protected void toastShort(String message) {
		App.toast(message, Toast.LENGTH_SHORT);
	}

	protected void toastLong(String message) {
		App.toast(message, Toast.LENGTH_LONG);
	}

	/**
	 * Uses "Yes" and "No" as default button labels; only the confirm button gets a listener.
	 */
	protected void dialog(String title, String message, OnSweetClickListener okListener) {
		dialog(title, message, "Yes", "No", okListener);
	}
	protected void dialog(String title, String message, String ok, String cancel, OnSweetClickListener okListener) {
		App.buildSweetDialog().setTitleText(title).setContentText(message).setCancelText(cancel).showCancelButton(true).setConfirmText(ok).setConfirmClickListener(okListener).show();
	}


	protected void addOperation(AsyncOperation op) {
		operations.add(op);
	}

	/**
	 * Returns true only when at least one operation was cancelled. Example: three pending entries
	 * are each cancelled, the list is emptied and true is returned; an empty list returns false.
	 * The progress dialog is closed in both cases.
	 */
	public boolean stopAllOperations() {
		logInfo("Stop all operations");
		boolean result = false;
		closeProgress();
		for (AsyncOperation op : operations) {
			op.cancel();
			result = true;
		}
		operations.clear();
		return result;
	}

	/**
	 * Exactly one method is called per share, matching how it ended.
	 */
	public interface OnSharedListener {

		/**
		 * share success
		 */
		void success();

		/**
		 * share cancel
		 */
		void cancel();

		/**
		 * share failed
		 */
		void failed(String message);
	}

	/**
	 * share to twitter
	 *
	 * @param params extra message for this share
	 * @param listener listener callback of share
	 */
	protected void share2Twitter(final Bundle params, final OnSharedListener listener) {
		// The consumer key and secret come from brand parameters stored in ServerConfig; the
		// listener may be null, and the values bundle of a successful tweet is not passed on.
		final Twitter twitter = new Twitter(R.drawable.icon_twitter);
		twitter.tweet(App.getCurrentActivity(), params, ServerConfig.getBrandsParamValue(this, "TWITTER_CONSUMER_KEY"), ServerConfig.getBrandsParamValue(this, "TWITTER_CONSUMER_SECRET"), new TwitterDialogListener() {

			@Override
			public void success(Bundle values) {
				if (listener != null)
					listener.success();
			}

			@Override
			public void onCancel() {
				if (listener != null)
					listener.cancel();
			}

			@Override
			public void error(String message, int errorCode) {
				if (listener != null)
					listener.failed(message);
			}

		});
	}

	/**
	 * No-op implementation so callers override only the outcomes they care about.
	 */
	public static class OnSharedAdapter implements OnSharedListener {

		@Override
		public void success() {
		}

		@Override
		public void cancel() {
		}

		@Override
		public void failed(String message) {
		}
	}

	protected void detectGPSProvider() {
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// Either the GPS or the network provider being enabled counts as a usable location source;
		// the dialog appears only when both are off.
		boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!enabled) {
			App.buildSweetDialog().setTitleText("My Location Source").setContentText("Please enable a My Location source in system settings.").setCancelText("Cancel").showCancelButton(true).setConfirmText("Enable").setConfirmClickListener(new OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sDialog) {
					startActivity(AndroidSettings.GPS_ACTION);
				}
			}).show();
		}
	}

	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// The keyboard can only be hidden through the window token of the focused view, so
			// nothing happens when no view has focus; HIDE_NOT_ALWAYS leaves a keyboard that was
			// shown forced.
			View v = this.getCurrentFocus();
			if (v != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}


	public boolean checkMenuState(String module) {
		String homeMenu = ServerConfig.HOME_MENU_NAME;
		// Plain substring test. Example: a menu string containing "rewards" matches the module
		// "rewards", and also "reward"; a null or empty menu string always gives false.
		return StringUtil.isEmpty(homeMenu) ? false : homeMenu.contains(module);
	}

	/**
	 * Two-step reward request: fetch a request id, then call addPoint with it. The progress dialog
	 * shown here stays open across both steps and is closed by whichever callback ends the chain.
	 */
	protected void requestAddPoint(final String channel) {
		if (!checkMenuState("rewards")) {
			return;
		}
		showWaitingProgress();
		addOperation(systemService.getRequestId(new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					closeProgress();
					return ;
				}
				Response response = Response.parse(result);
				closeProgress();
				if (response.isSuccess()) {
					String requestId = (String) response.getParam("requestId");
					addPoint(requestId, channel);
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

	protected void addPoint(String requestId, String channel) {
		// The server's request id is turned into the request token by AccessToken.getBase64Des
		// before sending.
		String requestToken = AccessToken.getBase64Des(requestId);
		addOperation(systemService.addPoint(channel, requestToken, new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				SharePointsVO response = SharePointsVO.parseSharePoints(result);
				// Points are updated in the session and saved only on success, but the server's
				// description is shown in both cases.
				if (response.isSuccess()) {
					SessionManager.getInstance(AppActivity.this).setPoints(response.getPoints());
					SessionManager.getInstance(AppActivity.this).save(AppActivity.this);
				}
				toast(response.getRespDesc());
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				App.toastNetworkError();
			}
		}));
	}

	/**
	 * Request code for the email chooser; onActivityResult here only forwards results to
	 * FacebookManager.
	 */
	protected static final int REQUEST_CODE_SHARE_EMAIL = 11001;

	public void loadBrandParam() {
		loadBrandParam(null);
	}

	/**
	 * The listener may be null. A response flagged by SsoCheckUtil.isLoginOtherPhone returns
	 * without calling any listener method; success also closes any open progress dialog, whoever
	 * opened it.
	 */
	public void loadBrandParam(final LoadBrandParamListener lbpListener) {
		addOperation(systemService.getBrandsParam(new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return ;
				}

				Response response = Response.parse(result);

				if (response.isSuccess()) {
					BrandsVO brands = BrandsVO.parseAll(response);
					// The parsed brand values are written into ServerConfig, where
					// getBrandsParamValue is read by the share helpers below.
					ServerConfig.updateServicData(AppActivity.this, brands);
					if (lbpListener != null)
						lbpListener.onSuccess();
				} else {
					if (lbpListener != null)
						lbpListener.onFail(response.getRespDesc());
				}

			}

			@Override
			public void error(Exception ex, Object id) {
				if (lbpListener != null)
					lbpListener.onError();
			}
		}));
	}

	/**
	 * Plain set and clear; callers that need check-then-set must do it themselves.
	 */
	protected void lock() {
		isLock.set(true);
	}

	protected boolean isLock() {
		return isLock.get();
	}

	protected void unlock() {
		isLock.set(false);
	}

	/**
	 * All log helpers tag with _TAG, which is the subclass name once onCreate has run.
	 */
	protected void logVerbose(String mes) {
		Logger.v(_TAG, mes);
	}

	protected void logInfo(String mes) {
		Logger.i(_TAG, mes);
	}

	protected void logDebug(String mes) {
		Logger.d(_TAG, mes);
	}

	protected void logWarning(String mes) {
		Logger.w(_TAG, mes);
	}

	protected void logError(String mes) {
		Logger.e(_TAG, mes);
	}

	protected void logError(String mes, Throwable t) {
		Logger.e(_TAG, mes, t);
	}

	/**
	 * onSuccess follows a brand-data update, onFail carries the server's description and onError
	 * reports a transport failure.
	 */
	public interface LoadBrandParamListener {

		void onSuccess();

		void onError();

		void onFail(String desc);
	}

	/**
	 * Shares at once, where initFacebookShare instead attaches the same share parameters to a
	 * view. Both read title, description, logo and link from brand parameters and initialise
	 * FacebookManager before use.
	 */
	protected void shareFacebookDirect() {
		String shareAppTitle = StringUtil.replaceAppName(this, getString(R.string.shareAppTitle));
		String desc = ServerConfig.getBrandsParamValue(this, "SHARE_FACEBOOK_INFO");
		String img = ServerConfig.getBrandsParamValue(this, "SHARE_APP_LOGO");
		String link = ServerConfig.getBrandsParamValue(this, "SHARE_FACEBOOK_URL");

		FacebookManager.initialize(this);
		FacebookManager.shareDirect(this,desc, shareAppTitle, img, link, new ShareStateListener() {
			@Override
			public void onShareSuccess() {
				toast(getString(R.string.alertFbShareAppSuc));

				// requestAddPoint checks the rewards menu again itself, so this check only avoids
				// the call.
				if (checkMenuState("rewards")) {
					requestAddPoint("shareAppFaceBook");
				}

			}

			@Override
			public void onShareError(String msg) {
				toast(getString(R.string.alertFbShareAppFail));
			}

			@Override
			public void onShareCancel() {
				;
			}
		});
	}


	/**
	 * A successful share through the view triggers the same toast and reward request as
	 * shareFacebookDirect; an error shows a toast and a cancel does nothing.
	 */
	protected void initFacebookShare(View view) {
		String shareAppTitle = StringUtil.replaceAppName(this, getString(R.string.shareAppTitle));
		String desc = ServerConfig.getBrandsParamValue(this, "SHARE_FACEBOOK_INFO");
		String img = ServerConfig.getBrandsParamValue(this, "SHARE_APP_LOGO");
		String link = ServerConfig.getBrandsParamValue(this, "SHARE_FACEBOOK_URL");

		FacebookManager.initialize(this);
		FacebookManager.setFacebookShareParams(this, view, desc, shareAppTitle, img, link, new ShareStateListener() {
			@Override
			public void onShareSuccess() {
				toast(getString(R.string.alertFbShareAppSuc));

				if (checkMenuState("rewards")) {
					requestAddPoint("shareAppFaceBook");
				}

			}

			@Override
			public void onShareError(String msg) {
				toast(getString(R.string.alertFbShareAppFail));
			}

			@Override
			public void onShareCancel() {
				;
			}
		});
	}


	protected void twitterShareApp() {
		// text, via and url are the tweet contents handed to share2Twitter; the text comes from
		// brand parameters.
		Bundle params = new Bundle();
		params.putString("text", ServerConfig.getBrandsParamValue(this, "SHARE_TWITTER_INFO"));
		params.putString("via", getString(R.string.app_name));
		params.putString("url", ServerConfig.SHARE_APP_URL);
		share2Twitter(params, new OnSharedAdapter() {
			@Override
			public void success() {
				toast("You have successfully shared this App on Twitter.");
				if (checkMenuState("rewards")) {
					requestAddPoint("shareAppTwitter");
				}
			}

			@Override
			public void cancel() {
				super.cancel();
			}

			@Override
			public void failed(String message) {
				toast(message);
			}
		});
	}

	protected void emailShareApp() {
		try {
			Intent intent = new Intent();
			// The message/rfc822 type limits the chooser to email-capable apps; any exception
			// while starting it is logged rather than thrown.
			intent.setType("message/rfc822");
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, ServerConfig.getBrandsParamValue(this, "SHARE_EMAIL_TITLE"));
			intent.putExtra(Intent.EXTRA_TEXT, ServerConfig.getBrandsParamValue(this, "SHARE_EMAIL_INFO"));
			startActivityForResult(Intent.createChooser(intent, "Sending  mail..."), REQUEST_CODE_SHARE_EMAIL);
		} catch (Exception e) {
			logError("Send Error:", e);
		}
	}

	/**
	 * The in-game flag is set before the request and cleared again on every failure path,
	 * including a missing game class. The registration call is not added to operations, so onPause
	 * does not cancel it.
	 */
	public void gotoGame() {
		showWaitingProgress();
		App.setInGame(true);
		final SessionManager smg = SessionManager.getInstance(this);
		gameService.register(smg.getUserId(), ServerConfig.GAME_KEY, smg.getEmail(), "android", "", "" , new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				closeProgress();

				GameConfigVO vo = GameConfigVO.parse(result);
				if (vo.isSuccess()) {
					// The app id is stored in AccessToken before launch.
					AccessToken.gameAppId = vo.getAppId();
					try {
						// The game screen is looked up by class name at run time, so a build
						// without it lands in the catch and shows tipNoGame.
						Intent intent = new Intent(AppActivity.this, Class.forName("com.taltador.android.qis.qisGameAct"));
						intent.putExtra("configVo", vo);
						startActivity(intent);
					} catch (Exception e) {
						toastLong(getString(R.string.tipNoGame));
						App.setInGame(false);
					}
				} else {
					toastShort(vo.getRespDesc());
					App.setInGame(false);
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				App.setInGame(false);
				App.toastNetworkError();
			}
		});
	}
}
