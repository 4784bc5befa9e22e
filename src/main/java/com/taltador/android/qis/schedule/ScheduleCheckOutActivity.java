/*
 * Runs the checkout step of an order: it shows the total of the SubmitVO passed in the intent,
 * lists the user's stored payment cards and charges the chosen one. onCreate picks one of three
 * CheckOutListener strategies from the brand parameter PAY_TYPE. loadingBrandParam then refreshes
 * the brand parameters, and only after that succeeds does loadData let the listener fetch cards
 * into page. A row tap sets cardInfo through the listener and enables the pay button. The button
 * calls listener.payment, which charges the card and then reports the order through paidOrderCIM.
 * When that report fails, a local t_order row is written instead.
 */
package com.taltador.android.qis.schedule;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.service.ProPayService;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.service.SystemService;
import com.taltador.android.qis.util.APIUtilities;
import com.taltador.android.qis.util.DomXmlUtils;
import com.taltador.android.qis.util.PayException;
import com.taltador.android.qis.util.ScheduleNavigator;
import com.taltador.android.qis.util.ViewUtils;
import com.taltador.android.qis.utils.DatabaseHelper;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.utils.TrustUtil;
import com.taltador.android.qis.vo.BrandsVO;
import com.taltador.android.qis.vo.CustomerProfileVO;
import com.taltador.android.qis.vo.DealsSubmitVO;
import com.taltador.android.qis.vo.ProPayBaseResponse;
import com.taltador.android.qis.vo.ProfilesVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.ServiceSubmitVO;
import com.taltador.android.qis.vo.SubmitVO;
import com.taltador.android.qis.vo.TrustVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshScrollView;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.SimpleAsyncAction;
import com.taltador.android.utils.thread.SimpleAsyncAction2;
import com.taltador.android.utils.thread.TaskFactory;
import com.taltador.utils.Base64;
import com.taltador.utils.StringTools;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Activity that owns the shared checkout state: the card list, the selected card, the transaction
 * id and the edit mode. The inner listener classes read and write this state directly.
 */
public class ScheduleCheckOutActivity extends AppActivity implements View.OnClickListener {
    /**
     * Intent extra keys. createIntent is the only place in this file that fills them, and onCreate
     * reads them back.
     */
    private static final String EXTRA_SUBMIT_VO = "extra_submit_vo";
    private static final String EXTRA_STORE_ID = "extra_store_id";
    private static final String EXTRA_FAVORITE_ID = "extra_favorite_id";
    /**
     * Key under which a row tap stores OP_RECHOOSE in a local Intent next to the tapped card.
     */
    public static final String EXTRA_OPERATION = "extra_operation";
    public static final String EXTR_EDITED = "extra_edited";

    //Request
    public static final int REQUEST_ADD_CARD = 0x4b3;
    /**
     * Request codes passed to the card add and edit screens. onActivityResult tells the two apart
     * with them, and only a RESULT_OK reply triggers a reload.
     */
    public static final int REQUEST_EDIT_CARD = 0x4b4;


    //Api service
    private ScheduleService mScheduleService = RESTfulClient.getInstance().getClientProxy(ScheduleService.class);
    /**
     * Service proxies built by RESTfulClient. Their calls return operations that are handed to
     * addOperation and report back through AsyncCallback.
     */
    private ProPayService proPayService = RESTfulClient.getInstance().getClientProxy(ProPayService.class);
    private SystemService systemService = RESTfulClient.getInstance().getClientProxy(SystemService.class);

    /**
     * Transaction id of the last charge, shared by all listeners. It is set by each listener's
     * charge step, and the default listener sets it to "free" when nothing is owed. It is then
     * sent to paidOrderCIM and saved in t_order.
     */
    private String transactionId = null;

    /**
     * Static, so it is shared by every instance of the activity. loadProPayAuthorization replaces
     * it with the URL returned by the backend.
     */
    public static String PROPAY_URI = "https://xmltestapi.propay.com/ProtectPayTTTT";
    /**
     * The store id is sent by the ProPay and Trust listeners to fetch their account configuration.
     * The favorite id is only written into the local t_order row.
     */
    private String mStoreId;
    private String mFavoriteId;

    /**
     * ProPay account data filled by loadProPayAuthorization. mAuthorization is the HTTP Basic
     * header value built from the biller account id and the authentication token, and it is sent
     * with every payment-method call.
     */
    private String mAuthorization;
    private String mAuthenticationToken;
    private String mBillerAccountId;
    private String mPayerAccountId;
    /**
     * The merchant profile id is passed to getProPayProcessBody when a charge is built.
     */
    private int mMerchantProfileId;

    private SimpleListAdapter<ProfilesVO> mAdapter;
    private SubmitVO mSubmitVO;
    private Button btnPayDone;
    private TextView txtCheckoutDetailTotal;
    private TextView txtSelectCreaditCard;
    private ListView mLsvPayMentCards;
    /**
     * Card that the pay button charges. It is null until a row is selected, after a delete is
     * confirmed, or after a delete succeeds. While it is null, tapping pay does nothing.
     */
    private ProfilesVO cardInfo;
    private PullToRefreshScrollView svPtr;

    /**
     * Codes for the last action on the card list. Row taps and the delete icon set the operation
     * field below to one of them.
     */
    public static final int OP_RECHOOSE = 1;
    public static final int OP_UPDATE = 2;
    public static final int OP_DELETE = 3;

    private int operation = OP_RECHOOSE;
    /**
     * Holds the card entries shown by mAdapter. Every load path replaces its entries and then
     * notifies the adapter.
     */
    private Page<ProfilesVO> page = new Page<>();
    /**
     * Index of the checked row, with -1 meaning none. The card is tracked by position, not
     * identity, so each rebind re-derives cardInfo from whatever entry sits at this index.
     */
    private int selectPosition = -1;
    /**
     * Edit mode shows a delete icon on each row and turns row taps into edit requests instead of
     * selections.
     */
    private boolean isCardEdit = false;
    /**
     * Handler bound to the main thread. Button-state changes and the delayed add-card redirect are
     * posted through it.
     */
    private Handler handler = new Handler();
    /**
     * Stays null when PAY_TYPE is none of "1", "2" or "3". In that case loadData never loads
     * cards.
     */
    private CheckOutListener listener = null;
    private ProfilesVO mEditProfileVO = null;
    /**
     * Brand-parameter load state. ING blocks a second concurrent load from pull-to-refresh, END
     * allows card loads, and NO makes the next refresh retry the parameter load.
     */
    private final int LOAD_BRAND_NO = 0;
    private final int LOAD_BRAND_ING = 1;
    private final int LOAD_BRAND_END = 2;
    private int loadBrandState = LOAD_BRAND_NO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_schedule_checkout);
        QISApplication.getInstance().addActivity(this);
        // Clears the flag that records the automatic jump to the add-card screen. This lets an
        // empty card list trigger that jump once per visit to this screen.
        SharedPreferencesUtils.getInstent(this).setBooleanSP("isHasCreate", false);
        initActionBar();
        // mSubmitVO must be present, because initView immediately reads its payment to build the
        // total line.
        mSubmitVO = (SubmitVO) getIntent().getSerializableExtra(EXTRA_SUBMIT_VO);

        mStoreId = getIntent().getStringExtra(EXTRA_STORE_ID);
        mFavoriteId = getIntent().getStringExtra(EXTRA_FAVORITE_ID);

        // PAY_TYPE "1" selects the default gateway flow, "2" the Trust flow and "3" the ProPay
        // flow. The value is read from the cached brand parameters before they are refreshed.
        if ("1".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))) {
            listener = new DefaultCheckOutListener();
        } else if ("2".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))) {
            listener = new TrustCheckOutListener();
        } else if ("3".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))) {
            listener = new ProPayCheckOutListener();
        }

        // initView must run before initData, because initData attaches the adapter to the ListView
        // that initView looks up. Card loading starts last, once both exist.
        initView();
        initData();
        loadingBrandParam();
    }

    /**
     * Fetches brand parameters and stores them in ServerConfig. Only on success does it move to
     * END and load cards. On a server or network failure the state goes back to NO, so the next
     * pull-to-refresh retries.
     */
    private void loadingBrandParam() {
        loadBrandState = LOAD_BRAND_ING;
        showWaitingProgress();
        addOperation(systemService.getBrandsParam(new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                // When the check reports a login from another phone, the callback stops here and
                // neither updates the state nor loads cards.
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    return;
                }
                Response response = Response.parse(result);
                if (response.isSuccess()) {
                    BrandsVO brands = BrandsVO.parseAll(response);
                    ServerConfig.updateServicData(ScheduleCheckOutActivity.this, brands);
                    loadBrandState = LOAD_BRAND_END;
                    loadData();
                } else {
                    loadBrandState = LOAD_BRAND_NO;
                    toast(response.getRespDesc());
                }
            }

            @Override
            public void error(Exception ex, Object id) {
                loadBrandState = LOAD_BRAND_NO;
                closeProgress();
                App.toastNetworkError();
            }
        }));
    }

    /**
     * The back arrow shows the same cancel-order dialog as the back key. The right bar button
     * toggles edit mode, and its label switches between edit and done.
     */
    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backKeyCallBack();
            }
        });
        setRightBarText(R.string.title_check_out_edit);
        setBarHomeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isCardEdit) {
                    goEditState();
                    // goEditState already notifies the adapter, so this extra refresh only runs
                    // when the adapter has been created.
                    if(mAdapter!=null){
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    goNotEditState();
                }

            }
        });
    }

    private void initView() {

        svPtr= (PullToRefreshScrollView) findViewById(R.id.svPtr);

        btnPayDone = (Button) findViewById(R.id.btnCheckOutPayNow);
        btnPayDone.setOnClickListener(this);

        txtSelectCreaditCard = (TextView) findViewById(R.id.txtSelectCreaditCard);
        txtSelectCreaditCard.setOnClickListener(this);
        txtCheckoutDetailTotal = (TextView) findViewById(R.id.txtCheckoutDetailTotal);
        String sAgeFormat = getResources().getString(R.string.txt_menu_detail_total);
        // Example: a payment of 12.5 is formatted as "$12.50" and inserted into the total string
        // resource.
        String sFinalPay = String.format(sAgeFormat, String.format("$%.2f", mSubmitVO.getPayment()));
        txtCheckoutDetailTotal.setText(sFinalPay);
        mLsvPayMentCards = (ListView) findViewById(R.id.lsvPaymentCards);

        // On a fresh screen selectPosition is -1, so the pay button starts disabled until a row is
        // picked.
        if (selectPosition < 0) {
            changeBtnAlphaFalse();
        }
        // A pull-to-refresh retries the parameter load if it failed, reloads cards if parameters
        // are ready, and ignores the pull while parameters are still loading.
        svPtr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if ( loadBrandState == LOAD_BRAND_NO) {
                            loadingBrandParam();
                        }else if(loadBrandState == LOAD_BRAND_END){
                            loadData();
                        }else if(loadBrandState == LOAD_BRAND_ING){

                        }
                    }
                });
            }
        });
    }

    /**
     * Disables and dims the pay button. The change is posted to the handler so it runs on the main
     * thread; alpha 80 of 255 is roughly one third opacity.
     */
    private void changeBtnAlphaFalse() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                btnPayDone.setEnabled(false);
                btnPayDone.getBackground().setAlpha(80);//0~255
                btnPayDone.invalidate();
            }
        });
    }

    /**
     * Builds the row views for the card list. Every bind also re-applies edit mode, the selection
     * state and the pay-button state, so notifyDataSetChanged is how those changes reach the
     * screen.
     */
    private void initData() {
        mAdapter = new SimpleListAdapter<>(page.getEntries(), new ListViewCreator<ProfilesVO>() {
            @Override
            public View createView(final ProfilesVO entry, View convertView, final int position) {
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_payment_cards_item, null);
                }

                String number;
                // The Trust flow ("2") shows card numbers through getNumberFormat. The other flows
                // show the stored number unchanged.
                if ("2".equals(ServerConfig.getBrandsParamValue(ScheduleCheckOutActivity.this, "PAY_TYPE")))
                    number = getNumberFormat(entry.getCardNumber());
                else
                    number = entry.getCardNumber();

                ((TextView) convertView.findViewById(R.id.txtPayMentCardsNumber)).setText(number);
                StringBuffer showBuffer = new StringBuffer();
                showBuffer.append(entry.getAddress());
                showBuffer.append("\n");
                // The second info line reads "city,state zip", for example "Austin,TX 78701".
                showBuffer.append(entry.getCity() + "," + entry.getState() + " " + entry.getZip());
                ((TextView) convertView.findViewById(R.id.txtPayMentCardInfo)).setText(showBuffer.toString());

                ImageView imvDel = ((ImageView) convertView.findViewById(R.id.imvPayMentCardEditDel));
                ImageView mChbCard = (ImageView) convertView.findViewById(R.id.imvStoreSelect);

                TextView txName = ((TextView) convertView.findViewById(R.id.txtCardsName));

                // The default flow ("1") builds the display name from first and last name. The
                // other flows use the single name field.
                if ("1".equals(ServerConfig.getBrandsParamValue(ScheduleCheckOutActivity.this, "PAY_TYPE"))) {
                    txName.setText(entry.getFirstName() + " " + entry.getLastName());
                } else {
                    txName.setText(entry.getName());
                }

                TextView txPhone = ((TextView) convertView.findViewById(R.id.txtCardsPhone));
                txPhone.setText(StringUtil.foramtTelephone(entry.getPhoneNumber()));

                // In edit mode the delete icon replaces the check mark. The selection block below
                // then sets the check mark's visibility again for every row.
                if (isCardEdit) {
                    imvDel.setVisibility(View.VISIBLE);
                    mChbCard.setVisibility(View.GONE);
                } else {
                    imvDel.setVisibility(View.GONE);
                    mChbCard.setVisibility(View.VISIBLE);
                }

                imvDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        operation = OP_DELETE;
                        showDelAskDialog(entry);
                    }
                });

                View line = convertView.findViewById(R.id.viewListline);
                // Hides the divider under the last row only.
                if (position == page.getEntries().size() - 1) {
                    line.setVisibility(View.GONE);
                } else {
                    line.setVisibility(View.VISIBLE);
                }

                // Binding the selected row also refreshes cardInfo through the listener and
                // re-enables the pay button. A reload that shifts entries therefore changes which
                // card is charged.
                if (selectPosition == position) {
                    mChbCard.setVisibility(View.VISIBLE);
                    cardInfo = listener.getPaymentCreditCard(entry);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            btnPayDone.setEnabled(true);
                            btnPayDone.getBackground().setAlpha(255);
                            btnPayDone.invalidate();

                        }
                    });
                } else {
                    mChbCard.setVisibility(View.GONE);

                }

                // In edit mode a tap opens the edit screen with the card decorated by the
                // listener. Otherwise it selects the row, records cardInfo and rebinds the list so
                // only this row shows the check mark.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent data = new Intent();
                        data.putExtra("cardinfo", entry);
                        if (isCardEdit) {
                            operation = OP_UPDATE;
                            ScheduleNavigator.goToConfirmPaymentEditActivity(listener.getPaymentCreditCard(entry), REQUEST_EDIT_CARD);
                        } else {
                            operation = OP_RECHOOSE;
                            data.putExtra(EXTRA_OPERATION, OP_RECHOOSE);
                            cardInfo = listener.getPaymentCreditCard(entry);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    btnPayDone.setEnabled(true);
                                    btnPayDone.getBackground().setAlpha(255);
                                    btnPayDone.invalidate();
                                }
                            });
                            selectPosition = position;
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
                return convertView;
            }
        });
        mLsvPayMentCards.setAdapter(mAdapter);
        mLsvPayMentCards.setEmptyView(new TextView(this));
    }

    /**
     * Splits an 8-character number into two groups of four, for example "12345678" becomes "1234
     * 5678". Null, empty and other lengths are returned unchanged.
     */
    private String getNumberFormat(String number) {
        if (StringTools.isEmpty(number))
            return number;
        if (number.length() == 8) {
            String head = number.substring(0, 4);
            String foot = number.substring(4, 8);
            number = head + "  " + foot;
        }
        return number;
    }

    /**
     * Card loads are gated on finished brand parameters and a chosen listener. Without both, this
     * call does nothing.
     */
    private void loadData() {
        if (loadBrandState == LOAD_BRAND_END&&listener!=null) {
            listener.loadCard();
        }
    }



    /**
     * Back asks for confirmation. Only the "yes" button cancels the order; "no" leaves the screen
     * open.
     */
    @Override
    protected void backKeyCallBack() {
        App.buildSweetDialog().setTitleText(getString(R.string.title_check_out))
                .setContentText(getString(R.string.titleordercancel))
                .setCancelText(getString(R.string.btnNo)).showCancelButton(true)
                .setConfirmText(getString(R.string.btnYes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        cancelOrder();
                    }
                }).show();
    }

    /**
     * Service orders are cancelled on the server first, and the screen closes only if that
     * succeeds; a failure leaves it open with the server message. Other order types close at once
     * with RESULT_CANCELED.
     */
    private void  cancelOrder() {
        if (mSubmitVO instanceof ServiceSubmitVO) {
            mScheduleService.cancleOrder(mSubmitVO.getOrderId(), new AsyncCallback() {
                @Override
                public void success(Object result, Object id) {
                    closeProgress();
                    if (SsoCheckUtil.isLoginOtherPhone(result)) {
                        return;
                    }
                    Response resp = Response.parse(result);
                    if (resp.isSuccess()) {
                        setResult(RESULT_CANCELED);
                        finish();

                    } else {
                        toastShort(resp.getRespDesc());
                    }
                }

                @Override
                public void error(Exception ex, Object id) {
                    closeProgress();
                    App.toastNetworkError();
                }
            });
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * The add-card link opens the new-card screen with the listener's pre-filled profile. The pay
     * button charges only when a card is selected, and the coupon views do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txtSelectCreaditCard) {
            ScheduleNavigator.goToNewCreditCardActivity(listener.getNewCreditCard(), REQUEST_ADD_CARD);

        } else if (v.getId() == R.id.txtCheckoutSelecCoupon
                || v.getId() == R.id.linCheckOutCouponView) {//优惠卷
        } else if (v.getId() == R.id.btnCheckOutPayNow) {//完成订单
            if (null != cardInfo) {
                pay();
            }

        }
    }


    /**
     * One-shot scroll to the top after a card was added. The 200 ms delay lets the list finish
     * resizing before the scroll view moves.
     */
    private void listViewScrollToFirst() {
        if (scrollToFirst) {
            scrollToFirst = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ScrollView) svPtr.getRefreshableView()).scrollTo(0, 0);
                }
            }, 200);
        }
    }

    private boolean scrollToFirst = false;

    /**
     * After a card is added, the selection moves down one row, or starts at row 0 when none was
     * set, and then cards reload. Example: with row 2 selected, a new card at the top moves the
     * selection to row 3. Results that are not RESULT_OK change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ADD_CARD) {
                if (selectPosition < 0) {
                    selectPosition = 0;
                } else {
                    selectPosition++;
                }
                scrollToFirst = true;
                loadData();
            } else if (requestCode == REQUEST_EDIT_CARD) {
                loadData();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Deal orders close the app's tracked activities and open the deals screen. Service orders
     * return RESULT_OK to the caller. Any other SubmitVO type leaves the screen open.
     */
    private void onComplete() {
        if (mSubmitVO instanceof DealsSubmitVO) {
            QISApplication.getInstance().exit();
            finish();
            ScheduleNavigator.gotoMyDealsActivity();
        }else if(mSubmitVO instanceof ServiceSubmitVO){
            setResult(RESULT_OK);
            finish();
        }
    }

    private void goNotEditState() {
        isCardEdit = false;
        setRightBarText(R.string.title_check_out_edit);
        mAdapter.notifyDataSetChanged();
    }

    private void goEditState() {
        isCardEdit = true;
        setRightBarText(R.string.btnDone);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Confirming a delete first clears the selection and disables the pay button, then hands the
     * card to the listener.
     */
    private void showDelAskDialog(final ProfilesVO profiles) {
        App.buildSweetDialog().setTitleText(getString(R.string.app_name))
                .setContentText(getString(R.string.titledelcard))
                .setCancelText("No")
                .showCancelButton(true)
                .setConfirmText("Yes").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                cardInfo = null;
                selectPosition = -1;
                changeBtnAlphaFalse();
                deleteCard(profiles);
            }
        }).show();
    }

    private void deleteCard(ProfilesVO profiles) {
        listener.delCard(profiles);
    }

    /**
     * Builds the launch intent using the app's current activity as the context. submitVO must not
     * be null, because onCreate reads its payment.
     */
    public static Intent createIntent(SubmitVO submitVO, String storeId, String favoriteId) {
        Intent intent = new Intent(App.getCurrentActivity(), ScheduleCheckOutActivity.class);
        intent.putExtra(EXTRA_SUBMIT_VO, submitVO);
        intent.putExtra(EXTRA_STORE_ID, storeId);
        intent.putExtra(EXTRA_FAVORITE_ID, favoriteId);
        return intent;
    }

    private void pay() {
        listener.payment();
    }

    /**
     * Contract that each payment flow implements: load cards into page, charge cardInfo, delete a
     * card, save a failed order locally, and fill card profiles with the flow's credentials for
     * the add and edit screens.
     */
    public interface CheckOutListener extends Serializable {
        void loadCard();

        void payment();

        void delCard(ProfilesVO profiles);

        void addOrderInDb();

        ProfilesVO getNewCreditCard();

        ProfilesVO getPaymentCreditCard(ProfilesVO vo);
    }

    /**
     * Default gateway flow. It gets a customer profile id from the backend, reads and deletes
     * cards through XML requests, and charges through a profile transaction request. Handler h
     * moves between these steps on the main thread.
     */
    public class DefaultCheckOutListener implements CheckOutListener {

        @Override
        public void loadCard() {
            getCustomerProfileId();
        }

        /**
         * Handler message codes. They only need to be distinct from each other within h.
         */
        private static final int H_PAY_ONE = 2;
        private static final int H_PAY_TWO = 3;
        private static final int H_PAY_TWO_FREE = 4;
        private static final int DEL_CARD_UPDATE = 3001;
        private String customerProfileId;
        /**
         * Amount copied from mSubmitVO when payment starts, and later sent to the gateway as a
         * string.
         */
        private double payment = 0;

        /**
         * Does nothing until a customer profile id is loaded. An amount of exactly 0.0 skips the
         * gateway and reports the order with transaction id "free". Any other amount is charged
         * first.
         */
        @Override
        public void payment() {
            if (!StringUtil.isEmpty(customerProfileId)) {
                showProgress("Loading pay...");
                payment = mSubmitVO.getPayment();
                if (payment == 0.0) {
                    transactionId = "free";
                    h.sendEmptyMessage(H_PAY_TWO_FREE);
                } else {
                    h.sendEmptyMessage(H_PAY_ONE);
                }
            }
        }

        private DatabaseHelper dbHelper;
        /**
         * Runs each flow step on the main thread. Background tasks only post a message code here.
         */
        private Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case DEL_CARD_UPDATE:
                        loadCardData();
                        break;
                    case H_PAY_ONE:
                        payProgresss();
                        break;
                    case H_PAY_TWO:
                        payEnd();
                        break;
                    case H_PAY_TWO_FREE:
                        payFreeEnd();
                        break;
                }
            }
        };

        @Override
        public void delCard(final ProfilesVO profiles) {
            showProgress("Loading");
            addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {
                @Override
                public void act(Object... _args) throws Exception {
                    boolean isSuccess = DomXmlUtils.deleteCustomerPaymentProfileRequest(ScheduleCheckOutActivity.this, profiles.getCustomerProfileId(), profiles.getCustomerPaymentProfileId());
                    if (!isSuccess) {
                        throw new Exception();
                    }
                }

                @Override
                public void success(Object result, Object id) {
                    closeProgress();
                    if (!StringTools.isEmpty(customerProfileId) && customerProfileId.equalsIgnoreCase(profiles.getCustomerPaymentProfileId())) {
                        isCardEdit = true;
                        cardInfo = null;
                    }
                    h.sendEmptyMessage(DEL_CARD_UPDATE);
                }

                @Override
                public void error(Exception ex, Object id) {
                    closeProgress();
                    toast("Delete failed.");
                }
            }));
        }


        @Override
        public void addOrderInDb() {
            TaskFactory.excuteAsyTask(new SimpleAsyncAction() {
                @Override
                public void act(Object... _args) throws Exception {
                    if (dbHelper == null) {
                        dbHelper = new DatabaseHelper(ScheduleCheckOutActivity.this);
                    }
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.execSQL("insert into t_order(order_id,payment,card_num,transaction_id,favorite_id,customerProfileId,customerPaymentProfileId,firstName,lastName,phone,address,zipCode,city,state,order_type,billingId) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                            new String[]{mSubmitVO.getOrderId(),
                                    Double.toString(mSubmitVO.getPayment()),
                                    cardInfo.getCardNumber(),
                                    transactionId,
                                    mFavoriteId,
                                    customerProfileId,
                                    cardInfo.getCustomerPaymentProfileId(),
                                    cardInfo.getFirstName(),
                                    cardInfo.getLastName(),
                                    cardInfo.getPhoneNumber(),
                                    cardInfo.getAddress(),
                                    cardInfo.getZip(),
                                    cardInfo.getCity(),
                                    cardInfo.getState(),
                                    Integer.toString(1),
                                    cardInfo.getBillingId()
                            });
                    db.close();
                }

                @Override
                public void success(Object result, Object id) {

                }

                @Override
                public void error(Exception ex, Object id) {

                }
            });
        }

        /**
         * Asks the backend for the customer profile id. A non-empty id is saved to ServerConfig,
         * triggers a card load and shows the add-card link. An empty id hides the link and loads
         * nothing.
         */
        private void getCustomerProfileId() {
            showProgress("Loading data...");
            addOperation(mScheduleService.getCustomerProfileId(new AsyncCallback() {
                @Override
                public void success(Object result, Object id) {
                    closeProgress();
                    // The refresh indicator is stopped in both callbacks, so a pull-to-refresh
                    // that led here always ends.
                    svPtr.onRefreshComplete();
                    if (SsoCheckUtil.isLoginOtherPhone(result)) {
                        return;
                    }
                    CustomerProfileVO response = CustomerProfileVO.parseAll(result);
                    if (response.isSuccess()) {
                        customerProfileId = response.getCustomerProfileId();
                        if (!StringUtil.isEmpty(customerProfileId)) {
                            ServerConfig.updatePayData(ScheduleCheckOutActivity.this, response);
                            loadCardData();
                            txtSelectCreaditCard.setVisibility(View.VISIBLE);
                        } else {
                            txtSelectCreaditCard.setVisibility(View.GONE);
                        }
                    } else {
                        toast(response.getRespDesc());
                    }
                }

                @Override
                public void error(Exception ex, Object id) {
                    closeProgress();
                    svPtr.onRefreshComplete();
                    App.toastNetworkError();
                }
            }));
        }

        /**
         * Loads the card list in the background through getCustomerProfile. A null result keeps
         * the previous entries. When the list is empty and no redirect has happened yet, the
         * add-card screen opens after one second and the flag is set.
         */
        private void loadCardData() {
            showProgress("Loading ...");
            TaskFactory.excuteAsyTask2(new SimpleAsyncAction2() {
                @SuppressWarnings("unchecked")
                @Override
                public void success(Object result, Object id) {
                    if (result != null) {
                        page.setEntries((List<ProfilesVO>) result);
                    }
                    ViewUtils.setFactLvHeight(mLsvPayMentCards, -1);
                    mAdapter.notifyDataSetChanged();
                    listViewScrollToFirst();
                    closeProgress();
                    boolean isHasCreate = SharedPreferencesUtils.getInstent(ScheduleCheckOutActivity.this).getBooleanSP("isHasCreate");
                    if (page.getEntries().size() == 0 && !isHasCreate) {
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                goNotEditState();
                                ScheduleNavigator.goToNewCreditCardActivity(getNewCreditCard(), REQUEST_ADD_CARD);
                                SharedPreferencesUtils.getInstent(ScheduleCheckOutActivity.this).setBooleanSP("isHasCreate", true);
                            }
                        }, 1000);
                    }
                }

                @Override
                public void error(Exception ex, Object id) {
                    closeProgress();
                    if (ex != null) {
                        toast(ex.getMessage());
                    }
                }

                @Override
                public Object act(Object... _args) throws Exception {
                    return getCustomerProfile(customerProfileId);
                }
            });
        }

        /**
         * The stored cards, newest first, or null when the gateway sent no document.
         */
        private List<ProfilesVO> getCustomerProfile(String profileId) throws Exception {
            // Request template. Only the profile id is filled here, XML-escaped; prepareXml
            // completes the other placeholders before sending.
            String xml = "$xmldecl$<getCustomerProfileRequest $xmlns$>" +
                    "$merchauth$" +
                    "<customerProfileId>$customerProfileId$</customerProfileId>" +
                    "</getCustomerProfileRequest>";
            xml = xml.replace("$customerProfileId$", APIUtilities.escapeXml(profileId));
            xml = APIUtilities.prepareXml(ScheduleCheckOutActivity.this, xml);
            Document doc = APIUtilities.sendRequest(ScheduleCheckOutActivity.this, xml);
            if (doc != null) {
                Element root = doc.getDocumentElement();
                List<ProfilesVO> list = DomXmlUtils.AnalyzeCardList(root);
                List<ProfilesVO> tempList = new ArrayList<>();
                if (list != null && !list.isEmpty()) {
                    // Copies the parsed list in reverse order, for example [A, B, C] becomes [C,
                    // B, A]. A null or empty parse gives an empty list.
                    for (int i = list.size() - 1; i >= 0; i--) {
                        tempList.add(list.get(i));
                    }
                }
                return tempList;
            }
            return null;
        }

        /**
         * Charges the selected card in the background and stores the returned id in transactionId.
         * An empty id just closes the progress. A PayException shows its own message; other errors
         * show the network toast.
         */
        private void payProgresss() {
            TaskFactory.excuteAsyTask(new SimpleAsyncAction() {
                @Override
                public void success(Object result, Object id) {
                    if (!StringTools.isEmpty(transactionId)) {
                        h.sendEmptyMessage(H_PAY_TWO);
                    } else {
                        closeProgress();
                    }
                }

                @Override
                public void error(Exception ex, Object id) {
                    closeProgress();
                    if (ex instanceof PayException) {
                        toast(ex.getMessage());
                    } else {
                        App.toastNetworkError();
                    }
                }

                @Override
                public void act(Object... _args) throws Exception {
                    transactionId = DomXmlUtils.createCustomerProfileTransactionRequest(ScheduleCheckOutActivity.this,
                            String.valueOf(payment),
                            cardInfo.getCustomerProfileId(), cardInfo.getCustomerPaymentProfileId());
                }
            });
        }

        /**
         * Reports the paid order to the backend with dashes removed from the phone number, for
         * example "555-123-4567" becomes "5551234567". A rejected report or a network error saves
         * the order locally and still completes checkout.
         */
        private void payEnd() {
            String phone = cardInfo.getPhoneNumber().replaceAll("-", "");
            addOperation(mScheduleService.paidOrderCIM(mSubmitVO.getOrderId(),
                    cardInfo.getCardNumber(),
                    transactionId,
                    customerProfileId,
                    cardInfo.getCustomerPaymentProfileId(),
                    cardInfo.getFirstName(),
                    cardInfo.getLastName(),
                    phone,
                    cardInfo.getAddress(),
                    cardInfo.getZip(),
                    cardInfo.getCity(),
                    cardInfo.getState(),
                    "", new AsyncCallback() {
                        @Override
                        public void success(Object result, Object id) {
                            closeProgress();
                            if (SsoCheckUtil.isLoginOtherPhone(result)) {
                                return;
                            }
                            Response response = Response.parse(result);
                            toast(response.getRespDesc());
                            if (response.isSuccess()) {
                                onComplete();
                            } else {
                                addOrderInDb();
                                onComplete();
                            }
                        }

                        @Override
                        public void error(Exception ex, Object id) {
                            closeProgress();
                            App.toastNetworkError();
                            addOrderInDb();
                            onComplete();
                        }
                    }));
        }

        /**
         * Reports a free order with only the order id and "free". If the backend rejects it or the
         * call fails, the order is saved locally but the screen stays open.
         */
        private void payFreeEnd() {
            addOperation(mScheduleService.paidOrderCIM(mSubmitVO.getOrderId(),
                    "",
                    transactionId,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "", new AsyncCallback() {
                        @Override
                        public void success(Object result, Object id) {
                            closeProgress();
                            if (SsoCheckUtil.isLoginOtherPhone(result)) {
                                return;
                            }
                            Response response = Response.parse(result);
                            if (response.isSuccess()) {
                                toast(response.getRespDesc());
                                onComplete();
                            } else {
                                addOrderInDb();
                                toast(response.getRespDesc());
                            }
                        }

                        @Override
                        public void error(Exception ex, Object id) {
                            closeProgress();
                            App.toastNetworkError();
                            addOrderInDb();
                        }
                    }));
        }

        @Override
        public ProfilesVO getNewCreditCard() {
            ProfilesVO profilesVo = new ProfilesVO();
            profilesVo.setCustomerProfileId(customerProfileId);
            return profilesVo;
        }

        @Override
        public ProfilesVO getPaymentCreditCard(ProfilesVO vo) {
            return vo;
        }
    }

    /**
     * ProPay flow. It loads account credentials for the store, lists and deletes payment methods
     * with the Basic authorization header, and charges through processPaymentMethod before
     * reporting the order.
     */
    public class ProPayCheckOutListener implements CheckOutListener {

        @Override
        public void loadCard() {
            loadProPayAuthorization();
        }

        @Override
        public void payment() {
            showWaitingProgress();
            // The amount is sent in cents. Math.round corrects floating-point error, for example
            // 19.99 * 100 = 1998.9999999999998, which rounds to 1999.
            addOperation(proPayService.processPaymentMethod(mAuthorization, mPayerAccountId, cardInfo.getProPayProcessBody(mMerchantProfileId, (int) Math.round(mSubmitVO.getPayment() * 100)), new AsyncCallback() {
                @Override
                public void success(Object result, Object id) {
                    closeProgress();
                    ProPayBaseResponse response = ProPayBaseResponse.parse(result);
                    if (response.isSuccess()) {
                        try {
                            // Any failure reading Transaction.TransactionId is ignored.
                            // transactionId then keeps its earlier value, and payEnd still reports
                            // the order.
                            transactionId = String.valueOf(((JSONObject) response.getParam("Transaction")).get("TransactionId"));
                        } catch (Exception ignore) {
                        }
                        payEnd();
                    } else {
                        toast(response.getResultMessage());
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
         * Uses the payer account id and payment method id in the profile-id slots of the report.
         * Failures are handled like the default flow: save locally and complete.
         */
        private void payEnd() {
            showWaitingProgress();
            String phone = cardInfo.getPhoneNumber().replaceAll("-", "");
            addOperation(mScheduleService.paidOrderCIM(mSubmitVO.getOrderId(),
                    cardInfo.getCardNumber(),
                    transactionId,
                    mPayerAccountId,
                    cardInfo.getPaymentMethodID(),
                    cardInfo.getFirstName(),
                    cardInfo.getLastName(),
                    phone,
                    cardInfo.getAddress(),
                    cardInfo.getZip(),
                    cardInfo.getCity(),
                    cardInfo.getState(),
                    "", new AsyncCallback() {
                        @Override
                        public void success(Object result, Object id) {
                            closeProgress();
                            if (SsoCheckUtil.isLoginOtherPhone(result)) {
                                return;
                            }
                            Response response = Response.parse(result);
                            toast(response.getRespDesc());
                            if (response.isSuccess()) {
                                onComplete();
                            } else {
                                addOrderInDb();
                                onComplete();
                            }
                        }

                        @Override
                        public void error(Exception ex, Object id) {
                            closeProgress();
                            App.toastNetworkError();
                            addOrderInDb();
                            onComplete();
                        }
                    }));
        }

        @Override
        public void delCard(final ProfilesVO profiles) {
            showProgress("Loading data...");
            addOperation(proPayService.deletePaymentMethod(mAuthorization, mPayerAccountId, profiles.getPaymentMethodID(), new AsyncCallback() {
                @Override
                public void success(Object result, Object id) {
                    closeProgress();
                    Response response = Response.parse(result);
                    if (response.isSuccess()) {
                        isCardEdit = true;
                        cardInfo = null;
                    }
                    loadPaymentMethods();
                }

                @Override
                public void error(Exception ex, Object id) {
                    closeProgress();
                    toast("Delete failed.");
                }
            }));
        }

        private DatabaseHelper dbHelper;

        /**
         * Same local insert as the default flow, but it stores the payer account id and payment
         * method id in the customerProfileId and customerPaymentProfileId columns.
         */
        @Override
        public void addOrderInDb() {
            TaskFactory.excuteAsyTask(new SimpleAsyncAction() {
                @Override
                public void act(Object... _args) throws Exception {
                    if (dbHelper == null) {
                        dbHelper = new DatabaseHelper(ScheduleCheckOutActivity.this);
                    }
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.execSQL("insert into t_order(order_id,payment,card_num,transaction_id,favorite_id,customerProfileId,customerPaymentProfileId,firstName,lastName,phone,address,zipCode,city,state,order_type,billingId) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                            new String[]{mSubmitVO.getOrderId(),
                                    Double.toString(mSubmitVO.getPayment()),
                                    cardInfo.getCardNumber(),
                                    transactionId,
                                    mFavoriteId,
                                    mPayerAccountId,
                                    cardInfo.getPaymentMethodID(),
                                    cardInfo.getFirstName(),
                                    cardInfo.getLastName(),
                                    cardInfo.getPhoneNumber(),
                                    cardInfo.getAddress(),
                                    cardInfo.getZip(),
                                    cardInfo.getCity(),
                                    cardInfo.getState(),
                                    Integer.toString(1),
                                    cardInfo.getBillingId()
                            });
                    db.close();
                }

                @Override
                public void success(Object result, Object id) {

                }

                @Override
                public void error(Exception ex, Object id) {

                }
            });
        }

        /**
         * Both profile methods attach the payer account id and authorization header.
         * getPaymentCreditCard modifies and returns the list entry itself.
         */
        @Override
        public ProfilesVO getNewCreditCard() {
            ProfilesVO vo = new ProfilesVO();
            vo.setPayerAccountId(mPayerAccountId);
            vo.setAuthorization(mAuthorization);
            return vo;
        }

        @Override
        public ProfilesVO getPaymentCreditCard(ProfilesVO vo) {
            vo.setPayerAccountId(mPayerAccountId);
            vo.setAuthorization(mAuthorization);
            return vo;
        }

        /**
         * Fetches ProPay credentials for the store and builds the Basic header. Example: biller
         * "B" and token "T" give "B:T", encoded as "Basic QjpU". It then loads payment methods and
         * shows the add-card link.
         */
        private void loadProPayAuthorization() {
            showWaitingProgress();
            addOperation(mScheduleService.getCustomerProfileIdWithStoreId(mStoreId, new AsyncCallback() {
                @Override
                public void success(Object result, Object id) {
                    closeProgress();
                    svPtr.onRefreshComplete();
                    if (SsoCheckUtil.isLoginOtherPhone(result)) {
                        return;
                    }
                    CustomerProfileVO response = CustomerProfileVO.parseAll(result);
                    if (response.isSuccess()) {
                        mPayerAccountId = response.getPayerAccountId();
                        mBillerAccountId = response.getBillerAccountId();
                        mAuthenticationToken = response.getAuthenticationToken();
                        mMerchantProfileId = response.getMerchantProfileId();
                        PROPAY_URI = response.getProPayUrl();
                        String token = mBillerAccountId + ":" + mAuthenticationToken;
                        try {
                            mAuthorization = "Basic " + Base64.encodeBytes(token.getBytes("US-ASCII"));
                        } catch (UnsupportedEncodingException e) {
                            // If ASCII encoding is unavailable, mAuthorization keeps its earlier
                            // value and loading continues.
                            e.printStackTrace();
                        }
                        loadPaymentMethods();
                        txtSelectCreaditCard.setVisibility(View.VISIBLE);
                    } else {
                        txtSelectCreaditCard.setVisibility(View.GONE);
                        toast(response.getRespDesc());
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
         * A rejected reply keeps the previous list and shows the result message. A successful
         * reply replaces the entries and applies the same one-time empty-list redirect as the
         * other flows.
         */
        private void loadPaymentMethods() {
            showWaitingProgress();
            addOperation(proPayService.getPaymentMethods(mAuthorization, mPayerAccountId, new AsyncCallback() {
                @Override
                public void success(Object result, Object id) {
                    ProPayBaseResponse prp = ProPayBaseResponse.parse(result);
                    if (!prp.isSuccess()) {
                        toastShort(prp.getResultMessage());
                        closeProgress();
                        svPtr.onRefreshComplete();
                    } else {
                        List<ProfilesVO> list = ProfilesVO.parseProPaymentList(result);
                        page.setEntries(list);
                        ViewUtils.setFactLvHeight(mLsvPayMentCards, -1);
                        mAdapter.notifyDataSetChanged();
                        listViewScrollToFirst();
                        closeProgress();
                        svPtr.onRefreshComplete();
                        boolean isHasCreate = SharedPreferencesUtils.getInstent(ScheduleCheckOutActivity.this).getBooleanSP("isHasCreate");
                        if (page.getEntries().size() == 0 && !isHasCreate) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    goNotEditState();
                                    ScheduleNavigator.goToNewCreditCardActivity(getNewCreditCard(), REQUEST_ADD_CARD);
                                    SharedPreferencesUtils.getInstent(ScheduleCheckOutActivity.this).setBooleanSP("isHasCreate", true);
                                }
                            }, 1000);
                        }
                    }
                }

                @Override
                public void error(Exception ex, Object id) {
                    closeProgress();
                    svPtr.onRefreshComplete();
                    App.toastNetworkError();
                }
            }));
        }
    }

    /**
     * Trust flow. It loads gateway credentials for the store into trustVo, reads cards from the
     * backend, and charges by billing id through TrustUtil. trustVo must be loaded before a
     * delete, an add-card request or a row selection, because all of them read it.
     */
    public class TrustCheckOutListener implements CheckOutListener {
        private TrustVO trustVo = null;
        private DatabaseHelper dbHelper;

        @Override
        public void loadCard() {
            loadTrustConfig();
        }
        @Override
        public void payment() {
            payTrust();
        }

        /**
         * Message code that makes h reload the card list on the main thread.
         */
        private byte searchTimes = 0;
        private static final int H_PAY = 1;
        private Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                switch (what) {
                    case H_PAY:
                        loadTrustCard();
                        break;
                }
            }
        };

        /**
         * Copies the Trust credentials onto the profile; the backend delete call itself sends only
         * the billing id. The list reloads after any server reply.
         */
        @Override
        public void delCard(ProfilesVO profiles) {
            profiles.setMaster_custid(trustVo.getMaster_custId());
            profiles.setMaster_password(trustVo.getMaster_password());
            profiles.setCustid(trustVo.getCustId());
            profiles.setPassword(trustVo.getPassword());

            showProgress("Loading data...");

            addOperation(mScheduleService.deleteTrustCard(profiles.getBillingId(), new AsyncCallback() {
                @Override
                public void success(Object result, Object id) {
                    closeProgress();
                    Response response = Response.parse(result);
                    if (response.isSuccess()) {
                        isCardEdit = true;
                        cardInfo = null;
                    }
                    loadTrustCard();
                }

                @Override
                public void error(Exception ex, Object id) {
                    closeProgress();
                    toast("Delete failed.");
                }
            }));

        }

        /**
         * The local insert leaves both profile-id columns as empty strings. The card is identified
         * by its billing id instead.
         */
        @Override
        public void addOrderInDb() {
            TaskFactory.excuteAsyTask(new SimpleAsyncAction() {
                @Override
                public void act(Object... _args) throws Exception {
                    if (dbHelper == null) {
                        dbHelper = new DatabaseHelper(ScheduleCheckOutActivity.this);
                    }
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.execSQL("insert into t_order(order_id,payment,card_num,transaction_id,favorite_id,customerProfileId,customerPaymentProfileId,firstName,lastName,phone,address,zipCode,city,state,order_type,billingId) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                            new String[]{mSubmitVO.getOrderId(),
                                    Double.toString(mSubmitVO.getPayment()),
                                    cardInfo.getCardNumber(),
                                    transactionId,
                                    mFavoriteId,
                                    "",
                                    "",
                                    cardInfo.getFirstName(),
                                    cardInfo.getLastName(),
                                    cardInfo.getPhoneNumber(),
                                    cardInfo.getAddress(),
                                    cardInfo.getZip(),
                                    cardInfo.getCity(),
                                    cardInfo.getState(),
                                    Integer.toString(1),
                                    cardInfo.getBillingId()
                            });
                    db.close();
                }

                @Override
                public void success(Object result, Object id) {

                }

                @Override
                public void error(Exception ex, Object id) {

                }
            });
        }
        /**
         * Runs the sale in the background with the amount in cents, for example 7.5 becomes "750".
         * A successful map stores the transaction id and reports the order. Otherwise the
         * gateway's error text is shown.
         */
        private void payTrust() {
            showProgress("Load");
            TaskFactory.excuteAsyTask2(new SimpleAsyncAction2() {
                @Override
                public void success(Object result, Object id) {
                    closeProgress();
                    Map mapResult = (Map) result;
                    if (TrustUtil.isSuccessful(mapResult)) {
                        transactionId = TrustUtil.getTransId(mapResult);
                        payEnd();
                    } else {
                        toast(TrustUtil.getError(mapResult));
                    }
                }

                @Override
                public void error(Exception ex, Object id) {
                    closeProgress();
                    App.toastNetworkError();
                }

                @Override
                public Object act(Object... _args) throws Exception {
                    return TrustUtil.saleBilling(
                            trustVo.getMaster_custId(),
                            trustVo.getMaster_password(),
                            trustVo.getCustId(),
                            trustVo.getPassword(),
                            cardInfo.getBillingId(),
                            String.valueOf((int) Math.round(mSubmitVO.getPayment() * 100)));

                }
            });
        }

        /**
         * Loads the Trust credentials for the store. The reply is parsed and the refresh indicator
         * stopped before the login-on-another-phone check, so both happen even when that check
         * ends the callback.
         */
        private void loadTrustConfig() {
            showProgress("Loading data...");
            addOperation(mScheduleService.getCustId(mStoreId, new AsyncCallback() {
                @Override
                public void success(Object result, Object id) {
                    svPtr.onRefreshComplete();
                    TrustVO response = TrustVO.parseVo(result);
                    closeProgress();

                    if (SsoCheckUtil.isLoginOtherPhone(result)) {
                        return;
                    }
                    if (response.isSuccess()) {
                        trustVo = response;
                        loadTrustCard();
                        txtSelectCreaditCard.setVisibility(View.VISIBLE);
                    } else {
                        txtSelectCreaditCard.setVisibility(View.GONE);
                        toast(response.getRespDesc());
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
         * Replaces the entries with the backend's card list, then applies the same one-time,
         * one-second add-card redirect when the list is empty.
         */
        private void loadTrustCard() {
            showProgress("Loading data...");
            addOperation(mScheduleService.getTrustCardList(new AsyncCallback() {
                @Override
                public void success(Object result, Object id) {
                    List<ProfilesVO> list = ProfilesVO.parseAllTrust(Response.parse(result));
                    page.setEntries(list);
                    ViewUtils.setFactLvHeight(mLsvPayMentCards, -1);
                    mAdapter.notifyDataSetChanged();
                    listViewScrollToFirst();
                    closeProgress();
                    boolean isHasCreate = SharedPreferencesUtils.getInstent(ScheduleCheckOutActivity.this).getBooleanSP("isHasCreate");
                    if (page.getEntries().size() == 0 && !isHasCreate) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                goNotEditState();
                                ScheduleNavigator.goToNewCreditCardActivity(getNewCreditCard(), REQUEST_ADD_CARD);
                                SharedPreferencesUtils.getInstent(ScheduleCheckOutActivity.this).setBooleanSP("isHasCreate", true);
                            }
                        }, 1000);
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
         * The report puts the card's single name in the first-name slot, leaves both profile ids
         * empty and passes the billing id last. Failures save locally and complete checkout.
         */
        private void payEnd() {
            String phone = cardInfo.getPhoneNumber().replaceAll("-", "");
            addOperation(mScheduleService.paidOrderCIM(mSubmitVO.getOrderId(),
                    cardInfo.getCardNumber(),
                    transactionId,
                    "",
                    "",
                    cardInfo.getName(),
                    cardInfo.getLastName(),
                    phone,
                    cardInfo.getAddress(),
                    cardInfo.getZip(),
                    cardInfo.getCity(),
                    cardInfo.getState(),
                    cardInfo.getBillingId(), new AsyncCallback() {
                        @Override
                        public void success(Object result, Object id) {
                            closeProgress();
                            if (SsoCheckUtil.isLoginOtherPhone(result)) {
                                return;
                            }
                            Response response = Response.parse(result);
                            toast(response.getRespDesc());
                            if (response.isSuccess()) {
                                onComplete();
                            } else {
                                addOrderInDb();
                                onComplete();
                            }
                        }

                        @Override
                        public void error(Exception ex, Object id) {
                            closeProgress();
                            App.toastNetworkError();
                            addOrderInDb();
                            onComplete();
                        }
                    }));
        }

        /**
         * Both profile methods attach the four Trust credentials. getPaymentCreditCard modifies
         * and returns the list entry itself.
         */
        @Override
        public ProfilesVO getNewCreditCard() {
            ProfilesVO profilesVo = new ProfilesVO();
            profilesVo.setMaster_custid(trustVo.getMaster_custId());
            profilesVo.setMaster_password(trustVo.getMaster_password());
            profilesVo.setCustid(trustVo.getCustId());
            profilesVo.setPassword(trustVo.getPassword());
            return profilesVo;
        }

        @Override
        public ProfilesVO getPaymentCreditCard(ProfilesVO vo) {
            vo.setMaster_custid(trustVo.getMaster_custId());
            vo.setMaster_password(trustVo.getMaster_password());
            vo.setCustid(trustVo.getCustId());
            vo.setPassword(trustVo.getPassword());
            return vo;
        }
    }
}
