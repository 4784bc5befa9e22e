/*
 * Supplies a ViewPager with one ImageDetailFragment per URL in fileList, giving every page the
 * same lists and attacherIndex plus its own position. The count is zero when fileList is null.
 * Because this is a state adapter, pages that leave the screen can be destroyed and later rebuilt
 * through getItem.
 */
package com.taltador.android.qis.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {
	public int attacherIndex = 0;
	public ArrayList<String> fileList = null;
	public ArrayList<String> fullfileList = null;
	public ArrayList<String> descList = null;
	
	public ImagePagerAdapter(FragmentManager fm, ArrayList<String> fileList,
			ArrayList<String> fullfileList,
			ArrayList<String> descList,
			int attacherIndex) {
		super(fm);
		this.fileList = fileList;
		
		this.fullfileList = fullfileList;
		
		this.descList = descList;
		
		this.attacherIndex = attacherIndex;
	}

	@Override
	public int getCount() {
		return fileList == null ? 0 : fileList.size();
	}

	@Override
	public Fragment getItem(int position) {
		return ImageDetailFragment.newInstance(fileList, fullfileList, descList,position,attacherIndex);
	}

}
