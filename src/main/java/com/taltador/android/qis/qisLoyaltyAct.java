/*
 * Screen that shows the user's loyalty QR code, fetched from the loyalty service on create and
 * again on each pull-to-refresh through the handler. When the response code is "0", the image at
 * codeUrl is loaded and scaled to the screen width, and the tip text is shown. The file name of
 * that image is saved in shared preferences under the user id. The returned favoriteId is kept in
 * a field; a non-empty value enables the My Points button, which opens qisCardDetailAct with it. A
 * close button hides the toast panel and stores loyaltyToast as false.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltador.android.qis.app.AccessToken;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.CacheHouse;
import com.taltador.android.qis.app.LoadImageCallBack;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.LoyaltyService;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshScrollView;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import net.minidev.json.JSONObject;

public class qisLoyaltyAct extends AppActivity implements  View.OnClickListener{
	private  PullToRefreshScrollView svPtr;
	private Button btnLoyaltyMyPoints;
	private TextView txtLoyaltyQRtip;
	private ImageView mImvQr;
	private LinearLayout mTxtRQToast;
	private LoyaltyService mLoyaltyService = RESTfulClient.getInstance()
			.getClientProxy(LoyaltyService.class);
	/**
	 * Set by each successful load. It is empty when the server sends none, which keeps the points
	 * button disabled.
	 */
	private String favoriteId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_loyalty);
		// Brand parameters are loaded before initView, which reads the LOYALTYTIP brand value for
		// the button text.
		loadBrandParam();
		initView();
		initActionBar();
		loadData();
	}

	public void initView() {
		mImvQr = (ImageView) findViewById(R.id.imvLoyaltyQRCode);
		svPtr = (PullToRefreshScrollView) findViewById(R.id.svPtr);
		txtLoyaltyQRtip = (TextView) findViewById(R.id.txtLoyaltyQRtip);
		mTxtRQToast = (LinearLayout) findViewById(R.id.txtLoyaltyToast);
		findViewById(R.id.btnLoyaltyToastDel).setOnClickListener(this);		
		btnLoyaltyMyPoints = (Button) findViewById(R.id.btnLoyaltyMyPoints);
		btnLoyaltyMyPoints.setText(StringUtil.replaceAppName(this, R.string.txtMyPoints,ServerConfig.getBrandsParamValue(this, "LOYALTYTIP")));
		btnLoyaltyMyPoints.setOnClickListener(this);
		//初始化按钮不可用
		enableBtnPoint(false);

		svPtr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// The handler ignores the message contents; any message triggers loadData.
				handler.sendEmptyMessage(1);
			}
		});
	}
	private  void initActionBar(){
		setRightBarDrawable(R.drawable.navi_helper);
		setBarHomeOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help URL is the client base URL, then the loyalty help path, then the
				// current access token.
				String help_url = ServerConfig.CLIENT_DEFAULT_URL+ ServerConfig.REQUEST_LOYALTY_HELP+ AccessToken.getToken();
				BaseNavigator.goToUrlActivity("Help", help_url);
			}
		});
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}
	private void enableBtnPoint(boolean enable){
		btnLoyaltyMyPoints.setClickable(enable);
		// An alpha of 50 dims the button while it is not clickable; 255 restores full opacity.
		btnLoyaltyMyPoints.getBackground().setAlpha(enable?255:50);
	}
	private void loadData(){
		
		showWaitingProgress();
		addOperation(mLoyaltyService.getUserQrcode(new AsyncCallback<Object>(){
			@Override
			public void success(Object result, Object id) {
				closeProgress();
				// The refresh indicator is completed on both success and error, so it stops
				// whether the load came from a pull or from onCreate.
				svPtr.onRefreshComplete();
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}

				JSONObject jObj = (JSONObject) result;
				// getStringValue returns "" for a missing code, so equals cannot hit null. Any
				// code other than "0" leaves the screen unchanged.
				if (getStringValue("respCode",jObj).equals("0")) {
					{
						final String imgUrl = getStringValue("codeUrl",jObj);
						
						loadImage(imgUrl, new LoadImageCallBack() {
							@Override
							public void action(Bitmap bitmap) {
								setBmtByScreenWidth(bitmap);
							}
						},256);
						
						favoriteId = getStringValue("favoriteId",jObj);
						enableBtnPoint(!StringUtil.isEmpty(favoriteId));
						
						String tip=getStringValue("tip",jObj);
						if(!StringUtil.isEmpty(tip)){
							txtLoyaltyQRtip.setText(tip);
						}
						
						// The text after the last "/" is used as the name, for example
						// "a/b/qr.png" gives "qr.png". With no slash, lastIndexOf returns -1 and
						// the whole URL is used.
						String imageName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
						SharedPreferencesUtils.getInstent(qisLoyaltyAct.this).setSP(SessionManager.getInstance(qisLoyaltyAct.this).getUserId(), imageName);
					}
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				svPtr.onRefreshComplete();
				closeProgress();
				App.toastNetworkError();
			}
		}));
	}

	// 按屏幕宽度缩放二维码
	private  void setBmtByScreenWidth(Bitmap bmp){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Target heights by screen width: over 720 px gives 520, 541 to 720 gives 420, 501 to 540
		// gives 320, and anything else gives 256.
		if (dm.widthPixels > 720){
			mImvQr.setImageBitmap(tochange(bmp,520));
		}else if (dm.widthPixels <= 720 && dm.widthPixels > 540){
			mImvQr.setImageBitmap(tochange(bmp,420));
		}else if (dm.widthPixels <= 540 && dm.widthPixels > 500){
			mImvQr.setImageBitmap(tochange(bmp,320));
		}else{
			mImvQr.setImageBitmap(tochange(bmp,256));
		}
	}

	/*------------------------------------------- 基础方法 ------------------------------------------*/
	/**
	 * 后退键回调处理. 结束本act.
	 * 
	 */
	@Override
	protected void backKeyCallBack() {
		finish();
	}
	/**
	 * A missing key or a null value gives "". Any other value is returned through toString.
	 */
	protected static String getStringValue(String name, JSONObject jObj){
		if (jObj.containsKey(name)) {
			Object val = jObj.get(name);
			if (val != null) {
				return val.toString();
			}
		}
		return "";
	}
	
	/**
	 * A missing key or a null value gives 0. A value whose text is not an integer throws
	 * NumberFormatException from Integer.valueOf.
	 */
	protected static int getintValue(String name, JSONObject jObj){
		if (jObj.containsKey(name)) {
			Object val = jObj.get(name);
			if (val != null) {
				return Integer.valueOf(val.toString());
			}
		}
		return 0;
	}
	
	public static Intent createIntent() {
		Intent intent = new Intent(App.getCurrentActivity(),
				qisLoyaltyAct.class);
		return intent;

	}

	/*-------------------------------------------- 事件 --------------------------------------------*/
	// 刷新图片
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			loadData();
		}
	};

	@Override
	public void onClick(View arg0) {
		if (arg0.getId()==R.id.btnLoyaltyMyPoints) {
			// Checked again here even though the button is made unclickable while favoriteId is
			// empty.
			if (!StringTools.isEmpty(favoriteId)) {
				Intent intent = new Intent(this,qisCardDetailAct.class);
				intent.putExtra("favoriteId", favoriteId);
				startActivity(intent);
			}
		}else if (arg0.getId()==R.id.btnLoyaltyToastDel) {
			// The false flag persists the dismissal in shared preferences as well as hiding the
			// panel now.
			SharedPreferencesUtils.getInstent(this).setBooleanSP("loyaltyToast",false);
			mTxtRQToast.setVisibility(View.GONE); 
		}
		
	}
	public String getLocalImageUrl(String imageUrl){
		// 获取网络图片的文件名
		String imageName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
		// The result is the cache image path followed by the current user id.
		return CacheHouse.HOLE_IMAGE_PATH + SessionManager.getInstance(this).getUserId();
	}
	/**
	 * Returns null for a null bitmap. Otherwise both axes are scaled by newHeight/height, which
	 * keeps the aspect ratio: for example, 200x100 scaled to 256 uses a factor of 2.56 and gives
	 * 512x256. The true flag asks createBitmap to filter while scaling.
	 */
	public static Bitmap tochange(Bitmap bigimage, int newHeight) {
		if (bigimage == null)  
	       return null;
	    else  
	    {  
	       int width = bigimage.getWidth();  
	       int height = bigimage.getHeight();  
	       Matrix matrix = new Matrix();  
	       float scaleHeight=(float)newHeight/(float)height;
	       int newWidth=(int) (width*scaleHeight);
	       float scaleWidth = ((float)newWidth) / width;  
	       matrix.postScale(scaleHeight, scaleHeight);  
	       Bitmap bigbitmap = Bitmap.createBitmap(bigimage, 0, 0, width,  
	      height, matrix, true);  
	       return bigbitmap;  
	       
	    }
}
}
