/*
 * Shows the detail of one reward, whose id comes from the launching intent, and lets the user
 * redeem it for points. loadData fetches the reward, and initData stores it in mReward and fills
 * the views according to its type. Only after that are the tab and button listeners attached, so
 * every handler can use mReward. Redemption runs as dialog, then checkLogin, then checkType, then
 * exchangeReward. Sign-in and address picking leave the activity, and onActivityResult resumes the
 * flow. A successful exchange saves the new point balance in the session and closes the screen.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.LoadImageCallBack;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.RewardsService;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.DeliveryAddressVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.RewardVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

public class qisRewardDetailAct extends AppActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private static final String EXTRA_REWARD_ID = "extra_reward_id";
    /**
     * Request code for the delivery address chooser, matched in onActivityResult.
     */
    private static final int REQUEST_CHOOSE_DELIVERY_ADDRESS = 0X5C;

    private RewardsService rewardsService = RESTfulClient.getInstance().getClientProxy(RewardsService.class);
    private Button btnExchange;
    private View viewRewardTabCursor1;
    private View viewRewardTabCursor2;
    private View viewRewardTabCursor3;
    private TextView tvContent;
    private ImageView ivLogo;
    private RadioGroup rgDesc;
    private View linParticipatingStores;
    private String rewardId;
    private TextView tvRewardTitle;
    private TextView tvDiscount;
    private TextView tvOfferValid;
    private TextView tvRewardsPoints;
    private TextView tvRewardsPoints2;
    /**
     * Stays null until a successful detail load, and the listeners that read it are registered
     * only after it is set.
     */
    private RewardVO mReward = null;
    private View linOfferValid;
    private View linDiscount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_rewards_details);
        // Set by createIntent, and sent as-is to both the detail and exchange requests.
        rewardId = getIntent().getStringExtra(EXTRA_REWARD_ID);

        // Views must be looked up before loadData, because its callback writes into them.
        initActionBar();
        initView();
        loadData();
    }

    /**
     * Also called after a successful exchange to close the screen.
     */
    @Override
    protected void backKeyCallBack() {
        finish();
    }

    private void initView() {
        tvRewardTitle = (TextView) findViewById(R.id.tvRewardTitle);
        tvDiscount = (TextView) findViewById(R.id.tvDiscount);
        tvOfferValid = (TextView) findViewById(R.id.tvOfferValid);
        tvContent = (TextView) findViewById(R.id.tvContent);
        tvRewardsPoints = (TextView) findViewById(R.id.tvRewardsPoints);
        tvRewardsPoints2 = (TextView) findViewById(R.id.tvRewardsPoints2);
        linOfferValid = findViewById(R.id.linOfferValid);
        linDiscount = findViewById(R.id.linDiscount);

        ivLogo = (ImageView) findViewById(R.id.ivLogo);
        btnExchange = (Button) findViewById(R.id.btnExchange);
        rgDesc = (RadioGroup) findViewById(R.id.rgDesc);
        linParticipatingStores = findViewById(R.id.linParticipatingStores);

        viewRewardTabCursor1 = findViewById(R.id.viewRewardTabCursor1);
        viewRewardTabCursor2 = findViewById(R.id.viewRewardTabCursor2);
        viewRewardTabCursor3 = findViewById(R.id.viewRewardTabCursor3);
    }

    private void loadData() {
        showWaitingProgress();

        // The request is handed to addOperation and answered through the callback below. On
        // success the progress dialog is closed before the session check, so an early return still
        // removes it.
        addOperation(rewardsService.rewardDetail(rewardId, new AsyncCallback() {
            @Override
            public void success(Object result, Object cookie) {
                closeProgress();

                if (SsoCheckUtil.isLoginOtherPhone(result))
                    return;

                // A parsed reply that is not a success only shows its description, and initData is
                // not run.
                RewardVO reward = RewardVO.parseDetail(result);
                if (reward.isSuccess()) {
                    initData(reward);
                } else {
                    toast(reward.getRespDesc());
                }
            }

            @Override
            public void error(Exception e, Object cookie) {
                closeProgress();
                App.toastNetworkError();
            }
        }));
    }

    private void initData(RewardVO reward) {
        mReward = reward;
        // Type 0x01 shows the validity and discount rows with the first points view. Type 0x02
        // hides them and shows only the second points view. Any other type leaves the layout
        // defaults and only sets the title, logo and tabs below.
        switch (mReward.getType()) {
            case 0x01:
                linOfferValid.setVisibility(View.VISIBLE);
                linDiscount.setVisibility(View.VISIBLE);
                tvRewardsPoints.setVisibility(View.VISIBLE);
                tvRewardsPoints2.setVisibility(View.GONE);
                tvDiscount.setText(mReward.getDiscountInfo());
                // The validity text is a format string filled with the begin and end dates.
                tvOfferValid.setText(getString(R.string.tvOfferValidValue,mReward.getValidBeginDate(),mReward.getValidEndDate()));
                tvRewardsPoints.setText(mReward.getPoints() + "");
                break;
            case 0x02:
                linOfferValid.setVisibility(View.GONE);
                linDiscount.setVisibility(View.GONE);
                tvRewardsPoints.setVisibility(View.GONE);

                tvRewardsPoints2.setVisibility(View.VISIBLE);
                tvRewardsPoints2.setText(mReward.getPoints() + "");
                break;
            default:
                break;
        }
        tvRewardTitle.setText(mReward.getRewardName());
        String logo = mReward.getLogoUrl();
        // The logo is requested only for a non-empty URL. A null bitmap is ignored, and an
        // exception while setting it is logged instead of thrown.
        if (!StringTools.isEmpty(logo)) {
            loadImage(mReward.getLogoUrl(), new LoadImageCallBack() {
                @Override
                public void action(Bitmap bitmap) {
                    if (bitmap != null) {
                        try {
                            ivLogo.setImageBitmap(bitmap);
                        }catch (Exception e){
                            logError("OOM2",e);
                        }
                    }
                }
            });
        }

        // Listeners are attached only here, after mReward is set, so tabs and the exchange button
        // cannot act on a null reward.
        rgDesc.setOnCheckedChangeListener(this);
        btnExchange.setOnClickListener(this);

        // This runs after the listener is set, so a change of selection here reaches
        // onCheckedChanged and fills the content.
        rgDesc.check(R.id.rbDesc);
        // The stores row appears only when STORE_TYPE is nonzero and the reward is not type 0x02.
        // Otherwise it stays hidden and never gets a click listener.
        if (ServerConfig.STORE_TYPE != 0 && mReward.getType() != 0x02) {
            linParticipatingStores.setVisibility(View.VISIBLE);
            linParticipatingStores.setOnClickListener(this);
        } else {
            linParticipatingStores.setVisibility(View.GONE);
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

    /**
     * Each tab puts its own text into the shared content view and highlights its own cursor.
     * Background resource 0 clears the other two cursors.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rbDesc) {
            tvContent.setText(mReward.getDescription());
            viewRewardTabCursor1.setBackgroundResource(R.color.system_sign_in_bg_color_normal);
            viewRewardTabCursor2.setBackgroundResource(0);
            viewRewardTabCursor3.setBackgroundResource(0);
        } else if (checkedId == R.id.rbFinePrint) {
            tvContent.setText(mReward.getFinePrint());
            viewRewardTabCursor2.setBackgroundResource(R.color.system_sign_in_bg_color_normal);
            viewRewardTabCursor1.setBackgroundResource(0);
            viewRewardTabCursor3.setBackgroundResource(0);
        } else if (checkedId == R.id.rbDisclaimer) {
            tvContent.setText(mReward.getDisclaimer());
            viewRewardTabCursor3.setBackgroundResource(R.color.system_sign_in_bg_color_normal);
            viewRewardTabCursor2.setBackgroundResource(0);
            viewRewardTabCursor1.setBackgroundResource(0);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnExchange) {
            alertExchange();
        } else if (v.getId() == R.id.linParticipatingStores) {
            // The participating stores screen is opened with the reward's related id.
            ResourceNavigator.gotoParticipatingStoresActivity(qisRewardDetailAct.this, mReward.getRelatedId());
        }

    }

    /**
     * The confirm text includes the reward's point cost. Only Yes continues to the login check,
     * and No just dismisses the dialog.
     */
    private void alertExchange() {

        App.buildSweetDialog()
                .setContentText(getString(R.string.alertExchangeCoins, mReward.getPoints()))
                .setCancelText(getString(R.string.btnNo))
                .showCancelButton(true)
                .setConfirmText(getString(R.string.btnYes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        checkLogin();
                    }
                })
                .show();
    }

    private void checkLogin() {
        if (SessionManager.getInstance(this).isLogin()) {
            checkType();
        } else {
            // The sign-in result comes back to onActivityResult under request code 12010, which
            // resumes at checkType.
            BaseNavigator.goToSignInActivity(12010);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Type 0x01 is exchanged at once with an empty address id. Type 0x02 first opens the address
     * chooser, and the exchange runs when that result returns. Other types do nothing.
     */
    private void checkType() {
        switch (mReward.getType()) {
            case 0x01:
                exchangeReward("");
                break;
            case 0x02:
                ResourceNavigator.gotoDeliveryAddressAct(null, REQUEST_CHOOSE_DELIVERY_ADDRESS);
                break;
            default:
                break;
        }

    }

    private void exchangeReward(String addressId) {
        showWaitingProgress();

        // The server's description is shown whether or not the exchange succeeded. Only a success
        // updates points and leaves the screen.
        addOperation(rewardsService.exchange(rewardId, addressId, new AsyncCallback() {

            @Override
            public void error(Exception e, Object cookie) {
                closeProgress();
                App.toastNetworkError();
            }

            @Override
            public void success(Object result, Object cookie) {
                closeProgress();
                if (SsoCheckUtil.isLoginOtherPhone(result))
                    return;

                Response response = Response.parse(result);
                toast(response.getRespDesc());
                if (response.isSuccess()) {
                    // The "points" parameter is read as a Long and narrowed to int before it is
                    // stored, so 1500L becomes 1500.
                    long points = (Long) response.getParam("points");
                    SessionManager.getInstance(qisRewardDetailAct.this).setPoints((int) points);
                    SessionManager.getInstance(qisRewardDetailAct.this).save(qisRewardDetailAct.this);
                    backKeyCallBack();
                }
            }

        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHOOSE_DELIVERY_ADDRESS:
                // -1 is Activity.RESULT_OK. A canceled chooser or missing data leaves the reward
                // unexchanged.
                if (-1 == resultCode) {
                    if (null != data) {
                        DeliveryAddressVO vo = (DeliveryAddressVO) data.getSerializableExtra("deliveryAddressVO");
                        exchangeReward(vo.getAddressId());
                    }
                }
                break;
            // A sign-in that returned RESULT_OK continues the redemption that checkLogin
            // interrupted.
            case 12010:
                if (-1 == resultCode) {
                    checkType();
                }
                break;
        }
    }

    public static Intent createIntent(String rewardId) {
        // The current activity is used as the intent's context.
        Intent intent = new Intent(App.getCurrentActivity(), qisRewardDetailAct.class);
        intent.putExtra(EXTRA_REWARD_ID, rewardId);
        return intent;
    }
}
