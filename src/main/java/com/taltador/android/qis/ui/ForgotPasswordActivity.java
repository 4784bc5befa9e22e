/*
 * Sends a password reset request for an entered email address. Done validates the field, checking
 * emptiness first and then format, and refocuses it on failure. A valid address goes to
 * UserService.forgotPassword, and the server's description is shown. The screen closes only when
 * the response reports success.
 */
package com.taltador.android.qis.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

public class ForgotPasswordActivity extends AppActivity {
	private EditText etEmail;
	private Button btnDone;
	
	private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		
		initActionBar();
		initView();
	}

	private void initActionBar() {
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}

	private void initView() {
		etEmail = (EditText) findViewById(R.id.etEmail);
		btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				checkValid();
			}
		});
	}

	/**
	 * The checks run in order, so an empty field gets the empty-field alert rather than the format
	 * alert.
	 */
	private void checkValid() {
		String email = etEmail.getText().toString();
		if (StringTools.isEmpty(email)) {
			toastShort(getString(R.string.alertEmpty, "Email"));
			etEmail.requestFocus();
		} else if (!StringTools.isEmail(email)) {
			toastShort(getString(R.string.alertEmail));
			etEmail.requestFocus();
		} else {
			forgotPwd(email);
		}
	}

	private void forgotPwd(String email) {
		showProgress("Loading");
		addOperation(userService.forgotPassword(email, new AsyncCallback() {
			@Override public void success(Object result, Object id) {
				closeProgress();
				
				// The server's message is toasted for both success and failure responses. A
				// network error shows the generic network message and leaves the screen open for a
				// retry.
				Response resp = Response.parse(result);
				toast(resp.getRespDesc());
				if (resp.isSuccess()) {
					finish();
				}
			}

			@Override public void error(Exception ex, Object id) {
				closeProgress();
				
				App.toastNetworkError();
			}
		}));
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	/**
	 * Built from the current activity; no extras are needed.
	 */
	public static Intent createIntent() {
		Intent starter = new Intent(App.getCurrentActivity(), ForgotPasswordActivity.class);
		return starter;
	}
	
}
