/*
 * Loads a survey from the server and shows it as a grid of rows: a tip row, choice or free-text
 * questions, and a submit row. Choice taps record answer values in the value map, keyed by
 * question id, and record checked button ids in uiValue, keyed by row position. Typed text is kept
 * on each question object and in mEditContent. submit checks gender, age, store and that every
 * choice question is answered, merges the text answers into value, and posts them as JSON. A
 * successful reply stores the returned points and closes the screen. The store comes back from a
 * chooser screen through onActivityResult.
 */
package com.taltador.android.qis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.MoreService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.vo.SurveyAgeVO;
import com.taltador.android.qis.vo.SurveyAnswerVO;
import com.taltador.android.qis.vo.SurveyJson;
import com.taltador.android.qis.vo.SurveyQuestionVO;
import com.taltador.android.qismore.MoreNavigator;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONValue;

import org.json.JSONArray;
import org.json.JSONObject;

public class qisSurveyAct extends AppActivity {

	private Page<SurveyQuestionVO> page;
	private SimpleListAdapter<SurveyQuestionVO> adapter;
	private Button btnAge;
	private RadioGroup rgGender;
	private GridView lvQuestions;
	private Button btnChosseStore;
	private MoreService moreService = RESTfulClient.getInstance().getClientProxy(MoreService.class);
	/**
	 * Question id to answer value. Choice taps fill it at once; free-text answers are added only
	 * inside submit, and getSelectJson serializes it.
	 */
	private HashMap<String, String> value = new HashMap<String, String>();
	/**
	 * submit resets this and reads it again from the radio group, so the initial value is never
	 * sent.
	 */
	private String gender = "male";
	/**
	 * Stays empty until a store is picked in the chooser, or until submit copies the user's single
	 * store id when STORE_TYPE is not 1.
	 */
	private String storeId = "";

	/**
	 * Matches the chooser's reply in onActivityResult to this request.
	 */
	public static final int REQUEST_CODE_SURVEY_STORES = 77;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_survey);
		initView();
	}

	private void initView() {
		btnAge = (Button) findViewById(R.id.btnAge);
		btnChosseStore = (Button) findViewById(R.id.btnChosseStore);
		// When STORE_TYPE is 0 the chooser button is hidden. Otherwise it opens the store chooser
		// with the session zipcode and the "survey" tag.
		if(ServerConfig.STORE_TYPE == 0){
			btnChosseStore.setVisibility(View.GONE);
		}else{
			btnChosseStore.setVisibility(View.VISIBLE);
			btnChosseStore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MoreNavigator.gotoSurveyStoresAct("",
							SessionManager.getInstance(getApplicationContext()).getZipcode(), "survey",
							REQUEST_CODE_SURVEY_STORES);
				}
			});
		}
		rgGender = (RadioGroup) findViewById(R.id.rgGender);
		lvQuestions = (GridView) findViewById(R.id.lvQuestions);
		// BindAdapter reads page.getEntries(), so the page must exist before the adapter is built.
		page = new Page<SurveyQuestionVO>();
		BindAdapter();
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				backKeyCallBack();
			}
		});
		// Runs last so the grid and adapter exist before the async load fills them.
		initData();
	}

	/**
	 * Set only when the response carries a non-empty ageRangeList.
	 */
	List<SurveyAgeVO> ageList;
	private String ageRange;


	private void setAgeClick(){
		// This listener is attached only after the age list loads. The dialog pre-checks
		// checkedItem, and a pick both remembers that index and applies the matching age entry.
		btnAge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(ageList != null){
					new AlertDialog.Builder(qisSurveyAct.this)
							.setTitle("Select Age").setSingleChoiceItems(
							ageItems, checkedItem,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									checkedItem = which;
									setAgeValue(ageList.get(which));
								}
							}).show();
				}

			}
		});
	}

	private void setAgeValue(SurveyAgeVO age){
		String txt = age.getName();
		btnAge.setText(txt);
		// submit refuses to send while ageRange is empty, so only a dialog pick makes the form
		// sendable.
		ageRange = age.getValue();
	}
	private String[] ageItems;
	private void setItems(){
		// Built once: the null check keeps the first array on later loads. Its indexes line up
		// with ageList, so the dialog's which maps back through ageList.get(which).
		if(ageList != null && ageItems==null){
			ageItems = new String[ageList.size()];
			for(int i=0;i<ageList.size();i++){
				ageItems[i] = ageList.get(i).getName();
			}
		}
	}

	private void initData() {
		loadBulletinData();
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	private void BindAdapter() {
		// Each row is drawn by getConverView; the id argument is always null here.
		adapter = new SimpleListAdapter<SurveyQuestionVO>(page.getEntries(), new ListViewCreator<SurveyQuestionVO>() {
			@Override
			public View createView(final SurveyQuestionVO entry, View convertView, final int position) {
				return getConverView(convertView, entry, null, position);
			}
		});
		lvQuestions.setAdapter(adapter);
	}

	/**
	 * Selected index of the age dialog. It defaults to 0, so the first option appears checked even
	 * though ageRange stays unset until a real pick.
	 */
	int checkedItem = 0;
	private View getConverView(View convertView, final SurveyQuestionVO entry, String id, final int position) {
		// A fresh row is inflated on every call, so checked states and text must be restored from
		// uiValue and mEditContent each time the grid redraws.
		convertView = getLayoutInflater().inflate(R.layout.adapter_survey, null);

		final TextView tvSurveyTitle = (TextView) convertView.findViewById(R.id.tvSurveyTitle);
		final RadioGroup rgBtnAs = (RadioGroup) convertView.findViewById(R.id.rgBtnAs);
		final EditText tvSurveyWrite = (EditText) convertView.findViewById(R.id.tvSurveyWrite);
		final Button btnDone = (Button) convertView.findViewById(R.id.btnDone);
		View vDiv = convertView.findViewById(R.id.vDiv);

		// Type 1 is a choice question, 2 is free text, 3 is the tip row and 4 is the submit
		// button. The tip sits at position 0, so the first real question is titled "1. ".
		switch (entry.getType()) {
			case 1:
				tvSurveyTitle.setVisibility(View.VISIBLE);
				rgBtnAs.setVisibility(View.VISIBLE);
				tvSurveyWrite.setVisibility(View.GONE);
				btnDone.setVisibility(View.GONE);
				vDiv.setVisibility(View.VISIBLE);
				setSelect(convertView, entry, position);

				tvSurveyTitle.setText(position + ". " + entry.getDescription());
				break;
			case 2:
				tvSurveyTitle.setVisibility(View.VISIBLE);
				rgBtnAs.setVisibility(View.GONE);
				tvSurveyWrite.setVisibility(View.VISIBLE);
				btnDone.setVisibility(View.GONE);
				vDiv.setVisibility(View.VISIBLE);
				tvSurveyTitle.setText(position + ". " + entry.getDescription());
				setTextView(convertView, entry);
				break;
			case 3:
				vDiv.setVisibility(View.GONE);
				tvSurveyTitle.setVisibility(View.VISIBLE);
				rgBtnAs.setVisibility(View.GONE);
				tvSurveyWrite.setVisibility(View.GONE);
				btnDone.setVisibility(View.GONE);
				// Unit 0 is TypedValue.COMPLEX_UNIT_PX, matching the pixel size read from the
				// dimension resource.
				tvSurveyTitle.setTextSize(0, this.getResources().getDimensionPixelSize(R.dimen.fontsize_small));
				tvSurveyTitle.setText(getString(R.string.txtSurveyTip));
				break;
			case 4:
				tvSurveyTitle.setVisibility(View.GONE);
				rgBtnAs.setVisibility(View.GONE);
				tvSurveyWrite.setVisibility(View.GONE);
				btnDone.setVisibility(View.VISIBLE);
				vDiv.setVisibility(View.GONE);
				btnDone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						submit();
					}
				});
				break;
		default:
				break;
		}
		return convertView;
	}

	/**
	 * Row position to the view id of the checked answer button, used to restore the checks after
	 * each redraw.
	 */
	private HashMap<Integer, Integer> uiValue = new HashMap<Integer, Integer>();
	private void setSelect(View convertView, final SurveyQuestionVO entry, final int position) {
		int[] ids = new int[] { R.id.btnA1, R.id.btnA2, R.id.btnA3, R.id.btnA4, R.id.btnA5 };
		final List<SurveyAnswerVO> list = entry.getList();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			// At most five answers get buttons; any further answers in the list are skipped.
			if(i>=ids.length) break;
			final SurveyAnswerVO ss = list.get(i);
			Button btn = (Button)convertView.findViewById(ids[i]);
			btn.setText(ss.getName());
			convertView.findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After storing the answer, the whole grid is redrawn; the check marks then
					// come from uiValue in the block below, not from the tap itself.
					value.put(entry.getQuestionId(), ss.getValue());
					uiValue.put(position, v.getId());
					adapter.notifyDataSetChanged();
				}
			});
		}

		//显示效果
		if(!uiValue.containsKey(position)){
			// A row with no saved choice has every button cleared; otherwise only the button whose
			// id equals the saved id is checked. For example, a saved R.id.btnA3 checks the third
			// button.
			for(int i=0;i<list.size() && i<ids.length;i++){
				RadioButton btnSelect = (RadioButton)convertView.findViewById(ids[i]);
				btnSelect.setChecked(false);
			}
		}else{
			for(int i=0;i<list.size() && i<ids.length;i++){
				RadioButton btnSelect = (RadioButton)convertView.findViewById(ids[i]);
				if(ids[i] == uiValue.get(position)){
					btnSelect.setChecked(true);
				}else{
					btnSelect.setChecked(false);
				}
			}
		}
	}

	/**
	 * Raw typed text per free-text question id. It is written back into its own row on redraw.
	 */
	private HashMap<String, String> mEditContent = new HashMap<String, String>();
	private void setTextView(View convertView, final SurveyQuestionVO entry) {
		final EditText et = (EditText) convertView.findViewById(R.id.tvSurveyWrite);

		et.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				et.requestFocus();
			}
		});
		// The saved text is restored before the watcher is added, so restoring it does not trigger
		// the watcher.
		String content = mEditContent.get(entry.getQuestionId());
		if(!StringUtil.isEmpty(content)){
			et.setText(content);
		}


		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The question object keeps the trimmed text, which is what gets sent.
				// mEditContent keeps the untrimmed text, which is used to refill the row on
				// redraw.
				String name = s.toString().trim();
				entry.setEditTextContent(name);
				mEditContent.put(entry.getQuestionId(), String.valueOf(et.getText()));
			}
		});
	}


	private void submit() {
		// 1 校验性别年龄
		gender = "";
		// With neither gender option checked, submit stops with a toast.
		if (rgGender.getCheckedRadioButtonId() == R.id.rgGenderMale) {
			gender = "male";
		} else if (rgGender.getCheckedRadioButtonId() == R.id.rgGenderFemale) {
			gender = "female";
		} else {
			toast(getString(R.string.alertSurveyGender));
			rgGender.requestFocus();
			return;
		}

		if (StringTools.isEmpty(ageRange)) {
			toast(getString(R.string.alertSurveyAge));
			btnAge.requestFocus();
			return;
		}
		// STORE_TYPE 1 requires a store picked through the chooser; any other value takes the
		// session user's single store id.
		if (1 == ServerConfig.STORE_TYPE) {
			if (StringTools.isEmpty(storeId)) {
				toast(getString(R.string.alertSurveyStore));
				btnChosseStore.requestFocus();
				return;
			}
		} else {
			storeId = SessionManager.getInstance(this).getUser().getSingleStoreId();
		}

		// 2 校验选择题是否做完
		int i = 0;
		List<SurveyQuestionVO> writeList = new ArrayList<SurveyQuestionVO>();
		// Counts the choice questions and collects the free-text ones; the tip and button rows
		// match neither test.
		for (SurveyQuestionVO survey : page.getEntries()) {
			if (survey.isSelect()) {
				i++;
			}else if(survey.isDescripte()){
				writeList.add(survey);
			}
		}
		// Each answered choice question adds one key to value. For example, with 3 choice
		// questions and 2 answered, 2 < 3, so submit stops.
		if (value.size() < i) {
			toastShort(getString(R.string.alertSurveyFailed));
			btnChosseStore.requestFocus();
			return;
		}else{
			//记录输入框内容
			for (SurveyQuestionVO survey : writeList){
				value.put(survey.getQuestionId(), survey.getEditTextContent());
			}
		}

		String resultJson = getSelectJson();
		showWaitingProgress();
		// Sends store, age range, gender and the results JSON. The progress dialog closes on both
		// outcomes.
		moreService.addSurvey(storeId, this.ageRange, this.gender, resultJson, new AsyncCallback() {

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				toast(getString(R.string.network_not_available));
			}

			@Override
			public void success(Object o, Object id) {
				closeProgress();
				// The reply is handled only when SsoCheckUtil.isLoginOtherPhone returns false.
				// respDesc is always shown, and only respCode "0" saves the returned points and
				// closes the screen.
				if (!SsoCheckUtil.isLoginOtherPhone(o)){
					try {
						JSONObject object = new JSONObject(o.toString());
						String respCode = object.get("respCode").toString();
						String respDesc = object.get("respDesc").toString();
						toastLong(respDesc);
						if ("0".equals(respCode)) {
							int points = object.getInt("points");
							SessionManager.getInstance(getApplicationContext()).setPoints(points);
							SessionManager.getInstance(getApplicationContext()).save(getApplicationContext());
							backKeyCallBack();
						}
					} catch (Exception e) {
						toast(getString(R.string.network_not_available));
					}
				}
			}
		});
	}

	private String getSelectJson() {
		// Produces {"results":[...]} with one SurveyJson per entry, in HashMap iteration order
		// rather than question order.
		List<SurveyJson> list = new ArrayList<SurveyJson>();
		for (String id : value.keySet()) {
			String v = value.get(id);
			list.add(new SurveyJson(id, v));
		}
		Map<String, List<SurveyJson>> map = new HashMap<String, List<SurveyJson>>();
		map.put("results", list);
		return JSONValue.toJSONString(map);
	}

	public void loadBulletinData() {
		// Resets the page before the load.
		page.firstPage();
		showWaitingProgress();
		addOperation(moreService.getSurveysList(new AsyncCallback() {
			@Override
			@SuppressWarnings("rawtypes")
			public void success(Object result, Object id) {
				try {
					closeProgress();
					if (!SsoCheckUtil.isLoginOtherPhone(result)){
						//开始获取列表
						lvQuestions.setVisibility(View.VISIBLE);
						JSONObject object = new JSONObject(result.toString());
						String respCode = object.get("respCode").toString();
						String respDesc = object.get("respDesc").toString();
						if("0".equals(respCode)){
							JSONArray ageArray = new JSONArray(object.get("ageRangeList").toString());
							if(ageArray.length()>0){
								ageList = SurveyAgeVO.parseList(ageArray);
								setItems();
								setAgeClick();
							}

							JSONArray jsonArray = new JSONArray(object.get("questionList").toString());
							if (jsonArray.length() > 0) {

								//增加一个控件显示
								List<SurveyQuestionVO> entries = new ArrayList<SurveyQuestionVO>();
								SurveyQuestionVO tipVO = new SurveyQuestionVO();
								tipVO.setType(3);
								entries.add(tipVO); // Add a tip at first.

								entries.addAll(SurveyQuestionVO.parseList(jsonArray));

								SurveyQuestionVO btnVO = new SurveyQuestionVO();
								btnVO.setType(4);
								entries.add(btnVO); // Add a button at last.
								page.setEntries(entries);
								adapter.notifyDataSetChanged();

							}else{
								// An empty question list is handled like a failed respCode: show
								// respDesc if present, then close the screen.
								if(!StringUtil.isEmpty(respDesc)){
									toast(respDesc);
								}
								backKeyCallBack();
							}

						}else{
							if(!StringUtil.isEmpty(respDesc)){
								toast(respDesc);
							}
							backKeyCallBack();
						}
					}
				} catch (Exception e) {
					// Any parse or view failure is rethrown as a RuntimeException carrying only
					// the original message.
					throw new RuntimeException(e.getMessage());
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				App.toastNetworkError();
				// A network error leaves the grid hidden.
				lvQuestions.setVisibility(View.GONE);
			}
		}));
	}
	@Override
	protected void backKeyCallBack() {
		finish();
	}

	public static Intent createIntent() {
		Intent intent = new Intent(App.getCurrentActivity(), qisSurveyAct.class);
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CODE_SURVEY_STORES:
				// On RESULT_OK, the "extra_store" StoreVO sets both the button label and storeId.
				// Any other result clears both, so submit asks for a store again when STORE_TYPE
				// is 1.
				if (Activity.RESULT_OK == resultCode) {
					logDebug("Result ok");
					StoreVO store = (StoreVO) data.getSerializableExtra("extra_store");
					btnChosseStore.setText(store.getName());
					storeId = store.getStoreId();
				} else {
					btnChosseStore.setText("");
					storeId = "";
				}
				break;
			default:
				break;
		}
	}
}
