/*
 * Builds the signed-in user's profile screen: it shows the nickname and email, builds two shortcut
 * menus and runs sign out. Menu titles are keys into a static map of fully qualified activity
 * class names. Which titles appear depends on ServerConfig and on flags of the session user. A tap
 * loads the mapped class by reflection and starts it. The SMS and HBC screens are started for a
 * result, and their return either rebuilds the menu or reloads the user and then rebuilds it. Sign
 * out calls the logout service and, on success, clears Facebook, the session, Twitter and
 * notifications, closes this screen and opens home.
 */
package com.taltador.android.qis.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.facebook.FacebookManager;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.CommonPageVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qis.widget.view.CommonPageListView;
import com.taltador.android.qisstartup.app.Navigator;
import com.taltador.android.qisstartup.app.TwitterSession;
import com.taltador.android.utils.restful.HttpAssistant;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.sugree.twitter.AsyncTwitterRunner;
import com.sugree.twitter.Twitter;
import com.sugree.twitter.TwitterError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyProfileActivity extends AppActivity implements View.OnClickListener {

    /**
     * Each title is both the text shown in the menu and the key looked up in dynamicMenuKey, so
     * renaming one changes the label and the lookup together.
     */
    static final String TYPE_CHANGE_PASSWORD = "Change Password";
    static final String TYPE_CHANGE_HOME_STORE = "Change Home Store";
    static final String TYPE_FAVORITE_ORDERS = "My Favorite Orders";
    static final String TYPE_FAVORITE_STORE = "My Favorite Store";

    static final String TYPE_ORDER_HISTORY = "Order History";
    static final String TYPE_MY_APPTS = "My Appts";
    static final String TYPE_MY_DEALS = "My Deals";

    static final String TYPE_SMS_AUTH = "SMS Authorization";
    static final String TYPE_MY_HBC = "My HBC";

    static final String TYPE_MY_COUPONS = "My Coupons";
    static final String TYPE_MY_LOYALTY = "My Loyalty";
    static final String TYPE_MY_REWARDS = "My Rewards";
    /**
     * Proxy used for the two remote calls here, logout and loadUser; results come back through
     * AsyncCallback.
     */
    private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);

    private TextView tvName;
    private TextView tvEmail;

    private View linMoreAboutOrder;
    private View linMoreOther;

    private CommonPageListView lvMoreAboutOrder;
    private CommonPageListView lvMoreOther;

    /**
     * Titles for the two sections in display order; each initMenuListView call creates new lists,
     * so a rebuild never duplicates entries.
     */
    private List<String> goAboutOrderName;
    private List<String> goOtherName;

    /**
     * Static, so it is shared by every instance for the life of the process; initMenuListView
     * overwrites the SMS and HBC targets for the current user, and a later instance sees whatever
     * value was last written.
     */
    static HashMap<String,String> dynamicMenuKey = new HashMap<String, String>();
    static{
        dynamicMenuKey.put(TYPE_CHANGE_PASSWORD,"com.taltador.android.qis.me.ChangePasswordActivity");
        dynamicMenuKey.put(TYPE_CHANGE_HOME_STORE,"com.taltador.android.qis.ui.ChooseHomeStoresActivity");
        dynamicMenuKey.put(TYPE_ORDER_HISTORY, "com.taltador.android.qis.OrderHistoryActivity");
        dynamicMenuKey.put(TYPE_FAVORITE_ORDERS, "com.taltador.android.qis.me.FavoriteOrdersActivity");
        dynamicMenuKey.put(TYPE_FAVORITE_STORE, "com.taltador.android.qis.me.FavoriteStoresActivity");
        dynamicMenuKey.put(TYPE_SMS_AUTH, "com.taltador.android.qis.ui.SmsAuthActivity");
        dynamicMenuKey.put(TYPE_MY_HBC, "com.taltador.android.qis.ui.MyHBCActivity");

        dynamicMenuKey.put(TYPE_MY_APPTS, "com.taltador.android.qis.ui.appts.MyApptsActivity");
        dynamicMenuKey.put(TYPE_MY_DEALS, "com.taltador.android.qis.ui.deals.MyDealsActivity");

        dynamicMenuKey.put(TYPE_MY_COUPONS, "com.taltador.android.qis.MyCouponMeActivity");
        dynamicMenuKey.put(TYPE_MY_LOYALTY, "com.taltador.android.qis.qisMyLoyaltyAct");
        dynamicMenuKey.put(TYPE_MY_REWARDS, "com.taltador.android.qis.qisMyRewardAct");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        initActionBar();
        initView();
        // The menu is built once here and again after results in onActivityResult; name and email
        // are filled in onResume instead, so they refresh on every return.
        initMenuListView();
    }

    private void initView() {
        tvName = (TextView) findViewById(R.id.tvName);
        tvEmail = (TextView) findViewById(R.id.tvEmail);
        findViewById(R.id.btnProfileSignOut).setOnClickListener(this);
        findViewById(R.id.btnEditProfile).setOnClickListener(this);
    }

    /**
     * The order of the add calls below is the order shown on screen; the checks against
     * homeAndMoreTxt are case-sensitive substring tests on the two config names joined together.
     */
    private void initMenuListView(){
        linMoreAboutOrder = findViewById(R.id.linMoreAboutOrder);
        linMoreOther = findViewById(R.id.linMoreOther);
        lvMoreAboutOrder = (CommonPageListView) findViewById(R.id.lvMoreAboutOrder);
        lvMoreOther = (CommonPageListView) findViewById(R.id.lvMoreOther);
        List<CommonPageVO> aboutOrderList = new ArrayList<>();
        List<CommonPageVO> otherList = new ArrayList<>();
        // Example: if the joined names contain "schedule" and "deals", the order section gets My
        // Appts then My Deals, and with STORE_TYPE 1 the other section also gets Change Home
        // Store.
        String homeAndMoreTxt = ServerConfig.HOME_MENU_NAME + ServerConfig.MORE_MENU_NAME;
        goAboutOrderName = new ArrayList<>();
        goOtherName = new ArrayList<>();

        // STORE_TYPE 1 enables the store-related entries here and below.
        if(1==ServerConfig.STORE_TYPE){
            goOtherName.add(TYPE_FAVORITE_STORE);
        }

        //判断是否开启了smsauth or hbc
        UserVO user = SessionManager.getInstance(getApplicationContext()).getUser();
        // Any status other than exactly "approved", null included, leads to SmsAuthActivity; an
        // approved user gets SmsAuthStoresActivity only when STORE_TYPE is 1 and gets no SMS entry
        // otherwise; the target is re-put each time because the static map may still hold the
        // other class from an earlier build.
        if(user.isOpenSms()){
            String authority = user.getAuthorityStatus();
            //未认证状态
            if(!"approved".equals(authority)){
                dynamicMenuKey.put(TYPE_SMS_AUTH, "com.taltador.android.qis.ui.SmsAuthActivity");
                goOtherName.add(TYPE_SMS_AUTH);
            }else{  //base我的已认证 就要跳另外界面  重置一下值
                if(1==ServerConfig.STORE_TYPE){
                    dynamicMenuKey.put(TYPE_SMS_AUTH,"com.taltador.android.qis.ui.SmsAuthStoresActivity");
                    goOtherName.add(TYPE_SMS_AUTH);
                }
            }
        }
        // The title is the same either way; status 1 opens MyHBCActivity, any other value opens
        // HBCActivity, which goPackage starts for request 322.
        if(user.isOpenHbc()){
            int status = user.getJoinHbcStatus();
            if (1 == status) { //accepted
                dynamicMenuKey.put(TYPE_MY_HBC, "com.taltador.android.qis.ui.MyHBCActivity");
                goOtherName.add(TYPE_MY_HBC);
            } else {
                dynamicMenuKey.put(TYPE_MY_HBC, "com.taltador.android.qis.ui.HBCActivity");
                goOtherName.add(TYPE_MY_HBC);
            }
        }

        // Coupons can also be switched on by the left tab page name, not only by the home and more
        // menu names.
        if(homeAndMoreTxt.contains("coupon") || ServerConfig.Home_tab_left_page_name.contains("coupon")){
            goOtherName.add(TYPE_MY_COUPONS);
        }
        if(homeAndMoreTxt.contains("loyalty")){
            goOtherName.add(TYPE_MY_LOYALTY);
        }
        if(homeAndMoreTxt.contains("rewards")){
            goOtherName.add(TYPE_MY_REWARDS);
        }

        if (homeAndMoreTxt.contains("schedule") && 1 == ServerConfig.STORE_TYPE) {
            goOtherName.add(TYPE_CHANGE_HOME_STORE);
        }
        // Users signed in through Facebook get no Change Password entry.
        if (!SessionManager.getInstance(this).isFbSignIn()) {
            goOtherName.add(TYPE_CHANGE_PASSWORD);
        }

        if (homeAndMoreTxt.contains("schedule")) {
            goAboutOrderName.add(TYPE_MY_APPTS);
        }
        if (homeAndMoreTxt.contains("deals")) {
            goAboutOrderName.add(TYPE_MY_DEALS);
        }

        // menuName and menuValue are final locals so each click listener keeps its own pair; the
        // class name is read from the map now, so a later change to the map does not affect
        // listeners already built.
        for (int i = 0; i < goAboutOrderName.size(); i++) {
            final String menuName = goAboutOrderName.get(i);
            if(!StringUtil.isEmpty(menuName)){
                final String menuValue = dynamicMenuKey.get(menuName);
                if (!StringUtil.isEmpty(menuName)) {
                    aboutOrderList.add(new CommonPageVO(menuName, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goPackage(menuName, menuValue);
                        }
                    }));
                }
            }
        }

        // The whole section is hidden when it has no entries, instead of showing an empty list.
        if(aboutOrderList != null && aboutOrderList.size() > 0) {
            linMoreAboutOrder.setVisibility(View.VISIBLE);
            lvMoreAboutOrder.loadData(aboutOrderList);
        }else{
            linMoreAboutOrder.setVisibility(View.GONE);
        }

        // Same construction as the order section, for the other entries.
        for (int i = 0; i < goOtherName.size(); i++) {
            final String menuName = goOtherName.get(i);
            if(!StringUtil.isEmpty(menuName)) {
                final String menuValue = dynamicMenuKey.get(menuName);
                if (!StringUtil.isEmpty(menuName)) {
                    otherList.add(new CommonPageVO(menuName, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goPackage(menuName, menuValue);
                        }
                    }));
                }
            }
        }

        if(otherList != null && otherList.size() > 0) {
            linMoreOther.setVisibility(View.VISIBLE);
            lvMoreOther.loadData(otherList);
        }else{
            linMoreOther.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the class name by reflection and starts it with the current activity from App as
     * the Intent context; only Change Home Store gets the fromType and tempChange extras.
     */
    private void goPackage(String menuName, String menuValue){
        try {
            Intent intent = new Intent(App.getCurrentActivity(), Class.forName(menuValue));
            if(TYPE_CHANGE_HOME_STORE.equals(menuName)){
                intent.putExtra("fromType", 1);
                intent.putExtra("tempChange", false);
            }

            //sms and hbc screens are started for a result so the menu can be refreshed
            if("com.taltador.android.qis.ui.SmsAuthActivity".equals(menuValue)){
                // The session user and type 3 go to the SMS screen; request code 321 is matched in
                // onActivityResult to rebuild the menu.
                intent.putExtra("user", SessionManager.getInstance(getApplicationContext()).getUser());
                intent.putExtra("type", 3);
                startActivityForResult(intent, 321);
            }else if("com.taltador.android.qis.ui.HBCActivity".equals(menuValue)){
                // Same extras for the HBC screen; request code 322 makes onActivityResult reload
                // the user.
                intent.putExtra("user", SessionManager.getInstance(getApplicationContext()).getUser());
                intent.putExtra("type", 3);
                startActivityForResult(intent, 322);
            }else{
                startActivity(intent);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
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
        // Also called after a successful sign out, so this screen closes before home is opened.
        finish();
    }

    private void initData() {
        // Reads the cached session values, not the server; loadUser refreshes the session first
        // when fresh data is needed.
        tvName.setText(SessionManager.getInstance(this).getNickname());
        tvEmail.setText(SessionManager.getInstance(this).getEmail());
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    @Override
    public void onClick(View v) {
        // Dispatches the two buttons registered in initView by view id.
        if (v.getId() == R.id.btnEditProfile) {
            Navigator.goToEditProfileActivity();
        } else if (v.getId() == R.id.btnProfileSignOut) {
            alertSignOut();
        }
    }

    /**
     * Network availability is checked when OK is pressed, not when the dialog opens; without a
     * network only a toast is shown and no logout request is sent.
     */
    private void alertSignOut() {
        new SweetAlertDialog(this)
                .setTitleText("Sign Out")
                .setContentText(getString(R.string.alertSignOut))
                .setCancelText(getString(R.string.btnCancel))
                .showCancelButton(true)
                .setConfirmText(getString(R.string.btnOK))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        if (!HttpAssistant.isNetworkAvailable(MyProfileActivity.this)) {
                            App.toastNetworkNotAvailable();
                        } else {
                            signOut();
                        }
                    }
                }).show();
    }

    private void signOut() {
        showProgress("Signing out");
        // The log id from the session identifies what to end on the server; the progress opened
        // above is closed in both callbacks.
        addOperation(userService.logout(SessionManager.getInstance(getApplicationContext()).getLogId(), new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                // When SsoCheckUtil reports a login on another phone, this method does nothing
                // more, leaving the session and the screen as they are.
                if(SsoCheckUtil.isLoginOtherPhone(result)){
                    return;
                }
                Response response = Response.parse(result);
                if (!response.isSuccess()) {
                    toast(response.getRespDesc());
                } else {
                    // On success the order is: Facebook logout, session clear, Twitter logout,
                    // notification clear, finish and go home.
                    FacebookManager.initialize(MyProfileActivity.this);
                    FacebookManager.logOutDirect(MyProfileActivity.this, null);
                    // The message is not used by endApp; this call closes the progress and clears
                    // the session whether or not a Twitter session exists.
                    endApp("");
                    twitterLogout("");

                    NotifyHelper.clearWhenLogoOut();

                    backKeyCallBack();
                    Navigator.goToHomeActivity();
                }
            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                // On failure the session is kept, so the user stays signed in and can retry.
                logError("Logout failed", ex);
                App.toastNetworkError();
            }
        }));
    }

    /**
     * When a stored Twitter session can be restored, the stored copy is cleared and the logout
     * runs asynchronously, with TwitterLogoutListener calling endApp on completion; otherwise
     * endApp runs at once. Either way endApp runs a second time during sign out.
     */
    private void twitterLogout(String message) {
        Twitter tw = new Twitter(R.drawable.icon_twitter);
        if (TwitterSession.restore(tw, this)) {
            TwitterSession.clear(this);
            AsyncTwitterRunner twitterRunner = new AsyncTwitterRunner(tw);
            twitterRunner.logout(this, new TwitterLogoutListener());
        } else {
            endApp(message);
        }
    }

    /**
     * Every outcome, success or any error, ends in endApp, so the session is cleared whatever
     * Twitter returns.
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

    /**
     * The message parameter is ignored; it may run twice per sign out, so clearing an already
     * cleared session must be harmless.
     */
    private void endApp(String message) {
        closeProgress();
        SessionManager.getInstance(getApplicationContext()).clear(getApplicationContext());
    }

    public static Intent createIntent() {
        // Uses the current activity from App as context, so callers need no Context of their own.
        Intent intent = new Intent(App.getCurrentActivity(), MyProfileActivity.class);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 321 rebuilds the menu from the cached session without a server call, whatever the result
        // code; 96 reloads only on RESULT_OK; 322 reloads whatever the result code.
        if (requestCode == 321) {
            initMenuListView();
        }else if(requestCode == 96 && resultCode == RESULT_OK){
            loadUser();
        }else if(requestCode == 322){
            loadUser();
        }
    }

    /**
     * Fetches the user again, persists id and email to Profile, re-inits the session and then
     * shows the name and rebuilds the menu, so it reflects the edited profile and the new SMS and
     * HBC status.
     */
    private void loadUser() {
        showProgress("Loading");
        // The MAC address from ServerConfig is sent as the request argument, and the same
        // other-phone check as sign out can end the callback early.
        addOperation(userService.loadUser(ServerConfig.getMacAddress(this), new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if(SsoCheckUtil.isLoginOtherPhone(result)){
                    return;
                }
                UserVO user = UserVO.parse(result);
                if (user.isSuccess()) {
                    saveTodayUpdateUser();
                    // Profile is saved and the session re-initialised before initData and
                    // initMenuListView run, because both read the session and would otherwise show
                    // the old user.
                    Profile.getInstance(MyProfileActivity.this).setUserId(user.getId());
                    Profile.getInstance(MyProfileActivity.this).setEmail(user.getEmail());
                    Profile.getInstance(MyProfileActivity.this).save();
                    SessionManager.getInstance(MyProfileActivity.this).init(user);
                    initData();
                    initMenuListView();
                } else {
                    toast(user.getRespDesc());
                }
            }

            @Override
            public void error(Exception ex, Object id) {
                // On a network failure the name and menu keep their previous contents.
                closeProgress();
                App.toastNetworkError();
            }
        }));
    }
}
