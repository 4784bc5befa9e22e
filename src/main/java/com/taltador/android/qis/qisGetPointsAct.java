/*
 * Screen for exchanging game coins for points, which loads the user's coin balance once on the
 * first resume through the rewards service. initData stores the returned GameCoinVO in mCoinVO,
 * shows the balance and rate, and wires the input field and convert button. changeCoin and
 * checkConvert read mCoinVO, so they only work after initData has run. Typing previews the points
 * in etToCoin. Pressing convert validates the amount and calls exchangePoints; on success it
 * updates the session's points and redraws from the new VO.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.RewardsService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.GameCoinVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

/**
 * 兑换游戏币
 */
public class qisGetPointsAct extends AppActivity implements View.OnClickListener {
	public static final int REQUEST_ADD_FAV_STORES = 73;

	private EditText etFromCoin;
	private TextView etToCoin;
	private Button btnConvert;
	private TextView tvHaveCoins, tvCoinsRate;// 拥有游戏币，汇率

	/**
	 * Last GameCoinVO received from the server; it is null until the first successful load.
	 */
	private GameCoinVO mCoinVO;

	private RewardsService rewardsService = RESTfulClient.getInstance()
			.getClientProxy(RewardsService.class);
	/**
	 * Cleared after the first onResume so the balance is fetched once, not again on every return
	 * to this screen.
	 */
	private boolean isInit = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_get_points);
		initActionBar();
		initView();
	}

	private void initActionBar() {
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}

	private void initView() {
		tvHaveCoins = (TextView) findViewById(R.id.tvHaveCoins);
		tvCoinsRate = (TextView) findViewById(R.id.tvCoinsRate);
		etToCoin = (TextView) findViewById(R.id.etToCoin);
		etFromCoin = (EditText) findViewById(R.id.etFromCoin);
		btnConvert = (Button) findViewById(R.id.btnConvert);

		// 积分能滚动
		etToCoin.setMovementMethod(ScrollingMovementMethod.getInstance());

		View vDiv = findViewById(R.id.vDiv);
		View linAddFavoriteStore = findViewById(R.id.linAddFavoriteStore);

		// A STORE_TYPE of 0 hides the divider and the add-favourite-store row; any other value
		// shows them.
		if (ServerConfig.STORE_TYPE == 0) {
			vDiv.setVisibility(View.GONE);
			linAddFavoriteStore.setVisibility(View.GONE);
		} else {
			vDiv.setVisibility(View.VISIBLE);
			linAddFavoriteStore.setVisibility(View.VISIBLE);
		}
	}

	private void loadData() {
		showWaitingProgress();
		addOperation(rewardsService.getPoints(new AsyncCallback<Object>() {
			@Override
			public void success(Object result, Object id) {
				closeProgress();
				// Stops here, without parsing or showing anything, when the result signals a login
				// from another phone.
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}

				GameCoinVO vo = GameCoinVO.parseGameCoin(result);
				if (vo.isSuccess()) {
					initData(vo);
				} else {
					toast(vo.getRespDesc());
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				App.toastNetworkError();
			}
		}));
	}

	private void initData(GameCoinVO vo) {
		mCoinVO = vo;
		// Html.fromHtml is used because the formatted tvHaveGameCoins string may contain markup.
		tvHaveCoins.setText(Html.fromHtml(getString(R.string.tvHaveGameCoins,
				mCoinVO.getGamePoints())));// 拥有游戏币
		tvCoinsRate.setText(getString(R.string.tvCoinsRate,
				mCoinVO.getExchangeRate()));// 汇率

		etFromCoin.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Recomputes the preview after every edit, including the clamped text written back
				// by changeCoin.
				changeCoin(s.toString());
			}
		});

		etFromCoin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false leaves the editor action to the default handling.
				return false;
			}
		});

		// 兑换游戏币
		btnConvert.setOnClickListener(this);

	}

	// 游戏币转换成积分，动态计算
	private void changeCoin(String valueCoin) {
		int rate = mCoinVO.getExchangeRate();
		int coin = getCoin(valueCoin);
		// Whole points only, for example 25 coins at rate 10 gives floor(2.5) = 2.
		int point = (int) Math.floor(coin * 1.0 / rate);
		// Input above the balance is replaced with the balance. For example, with a balance of 30
		// and rate 10, typing 45 shows "30" and 3 points. That setText re-enters afterTextChanged
		// with 30, which passes this check, so the loop ends.
		if (coin > mCoinVO.getGamePoints()) {
			// 最大值为拥有游戏币
			etFromCoin.setText(Integer.toString(mCoinVO.getGamePoints()));
			etFromCoin.setSelection(etFromCoin.getText().length());// 请求光标移到文本末尾
			etToCoin.setText(Integer.toString((int) Math.floor(mCoinVO.getGamePoints()
					* 1.0 / rate)));
		} else {
			etToCoin.setText(Integer.toString(point));
		}
	}

	// 无法解析时返回0
	private int getCoin(String valueCoin) {
		int coin = 0;
		try {
			// Empty text, non-digits and values outside the int range all leave coin at 0.
			coin = Integer.parseInt(valueCoin);
		} catch (NumberFormatException e) {
			
		}
		return coin;
	}

	// 请求兑换
	private void checkConvert() {
		hideKeyboard();
		String value = etFromCoin.getText().toString();
		// 不能为空
		if (StringTools.isEmpty(value)) {
			toast(getString(R.string.alertCoinsEmpty));
			etFromCoin.requestFocus();

		} else {
			int iValue = getCoin(value);
			// 必须大于0
			if (iValue <= 0) {
				toast(getString(R.string.alertCoinsInvalid));
				etFromCoin.requestFocus();

			} else if (iValue < mCoinVO.getExchangeRate()) {
				// 最少是rate
				toast(getString(R.string.alertCoinsSmall));
				etFromCoin.requestFocus();

			} else if (iValue > mCoinVO.getGamePoints()) {
				toast(getString(R.string.alertCoinsLarge));
				etFromCoin.requestFocus();
			} else {
				convert(iValue);
			}
		}
	}

	/** 提交兑换 */
	private void convert(int coin) {
		showWaitingProgress();
		addOperation(rewardsService.exchangePoints(coin, new AsyncCallback<Object>() {
			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}

				GameCoinVO vo = GameCoinVO.parseGameCoin(result);
				if (vo.isSuccess()) {
					// 更新积分
					SessionManager.getInstance(qisGetPointsAct.this).setPoints(
							vo.getPoints());
					SessionManager.getInstance(qisGetPointsAct.this).save(
							qisGetPointsAct.this);
					initData(vo);
				}
				// The server's description is shown whether the exchange succeeded or not.
				toast(vo.getRespDesc());
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				App.toastNetworkError();
			}
		}));
	}

	/**
	 * 分享Twitter
	 */
	public void onTwitterShare(View v) {
		twitterShareApp();
	}

	// 分享Facebook
	public void onFbShare(View v) {
		shareFacebookDirect();
	}
	
	/**
	 * 后退键回调处理. 结束本act.
	 * 
	 */
	@Override
	protected void backKeyCallBack() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Both result codes ask for a point award only when the launched screen returned
		// RESULT_OK; the string passed tells which action earned it.
		case REQUEST_ADD_FAV_STORES:
			if (RESULT_OK == resultCode) {
				requestAddPoint("store");
			}
			break;
		case 11001:
			if (RESULT_OK == resultCode) {
				requestAddPoint("app");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isInit) {
			loadData();
			isInit = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnConvert:
			checkConvert();// 兑换游戏币
			break;
		}

	}

	public static Intent createIntent() {
		// Built from App.getCurrentActivity(), so a current activity must exist when this is
		// called.
		Intent intent = new Intent(App.getCurrentActivity(), qisGetPointsAct.class);
		return intent;
	}
}
