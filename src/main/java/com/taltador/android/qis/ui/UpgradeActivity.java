package com.taltador.android.qis.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.utils.StringUtil;

/**
 * The forced upgrade: the server's message and a button that opens the new version's address.
 * The app can't be used past this screen; back puts the app in the background.
 */
public class UpgradeActivity extends AppActivity {

	private static final String DEFAULT_MSG = "A new version of the app is available. Please upgrade to go on.";

	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_upgrade);
		abortCheckVersion = true;

		String msg = getIntent().getStringExtra(BaseNavigator.EXTRA_MSG);
		url = getIntent().getStringExtra(BaseNavigator.EXTRA_URL);
		TextView tvUpgradeMsg = (TextView) findViewById(R.id.tvUpgradeMsg);
		tvUpgradeMsg.setText(StringUtil.isEmpty(msg) ? DEFAULT_MSG : msg);
		findViewById(R.id.btnUpgrade).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (StringUtil.isEmpty(url)) {
					toast(DEFAULT_MSG);
				} else {
					BaseNavigator.goToWebsitByOutApp(url);
				}
			}
		});
	}

	@Override
	protected void backKeyCallBack() {
		moveTaskToBack(true);
	}
}
