package com.taltador.android.qis.app;

import android.app.TabActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import com.taltador.android.qis.R;
import com.taltador.android.utils.Logger;
import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Base of the screens that hold other screens in tabs. Like AppActivity it registers itself as the
 * current activity (so its tabs start screens and get results through it) and turns the back key
 * into backKeyCallBack.
 */
@SuppressWarnings("deprecation")
public abstract class AppTabActivity extends TabActivity {

	protected String _TAG = AppTabActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_TAG = getClass().getSimpleName();
		QISApplication.getInstance().addActivity2(this);
		App.initAppContext(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		App.initAppContext(this);
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		QISApplication.getInstance().removeActivity(this);
	}

	protected void setBarBackOnClickListener(OnClickListener listener) {
		View back = findViewById(R.id.btnLeft);
		if (back != null) {
			back.setOnClickListener(listener);
		}
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backKeyCallBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void backKeyCallBack() {
	}

	protected void logError(String message) {
		Logger.e(_TAG, message);
	}
}
