package com.taltador.android.qis.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.vo.CommonPageVO;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu list: one row (layout lv_commons) per CommonPageVO, showing its title; a tap on the row
 * runs the VO's click listener. Rows of the menus "coupon" and "news" also show the unread count
 * of NotifyHelper when it is above 0; notifyDataSetChanged() shows the current counts. The rows are plain children of this vertical layout, so the list
 * sits inside a ScrollView at its full height.
 */
public class CommonPageListView extends LinearLayout {

	private final List<CommonPageVO> items = new ArrayList<CommonPageVO>();

	public CommonPageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * Shows the given entries in their order, in place of any shown before.
	 */
	public void loadData(List<CommonPageVO> data) {
		items.clear();
		if (data != null) {
			items.addAll(data);
		}
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds the rows from the entries.
	 */
	public void notifyDataSetChanged() {
		removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < items.size(); i++) {
			CommonPageVO vo = items.get(i);
			View row = inflater.inflate(R.layout.lv_commons, this, false);
			TextView title = (TextView) row.findViewById(R.id.tv_common_title);
			title.setText(vo.getTitle());
			row.setOnClickListener(vo.getClick());
			TextView count = (TextView) row.findViewById(R.id.tv_common_content);
			int unread = unreadCount(vo.getMenuName());
			count.setText(String.valueOf(unread));
			count.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
			View line = row.findViewById(R.id.v_common_line);
			if (line != null) {
				line.setVisibility(i == items.size() - 1 ? View.GONE : View.VISIBLE);
			}
			addView(row);
		}
	}

	private static int unreadCount(String menuName) {
		if (NotifyHelper.TYPE_COUPON.equals(menuName)) {
			return NotifyHelper.COUPON_COUNT;
		} else if (NotifyHelper.TYPE_NEWS.equals(menuName)) {
			return NotifyHelper.BULLETION_COUNT;
		}
		return 0;
	}
}
