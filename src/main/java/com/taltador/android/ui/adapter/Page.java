package com.taltador.android.ui.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Paging state of a list screen: the page number (from 1), the page size and the entries shown.
 * getEntries always returns the same list, so an adapter can be bound to it once; setEntries and
 * addAllEntries change that list in place.
 */
public class Page<T> {

	public static final int DEFAULT_PAGE_SIZE = 15;

	private final List<T> entries = new ArrayList<T>();
	private int pageNo = 1;
	private int pageSize = DEFAULT_PAGE_SIZE;

	public List<T> getEntries() {
		return entries;
	}

	/** Replaces the entries with list (null empties them). */
	public void setEntries(List<? extends T> list) {
		entries.clear();
		if (list != null)
			entries.addAll(list);
	}

	public void addAllEntries(List<? extends T> list) {
		if (list != null)
			entries.addAll(list);
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void firstPage() {
		pageNo = 1;
	}

	public void nextPage() {
		pageNo++;
	}

	/** Goes back one page, never below the first. */
	public void prevPage() {
		if (pageNo > 1)
			pageNo--;
	}
}
