package com.taltador.android.qis.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.taltador.android.qis.R;
import com.taltador.android.qis.push.MessageReceivingService;
import com.taltador.android.qis.ui.SignUpAnywhereActivity;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;

/**
 * Static access to the screen in front. Every AppActivity registers itself (or, inside a tab host,
 * its parent) on create and on resume, so navigators, dialogs and toasts work without a Context
 * argument. Also holds the process-wide flags: started from the launcher, in the game.
 */
public class App {

	private static Activity currentActivity;
	private static Context appContext;

	private static boolean startApp = false;
	private static boolean inGame = false;

	public static void initAppContext(Activity activity) {
		currentActivity = activity;
		if (activity != null) {
			appContext = activity.getApplicationContext();
		}
	}

	/**
	 * Told of the screen itself, which differs from the current activity when it is hosted in a
	 * tab; nothing asks for it.
	 */
	public static void initChildActivity(Activity activity) {
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * The application context, also before any screen has been shown.
	 */
	public static Context getAppContext() {
		if (appContext == null && QISApplication.getInstance() != null) {
			appContext = QISApplication.getInstance().getApplicationContext();
		}
		return appContext;
	}

	public static LayoutInflater getLayoutInflater() {
		return LayoutInflater.from(currentActivity != null ? currentActivity : getAppContext());
	}

	/**
	 * Starts from the current activity; with no screen yet, from the application in a new task.
	 */
	public static void startActivity(Intent intent) {
		if (currentActivity != null) {
			currentActivity.startActivity(intent);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getAppContext().startActivity(intent);
		}
	}

	/**
	 * The result goes to the current activity (the tab host for a screen inside a tab).
	 */
	public static void startActivityForResult(Intent intent, int requestCode) {
		currentActivity.startActivityForResult(intent, requestCode);
	}

	public static void toast(String message) {
		toast(message, Toast.LENGTH_SHORT);
	}

	public static void toast(String message, int duration) {
		Context context = getAppContext();
		if (context != null && message != null && message.length() > 0) {
			Toast.makeText(context, message, duration).show();
		}
	}

	public static void toastNetworkError() {
		toast(getAppContext().getString(R.string.network_error));
	}

	public static void toastNetworkNotAvailable() {
		toast(getAppContext().getString(R.string.network_not_available));
	}

	public static SweetAlertDialog buildSweetDialog() {
		return new SweetAlertDialog(currentActivity);
	}

	public static void setStartApp(boolean start) {
		startApp = start;
	}

	/**
	 * True while the home screen has been reached in this run and the user has not chosen to exit.
	 */
	public static boolean isStartApp() {
		return startApp;
	}

	public static void setInGame(boolean game) {
		inGame = game;
	}

	/**
	 * While true, requests carry the game token instead of the user's token.
	 */
	public static boolean isInGame() {
		return inGame;
	}

	/**
	 * Told when a screen pauses (runInBackground) and resumes (runOutBackground); nothing asks
	 * whether the app is in the background.
	 */
	public static void runInBackground() {
	}

	public static void runOutBackground() {
	}

	/**
	 * Back to sign-up, used when a sign-up is abandoned halfway.
	 */
	public static void goToSignUpActivity() {
		startActivity(SignUpAnywhereActivity.createIntent());
	}

	/**
	 * Removes the message notification from the status bar.
	 */
	public static void cancelNotifyMQ() {
		Context context = getAppContext();
		if (context != null) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				nm.cancel(MessageReceivingService.NOTIFY_ID);
			}
		}
	}
}
