/*
 * Shows a swipeable pager of images whose URLs come from the launching intent, with a caption from
 * a parallel description list and a circle indicator for the current page. createIntent packs the
 * URLs, start index and descriptions. onCreate reads them back, wires the adapter, indicator and
 * page-change listener, and then selects the start page. That start page is the saved position
 * when one exists, otherwise the intent index. onSaveInstanceState records the current page so a
 * rebuilt screen returns to it.
 */
package com.taltador.android.qis.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.fragment.ImagePagerAdapter;
import com.taltador.android.qis.view.CircleIndicator;
import com.taltador.android.qis.view.HackyViewPager;

import java.util.ArrayList;

public class ImagePagerActivity extends FragmentActivity {
	public static final String EXTRA_IMAGE_INDEX = "image_index";
	public static final String EXTRA_IMAGE_URLS = "image_urls";
	/**
	 * Descriptions are looked up by the same position as the URLs, so this list needs one entry
	 * per URL.
	 */
	public static final String EXTRA_IMAGE_DESCS = "image_descs";

	private static final String STATE_POSITION = "STATE_POSITION";
	
	private int pagerPosition;
	private HackyViewPager mPager;
	private TextView txtPicInfo;
	private CircleIndicator viewindic;
	private ArrayList<String> descs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);

		// Defaults to the first page when the launcher gives no index.
		pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		ArrayList<String> urls = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
		descs = getIntent().getStringArrayListExtra(EXTRA_IMAGE_DESCS);

		mPager = (HackyViewPager) findViewById(R.id.pager);
		ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), urls, null, null, 1);
		mPager.setAdapter(mAdapter);
		txtPicInfo = (TextView) findViewById(R.id.txtPicInfo);
		viewindic = (CircleIndicator)findViewById(R.id.viewindic);
		// The indicator gets only the page count, not the pager, so it is moved by hand in
		// onPageSelected.
		viewindic.setViewPager(urls.size());
		
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageSelected(int arg0) {
				txtPicInfo.setText(descs.get(arg0));
				viewindic.onScrolled(arg0);
			}
			
		});
		
		// A saved position overrides the intent index, so a rebuilt screen shows the page the user
		// had reached.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}
		// The caption is set directly here instead of waiting for the listener to fire.
		txtPicInfo.setText(descs.get(pagerPosition));
		mPager.setCurrentItem(pagerPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());
	}

	/**
	 * The context is whatever App reports as the current activity, so call this while an activity
	 * is showing.
	 */
	public static Intent createIntent(int index, ArrayList<String> urls, ArrayList<String> descs) {
		Intent intent = new Intent(App.getCurrentActivity(), ImagePagerActivity.class);
		intent.putExtra(EXTRA_IMAGE_URLS, urls);
		intent.putExtra(EXTRA_IMAGE_INDEX, index);
		intent.putExtra(EXTRA_IMAGE_DESCS, descs);
		return intent;
	}
}
