/*
 * onCreate loads the card from the intent, reads PAY_TYPE once, shows either the single-name or
 * the first/last-name fields, and fills every field from the card. The bar's home action runs
 * save, which checks the fields, writes the trimmed values into the shared profile field and then
 * hands off to exactly one gateway method; each of those runs asynchronously and, on success, ends
 * in backWithCard. The state field loads its list lazily from the local database before it shows
 * the picker. Back, from the bar or the key, always answers RESULT_CANCELED without the card.
 */
package com.taltador.android.qis.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.Constants;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.service.ProPayService;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.util.DomXmlUtils;
import com.taltador.android.qis.utils.DatabaseHelper;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.ProPayBaseResponse;
import com.taltador.android.qis.vo.ProfilesVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.SimpleAsyncAction;
import com.taltador.android.utils.thread.TaskFactory;

import net.minidev.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Edits the billing details of a stored card (extra "profileVo"): name, phone, address, state,
 * ZIP code and city. The card number and expiry are shown only. The brand setting PAY_TYPE picks
 * the gateway as on the add-card screen: "1" the customer-profile XML request, "2" the server's
 * TrustCommerce card record, "3" the ProPay payment method. A saved card answers RESULT_OK with
 * the operation (ScheduleCheckOutActivity.OP_UPDATE) and the edited card.
 */
public class ConfirmPaymentEditActivity extends AppActivity implements OnClickListener {

	private static final String EXTRA_PROFILE = "profileVo";

	/**
	 * A name must start with a letter, followed by letters, digits, spaces, underscores or
	 * hyphens. For example, "Mary-Ann 2" matches, while "2Mary" and "O'Neil" fail.
	 */
	private Pattern namePattern = Pattern.compile("^[a-zA-Z][\\sa-zA-Z0-9_-]*$");

	/**
	 * The card being edited. save writes the checked values into it before any gateway call, and
	 * the gateway methods and getProPayEditBody read only from it.
	 */
	private ProfilesVO profile;
	/**
	 * Read once in onCreate. It decides both the name layout and the gateway that save uses; null
	 * or any other value leaves the name layout on first/last name.
	 */
	private String payType;

	private EditText etName;
	private EditText etFirstName;
	private EditText etLastName;
	private EditText etPhone;
	private EditText etAddress;
	private EditText etCity;
	private EditText etZipcode;
	private TextView tvState;

	private ScheduleService mScheduleService = RESTfulClient.getInstance().getClientProxy(ScheduleService.class);
	private ProPayService proPayService = RESTfulClient.getInstance().getClientProxy(ProPayService.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmpayment_edit_card);
		// A missing extra gives an empty card, so the code below still has an object to read from
		// and fill.
		profile = (ProfilesVO) getIntent().getSerializableExtra(EXTRA_PROFILE);
		if (profile == null) {
			profile = new ProfilesVO();
		}
		payType = ServerConfig.getBrandsParamValue(this, "PAY_TYPE");

		setBarTitle(getString(R.string.titlePaymentEdit));
		setRightBarText(R.string.btnDone);
		setBarBackOnClickListener(this);
		// The home action of the bar saves. The back action is this activity's onClick, which goes
		// to backKeyCallBack.
		setBarHomeOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});

		etName = (EditText) findViewById(R.id.etName);
		etFirstName = (EditText) findViewById(R.id.etFirstName);
		etLastName = (EditText) findViewById(R.id.etLastName);
		etPhone = (EditText) findViewById(R.id.etPhone);
		etAddress = (EditText) findViewById(R.id.etAddress);
		etCity = (EditText) findViewById(R.id.etCity);
		etZipcode = (EditText) findViewById(R.id.etZipcode);
		tvState = (TextView) findViewById(R.id.tvState);
		tvState.setOnClickListener(this);

		// PAY_TYPE "2" keeps one full name, the others first and last name.
		boolean fullName = "2".equals(payType);
		findViewById(R.id.lyName).setVisibility(fullName ? View.VISIBLE : View.GONE);
		findViewById(R.id.lyflName).setVisibility(fullName ? View.GONE : View.VISIBLE);

		((TextView) findViewById(R.id.txtPaymentCardEditNumber)).setText(profile.getCardNumber());
		((TextView) findViewById(R.id.tvExpires)).setText(profile.getExpirationDate());
		etName.setText(profile.getName());
		etFirstName.setText(profile.getFirstName());
		etLastName.setText(profile.getLastName());
		// The phone is shown formatted here. save strips everything but digits before storing it.
		etPhone.setText(StringUtil.foramtTelephone(profile.getPhoneNumber()));
		etAddress.setText(profile.getAddress());
		etCity.setText(profile.getCity());
		etZipcode.setText(profile.getZip());
		tvState.setText(profile.getState());
	}

	public void onClick(View v) {
		// Only the state field and the bar's back action use this listener, so any other id means
		// back.
		if (v.getId() == R.id.tvState) {
			chooseState();
		} else {
			backKeyCallBack();
		}
	}

	/**
	 * The states come from Constants.stateMap, which is read from the table t_state (name and
	 * abbreviation) while it is empty; the field shows the abbreviation.
	 */
	private void chooseState() {
		// Once the map is filled, later openings in the same process skip the database and the
		// progress dialog.
		if (!Constants.stateMap.isEmpty()) {
			showStateDialog();
			return;
		}
		showWaitingProgress();
		addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {

			@Override
			public void act(Object... args) throws Exception {
				SQLiteDatabase db = new DatabaseHelper(ConfirmPaymentEditActivity.this).getReadableDatabase();
				// Each row gives a state's name as the key and its abbreviation as the value.
				Cursor cursor = db.query("t_state", new String[] { "name", "abbr" }, null, null, null, null, "name");
				while (cursor.moveToNext()) {
					Constants.stateMap.put(cursor.getString(0), cursor.getString(1));
				}
				cursor.close();
				db.close();
			}

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				showStateDialog();
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				logError("Load state failed.", ex);
			}
		}));
	}

	private void showStateDialog() {
		// The entries are copied once into a list so that the index the dialog reports maps back
		// to the same entry whose name was shown at that position.
		final List<Map.Entry<String, String>> states = new ArrayList<Map.Entry<String, String>>(Constants.stateMap.entrySet());
		String[] names = new String[states.size()];
		int checked = -1;
		for (int i = 0; i < names.length; i++) {
			names[i] = states.get(i).getKey();
			// The field holds the abbreviation, so the match is on the value. With an empty field
			// or an unknown abbreviation, checked stays -1 and nothing is preselected.
			if (states.get(i).getValue().equals(tvState.getText().toString())) {
				checked = i;
			}
		}
		new AlertDialog.Builder(this).setTitle("Select State").setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				tvState.setText(states.get(which).getValue());
			}
		}).show();
	}

	/**
	 * Checks the fields in order; the first failure is shown and stops. The card is then saved
	 * through the brand's gateway.
	 */
	private void save() {
		// The order of the checks decides which single message the user sees. For example, an
		// empty first name is reported even when the phone number is also missing.
		if ("2".equals(payType)) {
			String name = etName.getText().toString().trim();
			if (StringUtil.isEmpty(name)) {
				toast(getString(R.string.alertEmpty, "Name"));
				return;
			}
			if (!namePattern.matcher(name).matches()) {
				toast(getString(R.string.alertInvalidName2));
				return;
			}
			profile.setName(name);
		} else {
			String firstName = etFirstName.getText().toString().trim();
			String lastName = etLastName.getText().toString().trim();
			if (StringUtil.isEmpty(firstName)) {
				toast(getString(R.string.alertEmpty, "First Name"));
				return;
			}
			if (StringUtil.isEmpty(lastName)) {
				toast(getString(R.string.alertEmpty, "Last Name"));
				return;
			}
			if (!namePattern.matcher(firstName).matches() || !namePattern.matcher(lastName).matches()) {
				toast(getString(R.string.alertInvalidName));
				return;
			}
			profile.setFirstName(firstName);
			profile.setLastName(lastName);
			// With first name "Ann" and last name "Lee", the name becomes "Ann Lee". The name is
			// therefore set in both layouts, and the gateway bodies such as AccountName read it.
			profile.setName(firstName + " " + lastName);
		}
		String phone = etPhone.getText().toString().trim();
		if (StringUtil.isEmpty(phone)) {
			toast(getString(R.string.alertEmpty, "phone"));
			return;
		}
		if (!StringUtil.isValidPhone(phone)) {
			toast(getString(R.string.alertPhoneNumber));
			return;
		}
		String address = etAddress.getText().toString().trim();
		if (StringUtil.isEmpty(address)) {
			toast(getString(R.string.alertEmpty, "Billing Address"));
			return;
		}
		String state = tvState.getText().toString().trim();
		if (StringUtil.isEmpty(state)) {
			toast(getString(R.string.alertEmpty, "State"));
			return;
		}
		String zipcode = etZipcode.getText().toString().trim();
		// This is a format check rather than an emptiness check, so the message names the form
		// that is required.
		if (!StringUtil.isZipcode(zipcode)) {
			toast(getString(R.string.alertEmpty, "5-digit ZIP code"));
			return;
		}
		String city = etCity.getText().toString().trim();
		if (StringUtil.isEmpty(city)) {
			toast(getString(R.string.alertEmpty, "City"));
			return;
		}
		// Only digits are stored. For example, "(555) 123-4567" becomes "5551234567", which then
		// goes to the gateway as the phone and telephone number.
		profile.setPhoneNumber(phone.replaceAll("[^0-9]", ""));
		profile.setAddress(address);
		profile.setState(state);
		profile.setZip(zipcode);
		profile.setCity(city);
		// Every profile write comes before the dispatch, because each save method reads its values
		// from profile rather than from the fields.
		hideKeyboard();

		if ("1".equals(payType)) {
			saveProfileCard();
		} else if ("2".equals(payType)) {
			saveTrustCard();
		} else if ("3".equals(payType)) {
			saveProPayCard();
		} else {
			// With a missing or unknown PAY_TYPE nothing is sent and the screen stays open.
			toast("Card payment is not set up.");
		}
	}

	private void saveProfileCard() {
		showWaitingProgress();
		addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {

			@Override
			public void act(Object... args) throws Exception {
				// The XML request reports failure as false, so it is turned into an exception to
				// reach error with a message.
				if (!DomXmlUtils.updateCustomerPaymentProfileRequest(ConfirmPaymentEditActivity.this, profile)) {
					throw new Exception("The card could not be saved.");
				}
			}

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				backWithCard();
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				// This falls back to the generic text when the exception carries no message.
				toast(StringUtil.isEmpty(ex.getMessage()) ? "The card could not be saved." : ex.getMessage());
			}
		}));
	}

	private void saveTrustCard() {
		showWaitingProgress();
		addOperation(mScheduleService.editTrustCard(profile.getBillingId(), profile.getName(), profile.getAddress(),
				profile.getCity(), profile.getState(), profile.getZip(), profile.getPhoneNumber(), new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						// When the result means the user signed in on another phone, this callback
						// shows no message and sends no result.
						if (SsoCheckUtil.isLoginOtherPhone(result)) {
							return;
						}
						Response response = Response.parse(result);
						if (response.isSuccess()) {
							backWithCard();
						} else {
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

	private void saveProPayCard() {
		showWaitingProgress();
		// The authorization and the payer account id go as the call's own arguments, and the
		// payment method id goes in the JSON body.
		addOperation(proPayService.editPaymentMethod(profile.getAuthorization(), profile.getPayerAccountId(),
				getProPayEditBody(), new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						ProPayBaseResponse response = ProPayBaseResponse.parse(result);
						if (response.isSuccess()) {
							backWithCard();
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
	 * The ProPay body that changes the payment method's holder and billing details.
	 */
	private String getProPayEditBody() {
		JSONObject billing = new JSONObject();
		billing.put("Address1", profile.getAddress());
		billing.put("City", profile.getCity());
		billing.put("State", profile.getState());
		billing.put("ZipCode", profile.getZip());
		// The country is fixed, which matches the 5-digit ZIP check and the state abbreviations.
		billing.put("Country", "USA");
		billing.put("TelephoneNumber", profile.getPhoneNumber());
		JSONObject body = new JSONObject();
		body.put("PaymentMethodId", profile.getPaymentMethodID());
		body.put("AccountName", profile.getName());
		body.put("BillingInformation", billing);
		// Description is always sent as an empty string.
		body.put("Description", "");
		return body.toJSONString();
	}

	private void backWithCard() {
		Intent data = new Intent();
		// The caller tells this apart from other card operations by EXTRA_OPERATION and reads the
		// edited card from EXTR_EDITED.
		data.putExtra(ScheduleCheckOutActivity.EXTRA_OPERATION, ScheduleCheckOutActivity.OP_UPDATE);
		data.putExtra(ScheduleCheckOutActivity.EXTR_EDITED, profile);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	protected void backKeyCallBack() {
		// Leaving by back returns no card, even when fields were changed, and no request is sent.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public static Intent createIntent(ProfilesVO profilesVO) {
		// The context is the current activity, taken from App, rather than one the caller passes
		// in.
		Intent intent = new Intent(App.getCurrentActivity(), ConfirmPaymentEditActivity.class);
		intent.putExtra(EXTRA_PROFILE, profilesVO);
		return intent;
	}
}
