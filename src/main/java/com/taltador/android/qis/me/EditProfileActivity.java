/*
 * Fills the form from the session's user, checks the entries when Done is tapped, and sends them
 * with userService.modifyUser. The birth date comes from a date picker and is kept as MM/dd/yyyy
 * text in tvBirth. That same text is what gets sent. The server's reply decides the outcome: its
 * message is toasted when present, and only a success closes the screen with RESULT_OK.
 */
package com.taltador.android.qis.me;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringFormat;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Edits the signed-in user's name, phone, ZIP code, gender and birth date; the e-mail is shown
 * only. A saved profile answers RESULT_OK, and the profile screen then reloads the user.
 */
public class EditProfileActivity extends AppActivity implements OnClickListener {

	private static final String BIRTH_FORMAT = "MM/dd/yyyy";

	private EditText etFirstName;
	private EditText etLastName;
	private EditText etPhone;
	private EditText etZipcode;
	private TextView tvBirth;
	private RadioGroup rgGender;

	private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		setBarTitle(getString(R.string.titleEditProfile));
		setBarBackOnClickListener(this);

		etFirstName = (EditText) findViewById(R.id.etFirstName);
		etLastName = (EditText) findViewById(R.id.etLastName);
		etPhone = (EditText) findViewById(R.id.etPhone);
		etZipcode = (EditText) findViewById(R.id.etZipcode);
		tvBirth = (TextView) findViewById(R.id.tvBirth);
		rgGender = (RadioGroup) findViewById(R.id.rgGender);
		tvBirth.setOnClickListener(this);
		findViewById(R.id.btnDone).setOnClickListener(this);

		UserVO user = SessionManager.getInstance(this).getUser();
		if (user != null) {
			((TextView) findViewById(R.id.etEmail)).setText(user.getEmail());
			etFirstName.setText(user.getFirstName());
			etLastName.setText(user.getLastName());
			// The phone is shown formatted. save later strips it back to digits.
			etPhone.setText(StringUtil.foramtTelephone(user.getPhone()));
			etZipcode.setText(user.getZipCode());
			tvBirth.setText(user.getBirthDate());
			// Only the exact values male and female check a button. Anything else leaves both
			// unchecked, which save then sends as an empty gender.
			if ("male".equals(user.getGender())) {
				rgGender.check(R.id.rgGenderMale);
			} else if ("female".equals(user.getGender())) {
				rgGender.check(R.id.rgGenderFemale);
			}
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnDone) {
			save();
		} else if (id == R.id.tvBirth) {
			pickBirthDate();
		} else {
			// Any other view using this listener closes the screen; here that is the bar's back
			// button.
			backKeyCallBack();
		}
	}

	/**
	 * A birth date in the future is refused.
	 */
	private void pickBirthDate() {
		final SimpleDateFormat format = new SimpleDateFormat(BIRTH_FORMAT, Locale.US);
		Calendar cal = Calendar.getInstance();
		try {
			// The picker opens on the date already shown. For example, 03/15/1990 opens on year
			// 1990, month index 2 (Calendar months start at 0, as the picker's do) and day 15.
			// Text that does not parse opens the picker twenty years before today.
			cal.setTime(format.parse(tvBirth.getText().toString()));
		} catch (ParseException e) {
			cal.add(Calendar.YEAR, -20);
		}
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar picked = Calendar.getInstance();
				// picked keeps the current time of day, taken just before the comparison's now. So
				// today is accepted and only later days are refused.
				picked.set(year, monthOfYear, dayOfMonth);
				if (picked.after(Calendar.getInstance())) {
					toast(getString(R.string.alertDateAfterNow));
				} else {
					tvBirth.setText(format.format(picked.getTime()));
				}
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void save() {
		String firstName = etFirstName.getText().toString().trim();
		String lastName = etLastName.getText().toString().trim();
		String phone = etPhone.getText().toString().trim();
		String zipcode = etZipcode.getText().toString().trim();
		if (StringUtil.isEmpty(firstName)) {
			toast(getString(R.string.alertEmpty, "First Name"));
			return;
		}
		// The checks run in this order: first name required, then names valid, with a last name
		// checked only when given, then a phone checked only when given. The ZIP code is checked
		// even when it is empty.
		if (!StringFormat.isValidName(firstName) || (!StringUtil.isEmpty(lastName) && !StringFormat.isValidName(lastName))) {
			toast(getString(R.string.alertInvalidName));
			return;
		}
		if (!StringUtil.isEmpty(phone) && !StringUtil.isValidPhone(phone)) {
			toast(getString(R.string.alertPhoneNumber));
			return;
		}
		if (!StringUtil.isZipcode(zipcode)) {
			toast(getString(R.string.alertZipcodePattern));
			return;
		}
		String gender = "";
		if (rgGender.getCheckedRadioButtonId() == R.id.rgGenderMale) {
			gender = "male";
		} else if (rgGender.getCheckedRadioButtonId() == R.id.rgGenderFemale) {
			gender = "female";
		}
		hideKeyboard();
		showProgress("Saving");
		// The phone is sent as digits only, so (555) 123-4567 becomes 5551234567. The gender may
		// be empty.
		addOperation(userService.modifyUser(firstName, lastName, zipcode, phone.replaceAll("[^0-9]", ""), gender,
				tvBirth.getText().toString(), new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						// When the reply says the account was signed in on another phone, the
						// screen does nothing more.
						if (SsoCheckUtil.isLoginOtherPhone(result)) {
							return;
						}
						Response response = Response.parse(result);
						if (!StringUtil.isEmpty(response.getRespDesc())) {
							toast(response.getRespDesc());
						}
						if (response.isSuccess()) {
							setResult(Activity.RESULT_OK);
							finish();
						}
					}

					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						// The screen stays open with the entries kept, so the user can tap Done
						// again.
						App.toastNetworkError();
					}
				}));
	}

	@Override
	protected void backKeyCallBack() {
		// Leaving without setResult gives the caller RESULT_CANCELED.
		finish();
	}
}
