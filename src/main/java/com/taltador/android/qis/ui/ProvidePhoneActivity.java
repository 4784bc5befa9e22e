/*
 * Sign-up step that asks for a phone number for the user passed in the intent. A text watcher
 * reformats input as xxx-xxx-xxxx while the user types. Done validates the number and sends it to
 * the server. On success it saves the id and email to Profile, initialises the session with the
 * updated user, and then opens favourite stores or finishes with RESULT_OK. Skip picks the next
 * screen from the user's flags. The isRightOut flag marks intended exits; any other destruction
 * that is not a configuration change logs out of Facebook and Twitter, clears the session and
 * returns to sign-up.
 */
package com.taltador.android.qis.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.facebook.FacebookManager;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.utils.TwitterSession;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.sugree.twitter.AsyncTwitterRunner;
import com.sugree.twitter.Twitter;
import com.sugree.twitter.TwitterError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class ProvidePhoneActivity extends AppActivity {
	
	private EditText etPhone;
	private Button btnDone;
	private Button btnAddFavSkip;
	
	/**
	 * Key for the serialized UserVO; onCreate reads it without a null check, so every launch must
	 * include it.
	 */
	private static final String EXTRA_USER = "extra_user";
	
	private UserVO mUservo;
	private UserService userService;
	/**
	 * Set on every intended exit. onDestroy treats leaving without it as abandoning sign-up and
	 * logs the user out; a screen rebuilt for a new configuration (a rotation) is not leaving.
	 */
	private boolean isRightOut = false;
	/**
	 * Copied from the user once in onCreate; decides whether both the skip and success paths open
	 * favourite stores.
	 */
	private boolean guideFav = false;
	
	public ProvidePhoneActivity(){
		userService = RESTfulClient.getInstance().getClientProxy(UserService.class);
	}
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_provide_phone);
		mUservo = (UserVO) getIntent().getSerializableExtra(EXTRA_USER);
		guideFav = mUservo.isGuideFav();
		initView();
	}
	 
	private void initView(){
		etPhone = (EditText) findViewById(R.id.etPhone);
		btnDone = (Button) findViewById(R.id.btnDone);
		btnAddFavSkip = (Button) findViewById(R.id.btnAddFavSkip);
		
		etPhone.addTextChangedListener(new TextWatcher() {
			// Holds the text the watcher last wrote, so its own setText call can be told apart
			// from user typing.
			String temp = "";
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) { 
				// Existing dashes are stripped and then reinserted. For example, "1234567" becomes
				// "123-456-7", "12345" becomes "123-45", and up to three digits stay unchanged.
				String last = s.toString().replaceAll("-", "");
				if(last.length() > 6){
					last = last.substring(0, 3) + "-" + last.substring(3, 6) + "-" + last.substring(6, last.length());
				}else if(last.length() > 3){
					last = last.substring(0, 3) + "-" + last.substring(3, last.length());
				}
				// User edits differ from temp, so the text is replaced, which fires this watcher
				// again. On that second pass s equals temp, so only the cursor moves to the end
				// and the loop stops.
				if (!temp.equals(s.toString())) {
					temp = last;
					etPhone.setText(last);
				} else {
					if (s.toString().length() > 0) {
						Selection.setSelection(s, s.toString().length());
					}
				}
			}
		});
		
		btnDone.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	checkValid();
	            }
	        });
		
		btnAddFavSkip.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	// Set before navigating so onDestroy does not treat leaving as abandoning sign-up.
        	isRightOut = true;
        	// Order of preference: the HBC guide if HBC is open and not yet guided, then SMS auth
        	// if authority is pending, then favourite stores, else finish with RESULT_OK.
        	if (mUservo.isOpenHbc() && mUservo.getIsGuidingHbc()==0) {
        		ResourceNavigator.gotoHBCActivity(mUservo,2);
        	} else if (mUservo.isOpenSms() && "pending".equals(mUservo.getAuthorityStatus())) {
        		ResourceNavigator.gotoSmsAuthActivity(mUservo,2);
        	}else if(guideFav){
        		ResourceNavigator.gotoAddFavoriteStoresActivity(ProvidePhoneActivity.this, 2,2,mUservo);
        	}else {
        		setResult(RESULT_OK);
        		finish();}
        }
    });
	}
	
	private void checkValid(){
		// Validation runs on the dashed text; dashes are removed only when the number is sent.
		String phone = String.valueOf(etPhone.getText());
		if (StringUtil.isEmpty(phone)) {
			toastShort(getString(R.string.alertEmpty, "phone"));
		}else if(!StringUtil.isValidPhone(phone)){
			toast(getString(R.string.alertPhoneNumber10));
		} else {
			Logger.e("bs","is login."+SessionManager.getInstance(this).isLogin());
			modifyUser(mUservo.getFirstName(), mUservo.getLastName(), mUservo.getZipCode(), phone.replaceAll("-", ""), mUservo.getGender(), mUservo.getBirthDate());
		}
	}
	
	private void modifyUser(String firstName ,String lastName ,   final String  zipcode ,   final String  phone ,   String gender ,   String birthDate) {
		showProgress("Editing");
		// The request uses the user id and zip code stored in Profile plus the new phone; among
		// the other arguments only zipcode is kept, to copy into mUservo.
		addOperation(userService.modifyFBUser(Profile.getInstance(ProvidePhoneActivity.this).getUserId(), Profile.getInstance(ProvidePhoneActivity.this).getZipcode(), phone, new AsyncCallback() {
            @Override
            public void success(Object result, Object cookie) {
                closeProgress();
                // When the result reports a login on another phone, nothing further is done here.
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                Response response = Response.parse(result);
                if (response.isSuccess()) {
                	isRightOut = true;	
                	// Profile takes the id and email from the intent's user and is saved before
                	// the session is initialised.
                	Profile.getInstance(ProvidePhoneActivity.this).setUserId(mUservo.getId());
                	Profile.getInstance(ProvidePhoneActivity.this).setEmail(mUservo.getEmail());
                	Profile.getInstance(ProvidePhoneActivity.this).save();
                	Logger.e("bs","is login."+SessionManager.getInstance(ProvidePhoneActivity.this).isLogin());
                	Logger.e("bs","user.getId."+mUservo.getId());
                	if(mUservo != null){
                		mUservo.setId(mUservo.getId());
                		mUservo.setPhone(phone);
                		mUservo.setZipCode(zipcode);
                		// The session is rebuilt from the intent's user with the new phone and zip
                		// code applied.
                		SessionManager.getInstance(ProvidePhoneActivity.this).init(mUservo,ProvidePhoneActivity.this);
                		toast(response.getRespDesc());
                		if(guideFav){
                    		ResourceNavigator.gotoAddFavoriteStoresActivity(ProvidePhoneActivity.this, 2,2,mUservo);
                    	}else{
                    		setResult(RESULT_OK);
                    		finish();
                    	}
                		Logger.e("bs","is login."+SessionManager.getInstance(ProvidePhoneActivity.this).isLogin());
                	}
                } else {
                	toast(response.getRespDesc());
                }}
            }

            @Override
            public void error(Exception e, Object cookie) {
                closeProgress();
                App.toastNetworkError();
            }
        }));
	}
	
	@Override
	protected void backKeyCallBack() {
		
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// A rebuild for a configuration change is skipped, so rotating does not log the user out.
		if (!isRightOut && !isChangingConfigurations()) {
			FacebookManager.initialize(this);
			FacebookManager.logOutDirect(this, null);
			// Ends in endApp either directly or through the listener, so the session is cleared
			// whether or not a Twitter session exists.
			twitterLogout("");
		}
	}
	
	private void twitterLogout(String message) {
		Twitter tw = new Twitter(R.drawable.icon_twitter);
		// A restored Twitter session is cleared locally before the asynchronous logout runs.
		if (TwitterSession.restore(tw, this)) {
			TwitterSession.clear(this);
			AsyncTwitterRunner twitterRunner = new AsyncTwitterRunner(tw);
			twitterRunner.logout(this, new TwitterLogoutListener());
		} else {
			endApp(message);
		}
	}
	
	/**
	 * The message is not used; the application context is used because this activity is being
	 * destroyed.
	 */
	private void endApp(String message) {
		closeProgress();
		SessionManager.getInstance(getApplicationContext()).clear(getApplicationContext());
		App.goToSignUpActivity();
	}
	
	public static Intent createIntent(UserVO user) {
		Intent intent = new Intent(App.getCurrentActivity(), ProvidePhoneActivity.class);
		intent.putExtra(EXTRA_USER, user);
		return intent;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child returning RESULT_OK, 519 or 711 finishes this screen with RESULT_OK. isRightOut
		// was already set before any child was opened, so this finish keeps the session.
		if (resultCode == RESULT_OK || resultCode == 519||resultCode == 711 ) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Every callback, success or error, calls endApp, so the logout always ends on the sign-up
	 * screen.
	 */
	public class TwitterLogoutListener implements AsyncTwitterRunner.RequestListener {

		@Override
		public void onComplete(String response) {
			endApp(response);
		}

		@Override
		public void onIOException(IOException e) {
			endApp(e.getMessage());
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e) {
			endApp(e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e) {
			endApp(e.getMessage());
		}

		@Override
		public void onTwitterError(TwitterError e) {
			endApp(e.getMessage());
		}

	}
}
