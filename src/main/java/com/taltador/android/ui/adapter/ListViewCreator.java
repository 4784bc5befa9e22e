package com.taltador.android.ui.adapter;

import android.view.View;

/**
 * Makes (or refills a recycled) row view for one entry of a SimpleListAdapter.
 */
public interface ListViewCreator<T> {

	View createView(T entry, View convertView, int position);
}
