package com.taltador.android.qis.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.taltador.android.qis.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of the views of an adapter (radio buttons, as a rule), laid out in rows of "columns"
 * cells. It does not check or uncheck anything itself: getRadios() hands the views to the caller.
 */
public class AdapterRadioGroup extends LinearLayout {

	private ListAdapter adapter;
	private final int columns;
	private final List<View> radios = new ArrayList<View>();

	public AdapterRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdapterRadioGroup);
		columns = Math.max(1, a.getInt(R.styleable.AdapterRadioGroup_columns, 1));
		a.recycle();
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Rebuilds the grid from the adapter, reusing the views made before.
	 */
	public void notifyAdapter() {
		List<View> old = new ArrayList<View>(radios);
		radios.clear();
		for (View v : old) {
			if (v.getParent() instanceof ViewGroup) {
				((ViewGroup) v.getParent()).removeView(v);
			}
		}
		removeAllViews();
		if (adapter == null) {
			return;
		}
		LinearLayout row = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (i % columns == 0) {
				row = new LinearLayout(getContext());
				row.setOrientation(HORIZONTAL);
				addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			View convert = i < old.size() ? old.get(i) : null;
			View cell = adapter.getView(i, convert, row);
			radios.add(cell);
			row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
		// The last row keeps its cells at the width of a full row's.
		int rest = adapter.getCount() % columns;
		if (row != null && rest != 0) {
			for (int i = rest; i < columns; i++) {
				row.addView(new View(getContext()), new LayoutParams(0, 0, 1f));
			}
		}
	}

	/**
	 * The adapter's views in adapter order.
	 */
	public List<View> getRadios() {
		return radios;
	}
}
