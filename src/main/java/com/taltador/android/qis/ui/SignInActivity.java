/*
 * Checks the typed e-mail and password, then sends one asynchronous sign-in call whose callback
 * either stores the session and finishes with RESULT_OK or shows the server's message. Every click
 * on the screen goes through onClick, which tells the sign-in button and the forgot-password link
 * apart by view id and treats any other view, the header's back button among them, as a back
 * press. A sign-up started from the header returns through onActivityResult, which passes its
 * RESULT_OK and data on to this screen's caller. The e-mail of the last successful sign-in is kept
 * under the preference key "sign_name" and filled in on the next start.
 */
package com.taltador.android.qis.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.Base64;
import com.taltador.utils.StringTools;

/**
 * Sign in with e-mail and password. The screen answers RESULT_OK once the user is signed in,
 * here or through sign-up; the header's right button opens sign-up.
 */
public class SignInActivity extends AbsLoginActivity implements OnClickListener {

	private EditText etEmail;
	private EditText etPassword;

	private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		abortCheckVersion = true;

		setBarTitle(getString(R.string.titleSignIn));
		setRightBarText(R.string.btnSignUp);
		setBarBackOnClickListener(this);
		setBarHomeOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(SignUpAnywhereActivity.createIntent(), SignUpAnywhereActivity.REQUEST_CODE_SIGN_UP);
			}
		});

		etEmail = (EditText) findViewById(R.id.etEmail);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etEmail.setText(SharedPreferencesUtils.getInstent(this).getSP("sign_name"));
		findViewById(R.id.btnSignIn).setOnClickListener(this);
		findViewById(R.id.tvForgotPassword).setOnClickListener(this);
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnSignIn) {
			signIn();
		} else if (id == R.id.tvForgotPassword) {
			startActivity(ForgotPasswordActivity.createIntent());
		} else {
			backKeyCallBack();
		}
	}

	/**
	 * Checks the fields, then signs in with the password sent as Base64 of its UTF-8 bytes.
	 */
	private void signIn() {
		// Only the e-mail is trimmed; the password is sent exactly as typed, spaces included. The
		// checks run in the order empty e-mail, malformed e-mail, empty password, and the first
		// that fails shows its toast and stops the sign-in.
		final String email = etEmail.getText().toString().trim();
		String password = etPassword.getText().toString();
		if (StringUtil.isEmpty(email)) {
			toast(getString(R.string.alertEmailEmpty));
			return;
		}
		if (!StringTools.isEmail(email)) {
			toast(getString(R.string.alertEmail));
			return;
		}
		if (StringUtil.isEmpty(password)) {
			toast(getString(R.string.alertPasswordEmpty));
			return;
		}
		hideKeyboard();
		String cryptedPassword = "";
		// If encoding throws, the error is only logged and cryptedPassword stays empty, and the
		// request is still sent. For example "abc" becomes the Base64 text "YWJj".
		try {
			cryptedPassword = Base64.encodeBytes(password.getBytes("utf-8"));
		} catch (Exception e) {
			logError("Encode password failed", e);
		}
		showProgress("Signing in");
		addOperation(userService.signIn(email, cryptedPassword, "android", ServerConfig.PHONE_INFO,
				ServerConfig.getMacAddress(this), new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						// The progress dialog closes first on both the success and the error path.
						closeProgress();
						UserVO user = UserVO.parse(result);
						// A reply can still report failure, which isSuccess tells apart; only on
						// success is the e-mail remembered and the result set.
						if (user.isSuccess()) {
							SharedPreferencesUtils.getInstent(SignInActivity.this).setSP("sign_name", email);
							handlerCache(user);
							NotifyHelper.initMsgCount(SignInActivity.this);
							setResult(Activity.RESULT_OK);
							finish();
						} else {
							toast(user.getRespDesc());
						}
					}

					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						App.toastNetworkError();
					}
				}));
	}

	@Override
	protected void backKeyCallBack() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A finished sign-up has signed the user in.
		if (requestCode == SignUpAnywhereActivity.REQUEST_CODE_SIGN_UP && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
}
