package com.taltador.android.qis.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.StringFormat;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class HBCActivity extends AbsLoginActivity {

	/** Month array for display the format like "Dec 6, 2000" */
	public final static String[] MONTH_ENG = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	
	/** parameter of Intent, the type of requesting Activity */
	private int mType;
	
	/** Birth date of the customer */
	private BirthDateEntity mBirthDate = new BirthDateEntity();
	/** list of the family members' name and birth date*/
	private List<BirthDateEntity> mFamilyList = new ArrayList<BirthDateEntity>();
	/** parameter of Intent*/
	private UserVO mUser;
	/** number of family members*/
	private int mFamilyMembersNum;
	
	// UI components
	private TextView tvHbcNotice;
	private EditText etFirstName;
	private EditText etLastName;
	private EditText etPhone;
	private EditText etZipCode;
	private TextView tvBirthDate;
	private TextView tvHBCNoticeOther;
	private LinearLayout linEditFamilyMemberBirthDate;
	private Button btnSkip;
	private Button btnDone;
	private View linButton;
	
	/** if doesn't have birth date, use default year to display the date picker dialog*/
	private final int DEFAULT_YEAR = 1990; 
	/** if doesn't have birth date, use default month to display the date picker dialog*/
	private final int DEFAULT_MONTH = 0; 
	/** if doesn't have birth date, use default day to display the date picker dialog*/
	private final int DEFAULT_DAY = 1;
	
	/**the box store the current year of from the Calendar*/
	private int cYear;
	/**the box store the current month of from the Calendar*/
	private int cMonth;
	/**the box store the current day of from the Calendar*/
	private int cDay;
	
	/**service for calling a RESTFul API*/
	private UserService userService;
	
	class BirthDateEntity {
		int year;
		int month;
		int day;
		String lastName = "";
		String firstName = "";
		boolean hasValue; // there is already a value in the object
		
		/**
		 * 
		 * check if the information is valid,return whether all the fields are filled or all the fields are empty
		 * 
		 * @param index
		 * @return all the fields are filled or all the fields are empty: true  
		 * 	       otherwise: false 
		 */
		public boolean isValid(int index) {
			boolean isSuccess = true;
			
			// A member row passes only when both names and a date are set, or when all three are
			// empty. For a partly filled row, the first missing part is reported in this order:
			// first name, last name, date. The index is the 1-based label shown in the message.
			if (hasValue && (!StringUtil.isEmpty(firstName) && !StringUtil.isEmpty(lastName))) { // all have value
			} else if (!hasValue && StringUtil.isEmpty(firstName) && StringUtil.isEmpty(lastName)) { // all empty
			} else {
				isSuccess = false;
				if (StringUtil.isEmpty(firstName)) {
					toast(getString(R.string.alertFamilyFirstName, "#" + index));
				} else if (StringUtil.isEmpty(lastName)) {
					toast(getString(R.string.alertFamilyLastName, "#" + index));
				} else if (!hasValue) {
					toast(getString(R.string.alertFamilyBirthDate, "#" + index));
				}
			}
			
			return isSuccess;
		}
		
		/**
		 * Format the birthday of the day to the format "yyyy-mm-dd"
		 * @return birthday String with the format "yyyy-mm-dd"
		 */
		public String getBirthday() {
			// Month and day get a leading zero below 10, and the year is not padded. For example,
			// year 1985, month 3, day 7 gives "1985-03-07".
			return year + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day;
		}
		
		/*
		 * Format the data of the member to JSON by JSONObject
		 * 
		 * @return data of the member in a JSONObject
		 */
		public JSONObject getFamilyJonObj() {
			JSONObject jobj = new JSONObject();
			jobj.put("birthday", getBirthday());
			jobj.put("lastName", lastName);
			jobj.put("firstName", firstName);
			jobj.put("zipCode", "");
			jobj.put("phone", "");
			// Family rows are sent with type "2" and empty zipCode and phone. The customer's own
			// row in checkValid uses type "1" and carries the phone and zip code.
			jobj.put("type", String.valueOf(2));
			return jobj;
		}
	}
	
	public HBCActivity() {
		// The REST proxy is created in the constructor, so it exists before onCreate and before
		// any button can call it.
		userService = RESTfulClient.getInstance().getClientProxy(UserService.class);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hbc);
		initView();
	}

	@Override
	protected void backKeyCallBack() {
		/** only close the screen on back key when type == 3 */
		if(mType == 3) {
			finish();
		}
	}

	/**
	 * format a valid phone number like "xxx-xxx-xxxx"
	 * 
	 * @param phone the phone number without separators
	 * @return the formatted phone number, or "" if it is empty or invalid
	 */
	private String formatePhone(String phone) {
		String s;
		if (!StringTools.isEmpty(phone) && StringTools.isPhoneNumber(phone)) {
			// Example: "5551234567" becomes "555-123-4567". Empty or rejected input gives "", so
			// the field is left blank.
			String word1To3 = phone.substring(0, 3);
			String word4To6 = phone.substring(3, 6);
			String word7To10 = phone.substring(6);
			s = word1To3 + "-" + word4To6 + "-" + word7To10;
		} else {
			s = "";
		}
		return s;
	}

	/**
	 * initialize the view
	 * 
	 * binding the view with the listener
	 */
	private void initView() {
		/* get the data from the previous activity */
		mUser = (UserVO)getIntent().getSerializableExtra("user");
		// With no "type" extra, the screen behaves as type 3: it uses the bar back and home keys
		// and hides Skip/Done.
		mType = getIntent().getIntExtra("type", 3);
		
		/* find all the text view */
		tvHbcNotice = (TextView)findViewById(R.id.tvHbcNotice);
		// The guiding text comes from a brand parameter and is rendered as HTML.
		tvHbcNotice.setText(Html.fromHtml(ServerConfig.getBrandsParamValue(this, "GUIDING_TEXT_OF_HBC")));
		
		etFirstName = (EditText)findViewById(R.id.etFirstName);
		// The trailing " *" marks the field as required.
		etFirstName.setHint(getString(R.string.hintFirstName) + " *");
		
		etLastName = (EditText)findViewById(R.id.etLastName);
		etLastName.setHint(getString(R.string.hintLastName) + " *");
		
		etPhone = (EditText)findViewById(R.id.etPhone);
		etPhone.setHint(getString(R.string.hintMobilePhone) + " *");
		
		etZipCode = (EditText)findViewById(R.id.etZipCode);
		etZipCode.setHint(getString(R.string.hintZipcode2) + " *");
		
		tvBirthDate = (TextView)findViewById(R.id.tvYourBirthDate);
		tvBirthDate.setHint(getString(R.string.hintBirthDate) + " *");
		
		tvHBCNoticeOther = (TextView)findViewById(R.id.tvHBCNoticeOther);
		
		/** 
		 * if not empty, set the user's data into the text view
		 */
		if (!StringUtil.isEmpty(mUser.getFirstName())) {
			etFirstName.setText(mUser.getFirstName());
		}
		
		if (!StringUtil.isEmpty(mUser.getLastName())) {
			etLastName.setText(mUser.getLastName());
		}
		
		if (!StringUtil.isEmpty(mUser.getZipCode())) {
			etZipCode.setText(mUser.getZipCode());
		}
		
		if (!StringTools.isEmpty(mUser.getPhone())) {
			etPhone.setText(formatePhone(mUser.getPhone()));
		}
		
		String bir = mUser.getBirthDate();
		if (!StringTools.isEmpty(bir)) {
			try {
				SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
				Date date = formatter.parse(bir);
				// Date counts years from 1900 and months from 0, but the entity keeps a 1-based
				// month. For example, "03/07/1985" becomes year 1985, month 3, day 7 and is shown
				// as "Mar 7, 1985".
				mBirthDate.year = date.getYear() + 1900;
				mBirthDate.month = date.getMonth() + 1;
				mBirthDate.day = date.getDate();
				tvBirthDate.setText(MONTH_ENG[date.getMonth()] + " " + date.getDate() + ", " + (date.getYear() + 1900));
				mBirthDate.hasValue = true;
			} catch (Exception e) {
				// If the date does not parse, a fresh entity leaves hasValue false. The text view
				// is still empty, so the picker opens on the default date and checkValid asks for
				// a birth date.
				mBirthDate = new BirthDateEntity();
			}
		}

		try {
			/** get the number of Family Members*/
			if ("1".equals(ServerConfig.getBrandsParamValue(this, "ALLOW_FAMILY_MEMBER"))) {
				// mFamilyMembersNum stays 0 unless the flag is exactly "1" and the maximum parses
				// as an integer, because the exception is swallowed. In that case no family rows
				// are built.
				mFamilyMembersNum = Integer.parseInt(ServerConfig.getBrandsParamValue(this, "MAX_NUM_OF_FAMILY_MEMBER"));
			}
		} catch (Exception e) {}		
		
		// initFamilyView needs both mFamilyMembersNum and this layout, so it has to run after both
		// are set.
		linEditFamilyMemberBirthDate = (LinearLayout)findViewById(R.id.linEditFamilyMemberBirthDate);
		
		/** initialize the view of the family member*/
		initFamilyView();
		
		/** initialize the buttons*/
		btnSkip = (Button)findViewById(R.id.btnSkip);
		btnDone = (Button)findViewById(R.id.btnDone);
		
		// top title button
		/**
		 * type == 3: the screen uses the bar's back key and home key
		 * 
		 * otherwise: the screen uses the skip and done buttons
		 */
		
		linButton = findViewById(R.id.linButton);
		if(mType == 3) {
			linButton.setVisibility(View.GONE);
			
			setBarBackOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					backKeyCallBack();
				}
			});
			
			setBarHomeOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					checkValid();
				}
			});
		} else {
			linButton.setVisibility(View.VISIBLE);
			hideBarHome();
			hideBarLeftArrow();
			btnSkip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					skipHBC();
				}
			});
			
			btnDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkValid();
				}
			});
		}
		
		/** a listener to call back after input phone number*/
		etPhone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String temp = s.toString();
				
				/** 
				 * when the text has four characters,
				 * insert "-" before the 4th one if it is a digit, else drop it
				 */
				if (temp.length() == 4) {
					// setText here fires this watcher again. The new length is 5 or 3, never 4, so
					// it does not loop. For example, typing "5551" becomes "555-1" with the cursor
					// at the end. Deleting back to "555-" also lands here, and the trailing "-" is
					// dropped, leaving "555".
					String word0To3 = temp.substring(0, 3);
					String word4 = temp.substring(3, 4);
					boolean isNum = word4.matches("[0-9]+");
					if (isNum) {
						etPhone.setText(word0To3 + "-" + word4);
						etPhone.setSelection(5);
					} else {
						etPhone.setText(word0To3);
						etPhone.setSelection(3);
					}
				/** 
				 * when the text has eight characters,
				 * insert "-" before the 8th one if it is a digit, else drop it
				 */
				} else if(temp.length() == 8) {
					// Continuing the example, "555-1234" becomes "555-123-4", and the cursor moves
					// to 9 because setText resets it.
					String word0To7 = temp.substring(0, 7);
					String word8 = temp.substring(7, 8);
					boolean isNum = word8.matches("[0-9]+");
						
					if (isNum) {
						etPhone.setText(word0To7 + "-" + word8);
						etPhone.setSelection(9);
					} else {
						etPhone.setText(word0To7);
						etPhone.setSelection(7);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
			
		});
		
		/* set the current time */
		Calendar c = Calendar.getInstance();
        // The current date is taken once, when the screen is built. cMonth is 0-based like the
        // picker's monthOfYear, so the two compare directly.
        cYear = c.get(Calendar.YEAR);
        cMonth = c.get(Calendar.MONTH);
        cDay = c.get(Calendar.DAY_OF_MONTH);
        
		/** a pop-up calendar to call back after a date is selected*/
		tvBirthDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The picker opens on the stored date, with the month turned back to 0-based, or
				// on Jan 1, 1990. A date later than the captured day only shows a warning and
				// leaves the entity and text unchanged.
				DatePickerDialog dialog = new DatePickerDialog(HBCActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						/** 
						 * compare the selected day with the time now
						 * if it is later than now
						 * show a warning message
						 */
						if(year > cYear) {
							toast(getString(R.string.alertDateAfterNow));
						} else if(year == cYear) {
							if(monthOfYear > cMonth) {
								toast(getString(R.string.alertDateAfterNow));
							} else if(monthOfYear == cMonth) {
								if(dayOfMonth > cDay) {
									toast(getString(R.string.alertDateAfterNow));
								} else {
									// MONTH_ENG is indexed by the 0-based picker month, while the
									// entity stores month + 1.
									tvBirthDate.setText(MONTH_ENG[monthOfYear] + " " + dayOfMonth + ", " + year);
									mBirthDate.year = year;
									mBirthDate.month = monthOfYear + 1;
									mBirthDate.day = dayOfMonth;
									mBirthDate.hasValue = true;
								}
							} else {
								tvBirthDate.setText(MONTH_ENG[monthOfYear] + " " + dayOfMonth + ", " + year);
								mBirthDate.year = year;
								mBirthDate.month = monthOfYear + 1;
								mBirthDate.day = dayOfMonth;
								mBirthDate.hasValue = true;
							}
							
						} else {
							tvBirthDate.setText(MONTH_ENG[monthOfYear] + " " + dayOfMonth + ", " + year);
							mBirthDate.year = year;
							mBirthDate.month = monthOfYear + 1;
							mBirthDate.day = dayOfMonth;
							mBirthDate.hasValue = true;
						}
					}
				}, mBirthDate.hasValue ? mBirthDate.year : DEFAULT_YEAR, mBirthDate.hasValue ? mBirthDate.month - 1 : DEFAULT_MONTH,
						mBirthDate.hasValue ? mBirthDate.day : DEFAULT_DAY);
				dialog.show();
			}
		});
	}
	
	/**
	 * initialize the family member view
	 */
	private void initFamilyView() {
		
		// clear all the views and the date entity
		linEditFamilyMemberBirthDate.removeAllViews();
		mFamilyList.clear();
		
		/** create a view for each family member*/
		for (int i = 0; i < mFamilyMembersNum; i++) {
			BirthDateEntity entity = new BirthDateEntity();
			mFamilyList.add(entity); // filled by the listeners below and checked before submitting
			
			// Each row's listeners reach their own entity by position. This holds because the list
			// is cleared and refilled in the same order as the views.
			final int index = i;
			
			/** get the view and the corresponding data */
			final View familyView = App.getLayoutInflater().inflate(R.layout.adapter_edit_family_hbc, null);
		
			final EditText etFamilyFirstName = (EditText)familyView.findViewById(R.id.etFamilyFirstName);
			final EditText etFamilyLastName = (EditText)familyView.findViewById(R.id.etFamilyLastName);
			final TextView tvFamilyBirthDate = (TextView)familyView.findViewById(R.id.tvFamilyBirthDate);
			
			etFamilyFirstName.setHint(getString(R.string.hintFirstName) + " #" + (i + 1));
			etFamilyLastName.setHint(getString(R.string.hintLastName) + " #" + (i + 1));
			tvFamilyBirthDate.setHint(getString(R.string.hintBirthDate) + " #" + (i + 1));
			
			/** a listener to call back after input family member's first name*/
			etFamilyFirstName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s != null && s.toString() != null) {
						// Clearing the field stores "", which isValid treats as empty.
						mFamilyList.get(index).firstName = s.toString();
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			
			/** a listener to call back after input family member's last name*/
			etFamilyLastName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s != null && s.toString() != null) {
						mFamilyList.get(index).lastName = s.toString();
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			
			/** a pop-up calendar to call back after a date is selected*/
			tvFamilyBirthDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					DatePickerDialog dialog = new DatePickerDialog(HBCActivity.this, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							/** 
							 * compare the selected day with the time now
							 * if it is later than now
							 * show a warning message
							 */
							if(year > cYear) {
								toast(getString(R.string.alertDateAfterNow));
							} else if(year == cYear) {
								if(monthOfYear > cMonth) {
									toast(getString(R.string.alertDateAfterNow));
								} else if(monthOfYear == cMonth) {
									if(dayOfMonth > cDay) {
										toast(getString(R.string.alertDateAfterNow));
									} else {
										tvFamilyBirthDate.setText(MONTH_ENG[monthOfYear] + " " + dayOfMonth + ", " + year);
										mFamilyList.get(index).year = year;
										mFamilyList.get(index).month = monthOfYear + 1;
										mFamilyList.get(index).day = dayOfMonth;
										mFamilyList.get(index).hasValue = true;
									}
								} else {
									tvFamilyBirthDate.setText(MONTH_ENG[monthOfYear] + " " + dayOfMonth + ", " + year);
									mFamilyList.get(index).year = year;
									mFamilyList.get(index).month = monthOfYear + 1;
									mFamilyList.get(index).day = dayOfMonth;
									mFamilyList.get(index).hasValue = true;
								}
								
							} else {
								tvFamilyBirthDate.setText(MONTH_ENG[monthOfYear] + " " + dayOfMonth + ", " + year);
								mFamilyList.get(index).year = year;
								mFamilyList.get(index).month = monthOfYear + 1;
								mFamilyList.get(index).day = dayOfMonth;
								mFamilyList.get(index).hasValue = true;
							}
						}
						
					}, mFamilyList.get(index).hasValue ? mFamilyList.get(index).year : DEFAULT_YEAR, mFamilyList.get(index).hasValue ? mFamilyList.get(index).month - 1 : DEFAULT_MONTH,
							mFamilyList.get(index).hasValue ? mFamilyList.get(index).day : DEFAULT_DAY);

					dialog.show();
				}
			});
			linEditFamilyMemberBirthDate.addView(familyView);
		}
		// The extra notice appears only when at least one family row exists.
		tvHBCNoticeOther.setVisibility(mFamilyMembersNum > 0 ? View.VISIBLE : View.GONE);
	}

	/** 
	 * skip HBC
	 */
	private void skipHBC() {
		showWaitingProgress();
		/** call a RESTFUL API to the server */
		addOperation(userService.skipHbc(new AsyncCallback() {
			/** change the status of HBC to skip*/
			@Override
			public void success(Object result, Object reqAttachment) {
				closeProgress();
				Response rp = Response.parse(result);
				if(rp.isSuccess()) {
					mUser.setIsGuidingHbc(1);
					mUser.setJoinHbcStatus(0);
					// Types 1, 2 and 4 go to SMS authorization when SMS is open and the authority
					// status is "pending". Every other type goes straight to addFavStoreOrBack.
					if (mType != 2 && mType != 4 && mType != 1) {
						addFavStoreOrBack(711);
						
					} else if(mUser.isOpenSms() && "pending".equals(mUser.getAuthorityStatus())) {
						ResourceNavigator.gotoSmsAuthActivity(mUser, 1);
					} else {
						addFavStoreOrBack(711);
					}
				}
				// The server message is shown whether or not the call succeeded. On failure the
				// screen stays open.
				toastShort(rp.getRespDesc());
			}

			@Override
			public void error(Exception arg0, Object reqAttachment) {
				closeProgress();
				App.toastNetworkError();
			}
		}));
	}
	
	/**
	 * add favorite store or go back previous activity
	 * 
	 * @param backCode the resultCode to bundle with back
	 */
	private void addFavStoreOrBack(final int backCode) {
		// A type outside 1 to 4 matches no case, so nothing happens and the screen stays open.
		switch (mType) {
		case 1:
			backWithResult(backCode);
			break;
		case 2:
		case 4:
			// The favorite store screen is opened only when STORE_TYPE is non-zero and the user is
			// marked isGuideFav. Otherwise the screen closes with backCode.
			if (ServerConfig.STORE_TYPE == 0 || !mUser.isGuideFav()) {
				backWithResult(backCode);
			} else {
				ResourceNavigator.gotoAddFavoriteStoresActivity(this, mType, 2, mUser);
			}
			break;
		case 3:
			backWithResult(backCode);
			break;
		}
	}
	
	/**
	 * back to the previous activity with a user object and the result code
	 * 
	 * @param resultCode  the bundle resultCode
	 */
	private void backWithResult(int resultCode) {
		Intent intent = new Intent();
		// The updated user goes back under the same "user" key that createIntent uses.
		intent.putExtra("user", mUser);
		setResult(resultCode, intent);
		finish();
	}
	
	/**
	 * check if all the information is valid
	 * 
	 * first name, last name, phone, zip code, birth date and the whole family information
	 * 
	 * if any of them is invalid, stop and show a warning message
	 */ 
	private void checkValid() {
		String firstName = etFirstName.getText().toString();
		if(TextUtils.isEmpty(firstName)) {
			toastShort(getString(R.string.alertEmpty, "first name"));
			etFirstName.requestFocus();
		} else if(!StringFormat.isValidName(firstName)) {
			toastShort(getString(R.string.alertInvalidName));
			etFirstName.requestFocus();
		} else {
			String lastName = etLastName.getText().toString();
			if(TextUtils.isEmpty(lastName)) {
				toastShort(getString(R.string.alertEmpty, "last name"));
				etLastName.requestFocus();
			} else if(!StringFormat.isValidName(lastName)) {
				toastShort(getString(R.string.alertInvalidName));
				etLastName.requestFocus();
			} else {
				// Dashes added by the watcher are stripped first, so "555-123-4567" is checked as
				// 10 digits and sent without dashes.
				final String phone = etPhone.getText().toString().replaceAll("-", "");
				if(StringTools.isEmpty(phone)) {
					toastShort(getString(R.string.alertEmpty, "phone"));
					etPhone.requestFocus();
				} else if(!StringTools.isPhoneNumber(phone) || phone.length() != 10) {
					toastShort(getString(R.string.alertPhoneNumber));
					etPhone.requestFocus();
				} else {
					if(!StringFormat.isZipcode(etZipCode.getText().toString())) {
						toastShort(getString(R.string.alertZipcodePattern));
						etZipCode.requestFocus();
						
					} else if(!TextUtils.isEmpty(tvBirthDate.getText())) {
						JSONArray array = new JSONArray();
						
						JSONObject jobj = new JSONObject();
						
						jobj.put("zipCode", etZipCode.getText().toString());
						
						jobj.put("phone", phone);
						
						jobj.put("birthday", mBirthDate.getBirthday());
						jobj.put("lastName", lastName);
						jobj.put("firstName", firstName);
						jobj.put("type", String.valueOf(1));
						array.add(jobj);
						
						// Family rows are checked only after the customer's fields pass. The first
						// invalid row stops the submit, after its own message and before the
						// progress dialog shows. All-empty rows pass but are not sent.
						for (int i = 0; i < mFamilyMembersNum; i++) {
							if(!mFamilyList.get(i).isValid(i + 1)) {
								return ;
							}
							if(mFamilyList.get(i).hasValue) {
								array.add(mFamilyList.get(i).getFamilyJonObj());
							}
						}
						
						showWaitingProgress();
						addOperation(userService.addHBC(array.toJSONString(), new AsyncCallback() {
							@Override
							public void success(Object result, Object reqAttachment) {
								closeProgress();
								Response rp = Response.parse(result);
								if(rp.isSuccess()) {
									mUser.setIsGuidingHbc(1);
									mUser.setJoinHbcStatus(1);
									
									// Type 3 never goes to SMS authorization. The cleaned phone is
									// copied onto the user only on that path.
									if (mType != 3 && mUser.isOpenSms() && "pending".equals(mUser.getAuthorityStatus())) {
										mUser.setPhone(phone);
										ResourceNavigator.gotoSmsAuthActivity(mUser, mType);
									} else {
										addFavStoreOrBack(519);
									}
								}
								toast(rp.getRespDesc());
							}

							@Override
							public void error(Exception arg0, Object reqAttachment) {
								closeProgress();
								App.toastNetworkError();
							}
						}));
					} else {
						toastShort(getString(R.string.alertBirthDate));
						tvBirthDate.requestFocus();
					}
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		// For these two request codes, the result code is passed back unchanged and this screen
		// finishes too.
		case 320:
		case 321:
			backWithResult(resultCode);
			break;
		}
	}
	
	
	/**
	 * getIntent
	 * 
	 * @param user
	 * @param type
	 * @return
	 */
	public static Intent createIntent(UserVO user, int type) {
		// initView calls methods on the "user" extra without a null check, so callers must always
		// supply it.
		Intent intent = new Intent(App.getCurrentActivity(), HBCActivity.class);
		intent.putExtra("user", user);
		intent.putExtra("type", type);
		return intent;
	}
}
