/*
 * Shows a loyalty card as a grid of stamps, with the point total and a tip, for the card whose
 * favoriteId is passed in the intent. loadData fetches the card detail, stores it in mCardDetailVO
 * and notifies MyAdapter, which works out the stamp count and how much of each stamp is lit from
 * that same object. Both stamp bitmaps are decoded once in initView and shared by every cell. A
 * pull to refresh sends REF_MSG to the handler, which calls loadData again, and every request path
 * ends the refresh animation.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.service.LoyaltyService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.CardDetailVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshScrollView;
import com.taltador.android.utils.ImageUtils;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.view.MeasuredGridView;

import java.io.IOException;
import java.io.InputStream;

public class qisCardDetailAct extends AppActivity {

	private static final int POINT = 10;

	private static final int SEAL_MSG = 0x01;
	private static final int REF_MSG = 0x02;
	private MeasuredGridView gvCardPoints;
	private TextView tvPoints, tvTip;
	private LoyaltyService mLoyaltyService = RESTfulClient.getInstance().getClientProxy(LoyaltyService.class);
	/**
	 * Replaced by every parsed response, and read by getCount, getView and the handler.
	 */
	private CardDetailVO mCardDetailVO;
	private PullToRefreshScrollView svPtr;
	private MyAdapter adapter;
	/**
	 * The full lit stamp image, decoded once and used both for fully lit cells and as the source
	 * for partial sectors.
	 */
	private Bitmap pointLightBitmap;
	/**
	 * The unlit stamp image, cut as a 360-degree sector from the same 270-degree start that the
	 * partial sectors use, and set in every cell.
	 */
	private Bitmap cropCardPointDark;
	private Button btnPointsHistory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_card_detail);
		initView();
		// initView must run before this, because the request callback writes to tvPoints, tvTip,
		// svPtr and the adapter.
		loadData();
		initData();
	}

	private void initView() {
		gvCardPoints = (MeasuredGridView) findViewById(R.id.gvCardPoints);
		tvPoints = (TextView) findViewById(R.id.tvPoints);
		TextView tvTotalPoints = (TextView) findViewById(R.id.tvTotalPoints);
		tvTotalPoints.setText(StringUtil.replaceAppName(this, R.string.txtTotalPoints,ServerConfig.getBrandsParamValue(this, "LOYALTYTIP")));
		tvTip = (TextView) findViewById(R.id.tvTip);
		btnPointsHistory = (Button) findViewById(R.id.btnPointsHistory);
		btnPointsHistory.setText(StringUtil.replaceAppName(this, R.string.txtPointsHistory,ServerConfig.getBrandsParamValue(this, "LOYALTYTIP")));
		svPtr = (PullToRefreshScrollView) findViewById(R.id.svPtr);
		InputStream is = getResources().openRawResource(R.drawable.loyalty_card_on);
		pointLightBitmap = BitmapFactory.decodeStream(is);
		// Each stream is closed once it is decoded, and any close failure is ignored.
		closeStream(is);
		InputStream isDark = getResources().openRawResource(R.drawable.loyalty_card_off);
		cropCardPointDark = ImageUtils.toSectorBitmap(BitmapFactory.decodeStream(isDark), 270.0f, 360.0f);
		closeStream(isDark);
		adapter = new MyAdapter();
		gvCardPoints.setAdapter(adapter);
	}

	private void closeStream(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			// ignore
		}
	}

	private void initData() {
		setBarBackOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backKeyCallBack();
			}
		});

		svPtr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// The refresh goes through the handler's REF_MSG case, which starts a new
				// loadData.
				h.sendEmptyMessage(REF_MSG);
			}
		});

		btnPointsHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(qisCardDetailAct.this, qisMyLoyaltyAct.class);
				startActivity(intent);
			}
		});

		// 禁用邮票
		gvCardPoints.setClickable(false);
		gvCardPoints.setEnabled(false);
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	private void loadData() {
		showWaitingProgress();
		// The favoriteId extra is put in the intent by createIntent.
		addOperation(mLoyaltyService.getUserCardDetail(getIntent().getStringExtra("favoriteId"), new AsyncCallback() {
			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if (!SsoCheckUtil.isLoginOtherPhone(result)) {
					mCardDetailVO = CardDetailVO.parseVO(result);
					if (mCardDetailVO.isSuccess()) {
						// Makes the grid ask getCount and getView again, so stamps match the new
						// point, per-stamp and maximum values.
						adapter.notifyDataSetChanged();
						tvPoints.setText(mCardDetailVO.getPoint() + "");
						tvTip.setText(mCardDetailVO.getTip());
					} else {
						// A response that reports failure resets the labels to zero points and an
						// empty tip.
						tvPoints.setText("0");
						tvTip.setText("");
					}
				}
				// Runs on every success path, including when the login check skips parsing, so a
				// pull to refresh does not stay spinning.
				svPtr.onRefreshComplete();
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				App.toastNetworkError();
				svPtr.onRefreshComplete();
			}
		}));
	}

	private Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEAL_MSG:
				if (mCardDetailVO != null) {
					tvTip.setText(mCardDetailVO.getTip());
				}
				break;
			case REF_MSG:
				loadData();
				break;
			}
		}
	};

	public static Intent createIntent(String favoriteId) {
		Intent intent = new Intent(App.getCurrentActivity(), qisCardDetailAct.class);
		intent.putExtra("favoriteId", favoriteId);
		return intent;
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// one stamp per perCardPoint points, rounded up to cover maxCardPoint
			if (mCardDetailVO != null && mCardDetailVO.getPerCardPoint() > 0) {
				// Rounds up so that a partial last stamp still gets a cell; with max 10 and 3 per
				// stamp this gives (10-1)/3+1 = 4 cells, and with max 9 it gives 3.
				return (mCardDetailVO.getMaxCardPoint() - 1) / mCardDetailVO.getPerCardPoint() + 1;
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is inflated for every position, and every cell gets the shared dark
			// background.
			View view = App.getLayoutInflater().inflate(R.layout.adapter_card_points, null);
			ImageView ivCardPointLight = (ImageView) view.findViewById(R.id.ivCardPointLight);
			ImageView ivCardPointDark = (ImageView) view.findViewById(R.id.ivCardPointDark);
			ivCardPointDark.setImageBitmap(cropCardPointDark);
			if (mCardDetailVO != null && mCardDetailVO.getPerCardPoint() > 0) {
				int maxPoint = mCardDetailVO.getMaxCardPoint();
				int perPoint = mCardDetailVO.getPerCardPoint();
				int point = mCardDetailVO.getPoint();
				// With 3 per stamp and 7 points, cells 0 and 1 are fully lit because 7 >= 3 and 7
				// >= 6, and cell 3 is hidden because 7 < 9.
				if (point < position * perPoint) {
					ivCardPointLight.setVisibility(View.GONE);
				} else if (point >= (position + 1) * perPoint){
					ivCardPointLight.setVisibility(View.VISIBLE);
					ivCardPointLight.setImageBitmap(pointLightBitmap);
				} else {
					// partially filled stamp: draw a sector proportional to the points in it
					int offset = point - position * perPoint;
					// For cell 2 in that example the offset is 7-6 = 1, giving a 1*360/3 =
					// 120-degree lit sector that starts at 270 degrees.
					float sweep = offset * 360.0f / perPoint;
					ivCardPointLight.setVisibility(View.VISIBLE);
					Bitmap mb = ImageUtils.toSectorBitmap(pointLightBitmap, 270.0f, sweep);
					ivCardPointLight.setImageBitmap(mb);
				}
			} else {
				ivCardPointLight.setVisibility(View.GONE);
			}
			return view;
		}
	}

}
