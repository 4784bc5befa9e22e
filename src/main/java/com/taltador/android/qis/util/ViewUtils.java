/*
 * Fixes a ListView's height to fit its rows by measuring each row from the adapter and writing the
 * sum into its layout parameters. The five methods share this loop. They differ in the
 * null-adapter check, a per-row multiplier, how dividers are counted, and a constant added at the
 * end. A negative limt means every row; otherwise at most limt rows are measured.
 */
package com.taltador.android.qis.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ViewUtils {

	/**
	 * 设置pull listview目前显示的高度 （显示全部item）
	 * @param pull
	 * @param limt 设置最多显示几条
	 */
	public static void setPullLvHeight(ListView pull,int limt){
		int totalHeight = 0;
		ListAdapter listAdapter = pull.getAdapter();
		if (listAdapter == null) {
			return;
		}
		if(limt<0){
			limt=listAdapter.getCount();
		}
		for (int i = 0, len = (listAdapter.getCount()>limt) ? limt : listAdapter.getCount(); i < len; i++) {
			// Each row is built fresh with no recycled view. measure(0, 0) passes UNSPECIFIED
			// specs, so each row reports its natural size.
			View listItem = listAdapter.getView(i, null, pull);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = pull.getLayoutParams();
		// The divider term counts only the measured (limited) rows, and then 4 px are added.
		// For example, 3 rows of 50 px with a 1 px divider give 150 + 2 + 4 =
		// 156.
		params.height = totalHeight+ (pull.getDividerHeight() * (Math.min(limt, listAdapter.getCount()) - 1))+4;
		pull.setLayoutParams(params);
	}

	/**
	 * 设置pull listview目前显示的高度 （显示全部item）
	 * @param pull
	 * @param limt 设置最多显示几条
	 */
	public static void setPullLvHeight2(ListView pull,int limt){
		int totalHeight = 0;
		ListAdapter listAdapter = pull.getAdapter();
		if (listAdapter == null) {
			return;
		}
		if(limt<0){
			limt=listAdapter.getCount();
		}
		for (int i = 0, len = (listAdapter.getCount()>limt) ? limt : listAdapter.getCount(); i < len; i++) {
			View listItem = listAdapter.getView(i, null, pull);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = pull.getLayoutParams();
		// Dividers here are counted from pull.getCount(), which is all rows, even when limt
		// measures fewer; 10 px is then added.
		params.height = totalHeight+ (pull.getDividerHeight() * (pull.getCount() - 1))+10;
		pull.setLayoutParams(params);
	}
	/**
	 * 设置pull listview目前显示的高度 （显示全部item）
	 * @param pull
	 * @param limt 设置最多显示几条
	 */
	public static void setFactLvHeight(ListView pull,int limt){
		int totalHeight = 0;
		// Requires an adapter, since this method has no null check; no constant is added to the
		// final height.
		ListAdapter listAdapter = pull.getAdapter();
		if(limt<0){
			limt=listAdapter.getCount();
		}
		for (int i = 0, len = (listAdapter.getCount()>limt) ? limt : listAdapter.getCount(); i < len; i++) {
			View listItem = listAdapter.getView(i, null, pull);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = pull.getLayoutParams();
		params.height = totalHeight+ (pull.getDividerHeight() * (pull.getCount() - 1));
		pull.setLayoutParams(params);
	}
	
	/**
	 * 设置pull listview目前显示的高度（每条按1.5倍高度计算）
	 * @param pull
	 */
	public static void setPullHalfDoubleHeight(ListView pull,int limt){
		int totalHeight = 0;
		ListAdapter listAdapter = pull.getAdapter();
		if(limt<0){
			limt=listAdapter.getCount();
		}
		for (int i = 0, len = (listAdapter.getCount()>limt) ? limt : listAdapter.getCount(); i < len; i++) {
			View listItem = listAdapter.getView(i, null, pull);
			listItem.measure(0, 0);
			// The compound assignment truncates to int on each pass: rows of 33 px each add 49.5,
			// so the total runs 49, then 98.
			totalHeight += (listItem.getMeasuredHeight())*1.5;
		}

		ViewGroup.LayoutParams params = pull.getLayoutParams();
		params.height = totalHeight+ (pull.getDividerHeight() * (pull.getCount() - 1))+6;
		pull.setLayoutParams(params);
	}
	
	/**
	 * 设置pull listview目前显示的高度（每条按2倍高度计算）
	 * @param pull
	 */
	public static void setPullLvDoubleHeight(ListView pull,int limt){
		int totalHeight = 0;
		ListAdapter listAdapter = pull.getAdapter();
		if(limt<0){
			limt=listAdapter.getCount();
		}
		for (int i = 0, len = (listAdapter.getCount()>limt) ? limt : listAdapter.getCount(); i < len; i++) {
			View listItem = listAdapter.getView(i, null, pull);
			listItem.measure(0, 0);
			// Each row counts twice its measured height; 6 px is then added, as in the 1.5
			// variant.
			totalHeight += (listItem.getMeasuredHeight()*2);
		}

		ViewGroup.LayoutParams params = pull.getLayoutParams();
		params.height = totalHeight+ (pull.getDividerHeight() * (pull.getCount() - 1))+6;
		pull.setLayoutParams(params);
	}


}
