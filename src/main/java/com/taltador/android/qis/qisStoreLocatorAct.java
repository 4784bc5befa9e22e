/*
 * Shows a two-tab screen: the first tab hosts the full store list and the second the nearby store
 * list, each as its own activity intent. A header button flips between the two tabs and relabels
 * itself, and the bar's back action closes the screen.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppTabActivity;

public class qisStoreLocatorAct extends AppTabActivity{

	private static final int TAB_INDEX_ALL		= 0;
	private static final int TAB_INDEX_NEARBY 	= 1;
	/**
	 * Changed only by the header button's listener; it starts at 0 because tab1 is the tab added
	 * first and shown first.
	 */
	private int tabIndex = 0;
	private TabHost tabHost;
	private Button btnHome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_store_locator);
		// The back listener goes through backKeyCallBack, so the bar's back button and the
		// overridden back behaviour both just finish this screen.
		initActionBar();
		initTab();
		initView();

	}
	private void initTab(){
		this.tabHost = getTabHost();
		if(tabHost==null){
			logError("Null tab.");
		}else{
			tabHost.addTab(tabHost.newTabSpec("tab1")
					.setIndicator(getString(R.string.menuAll))
					.setContent(qisStoreListAllAct.createIntent(this)));
			tabHost.addTab(tabHost.newTabSpec("tab2")
					.setIndicator(getString(R.string.menuNearby))
					.setContent(qisStoreListNearbyAct.createIntent(this)));
		}
	}

	private void initView(){
		btnHome = (Button)findViewById(R.id.imgRight);
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label always names the tab not on screen: from index 0 a tap shows "tab2"
				// and offers all stores, and the next tap returns to "tab1" and offers nearby.
				if(tabIndex == TAB_INDEX_ALL){
					tabIndex = TAB_INDEX_NEARBY;
					btnHome.setText(R.string.titleAllStore);
					tabHost.setCurrentTabByTag("tab2");
				}else{
					tabIndex = TAB_INDEX_ALL;
					btnHome.setText(R.string.titleNearby);
					tabHost.setCurrentTabByTag("tab1");
				}
			}
		});
	}
	private void initActionBar(){
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				backKeyCallBack();
			}
		});
	}
	@Override
	protected void backKeyCallBack() {
		finish();
	}

	public static Intent createIntent(){
		// Uses App.getCurrentActivity() as the intent's context, so the caller passes no context.
		Intent intent = new Intent(App.getCurrentActivity(), qisStoreLocatorAct.class);
		return intent;
	}
}
