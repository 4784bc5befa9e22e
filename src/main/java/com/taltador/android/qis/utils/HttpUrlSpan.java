package com.taltador.android.qis.utils;

import android.text.style.ClickableSpan;
import android.view.View;

import com.taltador.android.qis.app.BaseNavigator;

/**
 * A link inside a text that opens its page in the app's web screen, titled with the link text.
 */
public class HttpUrlSpan extends ClickableSpan {

	private final String url;
	private final String title;

	public HttpUrlSpan(String url, String title) {
		this.url = url;
		this.title = title;
	}

	@Override
	public void onClick(View widget) {
		BaseNavigator.goToWebsit(title, url);
	}
}
