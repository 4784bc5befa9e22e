/*
 * Shows one bulletin's title, store address, time and content, fetched from the news service by
 * the id passed in the intent. initView reads the intent extras and the views once. onResume
 * fetches the details each time the screen resumes. It also clears the news notification count
 * when the screen was opened from a push. Back finishes the screen and, for a push-opened screen
 * when App reports the app as not started, goes on to the desktop activity. The static helpers
 * wrap plain text in a simple HTML page.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.service.NewsService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Bulletin;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

public class qisNewsDetailAct extends AppActivity {

	private String bulletinId;
	private String where;

	private NewsService newsService;

	private TextView mWebView;
	private TextView tvTitle;
	private TextView tvStoreAddress;
	private TextView tvTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_news_detail);
		initView();
	}
	
	private void initView() {
		tvTitle = (TextView)findViewById(R.id.tvNewsDetailsTitle);
		tvStoreAddress = (TextView)findViewById(R.id.tvNewsDetailsStoreAddress);
		// The address view is hidden when STORE_TYPE is 0, the same rule the news list uses for
		// store names.
		if(ServerConfig.STORE_TYPE == 0)
		{
			tvStoreAddress.setVisibility(View.GONE);
		}else{
			tvStoreAddress.setVisibility(View.VISIBLE);
		}
		tvTime = (TextView)findViewById(R.id.tvNewsDetailsTime);
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
		
		// A missing extra reads as null; qisNewsAct sets only bulletinId, so where stays null when
		// the screen is opened from there.
		bulletinId = getIntent().getStringExtra("bulletinId");
		where = getIntent().getStringExtra("where");
		mWebView = (TextView)findViewById(R.id.webViewDetail);
	}
	
	private void initData() {
		showWaitingProgress();
		// The service proxy is created on the first fetch and reused on later resumes.
		if (newsService == null) {
			newsService = RESTfulClient.getInstance().getClientProxy(NewsService.class);
		}
		addOperation(newsService.getBulletinDetails(bulletinId, new AsyncCallback() {
			public void success(Object result, Object id) {
				closeProgress();
				if(!SsoCheckUtil.isLoginOtherPhone(result)){
					Bulletin entry = Bulletin.parseBulletin(result);
					// On failure only a toast is shown, and the fields keep their previous text.
					if (entry.isSuccess()) {
						tvTitle.setText(entry.getTitle());
						tvStoreAddress.setText(entry.getStoreAddress());
						tvTime.setText(entry.getDisplayTime());				
						// The content goes into this TextView as plain text.
						mWebView.setText(entry.getContent());
					} else {
						toast(entry.getRespDesc());
					}
				}
			}

			public void error(Exception ex, Object id) {
				App.toastNetworkNotAvailable();
				closeProgress();
			}
		}));
	}
	
	/**
	 * Processing html tags
	 */
    public static String assembleUrl1(String arrVo){
    	// Wraps the text in a minimal HTML page as one grey, left-aligned paragraph. The two
    	// leading spaces become &nbsp;&nbsp; in formatHtml.
    	StringBuilder data = new StringBuilder("<html><script language=\"javascript\"></script><body >");
    	data.append("<center><p style=\"word-break:break-all;text-align:left;\" >").append("<font color=\"#808080\">"+formatHtml("  " + arrVo)+"</font>").append("</p></center><br>");
    	data.append("</body></html>");
    	return data.toString();
    }
    
    /**
    * Formatting the message string to html string
    */
    private static String formatHtml(String content){
    	//process line breaks
    	String result = content.replace("\r\n", "<br>");
    	// Only "\r\n" becomes <br>, and a lone "\n" is left as it is. For example, "a b\r\nc"
    	// becomes "a&nbsp;b<br>c".
    	result = result.replace(" ", "&nbsp;");
    	return result;
    }

	@Override
	protected void onResume() {
		super.onResume();		
		initData();
		
		// The literal comes first so a missing "where" extra compares as false instead of
		// throwing.
		if("push".equals(where))
		{
			NotifyHelper.clearNewsCount(this);
		}
	}

	@Override
	protected void backKeyCallBack() {
		finish();
		// After finishing, a push-opened screen goes to the desktop activity when App reports the
		// app as not started.
		if("push".equals(where) && !App.isStartApp()) {
			BaseNavigator.gotoDesktopActivity();
		}
	}

	/**
	 * Sets both extras that initView reads; passing "push" as where turns on the push handling on
	 * resume and back.
	 */
	public static Intent createIntent(Context context, String bulletinId, String where) {
		Intent intent = new Intent(context, qisNewsDetailAct.class);
		intent.putExtra("bulletinId", bulletinId);
		intent.putExtra("where",where);
		return intent;
	}
}
