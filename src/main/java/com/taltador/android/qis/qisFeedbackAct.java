/*
 * Lets the user type feedback and send it, with a comma-joined device string, through
 * reportFeedback. The server's response text is always shown as a toast, and the screen closes
 * only when the server reports success. Empty input is rejected locally, and no request is made.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.service.MoreService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

public class qisFeedbackAct extends AppActivity {

	private EditText etFeedback;

	private MoreService moreService = RESTfulClient.getInstance().getClientProxy(MoreService.class);

	private final static String FEEDBACK_TYPE_APP = "app";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_feedback);

		initView();
		initActionBar();
	}

	private void initView() {
		etFeedback = (EditText) findViewById(R.id.etFeedback);
		findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitFeedback();
			}
		});
	}

	private void initActionBar() {
		setBarBackOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();
				backKeyCallBack();
			}
		});
	}

	private void submitFeedback() {
		// The keyboard is hidden before validation, so it is also gone when the empty-feedback
		// toast appears.
		hideKeyboard();
		final String content = etFeedback.getText().toString();
		// The device string is the model, the OS release and the app's version name, joined by
		// commas.
		final String mobileInfo = Build.MODEL + "," + Build.VERSION.RELEASE + "," + ServerConfig.getVersionName(this);
		if (StringTools.isEmpty(content)) {
			toast(getString(R.string.alertFeedbackEmpty));
		} else {
			showWaitingProgress();
			addOperation(moreService.reportFeedback(mobileInfo, content, new AsyncCallback() {
				@Override
				public void success(Object result, Object id) {
					closeProgress();
					if (!SsoCheckUtil.isLoginOtherPhone(result)) {
						Response response = Response.parse(result);
						// The server's description is shown whether or not the request succeeded;
						// on failure the screen stays open with the text kept for another try.
						toast(response.getRespDesc());
						if (response.isSuccess()) {
							finish();
						}
					}
				}

				@Override
				public void error(Exception ex, Object id) {
					closeProgress();
					// A network error also keeps the screen open, with the typed text unchanged.
					App.toastNetworkError();
				}
			}));
		}
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	public static Intent createIntent() {
		Intent intent = new Intent(App.getCurrentActivity(), qisFeedbackAct.class);
		return intent;
	}

}
