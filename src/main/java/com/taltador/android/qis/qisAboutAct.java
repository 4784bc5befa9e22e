/*
 * Shows an About screen whose contact texts come from the server and whose version label comes
 * from the installed app. onCreate binds the views, then calls loadData, whose getAboutUs callback
 * stores the parsed AboutVO and fills the views through initData. onResume calls initData again,
 * and onClick reads the same stored AboutVO. Phone, email, website and address taps each start an
 * outside app: the dialer after a confirm dialog, a mail chooser, a browser, or a map chooser.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.service.MoreService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.AboutVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.utils.SystemUtils;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

public class qisAboutAct extends AppActivity implements View.OnClickListener {

	private MoreService moreService = RESTfulClient.getInstance().getClientProxy(MoreService.class);
	/**
	 * Set whenever a successful response is parsed, even if that response reports failure, and
	 * null until then; initData and onClick both check it for null.
	 */
	private AboutVO mAboutVO;
	private TextView tvDescription, tvContactPhone, tvContactEmail, tvContactWebsite, tvContactAddress;
	private TextView tvVersion;
	private View viewLine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about);
		initView();
		loadData();
	}

	private void loadData() {
		// Both callbacks close this progress, so every outcome of the request dismisses it.
		showWaitingProgress();
		addOperation(moreService.getAboutUs(new AsyncCallback() {
			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if (!SsoCheckUtil.isLoginOtherPhone(result)) {
					mAboutVO = AboutVO.parseVO(result);
					if (mAboutVO.isSuccess()) {
						initData();
					} else {
						toast(mAboutVO.getRespDesc());
					}
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				App.toastNetworkNotAvailable();
			}
		}));
	}

	private void initView() {
		tvDescription = (TextView) findViewById(R.id.tvDescription);
		tvContactPhone = (TextView) findViewById(R.id.tvContactPhone);
		tvContactEmail = (TextView) findViewById(R.id.tvContactEmail);
		tvContactWebsite = (TextView) findViewById(R.id.tvContactWebsite);
		tvContactAddress = (TextView) findViewById(R.id.tvContactAddress);
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		tvContactPhone.setOnClickListener(this);
		tvContactEmail.setOnClickListener(this);
		tvContactWebsite.setOnClickListener(this);
		tvContactAddress.setOnClickListener(this);
		// The version comes from the installed package, so it shows even if the about request
		// fails.
		tvVersion.setText(SystemUtils.getAppVersionName(this));
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
		viewLine = findViewById(R.id.viewLine);
	}

	private void initData() {
		if (mAboutVO != null) {
			tvDescription.setText(mAboutVO.getDescription());
			tvContactPhone.setText(mAboutVO.getContactPone());
			tvContactEmail.setText(mAboutVO.getContactEmail());
			tvContactWebsite.setText(mAboutVO.getContactWebsite());
			tvContactAddress.setText(mAboutVO.getContactAddress());
			// An empty website hides both its row and the line view, so no divider is left above a
			// missing entry.
			if (StringUtil.isEmpty(mAboutVO.getContactWebsite())) {
				viewLine.setVisibility(View.GONE);
				tvContactWebsite.setVisibility(View.GONE);
			} else {
				viewLine.setVisibility(View.VISIBLE);
				tvContactWebsite.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume the request has not returned and mAboutVO is null, so nothing
		// changes; later resumes refill the views from the stored response.
		initData();
	}

	@Override
	public void onClick(View v) {
		// Taps that come before the about data has arrived do nothing.
		if (mAboutVO != null) {
			if (v.getId() == R.id.tvContactPhone) {
				askCallDialog();
			} else if (v.getId() == R.id.tvContactEmail) {
				sendMail(mAboutVO.getContactEmail());
			} else if (v.getId() == R.id.tvContactWebsite) {
				Uri uri;
				Intent i;

				String link = mAboutVO.getContactWebsite();
				if (!StringUtil.isEmpty(link) && !link.startsWith("http")) {
					link = "http://" + link;
				}
				// Three tries in turn: the default handler for ACTION_VIEW, then the browser
				// activity named by class, then the app's own URL screen titled with the app name.
				try {
					uri = Uri.parse(link);
					i = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(i);
				} catch (Exception e) {
					try {
						uri = Uri.parse(link);
						i = new Intent(Intent.ACTION_VIEW, uri);
						i.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
						startActivity(i);
					} catch (Exception e1) {
						BaseNavigator.goToUrlActivity(getString(R.string.app_name), link);
					}
				}
			} else if (v.getId() == R.id.tvContactAddress) {
				// The address is the map query, so "Main St" gives "geo:0,0?q=Main St()".
				String url = String.format("geo:0,0?q=%s(%s)", mAboutVO.getContactAddress(), "");
				Uri uri = Uri.parse(url);
				startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), "Locating Map"));
			}
		}
	}

	protected void askCallDialog() {
		// Dialing starts only after confirm, and ACTION_DIAL opens the dialer with the number
		// filled in rather than placing the call.
		App.buildSweetDialog().setContentText(mAboutVO.getContactPone())
				.setCancelText("Cancel").showCancelButton(true).setConfirmText("Call")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri
								.parse("tel:" + mAboutVO.getContactPone()));
						startActivity(intent);
					}
				}).show();
	}

	public void sendMail(String mail) {
		try {

			// 创建Intent对象
			Intent intent = new Intent();
			// 设置类型
			intent.setType("message/rfc822");
			// 设置动作
			intent.setAction(Intent.ACTION_SEND);
			// 设置邮箱地址
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mail });
			// 设置标题
			intent.putExtra(Intent.EXTRA_SUBJECT, "");// 标题
			// 开始调用发送邮件
			startActivity(Intent.createChooser(intent, "Sending  mail..."));
		} catch (Exception e) {
			// A failure to start the mail chooser is only logged, and the user sees no message.
			logError("Send Error:", e);
		}

	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	public static Intent createIntent() {
		// Uses App.getCurrentActivity() as the context, so some activity must be current when this
		// is called.
		Intent intent = new Intent(App.getCurrentActivity(), qisAboutAct.class);
		return intent;
	}
}
