/*
 * Loads the intent's URL in a WebView with JavaScript on and keeps the browsing history inside
 * that view. The WebViewClient shows the progress bar when a page starts and hides it when it
 * finishes, while the WebChromeClient moves the bar as loading goes on. Each finished page calls
 * refreshButtons so the back and forward images match the view's history. The back key walks that
 * history before it leaves the screen.
 */
package com.taltador.android.qis.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.utils.StringUtil;

/**
 * A web page inside the app (extras "title" and "url"), with back and forward buttons; links stay
 * in the page's view.
 */
public class WebsiteActivity extends AppActivity {

	private WebView webView;
	private ProgressBar webProgressBar;
	private ImageView imgGoBack;
	private ImageView imgGoForward;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_website);

		String title = getIntent().getStringExtra(BaseNavigator.EXTRA_TITLE);
		String url = getIntent().getStringExtra(BaseNavigator.EXTRA_URL);
		setBarTitle(title == null ? "" : title);
		setBarBackOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				backKeyCallBack();
			}
		});

		webProgressBar = (ProgressBar) findViewById(R.id.webProgressBar);
		imgGoBack = (ImageView) findViewById(R.id.imgGoBack);
		imgGoForward = (ImageView) findViewById(R.id.imgGoForward);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				webProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				webProgressBar.setVisibility(View.GONE);
				refreshButtons();
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				webProgressBar.setProgress(newProgress);
			}
		});
		imgGoBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The guard makes a tap do nothing when there is no page before; the disabled
				// image alone does not stop clicks.
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
		imgGoForward.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});
		// Before any page loads there is no history, so both buttons start with their disabled
		// images.
		refreshButtons();
		// With no address the screen stays empty, and only the toast tells the user.
		if (StringUtil.isEmpty(url)) {
			toast("The page has no address.");
		} else {
			webView.loadUrl(url);
		}
	}

	private void refreshButtons() {
		imgGoBack.setImageResource(webView.canGoBack() ? R.drawable.goback_enable : R.drawable.goback_disable);
		imgGoForward.setImageResource(webView.canGoForward() ? R.drawable.goforward_enable : R.drawable.goforward_disable);
	}

	/**
	 * Back goes to the page before, or leaves the screen from the first page.
	 */
	@Override
	protected void backKeyCallBack() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
