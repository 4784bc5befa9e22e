/*
 * Shows the signed-in user's HBC details and family members, loaded once from the server. onCreate
 * binds the views and then calls loadData. loadData shows a progress indicator, requests the list
 * asynchronously and closes the indicator in both callbacks. On success the parsed list goes to
 * initDataView. Entries of type 1 fill the user's own fields; every other entry becomes an
 * inflated, numbered row in the family container. A failed response shows the server's
 * description, and a network error shows the app's generic toast.
 */
package com.taltador.android.qis.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.vo.HbcVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.util.List;

public class MyHBCActivity extends AbsLoginActivity {

    /**
     * Created in the constructor, so it is ready before onCreate starts the request.
     */
    private UserService userService;
    
    /**
     * Stays null until a successful response is parsed; initDataView skips filling when it is null
     * or empty.
     */
    private List<HbcVO> hbcList ;
    
    private TextView tvName;
    
    private TextView tvMobilePhone;
    
    private TextView tvZipCode;
    
    private TextView tvYourBirthDate;
    
    private TextView tvFamilyMembers;
    
    private LinearLayout linFamilyMember;
   
	public MyHBCActivity() {
		userService = RESTfulClient.getInstance().getClientProxy(
                UserService.class);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_hbc);
		initView();
		loadData();
	}

	protected void backKeyCallBack() {
		finish();
	}

    private void initView(){
    	setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backKeyCallBack();
            }
        });
        // The right bar button acts as help: it opens a web view titled "How It Works" with the
        // brand parameter text.
        setRightBarDrawable(R.drawable.navi_helper);
        setBarHomeOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	BaseNavigator.goToWebViewActivity("How It Works",ServerConfig.getBrandsParamValue(MyHBCActivity.this,"HELP_TEXT_OF_HBC"));
            }
        });
        tvName = (TextView) findViewById(R.id.tvName);
        tvMobilePhone = (TextView) findViewById(R.id.tvMobilePhone);
        tvZipCode = (TextView) findViewById(R.id.tvZipCode);
        tvYourBirthDate = (TextView) findViewById(R.id.tvYourBirthDate);
        tvFamilyMembers = (TextView) findViewById(R.id.tvFamilyMembers);
        linFamilyMember = (LinearLayout) findViewById(R.id.linFamilyMember);
    }
   

    private void loadData(){
    	showWaitingProgress();
    	addOperation(userService.getHbcList(new AsyncCallback() {
            @Override
            public void success(Object result, Object cookie) {
                closeProgress();
                // An unsuccessful response leaves the views unfilled and only shows the server's
                // message.
                Response rp = Response.parse(result);
                if (rp.isSuccess()) {
                	hbcList = HbcVO.parseList(rp.getResultBody());
                	initDataView();
                } else {
                	toast(rp.getRespDesc());
                }
            }

            @Override
            public void error(Exception e, Object cookie) {
                closeProgress();
                App.toastNetworkError();
            }
        }));
    }
    
    private void initDataView(){
    	if(hbcList != null && hbcList.size() > 0){ 
    		// Old rows are cleared first so a second fill does not duplicate family members.
    		linFamilyMember.removeAllViews();
    		int familyIndex = 0;
    		for(int i=0 ; i < hbcList.size() ; i++){
    			HbcVO vo = hbcList.get(i);
    			// Type 1 is the user's own record; if several come back, the last one's values
    			// remain on screen.
    			if(1 == vo.getType()){
    				tvMobilePhone.setText(formatePhone(vo.getPhone()));
    				tvZipCode.setText(vo.getZipCode());
    				tvName.setText(vo.getFirstName()+" "+vo.getLastName());
    				tvYourBirthDate.setText(vo.getDisplayBirthdate());
    			} else {
    				// Only family entries are counted, so titles run #1, #2 regardless of where
    				// the own record sits. For types [2,1,2] the titles are "#1" and "#2".
    				familyIndex++;
    				View familyView =App.getLayoutInflater().inflate(R.layout.adapter_my_family_hbc,null);
    				TextView tvFamilyNameTitle = (TextView) familyView.findViewById(R.id.tvFamilyNameTitle);
    				TextView tvFamilyName = (TextView) familyView.findViewById(R.id.tvFamilyName);
    				TextView tvFamilyBirthDate = (TextView) familyView.findViewById(R.id.tvFamilyBirthDate);
    				tvFamilyNameTitle.setText(getString(R.string.tvName)+" #"+familyIndex);
    				tvFamilyName.setText(vo.getFirstName()+" "+vo.getLastName());
    				tvFamilyBirthDate.setText(vo.getDisplayBirthdate());
    				linFamilyMember.addView(familyView);
    			}
    		}
    		// The family heading is hidden when no family rows were added, e.g. when the list
    		// holds only the type 1 record.
    		tvFamilyMembers.setVisibility(linFamilyMember.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    	}
    }

    public static Intent createIntent() {
		Intent intent = new Intent(App.getCurrentActivity(), MyHBCActivity.class);
		return intent;
	}
    
    /**
     * Formats a valid phone number as xxx-xxx-xxxx, otherwise returns an empty string.
     */
    private String formatePhone(String phone){
    	String s = "";
    	// For "1234567890" the parts are "123", "456" and "7890", giving "123-456-7890".
    	if(!StringTools.isEmpty(phone) && StringTools.isPhoneNumber(phone)){
    		String string1To3 = phone.substring(0,3);
    		String string4To6 = phone.substring(3,6);
    		String string7To10 = phone.substring(6);
    		s = string1To3+"-"+string4To6+"-"+string7To10;
    	}
    	return s;
    }
}
