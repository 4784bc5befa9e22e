/*
 * Collects a new payment card's number, cardholder name, expiration, CVV and billing address,
 * validates them, and adds the card through one of three payment back ends chosen by the brand's
 * PAY_TYPE setting. onCreate picks an INewCreditCardListener strategy and initView sets field
 * visibility and live formatting. The action bar's home button runs newCreditCard, which validates
 * the form, copies the values into the ProfilesVO received through the intent, and hands it to the
 * strategy. Each strategy sets RESULT_OK and finishes on success, or shows a toast. The state
 * picker fills the shared Constants.stateMap from a local SQLite table the first time it is
 * needed.
 */
package com.taltador.android.qis.schedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.Constants;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.ProPayService;
import com.taltador.android.qis.service.ScheduleService;
import com.taltador.android.qis.util.APIUtilities;
import com.taltador.android.qis.utils.DatabaseHelper;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.utils.TrustUtil;
import com.taltador.android.qis.view.CWheelView;
import com.taltador.android.qis.vo.ProPayBaseResponse;
import com.taltador.android.qis.vo.ProfilesVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.SimpleAsyncAction;
import com.taltador.android.utils.thread.SimpleAsyncAction2;
import com.taltador.android.utils.thread.TaskFactory;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewCreditCardActivity extends AppActivity implements View.OnClickListener {

	/**
	 * Row index last picked in the state dialog; -1 opens the single-choice list with no row
	 * checked, and after a pick it makes that row show as checked when the dialog is reopened.
	 */
	private int stateIndex=-1;
	/**
	 * Entry picked in the state dialog, where the key is the state name and the value its
	 * abbreviation, as loaded by loadState.
	 */
	private Map.Entry<String, String> selectedState=null;
	/**
	 * Entries listed by the state dialog; copied from Constants.stateMap on the first open and
	 * reused on every later open.
	 */
	private List<Map.Entry<String, String>> items= new ArrayList<Map.Entry<String, String>>();
	private EditText etLastName;
	private EditText etFirstName;
	private EditText etCardNumber;
	private EditText etCity;

	private TextView etName,etPayExpiration;
	private EditText etPayCVV;
	private EditText  etAddress;
	private EditText etPhone;
    private TextView tvState;
	private TextView tvBeverageItem;
	private TextView tvFoodItem;
	private TextView tvSportsItem;
	private EditText etZipcode;
	private CWheelView cWheelView;
	/**
	 * A name must start with a letter, followed only by letters, digits, whitespace, underscore or
	 * hyphen: "Mary-Ann" matches, "O'Neil" and "2Pac" do not.
	 */
	private Pattern namePattern=Pattern.compile("^[a-zA-Z][\\sa-zA-Z0-9_-]*$");
	/**
	 * Taken once when the activity instance is built, so the expiration check in showDateDialog
	 * compares against that moment, not against the time the date is picked.
	 */
	Calendar cal=Calendar.getInstance(Locale.ENGLISH);
	/**
	 * Brand icons for the card field and card-back icons for the CVV field; the two back icons
	 * stay null if loading them fails, so no back icon is drawn.
	 */
	private Drawable icoMaster,icoAmex,icoVisa,icoMasterBack,icoAmexBack;
  private ScheduleService mScheduleService = RESTfulClient.getInstance().getClientProxy(ScheduleService.class);
    /**
     * Strategy for PAY_TYPE "1": builds a createCustomerPaymentProfileRequest XML document, sends
     * it through APIUtilities, and reads success from the reply's messages element.
     */
    private final class DefaultNewCreditCardListener implements INewCreditCardListener{

        /**
         * Runs the request on a background task; a false result is turned into an exception so the
         * error callback, not success, handles it and toasts its message.
         */
        @Override
        public void addCard(final Context context, final ProfilesVO profiles) {
            showProgress("Loading");

            addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {

                @Override
                public void act(Object... _args) throws Exception {
                    boolean result = addCard(context, getAddCardXml(context,profiles));
                    if(!result){
                        throw new Exception("Add card fail!");
                    }
                }

                @Override
                public void success(Object result, Object id) {
                    closeProgress();
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void error(Exception ex, Object id) {
                    closeProgress();
                    if (ex!=null) {
                        toast(ex.getMessage());
                    }				}
            }));
        }

        /**
         * Turns the expiration "M/yyyy" into "yyyy-MM", e.g. "3/2027" gives month "03" and
         * postDate "2027-03", then fills each $name$ placeholder with an XML-escaped field value.
         */
        private String getAddCardXml(Context context,ProfilesVO profiles){
            String date=profiles.getExpirationDate();
            String month=date.split("/")[0];//month
          if(Integer.parseInt(month)<=9){
            month="0"+month;
          }
            String postDate=date.split("/")[1]+"-"+month;
            // The $xmldecl$, $xmlns$ and $merchauth$ placeholders are not replaced here; the
            // finished string is passed through APIUtilities.prepareXml.
            String xml="$xmldecl$\r\n"+
                    "<createCustomerPaymentProfileRequest $xmlns$>"+
                    "$merchauth$"+
                    "<customerProfileId>$customerProfileId$</customerProfileId>"+
                    "<paymentProfile>"+
                    "<billTo>"+
                    "<firstName>$firstName$</firstName>"+
                    "<lastName>$lastName$</lastName>"+
                    "<address>$address$</address>"+
                    "<city>$city$</city>"+
            "<state>$state$</state>"+
                    "<zip>$zip$</zip>"+
            "<phoneNumber>$phoneNumber$</phoneNumber>"+
                    "</billTo>"+
                    "<payment>"+
                    "<creditCard>"+
                    "<cardNumber>$cardNumber$</cardNumber>"+
                    "<expirationDate>$expirationDate$</expirationDate>"+
            "<cardCode>$cvv$</cardCode>"+
            "</creditCard>"+
                    "</payment>"+
                    "</paymentProfile>"+
                    "<validationMode>liveMode</validationMode>"+
                    "</createCustomerPaymentProfileRequest>";
            // The customer profile id is read from the activity's profileVo field, which is the
            // same object submitAddCard passes in as profiles.
            xml = xml.replace("$customerProfileId$",APIUtilities.escapeXml(profileVo.getCustomerProfileId()));
            xml = xml.replace("$firstName$", APIUtilities.escapeXml(profiles.getFirstName()));
            xml = xml.replace("$lastName$", APIUtilities.escapeXml(profiles.getLastName()));
            xml = xml.replace("$address$", APIUtilities.escapeXml(profiles.getAddress()));
            xml = xml.replace("$city$", APIUtilities.escapeXml(profiles.getCity()));
            xml = xml.replace("$state$", APIUtilities.escapeXml(profiles.getState()));
            xml = xml.replace("$zip$", APIUtilities.escapeXml(profiles.getZip()));
            xml = xml.replace("$phoneNumber$", APIUtilities.escapeXml(profiles.getPhoneNumber()));
            xml = xml.replace("$cardNumber$", APIUtilities.escapeXml(profiles.getCardNumber()));
            xml = xml.replace("$expirationDate$", APIUtilities.escapeXml(postDate));
            xml = xml.replace("$cvv$",APIUtilities.escapeXml(profiles.getCvv()));
            return APIUtilities.prepareXml(context, xml);
        }

        /**
         * Returns true when the first child node of the first messages element is named
         * resultCode. A null document gives false, and so does any exception while sending or
         * reading, such as a reply with no messages element, since the catch swallows it.
         */
        private boolean addCard(Context context,String xml){
            boolean result = false;
            try {
                Document doc = APIUtilities.sendRequest(context, xml);
                if (doc!=null) {
                    Element root = doc.getDocumentElement();
                    NodeList nodesofResult = root.getElementsByTagName("messages");
                    Node elems = nodesofResult.item(0).getChildNodes().item(0);
	                if(elems!=null && elems.getNodeName().equals("resultCode")){
		                result = true;
	                }
                }
            } catch (Exception e) {
            }
            return result;
        }
    }
    /**
     * Strategy for PAY_TYPE "2", in two steps: store the card with TrustUtil and get a billing id,
     * then register that id with a masked card number through ScheduleService; only the second
     * step finishes the activity.
     */
    private final class TrustNewCreditCardListener implements INewCreditCardListener{

        @Override
        public void addCard(Context context, final ProfilesVO profiles) {
            showProgress("Loading");

            addOperation(TaskFactory.excuteAsyTask2(new SimpleAsyncAction2() {

                // Sends the single name field, the card number and the expiration as MMyy from
                // getExp, plus the master customer id and password taken from the profile.
                @Override
                public Object act(Object... _args) throws Exception {
                    return TrustUtil.storeBilling(profiles.getMaster_custid(), profiles.getMaster_password(),
                            profiles.getName(),
                            profiles.getCardNumber(),
                            getExp(profiles),
                            profiles.getAddress(),
                            profiles.getCity(),
                            profiles.getState(),
                            profiles.getZip(),profiles.getPhoneNumber());
                }

                // TrustUtil decides success from the returned map; only then is the billing id
                // read from it and uploaded, otherwise a failure toast is shown and the activity
                // stays open.
                @Override
                public void success(Object result, Object id) {
                    closeProgress();
                    Map rtn = (Map) result;
                    if (TrustUtil.isSuccessful(rtn)) {
                        upLoadBilling(TrustUtil.getBilling(rtn), profiles);
                    } else {
                        toast("Add Credit Card Fail!");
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
         * Sends only the last four digits behind "XXXX", e.g. "4111111111111111" becomes
         * "XXXX1111"; newCreditCard has already required at least 10 digits, so the substring has
         * enough characters.
         */
        private void upLoadBilling(String billingId, final ProfilesVO profiles) {
            showProgress("Loading");
            String cc = profiles.getCardNumber().substring(profiles.getCardNumber().length() - 4, profiles.getCardNumber().length());
            cc = "XXXX" + cc;
            addOperation(mScheduleService.addTrustCard(billingId, cc, profiles.getName(), profiles.getAddress(), profiles.getCity(), profiles.getState(), profiles.getZip(),profiles.getPhoneNumber(),new AsyncCallback() {
                
                @Override
                public void success(Object result, Object id) {
                    closeProgress();
                    Response response = Response.parse(result);
                    if (response.isSuccess()) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        toast("Add Credit Card Fail!");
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
         * Builds MMyy from "M/yyyy": "3/2027" gives month "03" and year "27", so "0327". The year
         * must have at least four characters or substring(2, 4) throws.
         */
        private String getExp(ProfilesVO profiles) {
        
            String date = profiles.getExpirationDate();
            String month = date.split("/")[0];//month
            String year = date.split("/")[1].substring(2, 4);
              if (Integer.parseInt(month) < 10) {
                  month = "0" + month;
              }
           return month+year;
        
        }
        
    }

	/**
	 * Common entry point for the three payment back ends; newCreditCard calls it through
	 * submitAddCard with the filled profile.
	 */
	private interface INewCreditCardListener{
        void addCard(Context context,ProfilesVO profiles);
    }
	/**
	 * Stays null when PAY_TYPE is not "1", "2" or "3", in which case submitting the form does
	 * nothing.
	 */
	private INewCreditCardListener listener=null;
	/**
	 * Profile passed in by createIntent; newCreditCard writes the form values into this same
	 * object before it is submitted.
	 */
	private ProfilesVO profileVo =null;
	/**
	 * Created lazily by loadState on first use.
	 */
	private DatabaseHelper dbHelper;
	/**
	 * Two alternative name layouts: a single name field and a first/last name pair; initView shows
	 * exactly one of them.
	 */
	private View lyName;
	private View lyFlName;
    /**
     * The listener must be chosen before initView and before any submit, because the form's layout
     * and validation depend on the same PAY_TYPE value.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmpayment_new_card);
        if("1".equals(ServerConfig.getBrandsParamValue(this,"PAY_TYPE"))){
            listener=new DefaultNewCreditCardListener();
        }else if("2".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))){
            listener=new TrustNewCreditCardListener();
        } else if ("3".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))) {
            listener = new ProPayNewCreditCardListener();
        }
        // The extra key matches the one used by createIntent.
        profileVo = (ProfilesVO) getIntent().getSerializableExtra("profileVo");
        initView();
        initActionBar();
        
    }

    /**
     * Finds the form views, shows or hides fields by PAY_TYPE, and attaches the formatting
     * watchers to the phone and card number fields.
     */
    private void initView(){
    	
	    lyName = findViewById(R.id.lyName);
	    lyFlName = findViewById(R.id.lyflName);
	    // PAY_TYPE "2" uses the single name field; all other values use first and last name,
	    // matching the branches in newCreditCard.
	    if(!"2".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))){
		    lyFlName.setVisibility(View.VISIBLE);
		    lyName.setVisibility(View.GONE);
		    
	    }else{
		    lyFlName.setVisibility(View.GONE);
		    lyName.setVisibility(View.VISIBLE);
	    }
		
        tvState = (TextView) findViewById(R.id.tvState);
        tvState.setOnClickListener(this);
        etCardNumber = (EditText) findViewById(R.id.etCardNumber);
        etPayExpiration = (TextView) findViewById(R.id.etPayExpiration);
        etPayCVV = (EditText) findViewById(R.id.etPayCVV);
	    // PAY_TYPE "3" hides the CVV field, and newCreditCard checks the CVV only while it is
	    // visible.
	    if("3".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))){
		    etPayCVV.setVisibility(View.GONE);
	    }else{
		    etPayCVV.setVisibility(View.VISIBLE);
	    }
        etName = (EditText) findViewById(R.id.etName);
        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etLastName = (EditText) findViewById(R.id.etLastName);
        etPhone = (EditText) findViewById(R.id.etPhone);
        etAddress = (EditText) findViewById(R.id.etAddress);
        etCity = (EditText) findViewById(R.id.etCity);
        etZipcode = (EditText) findViewById(R.id.etZipcode);
        etPayExpiration.setOnClickListener(this);
  
        // Reformats the phone number as 3-3-rest while typing: "5551234567" is stripped of dashes
        // and shown as "555-123-4567", and "5551" as "555-1".
        etPhone.addTextChangedListener(new TextWatcher() {

		  String temp="";
		  @Override
		  public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		
		  }
		
		  @Override
		  public void beforeTextChanged(CharSequence s, int start, int count,
		                                int after) {
		  }
		
		  @Override
		  public void afterTextChanged(Editable s) {
			  String last=s.toString();
			  last=last.replaceAll("-","");
			  if(last.length()>6 ){
				  last=last.substring(0,3)+"-"+last.substring(3,6)+"-"+last.substring(6,last.length());
			  }else if(last.length()>3){
				  last=last.substring(0,3)+"-"+last.substring(3,last.length());
			  }
			  // setText re-enters this watcher. On the first pass temp differs from the typed
			  // text, so the formatted text is stored and set. On the re-entry the text equals
			  // temp, so only the cursor is moved to the end, which stops the loop.
			  if (!temp.equals(s.toString())) {
				  temp=last;
				  etPhone.setText(last);
			  } else if (s.toString().length() > 0) {
						
				  Selection.setSelection(s, s.toString().length());
			  }
		
		
		  }
	  });

	  Resources res=getResources();
		icoMaster=res.getDrawable(R.drawable.icon_master_card);
		icoAmex=res.getDrawable(R.drawable.icon_amex);
		icoVisa=res.getDrawable(R.drawable.icon_visa);
		try {
			icoMasterBack=res.getDrawable(R.drawable.icon_master_back);
			icoAmexBack=res.getDrawable(R.drawable.icon_amex_back);
		} catch (Resources.NotFoundException e) {
			logError("load img failed",e);
		}
       ( etCardNumber).addTextChangedListener(new TextWatcher() {
			
			// On insertions only (before is 0), a space is appended when the length reaches 4, 9
			// or 14, giving "1234 5678 9012 3456". The re-entry caused by setText reports before
			// greater than 0, so it adds nothing; deletions never add spaces.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int lenght =  etCardNumber.getText().length();
				if (before <= 0) {
					if (lenght==4) {
						  etCardNumber.setText(etCardNumber.getText()+" ");
						  etCardNumber.setSelection((etCardNumber.getText().length()));
					}else if(lenght==9){
						  etCardNumber.setText(etCardNumber.getText()+" ");
						  etCardNumber.setSelection((etCardNumber.getText().length()));
					}else if(lenght==14){
						  etCardNumber.setText(etCardNumber.getText()+" ");
						  etCardNumber.setSelection((etCardNumber.getText().length()));
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// Picks the brand icon from the number's prefix: 51–55 gives Mastercard, 4 gives Visa,
			// 34 or 37 gives Amex, and anything else clears the icon.
			@Override
			public void afterTextChanged(Editable s) {
				String cardNo=s.toString();
				if (cardNo.startsWith("51") || cardNo.startsWith("52")
						|| cardNo.startsWith("53") || cardNo.startsWith("54")
						|| cardNo.startsWith("55")) {
                    etCardNumber
							.setCompoundDrawablesWithIntrinsicBounds(icoMaster, null,
									null, null);
                    // The CVV back icon is set only while the CVV field is visible; in every
                    // non-Amex brand branch it is the Mastercard back image.
                    if(etPayCVV.getVisibility()==View.VISIBLE){
                        etPayCVV.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                icoMasterBack, null);
                    }
				}else if(cardNo.startsWith("4")){
                    etCardNumber
							.setCompoundDrawablesWithIntrinsicBounds(icoVisa, null,
									null, null);
                    if(etPayCVV.getVisibility()==View.VISIBLE){
                        etPayCVV.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            icoMasterBack, null);
                    }
				}else if(cardNo.startsWith("34") || cardNo.startsWith("37")){
                    etCardNumber
							.setCompoundDrawablesWithIntrinsicBounds(icoAmex, null,
									null, null);
                    if(etPayCVV.getVisibility()==View.VISIBLE){
                        etPayCVV.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            icoAmexBack, null);
                    }
				}else{
                    etCardNumber
							.setCompoundDrawablesWithIntrinsicBounds(null, null,
									null, null);
                    if(etPayCVV.getVisibility()==View.VISIBLE){
                        etPayCVV.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                null, null);
                    }
				}
			}
		});
	
	    // Single wheel picker used by showDateDialog to choose the expiration as "M/yyyy".
	    cWheelView=CWheelView.getInstent(this);

    }
/**
 * Back closes the screen; the home button is the submit action and runs the full validation in
 * newCreditCard.
 */
private void initActionBar() {
	setBarBackOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			backKeyCallBack();
		}
	});
	setBarHomeOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			newCreditCard();
		}
	});
	
}
    /**
     * Finishes without calling setResult, so the caller receives the default RESULT_CANCELED.
     */
    @Override
    protected void backKeyCallBack() {
        finish();
    }

    /**
     * Builds the intent from App's current activity; the caller is expected to start it for a
     * result, since success ends with setResult(RESULT_OK).
     */
    public static Intent createIntent(ProfilesVO profileVo) {
        Intent intent = new Intent(App.getCurrentActivity(), NewCreditCardActivity.class);
        intent.putExtra("profileVo", profileVo);
        return intent;
    }



	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.tvState){
			getLocalState();

		}else if (v.getId() == R.id.etPayExpiration) {
			showDateDialog();
			
		}
		
	}
	/**
	 * Three cases: nothing cached yet, so the DB is read and then copied into items; the shared
	 * map already filled (for example by an earlier instance), so it is only copied; or items
	 * already filled, so the dialog is simply shown. Each case goes through a background task and
	 * opens the dialog from success.
	 */
	private void getLocalState() {
		if(items.isEmpty()){
			// Constants.stateMap is static and shared, so it is read from the database at most
			// until it holds entries; after that other instances reuse it.
			if(Constants.stateMap.isEmpty()){
				showProgress("Loading state");
				addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {
					@Override
					public void act(Object... _args) throws Exception {
						loadState();
						int index = 0;
						// Copies the map's entries into items so the adapter can address them by
						// row position.
						for (Map.Entry<String, String> state : Constants.stateMap.entrySet()) {
							items.add(state);
							index++;
						}
					}

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						showStateDialog();
					}

					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						// A load failure is only logged, so no dialog opens and the state stays
						// unset.
						logError("Load state failed.", ex);
					}
				}));
			}else{
				showProgress("Loading");
				addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {
					
					@Override
					public void act(Object... _args) throws Exception {
						
						int index = 0;
						for (Map.Entry<String, String> state : Constants.stateMap.entrySet()) {
							items.add(state);
							index++;
						}
					}
					
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						showStateDialog();
					}
					
					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
					}
				}));
				
			}
			
		}else {
			showProgress("Loading");
			// With items already filled, the task only serves to reach showStateDialog through its
			// success callback.
			addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {

				@Override
				public void act(Object... _args) throws Exception {
					int index = 0;
					for (Map.Entry<String, String> state : items) {

						index++;
					}
				}

				@Override
				public void success(Object result, Object id) {
					closeProgress();
					showStateDialog();
				}

				@Override
				public void error(Exception ex, Object id) {
					closeProgress();
				}
			}));

		}
	}

	/**
	 * Reads every row of t_state into Constants.stateMap as name to abbreviation; the query sorts
	 * by name, but the order of items follows the map's own iteration order.
	 */
	private void loadState() {
	if (dbHelper == null) {
		dbHelper = new DatabaseHelper(this);
	}
	SQLiteDatabase db = dbHelper.getReadableDatabase();
	Cursor cursor = db.query("t_state", new String[] { "name", "abbr" }, null, null, null, null, "name");
	while (cursor.moveToNext()) {
		Constants.stateMap.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("abbr")));
	}
	
	cursor.close();
	db.close();
	}
	/**
	 * 选择日期	
	 */

	private void showDateDialog() {
	cWheelView.showDialog();
	// A date before the current month and year is refused with a toast and leaves the field
	// unchanged; a valid one replaces the field text.
	cWheelView.setOnSetTimeListener(new CWheelView.onSetTimeListener() {
		@Override
		public void set(String time) {
			if(Integer.parseInt(time.split("/")[1])<cal.get(Calendar.YEAR)){
				toast("The expiration date is invalid.Please try again");
			}else if(Integer.parseInt(time.split("/")[1])==cal.get(Calendar.YEAR)){
				// Calendar.MONTH is zero-based: with cal in March (2) and year 2025, "2/2025" is
				// refused and "3/2025" is accepted.
				if(Integer.parseInt(time.split("/")[0])<=cal.get(Calendar.MONTH)){
					toast("The expiration date is invalid.Please try again");
				}else {
					etPayExpiration.setText(time);
				}
			}else {
				etPayExpiration.setText(time);
			}

		}
		
		@Override
		public void cancelSet() {
			
		}
	});
}

	/**
	*展示州选择的弹出框
	*/
	private void showStateDialog() {
		// Each row shows the entry's key, the full state name, in a single-choice row layout;
		// convertView is reused when given.
		final SimpleListAdapter<Map.Entry<String, String>> adapter = new SimpleListAdapter<Map.Entry<String, String>>(items, new ListViewCreator<Map.Entry<String, String>>() {
			
			@Override
			public View createView(Map.Entry<String, String> state, View convertView, int position) {
				if (convertView==null) {
					convertView=	App.getLayoutInflater().inflate(android.R.layout.select_dialog_singlechoice, null);
				}
				((CheckedTextView) convertView).setText(state.getKey());
				return convertView;
			}
		});
		// stateIndex pre-checks the last choice, so reopening the dialog shows it selected.
		new AlertDialog.Builder(this).setTitle("Select State").setSingleChoiceItems(adapter, stateIndex, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				stateIndex=which;
				final Map.Entry<String, String> state = (Map.Entry<String, String>) adapter.getItem(which);
				selectedState= state;
			
				// The field shows the abbreviation, and newCreditCard submits this text as the
				// state.
				tvState.setText(state.getValue());
			}
		}).show();
	}

	/**
	 * Checks fields in a fixed order and stops at the first failure with a toast: card number,
	 * name(s), CVV, phone, address, state, ZIP, city, expiration. Only when all pass are the
	 * values copied into profileVo and submitted.
	 */
	private void newCreditCard() {

		//卡号
		String cardNumber = this.etCardNumber.getText().toString();
		if (StringTools.isEmpty(cardNumber)) {
			toast(getString(R.string.alertEmpty, "CardNumber"));
			return;
		}
		// Removes the spaces added by the card watcher, so "1234 5678 9012 3456" becomes 16
		// digits; fewer than 10 digits is refused.
		cardNumber=cardNumber.replaceAll(" ","");//去除卡号中的空格
		if(cardNumber.length()<10){
			toast(getString(R.string.alertcardNumber));
			return;
		}

        // Same PAY_TYPE split as initView: "2" checks the single name field, others check first
        // and last names, each against namePattern.
        if (!"2".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))) {

            String firstName = this.etFirstName.getText().toString();
            if (StringTools.isEmpty(firstName)) {
                toast(getString(R.string.alertEmpty, "First Name"));
                return;
            } else {
                if (!namePattern.matcher(firstName).matches()) {
                    toast(getString(R.string.alertInvalidName));
                    etFirstName.requestFocus();
                    return;
                }
            }
            String lastName = this.etLastName.getText().toString();
            if (StringTools.isEmpty(lastName)) {
                toast(getString(R.string.alertEmpty, "Last Name"));
                return;
            } else {
                if (!namePattern.matcher(lastName).matches()) {
                    toast(getString(R.string.alertInvalidName));
                    etLastName.requestFocus();
                    return;
                }
            }
        } else {
            String name = this.etName.getText().toString();
            if (StringTools.isEmpty(name)) {
                toast(getString(R.string.alertEmpty, "Name"));
                return;
            } else {
                if (!namePattern.matcher(name).matches()) {
                    toast(getString(R.string.alertInvalidName2));
                    etName.requestFocus();
                    return;
                }
            }
        }
       
			String cvv = this.etPayCVV.getText().toString();
			// The CVV is checked only while visible, and must have at least three characters; for
			// PAY_TYPE "3" it is skipped and the empty text is still stored.
			if (etPayCVV.getVisibility()==View.VISIBLE){
					if (StringTools.isEmpty(cvv)) {
						toast(getString(R.string.credit_card_cvv_null));
						etPayCVV.requestFocus();
						return;
					}
			   if(cvv.length()<=2){
					toast(getString(R.string.credit_card_cvv_invalid));
				   etPayCVV.requestFocus();
					return;
				}
		}

			String phone=etPhone.getText().toString();
			if(StringTools.isEmpty(phone)){
				toast(getString(R.string.alertEmpty, "phone"));
				return;
			}else{
				// Validity is judged by StringUtil.isValidPhone on the dashed text; dashes are
				// removed only after it passes, so "555-123-4567" is stored as "5551234567".
				if (!StringUtil.isValidPhone(phone)) {
					toast(getString(R.string.alertPhoneNumber));
					return;
				}else{
					phone=phone.replaceAll("-","");
				}
			}

			String address = this.etAddress.getText().toString();
			if (StringTools.isEmpty(address)) {
				toast(getString(R.string.alertEmpty, "Billing Address"));
				etAddress.requestFocus();
				return;
			}
			String vstate = tvState.getText().toString();
			if (StringTools.isEmpty(vstate)) {
				toast(getString(R.string.alertEmpty, "State"));
				return;
			}

		String zipcode = etZipcode.getText().toString();

		if (StringTools.isEmpty(zipcode)) {
			toast(getString(R.string.alertEmpty, "5-digit ZIP code"));
			etZipcode.requestFocus();
		return;
		}
		// An entered but invalid ZIP gets the same message as an empty one.
		if (!StringUtil.isZipcode(zipcode)) {
			toast(getString(R.string.alertEmpty, "5-digit ZIP code"));
			etZipcode.requestFocus();
		return;
		}
  

		String city = etCity.getText().toString();
		if (StringTools.isEmpty(city)) {
			toast(getString(R.string.alertEmpty, "City"));
			etCity.requestFocus();
			return;
		}
  

		String date = etPayExpiration.getText().toString();
		if (StringTools.isEmpty(date)) {
			toast(getString(R.string.alertEmpty, "Expiration"));
			return;
		}

	    // From "3/2027": month "03", year "27", postDate "2027-03"; year and postDate need the
	    // year part after the slash.
	    String month = date.split("/")[0];
        if (Integer.parseInt(month) <= 9) {
            month = "0" + month;
        }
	    String year = date.split("/")[1].substring(2);
	    String postDate = date.split("/")[1] + "-" + month;

		if (StringTools.isEmpty(postDate)) {
			toast(getString(R.string.alertEmpty, "Expiration Date"));
			etPayExpiration.requestFocus();
	
		}

			profileVo.setAddress(address);
			profileVo.setCardNumber(cardNumber);
			profileVo.setCity(city);
			profileVo.setCvv(cvv);
			profileVo.setEmail("");
            // PAY_TYPE "3" stores MMyy ("0327"); the other back ends get the raw "M/yyyy" text and
            // convert it themselves.
            if("3".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))){
	            profileVo.setExpirationDate(month+year);
                
            }else {
                profileVo.setExpirationDate(date);
            }
			// First and last name are stored from their fields in every mode, including PAY_TYPE
			// "2" where those fields are hidden.
			profileVo.setFirstName(etFirstName.getText().toString());
			profileVo.setLastName(etLastName.getText().toString());
             // The combined name is "First Last" except for PAY_TYPE "2", which uses the single
             // name field.
             if (!"2".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))) {
                 profileVo.setName(etFirstName.getText().toString() + " " + etLastName.getText().toString());
             } else {
                 profileVo.setName(etName.getText().toString());
             }
			profileVo.setPhoneNumber(phone);
			profileVo.setState(vstate);
			profileVo.setZip(zipcode);
			submitAddCard(profileVo);


	}

    /**
     * Does nothing when no listener was chosen in onCreate.
     */
    private void submitAddCard(ProfilesVO profilesVo) {
    	if (this.listener!= null) {
	        this.listener.addCard(this,profilesVo);
        }
    }
    /**
     * Depth-first search of the view tree that returns the first DatePicker found, checking each
     * child before descending into nested groups; null when none exists or group is null.
     */
    private  DatePicker findDatePicker(ViewGroup group) {
        if (group != null) {
            for (int i = 0, j = group.getChildCount(); i < j; i++) {
                View child = group.getChildAt(i);
                if (child instanceof DatePicker) {
                    return  (DatePicker) child;
                } else if (child instanceof ViewGroup) {
                    DatePicker result = findDatePicker((ViewGroup) child);
                    if (result != null)
                        return result;
                }
            }
        }
        return null;
    }
    /**
     * Strategy for PAY_TYPE "3": creates a payment method through ProPayService using the
     * profile's authorization and payer account id, and the session email in the request body.
     */
    private final class ProPayNewCreditCardListener implements INewCreditCardListener {
        @Override
        public void addCard(Context context, final ProfilesVO profiles) {
            showWaitingProgress();
            // Keeps the first two characters and the text from index 5 onward; any failure of this
            // trimming is swallowed, leaving the expiration date as it was.
            String mExDate = profiles.getExpirationDate();
            try {
                String s1 = mExDate.substring(0, 2);
                String s2 = mExDate.substring(5);
                mExDate = s1 + s2;
	            profiles.setExpirationDate(mExDate);
            } catch (Exception e) {
            }
            String email = SessionManager.getInstance(NewCreditCardActivity.this).getEmail();
            addOperation(proPayService.createrPaymentMethod(profiles.getAuthorization(), profiles.getPayerAccountId(), profiles.getProPayCreateBody(email), new AsyncCallback() {
                @Override
                public void success(Object result, Object id) {
                    closeProgress();
                    // Success finishes with RESULT_OK; otherwise the server's own result message
                    // is shown and the form stays open.
                    ProPayBaseResponse response = ProPayBaseResponse.parse(result);
                    if (response.isSuccess()) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        toastShort(response.getResultMessage());
                    }
                }

                @Override
                public void error(Exception ex, Object id) {
                    closeProgress();
                    App.toastNetworkError();
                }
            }));
        }
    }
	/**
	 * Initialized with the other field initializers when the activity is built, before onCreate,
	 * so it exists before any ProPay call.
	 */
	private ProPayService proPayService = RESTfulClient.getInstance().getClientProxy(ProPayService.class);
}
