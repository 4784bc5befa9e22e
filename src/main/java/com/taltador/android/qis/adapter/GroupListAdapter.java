package com.taltador.android.qis.adapter;

import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.SimpleListAdapter;

import java.util.List;

/**
 * A list adapter over entries that belong to time groups (see GroupTime); the creator draws each
 * row, group header included. The adapter reads the list it is given, so changes to that list show
 * after notifyDataSetChanged().
 */
public class GroupListAdapter<T extends GroupListAdapter.GroupTime> extends SimpleListAdapter<T> {

	/**
	 * An entry that names the time group it belongs to.
	 */
	public interface GroupTime {
		String getGroupTime();
	}

	public GroupListAdapter(List<T> entries, ListViewCreator<T> creator) {
		super(entries, creator);
	}
}
