/*
 * Sign-up screen that collects an email, password, confirmation and zipcode, fills the zipcode
 * from the device location when it can, and registers the account. onCreate builds the views and
 * starts location updates. detectGPSProvider then either asks the user to turn on a location
 * source or goes straight to getZipcode, whose listener reverse-geocodes fixes through
 * fetchZipcode until a zipcode is stored and updates stop. The Done button runs checkValid, which
 * calls signUp once the input passes. A successful reply saves the profile and opens one of three
 * follow-up screens, and onActivityResult closes this screen with RESULT_OK when such a screen
 * reports back.
 */
package com.taltador.android.qis.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.AccessToken;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.service.GeocodingService;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.GeoCoding;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.system.AndroidSettings;
import com.taltador.android.qis.app.GpsService;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.Base64;
import com.taltador.utils.StringTools;

public class SignUpAnywhereActivity extends AbsLoginActivity {

    /**
     * 要解析的字符串内容
     */
    private static final String POLICY = "Privacy Policy";
    /**
     * Like POLICY, this phrase must appear exactly as written, case included, in the tvSignPolicy
     * text; initView links its first occurrence.
     */
    private static final String SERVICE = "Terms of Use";

    private EditText etEmail, etPassword, etConfirmPassword, etZipcode;

    private Button btnDone;
    private CheckBox cbPrivacyPolicy;
    private TextView tvPrivacyPolicy;
    /**
     * Sign-up policy text with the app name substituted; initView builds it once and searches it
     * for both link phrases.
     */
    private String policy;

    private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);

    public static final int REQUEST_CODE_SIGN_UP = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        QISApplication.getInstance().addActivity(SignUpAnywhereActivity.this);

        initActionBar();
        initView();

        // Updates start before the provider check; the listener set later in getZipcode receives
        // the fixes, and updates stop either in onDestroy or once a zipcode has been stored.
        GpsService.getInstance().startGetLocation();
        detectGPSProvider();
    }

    @Override
    protected void detectGPSProvider() {
        LocationManager myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isGPSEnabled && !isNetworkEnabled) {
            App.buildSweetDialog()
                    .setTitleText("My Location Source")
                    .setContentText(getString(R.string.app_name) + " would like to use your current location to better assist you.")
                    .setConfirmText("Enable")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            try {
                                // Opens the system location settings and registers the zipcode
                                // listener at once, without waiting for the user to return; an
                                // exception from either call is swallowed.
                                startActivity(AndroidSettings.GPS_ACTION);
                                getZipcode();
                            } catch (Exception ignore) {
                            }
                        }
                    })
                    .setCancelText("Cancel")
                    .showCancelButton(true)
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Declining hides the location row and never calls getZipcode, so the
                            // user must type the zipcode by hand.
                            layoutLocation.setVisibility(View.GONE);

                        }
                    })
                    .show();
        } else {
            getZipcode();
        }
    }

    private void getZipcode() {
        // Replaces the GpsService listener with one that reverse-geocodes every non-null fix; each
        // fix sends its own request until one yields a zipcode and updates are stopped.
        GpsService.getInstance().setGpsListener(new GpsService.GpsListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (null != location) {
                    fetchZipcode(location, new AsyncCallback() {
                        @Override
                        public void success(Object result, Object id) {
                            // The location row is hidden on any geocoding reply, even when the
                            // reply contains no zipcode.
                            layoutLocation.setVisibility(View.GONE);
                            try {
                                GeoCoding geoCoding = GeoCoding.parse(result);
                                if (!StringTools.isEmpty(geoCoding.getZipcode())) {
                                    // The zipcode goes into the Profile first and the field is
                                    // then filled from the Profile before saving, so the field and
                                    // the stored profile hold the same value.
                                    Profile.getInstance(SignUpAnywhereActivity.this).setZipcode(geoCoding.getZipcode());
                                    etZipcode.setText(Profile.getInstance(SignUpAnywhereActivity.this).getZipcode());
                                    Profile.getInstance(SignUpAnywhereActivity.this).save();
                                    GpsService.getInstance().stopGetLocation();
                                } else {
                                    logError("The zipcode is empty.");
                                }
                            } catch (Exception e) {
                                logError("Set zipcode failed", e);
                            }
                        }

                        @Override
                        public void error(Exception ex, Object id) {
                            logError("Set zipcode failed", ex);
                            layoutLocation.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends latitude and longitude to the geocoding service; the callback receives the raw result,
     * which getZipcode parses with GeoCoding.parse.
     */
    public void fetchZipcode(Location location, AsyncCallback callback) {
        GeocodingService geocodingService = RESTfulClient.getInstance().getClientProxy(GeocodingService.class);
        geocodingService.getFromLocation(location.getLatitude(), location.getLongitude(), callback);
    }

    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backKeyCallBack();
            }
        });
    }

    /**
     * Row for the location lookup; it is hidden when the user declines the prompt, or when a
     * geocoding reply or error arrives.
     */
    private View layoutLocation;

    private void initView() {
        policy = StringUtil.replaceAppName(this, getString(R.string.tvSignPolicy));
        btnDone = (Button) findViewById(R.id.btnDone);
        tvPrivacyPolicy = (TextView) findViewById(R.id.tvPrivacyPolicy);
        cbPrivacyPolicy = (CheckBox) findViewById(R.id.cbPrivacyPolicy);

        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
        etZipcode = (EditText) findViewById(R.id.etZipcode);
        layoutLocation = findViewById(R.id.layoutLocation);
        SpannableString ss = new SpannableString(policy);
        // indexOf gives the first match, and the phrase must occur in the text, because setSpan
        // needs a start of zero or more.
        int serviceStart = policy.indexOf(SERVICE);
        // Link target is the base client URL, then the terms path, then the current access token
        // appended as is.
        String terms_of_service_url = ServerConfig.CLIENT_DEFAULT_URL + ServerConfig.REQUEST_TERMS_OF_USE + AccessToken.getToken();
        ss.setSpan(new URLSpan(terms_of_service_url), serviceStart, serviceStart + SERVICE.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Same range as the link span, so the clickable phrase is also drawn in the sign-in color.
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.system_sign_in_bg_color_normal)), serviceStart, serviceStart + SERVICE.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int policyIndex = policy.indexOf(POLICY);
        String privacy_url = ServerConfig.CLIENT_DEFAULT_URL + ServerConfig.REQUEST_PRIVACY_POLICY + AccessToken.getToken();
        ss.setSpan(new URLSpan(privacy_url), policyIndex, policyIndex + POLICY.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.system_sign_in_bg_color_normal)), policyIndex, policyIndex + POLICY.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvPrivacyPolicy.setText(ss);
        tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());//设置可响应地址
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkValid();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GpsService.getInstance().stopGetLocation();
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, toasting its message and
     * focusing that field; signUp is called only when every check passes, including the policy
     * checkbox.
     */
    private void checkValid() {
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            View v = this.getCurrentFocus();
            if (v != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        // An empty email gets its own message before the format check runs.
        if (TextUtils.isEmpty(etEmail.getText())) {
            toastShort(getString(R.string.alertSignUpEmailEmpty));
            etEmail.requestFocus();
        } else {
            String email = etEmail.getText().toString();
            String password = etPassword.getText().toString();
            String confirmPassword = etConfirmPassword.getText().toString();
            String zipcode = etZipcode.getText().toString();


            if (!StringTools.isEmail(email)) {
                toastShort(getString(R.string.alertEmail));
                etEmail.requestFocus();
            } else if (StringTools.isEmpty(password)) {
                toastShort(getString(R.string.alertSignUpPasswordEmpty));
                etPassword.requestFocus();
            } else if (password.length() < 6) {
                toastShort(getString(R.string.alertPasswordLength));
                etPassword.requestFocus();
            } else if (!(password.equals(confirmPassword))) {
                toastShort(getString(R.string.alertPasswordMatch));
                etConfirmPassword.requestFocus();
            } else if (!StringUtil.isZipcode(zipcode)) {
                toastShort(getString(R.string.alertZipcodePattern));
                etZipcode.requestFocus();
            } else if (cbPrivacyPolicy.isChecked() == false) {
                toast(StringUtil.replaceAppName(this, getString(R.string.alertTermsOfService)));
            } else {
                // confirmPassword is passed as the password; the equality check above makes it the
                // same value.
                signUp(email, confirmPassword, zipcode);
            }
        }
    }

    /**
     * Shows progress and sends the Base64 of the password's UTF-8 bytes with the email, the
     * zipcode, fixed platform and source tags, phone info and the MAC address, registering the
     * call through addOperation.
     */
    private void signUp(final String email, String password, final String zipcode) {
        showProgress("Signing up...");
        String cryptedPassword = "";
        try {
            cryptedPassword = Base64.encodeBytes(password.getBytes("utf-8"));
        } catch (Exception e) {

        }
        addOperation(userService.signUp("", email,
                cryptedPassword,
                zipcode,
                "android",
                "local",
                ServerConfig.PHONE_INFO,
                ServerConfig.getMacAddress(this), new AsyncCallback() {
                    @Override
                    public void success(Object result, Object id) {
                        // Progress closes before parsing, so it is dismissed whether the server
                        // reports success or failure.
                        closeProgress();

                        UserVO user = UserVO.parse(result);
                        // On success, the user id, email and zipcode are saved to the Profile and
                        // the email is stored under "sign_name" before navigating; otherwise the
                        // server description is toasted and the form stays open.
                        if (user.isSuccess()) {
                            saveTodayUpdateUser();

                            Profile.getInstance(SignUpAnywhereActivity.this).setUserId(user.getId());
                            Profile.getInstance(SignUpAnywhereActivity.this).setEmail(email);
                            Profile.getInstance(SignUpAnywhereActivity.this).setZipcode(zipcode);
                            Profile.getInstance(SignUpAnywhereActivity.this).save();

                            SharedPreferencesUtils.getInstent(SignUpAnywhereActivity.this).setSP("sign_name", email);

                            handlerCache(user);

                            NotifyHelper.initMsgCount(SignUpAnywhereActivity.this);

                            // Exactly one next screen opens: HBC when it is open and not yet
                            // guided; otherwise SMS auth with type 2 when SMS is open and the
                            // authority status is "pending"; otherwise the provide-phone screen
                            // with code 1009.
                            if(user.isOpenHbc() && user.getIsGuidingHbc()==0){
                                ResourceNavigator.gotoHBCActivity(user,2);
                            }else if (user.isOpenSms() && "pending".equals(user.getAuthorityStatus())) {
                                ResourceNavigator.gotoSmsAuthActivity(user, 2);
                            } else {
                                BaseNavigator.goToProvidePhoneActivity(user, 1009);
                            }
                        } else {
                            toast(user.getRespDesc());
                        }
                    }

                    @Override
                    public void error(Exception ex, Object id) {
                        closeProgress();
                        // A network failure leaves the form as it is so the user can retry.
                        App.toastNetworkError();
                    }
                }));
    }

    @Override
    protected void backKeyCallBack() {
        // Closes without setting a result.
        finish();
    }

    public static Intent createIntent() {
        // Built from the current foreground activity rather than from a context the caller passes
        // in.
        Intent intent = new Intent(App.getCurrentActivity(), SignUpAnywhereActivity.class);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts RESULT_OK, 519 and 711; SmsAuthActivity returns 519 after opting in and 711
        // after skipping. The child's data, if any, is passed upward with RESULT_OK and this
        // screen closes.
        if (resultCode == Activity.RESULT_OK || 519 == resultCode || 711 == resultCode) {
            if (data != null) {
                setResult(Activity.RESULT_OK, data);
            } else {
                setResult(Activity.RESULT_OK);
            }
            backKeyCallBack();

        }
    }
}
