/*
 * Screen for creating or editing a delivery address. If an address object is passed in, the form
 * starts with its values; if not, it starts with data from the logged-in user. The phone field is
 * reformatted as the user types. The state is picked from a dialog whose entries come from a local
 * SQLite table, cached in the shared Constants.stateMap and in the activity's own list. Pressing
 * Done checks the fields in a fixed order and then sends an add or update request through
 * AddressService. A successful request sets RESULT_OK and finishes the activity.
 */
package com.taltador.android.qis.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.Constants;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.AddressService;
import com.taltador.android.qis.utils.DatabaseHelper;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.DeliveryAddressVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.SimpleAsyncAction;
import com.taltador.android.utils.thread.TaskFactory;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class qisModifyDeliveryAddressAct extends AppActivity implements View.OnClickListener {
	private EditText mEditAddress, mEditCity, mEditName, mEditZiCode, mEditPhone;
	private TextView tvState;
	private CheckBox cbSetAsDefault;
	private Button mBtnDone;
	/**
	 * Null means the screen creates a new address, and non-null means it edits this one; this
	 * switches the prefill source, the action bar title and which service call checkDone makes.
	 */
	private DeliveryAddressVO mDeliveryAddressVO;
	private AddressService rewardsService = RESTfulClient.getInstance().getClientProxy(AddressService.class);
	private DatabaseHelper dbHelper;
	/**
	 * Index of the last state picked in the dialog, passed back as the pre-checked row; -1 leaves
	 * no row checked.
	 */
	private int stateIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_modify_delivery_address);
		// Present only when the activity was started through createIntent(DeliveryAddressVO); the
		// no-argument factory leaves it null.
		mDeliveryAddressVO = (DeliveryAddressVO) getIntent().getSerializableExtra("deliveryAddressVO");
		initView();
		initActionBar();
	}

	private void initView() {
		mEditAddress = (EditText) findViewById(R.id.etAddress);
		mEditCity = (EditText) findViewById(R.id.etCity);
		mEditName = (EditText) findViewById(R.id.etFirstName);
		mEditPhone = (EditText) findViewById(R.id.etPhone);
		cbSetAsDefault = (CheckBox) findViewById(R.id.cbSetAsDefault);
		mEditPhone.addTextChangedListener(new TextWatcher() {
			String temp = "";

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
				// Hyphens are stripped first so the digits can be regrouped from scratch on every
				// edit, e.g. "555-1234" becomes "5551234" and then "555-123-4".
				String last = s.toString().replaceAll("-", "");// 去掉中间线
				if (last.length() > 6)// 格式化为 xxx-xxx-xxxx
					last = last.substring(0, 3) + "-" + last.substring(3, 6) + "-" + last.substring(6, last.length());
				else if (last.length() > 3)
					last = last.substring(0, 3) + "-" + last.substring(3, last.length());
				// setText below fires afterTextChanged again; on that second pass the text equals
				// temp, so the else branch only moves the cursor to the end, and this ends the
				// recursion.
				if (!temp.equals(s.toString())) {
					temp = last;
					mEditPhone.setText(last);
				} else {
					if (s.toString().length() > 0)
						Selection.setSelection(s, s.toString().length());
				}
			}
		});
		mEditZiCode = (EditText) findViewById(R.id.etZipcode);
		tvState = (TextView) findViewById(R.id.tvState);
		tvState.setOnClickListener(this);
		mBtnDone = (Button) findViewById(R.id.btnDeliveryDone);
		mBtnDone.setOnClickListener(this);
		// Edit mode copies every stored field, including the default flag. New mode fills only
		// name, phone and ZIP from the session user, and only when a user is present.
		if (mDeliveryAddressVO != null) {
			mEditAddress.setText(mDeliveryAddressVO.getAddress());
			mEditCity.setText(mDeliveryAddressVO.getCity());
			mEditName.setText(mDeliveryAddressVO.getFirstName());
			// Setting the phone here also runs the formatting watcher above, so a stored
			// "5551234567" is shown as "555-123-4567".
			mEditPhone.setText(mDeliveryAddressVO.getPhone());
			mEditZiCode.setText(mDeliveryAddressVO.getZipCode());
			tvState.setText(mDeliveryAddressVO.getState());
			cbSetAsDefault.setChecked(mDeliveryAddressVO.isDefault());
		} else {
			UserVO user = SessionManager.getInstance(this).getUser();
			if (user != null) {
				mEditName.setText(user.getNickName());
				mEditPhone.setText(user.getPhone());
				mEditZiCode.setText(user.getZipCode());
			}
		}
	}

	/**
	 * The name must start with an ASCII letter, followed by letters, digits, whitespace,
	 * underscores or hyphens: "Ann-Marie 2" matches, "2Ann" and "José" do not.
	 */
	private final Pattern namePattern = Pattern.compile("^[a-zA-Z][\\sa-zA-Z0-9_-]*$");

	/**
	 * Checks first name, phone, address, state, ZIP and city in that order; the first failure
	 * shows a toast (sometimes focusing its field) and stops, so the request is only sent when all
	 * six are non-empty and name and phone pass their checks.
	 */
	private void checkDone() {
		final String firstName = mEditName.getText().toString();
		if (StringTools.isEmpty(firstName)) {
			toast(getString(R.string.alertEmpty, "First Name"));
		} else if (!namePattern.matcher(firstName).matches()) {
			toast(getString(R.string.alertInvalidName));
			mEditName.requestFocus();
		} else {
			String v = mEditPhone.getText().toString();
			if (StringTools.isEmpty(v)) {
				toast(getString(R.string.alertEmpty, "phone"));
			} else if (!StringUtil.isValidPhone(v)) {
				toast(getString(R.string.alertPhoneNumber));
			} else {
				// The hyphens the phone watcher inserted are removed, so the service gets only the
				// digits, e.g. "5551234567".
				v = v.replaceAll("-", "");
				final String phone = v;
				v = mEditAddress.getText().toString();
				if (StringTools.isEmpty(v)) {
					toast(getString(R.string.alertEmpty, "Billing Address"));
					mEditAddress.requestFocus();
				} else {
					final String address = v;
					v = tvState.getText().toString();
					if (StringTools.isEmpty(v)) {
						toast(getString(R.string.alertEmpty, "State"));
					} else {
						final String vstate = v;
						v = mEditZiCode.getText().toString();
						if (StringTools.isEmpty(v)) {
							toast(getString(R.string.alertEmpty, "5-digit ZIP code"));
							mEditZiCode.requestFocus();
						} else {
							final String zipcode = v;
							v = mEditCity.getText().toString();
							if (StringTools.isEmpty(v)) {
								toast(getString(R.string.alertEmpty, "City"));
								mEditCity.requestFocus();
							} else {
								final String city = v;
								// The progress shown here is closed by both callbacks below, so
								// every path that returns from the request hides it.
								showProgress("Loading");
								String userId = SessionManager.getInstance(this).getUserId();
								if (mDeliveryAddressVO == null) {
									// An empty string is passed in the slot after the first name;
									// the default flag is read from the checkbox at the moment
									// Done is pressed.
									addOperation(rewardsService.addDeliveryAddress(userId, firstName, "", phone,
											address, city, vstate, zipcode, cbSetAsDefault.isChecked(), new AsyncCallback() {

												@Override
												public void success(Object result, Object id) {
													closeProgress();
													// When this check returns true, nothing more happens
													// here: the response is not parsed, the result is
													// not set and the activity stays open.
													if (!SsoCheckUtil.isLoginOtherPhone(result)) {
														Response response = Response.parse(result);
														if (response.isSuccess()) {
															toast(response.getRespDesc());
															// RESULT_OK lets the caller know the address list
															// changed; the activity then closes through
															// backKeyCallBack.
															setResult(Activity.RESULT_OK);
															backKeyCallBack();
														} else {
															toast(response.getRespDesc());
														}
													}
												}

												@Override
												public void error(Exception ex, Object id) {
													toast(getString(R.string.network_not_available));
													closeProgress();
												}
											}));

								} else {
									// Edit mode reuses the stored address id in place of the user
									// id; the rest of the arguments and callback handling mirror
									// the add branch.
									addOperation(rewardsService.updateDeliveryAddress(mDeliveryAddressVO.getAddressId(), firstName,
											"", phone, address, city, vstate, zipcode, cbSetAsDefault.isChecked(), new AsyncCallback() {

												@Override
												public void success(Object result, Object id) {
													closeProgress();
													if (!SsoCheckUtil.isLoginOtherPhone(result)) {
														Response response = Response.parse(result);
														if (response.isSuccess()) {
															toast(response.getRespDesc());
															setResult(Activity.RESULT_OK);
															backKeyCallBack();
														} else {
															toast(response.getRespDesc());
														}
													}
												}

												@Override
												public void error(Exception ex, Object id) {
													toast(getString(R.string.network_not_available));
													closeProgress();
												}
											}));
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnDeliveryDone) {
			checkDone();
		} else if (v.getId() == R.id.tvState) {
			getLocalState();
		}
	}

	private List<Map.Entry<String, String>> items = new ArrayList<Map.Entry<String, String>>();

	/**
	 * Three cases. If both caches are empty, the table is read and copied into items on a
	 * background task. If only items is empty, the shared map is copied into it. If items is
	 * already filled, the task walks it. Each case shows the dialog only after its task succeeds.
	 */
	private void getLocalState() {
		if (items.isEmpty()) {
			// Constants.stateMap is shared across the app, so another screen that filled it lets
			// this one skip the database read.
			if (Constants.stateMap.isEmpty()) {
				showProgress("Loading state");
				addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						showStateDialog();
					}

					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						// On failure the dialog is not shown and items may be partly filled; a
						// later tap then takes the non-empty branch with whatever was loaded.
						logError("Load state failed.", ex);
					}

					@Override
					public void act(Object... args) throws Exception {
						// Runs inside act, so the database read happens off the UI thread before
						// items is filled from the map.
						loadState();
						int index = 0;
						for (Map.Entry<String, String> state : Constants.stateMap.entrySet()) {
							items.add(state);
							index++;
						}
					}
				}));
			} else {
				showProgress("Loading");
				addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						showStateDialog();
					}

					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
					}

					@Override
					public void act(Object... args) throws Exception {
						int index = 0;
						for (Map.Entry<String, String> state : Constants.stateMap.entrySet()) {
							items.add(state);
							index++;
						}

					}
				}));
			}
		} else {
			showProgress("Loading");
			addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {

				@Override
				public void success(Object result, Object id) {
					closeProgress();
					showStateDialog();
				}

				@Override
				public void error(Exception ex, Object id) {
					closeProgress();
				}

				@Override
				public void act(Object... args) throws Exception {
					int index = 0;
					for (Map.Entry<String, String> state : items) {
						index++;
					}

				}
			}));
		}
	}

	/**
	 * Reads every row of t_state ordered by name and puts name to abbreviation into the shared
	 * map; a repeated name overwrites the earlier abbreviation. The database helper is created
	 * lazily and reused on later calls.
	 */
	private void loadState() {
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(this);
		}
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("t_state", new String[]{"name", "abbr"}, null, null, null, null, "name");
		while (cursor.moveToNext()) {
			Constants.stateMap.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("abbr")));
		}
		cursor.close();
		// The database is closed after each load; getReadableDatabase reopens it if this runs
		// again.
		db.close();
	}

	/**
	 * Builds a single-choice list over items that shows each state's name, while a pick writes
	 * that entry's value (the abbreviation from t_state) into tvState.
	 */
	private void showStateDialog() {
		final SimpleListAdapter<Map.Entry<String, String>> adapter = new SimpleListAdapter<Map.Entry<String, String>>(items, new ListViewCreator<Map.Entry<String, String>>() {

			@Override
			public View createView(Map.Entry<String, String> entry, View convertView, int position) {
				if (convertView == null) {
					// Rows use the platform single-choice layout, whose root is a CheckedTextView,
					// which the cast below relies on.
					convertView = App.getLayoutInflater().inflate(android.R.layout.select_dialog_singlechoice, null);
				}
				((CheckedTextView) convertView).setText(entry.getKey());
				return convertView;
			}

		});
		new AlertDialog.Builder(this).setTitle("Select State").setSingleChoiceItems(adapter, stateIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The picked row is remembered so the dialog reopens with it checked; items keeps
				// its order, so the index stays valid.
				stateIndex = which;
				Map.Entry<String, String> state = (Map.Entry<String, String>) adapter.getItem(which);
				tvState.setText(state.getValue());
			}

		}).show();
	}

	private void initActionBar() {
		if (mDeliveryAddressVO != null) {
			setBarTitle(getString(R.string.titleModifyDeliveryAddress));
		} else {
			setBarTitle(getString(R.string.titleNewDeliveryAddress));
		}
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();

			}
		});

	}

	/**
	 * Finishing is the whole back behavior; the action bar back button and a successful save both
	 * come through here.
	 */
	@Override
	protected void backKeyCallBack() {
		finish();
	}

	/**
	 * Starts the screen in new-address mode, since no address extra is attached; the current
	 * activity is used as the Context.
	 */
	public static Intent createIntent() {
		Intent intent = new Intent(App.getCurrentActivity(), qisModifyDeliveryAddressAct.class);
		return intent;
	}

	/**
	 * Starts the screen in edit mode; the key must match the one read in onCreate, and the object
	 * travels as a Serializable extra.
	 */
	public static Intent createIntent(final DeliveryAddressVO deliveryAddressVO) {
		Intent intent = new Intent(App.getCurrentActivity(), qisModifyDeliveryAddressAct.class);
		intent.putExtra("deliveryAddressVO", deliveryAddressVO);
		return intent;
	}
}
