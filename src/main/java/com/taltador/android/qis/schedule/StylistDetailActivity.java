/*
 * Shows one stylist's profile, loaded from the server by the stylist id in the launching Intent.
 * onCreate reads the extras, binds the views, starts the request and posts a first pager setup. On
 * success, one of two header layouts is filled: the photo pager with a round logo when the stylist
 * has gallery images, or a plain logo block otherwise. Description, email and phone rows are shown
 * only when their text is non-empty. The Book Now button appears only when a store service id was
 * passed, and it hands both ids on to appointment-time selection.
 */
package com.taltador.android.qis.schedule;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.LoadImageCallBack;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.fragment.ImagePagerAdapter;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.util.ScheduleNavigator;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.view.CircleIndicator;
import com.taltador.android.qis.view.HackyViewPager;
import com.taltador.android.qis.vo.StylistDetailsVO;
import com.taltador.android.qis.widget.view.CustomImageView;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public class StylistDetailActivity extends AppActivity {

	/**
	 * Proxy whose methods send the ScheduleService requests; here only getStylistsDetails is used.
	 */
	private ScheduleService mScheduleService = RESTfulClient.getInstance().getClientProxy(ScheduleService.class);
	/**
	 * Both ids come from the Intent extras that createIntent writes.
	 */
	private String mStylistsId, mStoreServiceId;
	/**
	 * Null until a response has been parsed, so onPhone and onEmail check it before use.
	 */
	private StylistDetailsVO mStylistDetailsVO;
	private View rlPicAndLogo, linLogoInfo, linEmail, linPhone, linBookNow;
	private HackyViewPager mPager;
	private CircleIndicator viewindic;
	private TextView tvName, tvName2, tvPosition, tvPosition2, tvDesc, tvEmail, tvPhone;
	private Button btnBookNow;
	private CustomImageView ivCircleLogo, ivCircleLogo2;
	/**
	 * These four lists start empty and are replaced by the parsed stylist's lists on success; an
	 * early initPicAdapter call therefore sees empty lists rather than null.
	 */
	private List<StylistDetailsVO.StylistDetailsGallerysVO> mGallerysList = new ArrayList<StylistDetailsVO.StylistDetailsGallerysVO>();
	private ArrayList<String> mLogoUrlList = new ArrayList<String>();
	private ArrayList<String> mShortLogoUrlList = new ArrayList<String>();
	private ArrayList<String> mDescList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stylist_detail);
		QISApplication.getInstance().addActivity(this);
		// The extras are read before initView, because initView decides from mStoreServiceId
		// whether to show Book Now.
		mStylistsId = getIntent().getStringExtra("stylistsId");
		mStoreServiceId = getIntent().getStringExtra("storeServiceId");
		// Turns a missing extra into an empty string, so later code never sees null here; for
		// example, createIntent(id, null) ends up hiding Book Now.
		if (mStoreServiceId == null)
			mStoreServiceId = "";
		initActionBar();
		initView();
		// The request runs asynchronously, so the views are populated later in its callback, not
		// here.
		loadData();
		useDefView();
	}

	private void loadData() {
		showWaitingProgress();
		addOperation(mScheduleService.getStylistsDetails(mStylistsId, new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				// When SsoCheckUtil.isLoginOtherPhone reports true for the raw result, the screen
				// stays unpopulated and nothing is parsed.
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}
				mStylistDetailsVO = StylistDetailsVO.parseDetail(result);
				// A parsed response that is not a success only shows its response description as a
				// toast; the views keep their layout defaults.
				if (mStylistDetailsVO.isSuccess()) {

					mGallerysList = mStylistDetailsVO.getShortGallerysList();
					mLogoUrlList = mStylistDetailsVO.getLogoUrlList();
					mShortLogoUrlList = mStylistDetailsVO.getShortLogoUrlList();
					mDescList = mStylistDetailsVO.getDescList();

					// A non-empty gallery picks the pager header and hides the plain logo block; a
					// null or empty gallery picks the reverse. The two branches fill different
					// view sets with the same name, position and logo.
					if (mGallerysList != null && mGallerysList.size() > 0) {
						rlPicAndLogo.setVisibility(View.VISIBLE);
						linLogoInfo.setVisibility(View.GONE);
						loadImage(mStylistDetailsVO.getLogoUrl(), new LoadImageCallBack() {
							@Override
							public void action(Bitmap bitmap) {
								// A failed image load (null bitmap) falls back to the bundled
								// no_image drawable, so the round logo is never left without a
								// bitmap.
								Bitmap bm = bitmap == null ? BitmapFactory.decodeResource(getResources(), R.drawable.no_image) : bitmap;
								ivCircleLogo.setResourceBitmap(bm);
							}
						});

						tvName.setText(mStylistDetailsVO.getName());
						tvPosition.setText(mStylistDetailsVO.getDisplayPosition());

						// Called only after the lists above are replaced, so the adapter and
						// indicator reflect the loaded gallery.
						initPicAdapter();
					} else {
						rlPicAndLogo.setVisibility(View.GONE);
						linLogoInfo.setVisibility(View.VISIBLE);
						loadImage(mStylistDetailsVO.getLogoUrl(), new LoadImageCallBack() {
							@Override
							public void action(Bitmap bitmap) {
								Bitmap bm = bitmap == null ? BitmapFactory.decodeResource(getResources(), R.drawable.no_image) : bitmap;
								ivCircleLogo2.setResourceBitmap(bm);
							}
						});

						tvName2.setText(mStylistDetailsVO.getName());
						tvPosition2.setText(mStylistDetailsVO.getDisplayPosition());
					}

					// tvDesc is passed as both the text view and the view to hide, so an empty
					// description hides the text view itself; email and phone hide their whole
					// rows.
					showTextView(mStylistDetailsVO.getDescription(), tvDesc, tvDesc);
					showTextView(mStylistDetailsVO.getEmail(), tvEmail, linEmail);
					showTextView(mStylistDetailsVO.getPhone(), tvPhone, linPhone);
				} else {
					toast(mStylistDetailsVO.getRespDesc());
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				App.toastNetworkError();
			}
		}));
	}

	private void initView() {
		rlPicAndLogo = findViewById(R.id.rlPicAndLogo);
		viewindic = (CircleIndicator) findViewById(R.id.viewindic);
		mPager = (HackyViewPager) findViewById(R.id.pager);
		ivCircleLogo = (CustomImageView) findViewById(R.id.ivCircleLogo);
		tvName = (TextView) findViewById(R.id.tvName);
		tvPosition = (TextView) findViewById(R.id.tvPosition);
		tvDesc = (TextView) findViewById(R.id.tvDesc);

		linLogoInfo = findViewById(R.id.linLogoInfo);
		ivCircleLogo2 = (CustomImageView) findViewById(R.id.ivCircleLogo2);
		tvName2 = (TextView) findViewById(R.id.tvName2);
		tvPosition2 = (TextView) findViewById(R.id.tvPosition2);

		linEmail = findViewById(R.id.linEmail);
		linPhone = findViewById(R.id.linPhone);
		tvEmail = (TextView) findViewById(R.id.tvEmail);
		tvPhone = (TextView) findViewById(R.id.tvPhone);

		linBookNow = findViewById(R.id.linBookNow);
		btnBookNow = (Button) findViewById(R.id.btnBookNow);
		// Without a store service id there is nothing to book, so the button row is hidden and
		// gets no listener.
		if (StringUtil.isEmpty(mStoreServiceId)) {
			linBookNow.setVisibility(View.GONE);
		} else {
			linBookNow.setVisibility(View.VISIBLE);
			btnBookNow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closes this screen before navigating, so returning from the booking flow
					// does not come back here.
					backKeyCallBack();
					// Passes both ids on; the remaining 0 and null arguments go to
					// ScheduleNavigator unchanged.
					ScheduleNavigator.gotoSelectApptTimeActivity(mStoreServiceId, mStylistsId, 0, null);
				}
			});
		}
	}

	private void showTextView(String txt, TextView tv, View lin) {
		// Empty text hides the container; non-empty text sets the text and makes it visible again,
		// so the method can be called repeatedly.
		if (StringUtil.isEmpty(txt)) {
			lin.setVisibility(View.GONE);
		} else {
			lin.setVisibility(View.VISIBLE);
			tv.setText(txt);
		}
	}

	private void initPicAdapter() {
		// The indicator is sized from the gallery count, e.g. three gallery entries give three
		// dots.
		viewindic.setViewPager(mGallerysList.size());
		ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Only page selection moves the indicator; scroll progress and state changes are
				// ignored.
				viewindic.onScrolled(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		};
		mPager.setOnPageChangeListener(onPageChangeListener);
		// The adapter gets the short and full logo URL lists and the descriptions, along with a
		// fixed 2 that is passed through unchanged.
		ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mShortLogoUrlList, mLogoUrlList, mDescList, 2);
		mPager.setAdapter(mAdapter);
		// Resets to the first page each time a new adapter is set.
		mPager.setCurrentItem(0);
	}

	private void useDefView() {
		// Posting defers initPicAdapter until the main thread has finished onCreate, and it runs
		// with whatever the lists hold at that moment (empty unless the request has already
		// succeeded).
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				initPicAdapter();
			}
		});
	}

	private void initActionBar() {
		// The title is built from the brand parameter STYLISTName followed by " Details".
		setLeftBarText(ServerConfig.getBrandsParamValue(this, "STYLISTName") + " Details");
		this.setBarBackOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}

	public void onPhone(View view) {
		if (mStylistDetailsVO != null) {
			if (!StringUtil.isEmpty(mStylistDetailsVO.getPhone())) {
				// ACTION_DIAL opens the dialer with the number filled in; the user still has to
				// place the call.
				Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + mStylistDetailsVO.getPhone()));
				startActivity(intent);
			}
		}
	}

	public void onEmail(View view) {
		if (mStylistDetailsVO != null) {
			if (!StringUtil.isEmpty(mStylistDetailsVO.getEmail())) {
				try {
					Intent intent = new Intent();
					// The message/rfc822 type limits the chooser to apps that handle email.
					intent.setType("message/rfc822");
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mStylistDetailsVO.getEmail() });
					intent.putExtra(Intent.EXTRA_SUBJECT, "");
					startActivity(Intent.createChooser(intent, "Sending  mail..."));
				} catch (Exception e) {
					// Failures while building or starting the chooser are logged instead of
					// crashing the screen.
					logError("Send Error:", e);
				}
			}
		}
	}

	@Override
	protected void backKeyCallBack() {
		// Back, the action-bar back button and Book Now all end here.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// For example, a 1080-pixel-wide screen gives a pager height of (int) (1080 / 1.47) = 734.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		// Pager fills the screen width with a fixed aspect ratio
		if (mPager != null)
			mPager.setLayoutParams(new FrameLayout.LayoutParams(width, (int) (width / 1.47)));
	}

	public static Intent createIntent(String stylistsId, String storeServiceId) {
		// Uses the app's current activity as the context; onCreate reads both extras back under
		// the same keys.
		Intent intent = new Intent(App.getCurrentActivity(), StylistDetailActivity.class);
		intent.putExtra("stylistsId", stylistsId);
		intent.putExtra("storeServiceId", storeServiceId);
		return intent;
	}
}
