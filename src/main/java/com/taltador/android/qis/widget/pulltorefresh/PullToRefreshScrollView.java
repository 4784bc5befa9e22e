/*
 * Gives PullToRefreshBase a ScrollView and decides when a pull may begin from either end of its
 * content.
 */
package com.taltador.android.qis.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.taltador.android.qis.R;

/**
 * Pull-to-refresh around a ScrollView; the views put inside it in a layout go into the ScrollView.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		ScrollView scrollView = new ScrollView(context, attrs);
		scrollView.setId(R.id.scrollview);
		return scrollView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ScrollView scrollView = getRefreshableView();
		View child = scrollView.getChildAt(0);
		if (child == null) {
			return true;
		}
		// E.g. a 1200 px child in an 800 px view is ready from scrollY 400, while a child shorter
		// than the view gives a negative limit and is ready at once.
		return scrollView.getScrollY() >= child.getHeight() - scrollView.getHeight();
	}
}
