package com.taltador.android.qis.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.taltador.android.ui.adapter.ListViewCreator;

import java.util.List;

/**
 * A list adapter over entries that belong to time groups (see GroupTime); the creator draws each
 * row, group header included. The adapter reads the list it is given, so changes to that list show
 * after notifyDataSetChanged().
 */
public class GroupListAdapter<T extends GroupListAdapter.GroupTime> extends BaseAdapter {

	/**
	 * An entry that names the time group it belongs to.
	 */
	public interface GroupTime {
		String getGroupTime();
	}

	private final List<T> entries;
	private final ListViewCreator<T> creator;

	public GroupListAdapter(List<T> entries, ListViewCreator<T> creator) {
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
}
