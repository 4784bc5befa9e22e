package com.taltador.android.qis.viewflow;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A horizontal flow of pages, one adapter view per page, the page filling the flow. A horizontal
 * drag moves the pages; releasing past a quarter of the width switches to the next or previous
 * page. An attached FlowIndicator follows the scroll position and the switches.
 */
public class ViewFlow extends ViewGroup {

	/**
	 * Told each time the flow settles on a page (the attached FlowIndicator is one).
	 */
	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private Adapter adapter;
	private int current;
	private FlowIndicator indicator;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	private int touchSlop;
	private float downX;
	private float lastX;
	private boolean dragging;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Shows the adapter's views as pages and goes back to the first page.
	 */
	public void setAdapter(Adapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		current = 0;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		rebuild();
	}

	private void rebuild() {
		removeAllViews();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			View child = adapter.getView(i, null, this);
			if (child != null) {
				addView(child);
			}
		}
		if (current >= getChildCount()) {
			current = Math.max(0, getChildCount() - 1);
		}
		scrollTo(current * getWidth(), 0);
		requestLayout();
		invalidate();
		if (indicator != null) {
			indicator.setViewFlow(this);
		}
	}

	public void setFlowIndicator(FlowIndicator flowIndicator) {
		indicator = flowIndicator;
		if (indicator != null) {
			indicator.setViewFlow(this);
		}
	}

	public int getViewsCount() {
		return getChildCount();
	}

	public int getSelectedItemPosition() {
		return current;
	}

	/**
	 * Width of one page, which is the width of the flow.
	 */
	public int getChildWidth() {
		return getWidth();
	}

	/**
	 * Goes straight to the page at position (clamped to the pages there are).
	 */
	public void setSelection(int position) {
		if (getChildCount() == 0) {
			return;
		}
		current = Math.max(0, Math.min(position, getChildCount() - 1));
		scrollTo(current * getWidth(), 0);
		if (indicator != null) {
			indicator.onSwitched(getChildAt(current), current);
		}
		invalidate();
	}

	/**
	 * Called when a drag past the last page is released. Does nothing here.
	 */
	protected void onSwipePastEnd() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(i * width, 0, (i + 1) * width, height);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		scrollTo(current * w, 0);
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (indicator != null) {
			indicator.onScrolled(h, v, oldh, oldv);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
				lastX = ev.getX();
			}
			break;
		default:
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		int width = getWidth();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				int dx = (int) (lastX - ev.getX());
				// A little drag is allowed beyond either end so the swipe past the last page
				// can be seen.
				int max = (getChildCount() - 1) * width + width / 3;
				int x = Math.max(-width / 3, Math.min(getScrollX() + dx, max));
				scrollTo(x, 0);
			}
			lastX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
			float moved = ev.getX() - downX;
			dragging = false;
			if (moved < -width / 4f) {
				if (current < getChildCount() - 1) {
					setSelection(current + 1);
				} else {
					setSelection(current);
					onSwipePastEnd();
				}
			} else if (moved > width / 4f && current > 0) {
				setSelection(current - 1);
			} else {
				scrollTo(current * width, 0);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			scrollTo(current * width, 0);
			return true;
		default:
			return true;
		}
	}
}
