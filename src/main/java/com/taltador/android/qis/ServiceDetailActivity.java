/*
 * Fetches one service's details by its store-service id and fills the logo, name, prices, duration
 * and description views. onCreate reads the id, initView binds the views and sizes the logo, and
 * loadData requests the details. On a successful reply the result is kept in mServiceDetailsVO and
 * rendered by initData. The Book Now button is shown only when the brand parameter allows
 * ordering, and it opens stylist selection with the store and service ids.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltador.android.image.SampleImageBitmapProcessor;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.LoadImageCallBack;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.ServiceDetailsVO;
import com.taltador.android.utils.DensityUtil;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

public class ServiceDetailActivity extends AppActivity {

    private ImageView ivServiceLogo;
    private TextView tvServiceTitle;
    private TextView tvServicePrice;
    private RelativeLayout relServiceDiscountPrice;
    private TextView tvDiscountPrice;
    private Button btnServiceDuration;
    private TextView tvDesc;
    private Button btnBookNow;

    private View linBookNow;

    private ScheduleService mScheduleService = RESTfulClient.getInstance().getClientProxy(ScheduleService.class);

    private String mStoreServiceId;
    private ServiceDetailsVO mServiceDetailsVO;

    private int imageWh = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        QISApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_service_details);
        mStoreServiceId = getIntent().getStringExtra("StoreServiceId");
        // A missing extra becomes an empty string, so the request always gets a non-null id.
        if(null == mStoreServiceId) {
            mStoreServiceId = "";
        }

        initActionBar();
        initView();
        loadData();
    }

    private void loadData() {
        showWaitingProgress();
        addOperation(mScheduleService.getServiceDetails(mStoreServiceId, new AsyncCallback() {

            @Override
            public void success(Object result, Object id) {
                closeProgress();
                // If the reply signals a login on another phone, nothing is shown.
                if(!SsoCheckUtil.isLoginOtherPhone(result)) {
                    ServiceDetailsVO vo = ServiceDetailsVO.parseDetail(result);
                    if(vo.isSuccess()) {
                        // The result is stored before initData runs so that the Book Now listener
                        // set there can read it.
                        mServiceDetailsVO = vo;
                        initData(mServiceDetailsVO);
                    } else {
                        toast(vo.getRespDesc());
                    }
                }
            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                App.toastNetworkError();
            }
        }));
    }

    private void initData(ServiceDetailsVO vo) {
        // The logo is decoded to imageWh by imageWh pixels. initView has already computed that
        // size because it runs before loadData. A null bitmap leaves the view unchanged.
        loadImage(vo.getLogoUrl(), new LoadImageCallBack() {
            @Override
            public void action(Bitmap bitmap) {
                if(null != bitmap) {
                    ivServiceLogo.setImageBitmap(bitmap);
                }
            }
        },new SampleImageBitmapProcessor(imageWh, imageWh,this));
        tvServiceTitle.setText(vo.getName());
        // Without a discount price, tvServicePrice shows the display price and the discount row is
        // hidden. With a discount price, tvServicePrice shows the discount price and
        // tvDiscountPrice, in the visible row, shows the display price.
        if(StringUtil.isEmpty(vo.getDiscountPrice())) {
            relServiceDiscountPrice.setVisibility(View.GONE);
            tvDiscountPrice.setText("");
            tvServicePrice.setText(vo.getDisplayPrice());
        } else {
            tvDiscountPrice.setText(vo.getDisplayPrice());
            relServiceDiscountPrice.setVisibility(View.VISIBLE);
            tvServicePrice.setText(vo.getDiscountPrice());
        }
        btnServiceDuration.setText(vo.getDisplayDuration());
        tvDesc.setText(vo.getDescription());

        btnBookNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != mServiceDetailsVO){
                    try {
                        // The target activity is looked up by class name at run time. If it cannot
                        // be found, the stack trace is printed and no screen opens.
                        Intent intent = new Intent(App.getCurrentActivity(),Class.forName("com.taltador.android.qis.schedule.SelectStylistActivity"));
                        intent.putExtra("storeId", mServiceDetailsVO.getStoreId());
                        intent.putExtra("storeServiceId", mStoreServiceId);
                        startActivity(intent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void initView(){

        // 178 dp is converted to pixels for this screen's density and used as both the width and
        // the height of the logo.
        imageWh = DensityUtil.dip2px(this, 178.0F);
        ivServiceLogo = (ImageView) findViewById(R.id.ivServiceLogo);
        tvServiceTitle = (TextView)findViewById(R.id.tvServiceTitle);
        tvServicePrice = (TextView)findViewById(R.id.tvServicePrice);
        relServiceDiscountPrice = (RelativeLayout)findViewById(R.id.relServiceDiscountPrice);
        tvDiscountPrice = (TextView)findViewById(R.id.tvDiscountPrice);
        btnServiceDuration = (Button) findViewById(R.id.btnServiceDuration);
        tvDesc = (TextView)findViewById(R.id.tvDesc);
        btnBookNow = (Button)findViewById(R.id.btnBookNow);
        linBookNow = findViewById(R.id.linBookNow);

        String isSupportOrderService = ServerConfig.getBrandsParamValue(this,"IS_SUPPORT_ORDER_SERVICE");
        // Book Now is shown only when the brand parameter equals "1". Any other value, including
        // null, hides it.
        if("1".equals(isSupportOrderService)) {
            linBookNow.setVisibility(View.VISIBLE);
        }else{
            linBookNow.setVisibility(View.GONE);
        }
    }

    /**
     * 返回键点击调用的方法
     */
    @Override
    protected void backKeyCallBack() {
        // The logo is reset to the placeholder before the activity finishes.
        ivServiceLogo.setImageResource(R.drawable.no_image);
        finish();
    }

    /**
     * 初始化ActionBar
     */
    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
    }


    /**
     * The key "StoreServiceId" must match the one onCreate reads.
     */
    public static Intent createIntent(String storeServiceId) {
        Intent intent = new Intent(App.getCurrentActivity(),ServiceDetailActivity.class);
        intent.putExtra("StoreServiceId", storeServiceId);
        return intent;
    }
}
