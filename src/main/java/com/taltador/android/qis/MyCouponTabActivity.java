/*
 * Hosts two embedded tabs, CouponActivity and MyCouponActivity, with a two-button RadioGroup
 * acting as the tab bar. Checking the right button shows the second tab only when SessionManager
 * reports a login; otherwise it opens sign-in. Each resume without a login forces the left tab
 * back. The starting tab comes from an intent extra set by createIntent, and results with request
 * code 3001 are passed on to the embedded activity on screen.
 */
package com.taltador.android.qis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppTabActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qiscoupon.OnTabActivityResultListener;

public class MyCouponTabActivity extends AppTabActivity implements RadioGroup.OnCheckedChangeListener {
    public static final int TAB_INDEX_COUPON = 0;
    /**
     * initTab opens the right tab for any index other than TAB_INDEX_COUPON, so 2 and, for
     * example, 1 behave the same.
     */
    public static final int TAB_INDEX_MY_COUPON = 2;

    private static final int REQUEST_CODE_SIGN = 1005;

    private static final String EXTRA_TAB_INDEX = "extra_tab_index";

    private TabHost tabHost;

    private RadioGroup rgCoupon;
    private RadioButton rbCoupon;
    private RadioButton rbMyCoupon;

    // tab selected when the activity opens
    private int tabIndex;

    /**
     * Set when the right button is checked and cleared when the left one is, so checkSignIn runs
     * once per switch to the right button.
     */
    private boolean locked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_base_view);

        // A missing extra falls back to the coupon tab.
        tabIndex = getIntent().getIntExtra(EXTRA_TAB_INDEX, TAB_INDEX_COUPON);

        tabHost = getTabHost();

        tabHost.addTab(tabHost.newTabSpec("tab1")
                .setIndicator("")
                .setContent(new Intent(this, CouponActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("tab2")
                .setIndicator("")
                .setContent(new Intent(this, MyCouponActivity.class)));

        initView();
    }

    private void initView() {
        rgCoupon = (RadioGroup) findViewById(R.id.rgTabGroup);

        rbCoupon = (RadioButton) findViewById(R.id.rbTabLeft);
        rbMyCoupon = (RadioButton) findViewById(R.id.rbTabRight);

        rbCoupon.setText(R.string.titleCoupon);
        rbMyCoupon.setText(R.string.titleMyCoupon);

        // Registered before initTab so that the check made there, if it changes the selection,
        // goes through onCheckedChanged like a tap.
        rgCoupon.setOnCheckedChangeListener(this);

        initTab();
    }

    private void initTab() {
        switch (tabIndex){
            case TAB_INDEX_COUPON:
                //coupon
                rgCoupon.check(R.id.rbTabLeft);
                break;
            default:
                //my_coupon
                rgCoupon.check(R.id.rbTabRight);
                break;
        }
    }

    private void checkSignIn() {
        if (SessionManager.getInstance(MyCouponTabActivity.this).isLogin()) {
            tabHost.setCurrentTabByTag("tab2");
        } else {
            // The tab is not switched here; the right tab is shown later only by onActivityResult
            // when REQUEST_CODE_SIGN returns RESULT_OK.
            BaseNavigator.goToSignInActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Covers returning without a login while the right button is still checked, for example
        // after leaving sign-in; the left tab is restored.
        if (!SessionManager.getInstance(MyCouponTabActivity.this).isLogin()) {
            cancelTab();
        }
    }

    private void cancelTab() {
        // Checking the left button also triggers onCheckedChanged, which clears locked and selects
        // tab1. The explicit call below still selects tab1 when the left button was already
        // checked.
        rgCoupon.check(R.id.rbTabLeft);
        tabHost.setCurrentTabByTag("tab1");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_CODE_SIGN:
                // returned from sign in
                if(Activity.RESULT_OK == resultCode){
                    tabHost.setCurrentTabByTag("tab2");
                }
                break;
            case 3001:
                // forward the result to the current tab's activity
                Activity subActivity = this.getLocalActivityManager().getCurrentActivity();
                // Only an embedded activity that implements OnTabActivityResultListener receives
                // the result; any other drops it.
                if(subActivity instanceof OnTabActivityResultListener){
                    ((OnTabActivityResultListener)subActivity).onTabActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(R.id.rbTabRight == checkedId){
            if(!locked){
                locked = true;
                checkSignIn();
            }
        }else{
            locked = false;
            tabHost.setCurrentTabByTag("tab1");
        }
    }

    @Override
    protected void backKeyCallBack() {
        finish();
    }

    /**
     * The tabIndex is stored as the extra that onCreate reads, with the current activity from App
     * as context.
     */
    public static Intent createIntent(int tabIndex) {
        Intent intent = new Intent(App.getCurrentActivity(), MyCouponTabActivity.class);
        intent.putExtra(EXTRA_TAB_INDEX, tabIndex);
        return intent;
    }
}
