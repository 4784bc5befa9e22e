/*
 * Screen that asks a user to opt in to SMS text alerts with an email and phone number, or to skip.
 * The intent carries the user and a type that defaults to 3; type 3 shows a back arrow and hides
 * Skip, while other types hide the arrow and ignore back. initView wires the phone field's dash
 * formatting and the buttons, and initSmsAuthUrl turns the consent text into links. Done (after
 * checkValid) and Skip both go through sendAuthInfo, which posts the choice and then returns a
 * result code or opens a store screen, depending on ServerConfig.STORE_TYPE and the type.
 */
package com.taltador.android.qis.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.AccessToken;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.HttpUrlSpan;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

public class SmsAuthActivity extends AppActivity {

    private Button btnSkip, btnDone;
    private CheckBox cbSmsAuthPolicy;
    private TextView tvNotice, tvSmsAuthPolicy;
    private EditText etEmail, etPhone;
    private UserVO mUser;
    private String txtSmsAuthNotice;
    private String txtSmsAuthPolicy;
    private String txtSmsAuthTerm;
    private String txtSmsAuthPrivacy;
    /**
     * Sent as the first argument of setAuth: ACCEPT_YES when the user confirms, ACCEPT_NO on Skip.
     */
    final String ACCEPT_YES = "1";
    final String ACCEPT_NO = "0";
    final String SOURCE = "5";
    private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);
    /**
     * Fallback value; initSmsAuthUrl replaces it with the brand parameter before the policy text
     * is formatted.
     */
    private String MSG_RATES = "4";
    /**
     * Entry type from the intent, 3 when absent; it decides the back behavior and where
     * sendAuthInfo navigates.
     */
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_auth);

        initView();
        initSmsAuthUrl();
    }

    private void initView() {
        txtSmsAuthNotice = StringUtil.replaceAppName(this, R.string.txt_sms_auth_notice);
        // The intent must carry "user": its email and phone are read below without a null check.
        mUser = (UserVO) getIntent().getSerializableExtra("user");
        mType = getIntent().getIntExtra("type", 3);

        btnSkip = (Button) findViewById(R.id.btnSkip);
        btnDone = (Button) findViewById(R.id.btnDone);

        tvNotice = (TextView) findViewById(R.id.tvNotice);
        tvNotice.setText(txtSmsAuthNotice);

        tvSmsAuthPolicy = (TextView) findViewById(R.id.tvSmsAuthPolicy);
        cbSmsAuthPolicy = (CheckBox) findViewById(R.id.cbSmsAuthPolicy);
        // The consent box starts checked.
        cbSmsAuthPolicy.setChecked(true);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPhone = (EditText) findViewById(R.id.etPhone);

        etPhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String temp = s.toString();
                // Inserts dashes as the user types. At length 4, "5551" becomes "555-1" with the
                // cursor at 5; at length 8, "555-1234" becomes "555-123-4" with the cursor at 9; a
                // non-digit in that position is dropped instead. setText re-enters this method at
                // length 3, 5, 7 or 9, where nothing changes, so it does not recurse further.
                if (temp.length() == 4) {
                    String word0To3 = temp.substring(0, 3);
                    String word4 = temp.substring(3, 4);
                    boolean isNum = word4.matches("[0-9]+");
                    if (isNum) {
                        etPhone.setText(word0To3 + "-" + word4);
                        etPhone.setSelection(5);
                    } else {// 如果是第四位不是数字
                        etPhone.setText(word0To3);
                        etPhone.setSelection(3);
                    }
                } else if (temp.length() == 8) {
                    String word0To7 = temp.substring(0, 7);
                    String word8 = temp.substring(7, 8);
                    boolean isNum = word8.matches("[0-9]+");
                    if (isNum) {
                        etPhone.setText(word0To7 + "-" + word8);
                        etPhone.setSelection(9);
                    } else {// 如果是第八位不是数字
                        etPhone.setText(word0To7);
                        etPhone.setSelection(7);
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        String email = mUser.getEmail();
        // A valid email from the user is filled in and locked; otherwise the field stays empty and
        // editable.
        if (!StringTools.isEmpty(email) && StringTools.isEmail(email)) {
            etEmail.setText(email);
            etEmail.setFocusable(false);
        }

        String phone = mUser.getPhone();
        etPhone.setText(StringUtil.foramtTelephone(phone));

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip sends ACCEPT_NO with an empty email and phone and performs no validation.
                sendAuthInfo(false, "", "");
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkValid();
            }
        });

        if (mType == 3) {
            btnSkip.setVisibility(View.GONE);
            initActionBar();
        } else {
            hideBarLeftArrow();
        }
    }

    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
    }

    @Override
    protected void backKeyCallBack() {
        if (mType == 3) {
            finish();
        }
    }

    private void initSmsAuthUrl() {
        // The rate value is read first because txt_sms_auth_policy takes the app text name and
        // this value as format arguments.
        MSG_RATES = ServerConfig.getBrandsParamValue(this, "MSG_RETAS");
        txtSmsAuthPolicy = getString(R.string.txt_sms_auth_policy, getString(R.string.app_text_name), MSG_RATES);
        txtSmsAuthTerm = getString(R.string.txt_sms_auth_term);
        txtSmsAuthPrivacy = getString(R.string.txt_sms_auth_privacy);
        SpannableString ss = new SpannableString(txtSmsAuthPolicy);
        // The term and privacy phrases are searched for inside the formatted policy text, so both
        // must occur in it; each gets an HttpUrlSpan carrying its URL and phrase.
        int termStart = txtSmsAuthPolicy.indexOf(txtSmsAuthTerm);
        // URL is the base client URL, the SMS terms path and the current access token appended as
        // is.
        String TERMS_US_SMSAUTH_URL = ServerConfig.CLIENT_DEFAULT_URL + ServerConfig.REQUEST_TERMS_US_SMSAUTH + AccessToken.getToken();
        ss.setSpan(new HttpUrlSpan(TERMS_US_SMSAUTH_URL, txtSmsAuthTerm), termStart, termStart + txtSmsAuthTerm.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int privacyStart = txtSmsAuthPolicy.indexOf(txtSmsAuthPrivacy);
        String PRIVACY_POLICY_SMSAUTH_URL = ServerConfig.CLIENT_DEFAULT_URL + ServerConfig.REQUEST_PRIVACY_POLICY_SMSAUTH + AccessToken.getToken();
        ss.setSpan(new HttpUrlSpan(PRIVACY_POLICY_SMSAUTH_URL, txtSmsAuthPrivacy), privacyStart, privacyStart + txtSmsAuthPrivacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvSmsAuthPolicy.setText(ss);
        tvSmsAuthPolicy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void checkValid() {
        hideKeyboard();

        String email = etEmail.getText().toString();
        // Dashes added by the watcher are stripped, so "555-123-4567" is checked as "5551234567".
        String phone = etPhone.getText().toString().replaceAll("-", "");
        if (StringTools.isEmpty(email)) {
            toast(getString(R.string.alertEmpty, "Email"));
            etEmail.requestFocus();
        } else if (!StringTools.isEmail(email)) {
            toast(getString(R.string.alertEmail));
            etEmail.requestFocus();
        } else if (StringTools.isEmpty(phone)) {
            toast(getString(R.string.alertEmpty, "phone number"));
            etPhone.requestFocus();
        } else if (!(StringTools.isPhoneNumber(phone) && phone.length() == 10)) {
            toast(getString(R.string.alertPhoneNumber));
            etPhone.requestFocus();
        } else if (!cbSmsAuthPolicy.isChecked()) {
            toast(StringUtil.replaceAppName(this, R.string.alertUncheckPolicy));
        } else {
            sendAuthInfo(true, email, phone);
        }
    }

    /**
     * Shows progress, posts the opt-in flag, email, phone and SOURCE, and registers the call with
     * addOperation; auth says whether the user accepted.
     */
    private void sendAuthInfo(final boolean auth, String email, String phone) {
        showWaitingProgress();
        addOperation(userService.setAuth(auth ? ACCEPT_YES : ACCEPT_NO, email,
                phone, SOURCE, new AsyncCallback() {
                    @Override
                    public void success(Object result, Object id) {
                        // 711 marks a skip and 519 an accepted opt-in; SignUpAnywhereActivity
                        // treats both like RESULT_OK.
                        int skipResultCode = 711;
                        closeProgress();

                        Response rp = Response.parse(result);
                        if (rp.isSuccess()) {
                            // With STORE_TYPE 0 there is no store step and the screen returns 519
                            // or 711 at once. Otherwise, accepting opens a store screen, and
                            // skipping opens favorites only for types 1, 2 and 4 when the user is
                            // guided to favorites, else it returns 711; any other type does
                            // nothing here.
                            if (ServerConfig.STORE_TYPE == 0) {
                                backWithResult(auth ? 519 : skipResultCode);
                            } else {
                                if (auth) {
                                    switch (mType) {
                                        case 1:
                                        case 2:
                                        case 4:
                                            // The third argument is 0 when the user is already
                                            // guided to favorites and 1 when not; the skip path
                                            // below passes 2.
                                            ResourceNavigator.gotoAddFavoriteStoresActivity(SmsAuthActivity.this, mType, mUser.isGuideFav() ? 0 : 1, mUser);
                                            break;
                                        case 3:
                                            ResourceNavigator.gotoSmsAuthStoresActivity(SmsAuthActivity.this, true);
                                            break;
                                    }
                                } else {//不开启 text alert
                                    switch (mType) {
                                        case 1:
                                        case 2:
                                        case 4:
                                            if (mUser.isGuideFav()) {
                                                ResourceNavigator.gotoAddFavoriteStoresActivity(SmsAuthActivity.this, mType, 2, mUser);
                                            } else {
                                                backWithResult(skipResultCode);
                                            }
                                            break;
                                        case 3:
                                            backWithResult(skipResultCode);
                                            break;
                                    }
                                }

                            }
                        }

                        // The server description is toasted whenever it is non-empty, after a
                        // success or a failure and after any navigation above.
                        String desc = rp.getRespDesc();
                        if (!StringUtil.isEmpty(desc)) {
                            toast(desc);
                        }
                    }

                    @Override
                    public void error(Exception ex, Object id) {
                        closeProgress();
                        App.toastNetworkError();
                    }
                }));
    }

    /**
     * Returns the given code with the user attached under "user" and closes the screen.
     */
    private void backWithResult(int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("user", mUser);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * The keys "user" and "type" match what initView reads; type selects the back behavior and the
     * post-submit navigation.
     */
    public static Intent createIntent(UserVO user, int type) {
        Intent intent = new Intent(App.getCurrentActivity(), SmsAuthActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("type", type);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from any screen opened here is passed back up as 519, the accepted code.
        if (resultCode == Activity.RESULT_OK) {
            backWithResult(519);
        }
    }
}
