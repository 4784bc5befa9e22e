/*
 * Screen for changing the signed-in user's password. A tap on btnDone runs checkValid, which stops
 * at the first rule that fails, with a toast and focus on the field in question. Only when every
 * rule passes does changePwd Base64-encode both passwords from UTF-8 bytes and send them, with the
 * session's user id, through the UserService proxy. The callback closes the progress indicator,
 * then either stops on a logged-in-elsewhere result or shows the server's message and closes the
 * screen on success.
 */
package com.taltador.android.qis.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.Base64;
import com.taltador.utils.StringTools;

import java.io.UnsupportedEncodingException;

public class ChangePasswordActivity extends AppActivity implements View.OnClickListener {
	private EditText etOldPassword;
	private EditText etNewPassword;
	private EditText etConfirmPassword;
	
	private Button btnDone;
	
	private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		
		initActionBar();
		initView();
	}
	
	private void initActionBar(){
		setBarBackOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}
	
	private void initView(){
		etOldPassword = (EditText)findViewById(R.id.etOldPassword);
		etNewPassword = (EditText)findViewById(R.id.etNewPassword);
		etConfirmPassword = (EditText)findViewById(R.id.etConfirmPassword);
		
		btnDone = (Button)findViewById(R.id.btnDone);
		btnDone.setOnClickListener(this);
	}

	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnDone){
			checkValid();
		}
		
	}
	
	/**
	 * Checks in this order: old password not empty, new password not empty, new password at least
	 * six characters (for example "abc12", five characters, fails), confirmation exactly equal to
	 * the new password.
	 */
	private void checkValid(){
		String oldPwd = etOldPassword.getText().toString();
		
		if (StringTools.isEmpty(oldPwd)){
			toastShort(getString(R.string.alertOldPassword));
			etOldPassword.requestFocus();
			return;
		}
		
		String newPwd = etNewPassword.getText().toString();
		
		if (StringTools.isEmpty(newPwd)){
			toastShort(getString(R.string.alertNewPassword));
			etNewPassword.requestFocus();
			return;
		}
		
		if (newPwd.length() < 6){
			toastShort(getString(R.string.alertPasswordLength));
			etNewPassword.requestFocus();
			return;
		}
		
		String confirmPwd = etConfirmPassword.getText().toString();
		
		if (!newPwd.equals(confirmPwd)){
			toastShort(getString(R.string.alertPasswordMatch));
			etConfirmPassword.requestFocus();
			return;
		}
		
		changePwd(oldPwd, newPwd);
	}
	
	private void changePwd(String oldPwd, String newPwd){
		
		this.hideKeyboard();
		
		showProgress("Updating");
		
		String oldEncryPwd = "";
		String newEncryPwd = "";
		
		// UTF-8 is a charset every Java platform must support, so this catch is not reached in
		// practice.
		try {
			oldEncryPwd = Base64.encodeBytes(oldPwd.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			
		}
		
		try {
			newEncryPwd = Base64.encodeBytes(newPwd.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			
		}
		
		 // The request is asynchronous: the screen stays open with progress shown until one of the
		 // two callbacks runs.
		 addOperation(userService.changePassword(SessionManager.getInstance(this).getUserId(), oldEncryPwd, newEncryPwd, new AsyncCallback() {
				
				@Override
				public void success(Object result, Object id) {
					
					closeProgress();

					// On a logged-in-elsewhere result, it returns before parsing, so no message is
					// shown and the screen stays open.
					if (SsoCheckUtil.isLoginOtherPhone(result)){
						return;
					}
					
					Response response = Response.parse(result);
					toast(response.getRespDesc());
					
					if (response.isSuccess()){
						finish();
					}
				}
				
				@Override
				public void error(Exception ex, Object id) {
					
					// On a network failure, the entered values stay in the form so the user can
					// retry.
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
	 * Builds the intent from App.getCurrentActivity(), so there must be a current activity when it
	 * is called.
	 */
	public static Intent createIntent(){
		Intent intent = new Intent(App.getCurrentActivity(), ChangePasswordActivity.class);
		return intent;
	}
}
