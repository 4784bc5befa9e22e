package com.taltador.android.ui.adapter;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A list adapter over a live list: it shows whatever the list holds at the time it is asked
 * (call notifyDataSetChanged after changing it) and lets a ListViewCreator make each row.
 */
public class SimpleListAdapter<T> extends BaseAdapter {

	private final List<T> entries;
	private final ListViewCreator<T> creator;
	/** Child views already looked up, per row view. */
	private final Map<View, SparseArray<View>> holders = new WeakHashMap<View, SparseArray<View>>();

	public SimpleListAdapter(List<T> entries, ListViewCreator<T> creator) {
		this.entries = entries;
		this.creator = creator;
	}

	@Override
	public int getCount() {
		return entries == null ? 0 : entries.size();
	}

	@Override
	public T getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return creator.createView(getItem(position), convertView, position);
	}

	/**
	 * Finds the child with the given id in a row view, remembering it so a recycled row does not
	 * search again.
	 */
	@SuppressWarnings("unchecked")
	public <V extends View> V getHoldView(int id, View rowView) {
		SparseArray<View> holder = holders.get(rowView);
		if (holder == null) {
			holder = new SparseArray<View>();
			holders.put(rowView, holder);
		}
		View child = holder.get(id);
		if (child == null) {
			child = rowView.findViewById(id);
			if (child != null)
				holder.put(id, child);
		}
		return (V) child;
	}
}
