/*
 * Shows an HTML string from the intent in a WebView, with the title in the header. A missing title
 * or content becomes an empty string, so the screen opens blank instead of failing. The header's
 * back button and the back key both just finish.
 */
package com.taltador.android.qis.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;

/**
 * HTML text shown inside the app (extras "title" and "content").
 */
public class WebViewActivity extends AppActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview_url);

		String title = getIntent().getStringExtra(BaseNavigator.EXTRA_TITLE);
		String content = getIntent().getStringExtra(BaseNavigator.EXTRA_CONTENT);
		setBarTitle(title == null ? "" : title);
		setBarBackOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
		webView = (WebView) findViewById(R.id.webView);
		webView.loadDataWithBaseURL(null, content == null ? "" : content, "text/html", "utf-8", null);
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed here, before the base class tears the activity down.
		webView.destroy();
		super.onDestroy();
	}
}
