package com.taltador.android.qis.widget.pulltorefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.R;

/**
 * A vertical frame around a scrolling view (the refreshable view) that refreshes when the user
 * pulls it down at its top (from the start) or up at its bottom (from the end), as the Mode allows.
 * A finished pull shows a "Loading..." line and calls the refresh listener; the caller ends the
 * refresh with onRefreshComplete(). pullToRefresh(boolean) does what a finished pull does.
 * Child views given to this frame (in a layout, for example) go into the refreshable view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * The directions a pull may come from. The int values are those of the ptrMode attribute.
	 */
	public enum Mode {
		PULL_FROM_START(0x1), BOTH(0x3);

		private final int intValue;

		Mode(int intValue) {
			this.intValue = intValue;
		}

		static Mode mapIntToValue(int value) {
			for (Mode mode : values()) {
				if (mode.intValue == value) {
					return mode;
				}
			}
			return PULL_FROM_START;
		}

		public boolean showHeaderLoadingLayout() {
			return this == PULL_FROM_START || this == BOTH;
		}

		public boolean showFooterLoadingLayout() {
			return this == BOTH;
		}
	}

	/**
	 * Told of a pull from either direction.
	 */
	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Told of a pull down (from the start) or a pull up (from the end).
	 */
	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private T refreshableView;
	private Mode mode = Mode.PULL_FROM_START;
	private boolean refreshing;
	private TextView headerLabel;
	private TextView footerLabel;
	private OnRefreshListener<T> onRefreshListener;
	private OnRefreshListener2<T> onRefreshListener2;

	private int touchSlop;
	private int pullThreshold;
	private float initialX;
	private float initialY;
	private boolean beingDragged;
	private boolean pullFromStart;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullThreshold = (int) (56 * context.getResources().getDisplayMetrics().density);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		if (a.hasValue(R.styleable.PullToRefresh_ptrMode)) {
			mode = Mode.mapIntToValue(a.getInteger(R.styleable.PullToRefresh_ptrMode, 0x1));
		}
		a.recycle();

		headerLabel = makeLabel(context);
		footerLabel = makeLabel(context);
		refreshableView = createRefreshableView(context, attrs);
		addViewInternal(headerLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addViewInternal(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addViewInternal(footerLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private TextView makeLabel(Context context) {
		TextView label = new TextView(context);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		label.setPadding(pad, pad, pad, pad);
		label.setGravity(Gravity.CENTER);
		label.setTextColor(Color.GRAY);
		label.setVisibility(View.GONE);
		return label;
	}

	/**
	 * Makes the view that this frame wraps.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * True when the refreshable view shows its top, so a pull down may begin.
	 */
	protected abstract boolean isReadyForPullStart();

	/**
	 * True when the refreshable view shows its bottom, so a pull up may begin.
	 */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
		onRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		onRefreshListener2 = listener;
		onRefreshListener = null;
	}

	/**
	 * Does what a finished pull does: from the start (down) or from the end (up). Nothing happens
	 * while a refresh is under way or when the mode does not allow that direction.
	 *
	 * @return true if a refresh started
	 */
	public final boolean pullToRefresh(boolean fromStart) {
		if (refreshing) {
			return false;
		}
		if (fromStart ? !mode.showHeaderLoadingLayout() : !mode.showFooterLoadingLayout()) {
			return false;
		}
		refreshing = true;
		TextView label = fromStart ? headerLabel : footerLabel;
		label.setText(fromStart ? R.string.pull_to_refresh_refreshing_label
				: R.string.pull_to_refresh_from_bottom_refreshing_label);
		label.setVisibility(View.VISIBLE);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		} else if (onRefreshListener2 != null) {
			if (fromStart) {
				onRefreshListener2.onPullDownToRefresh(this);
			} else {
				onRefreshListener2.onPullUpToRefresh(this);
			}
		}
		return true;
	}

	/**
	 * Ends the refresh: the loading line goes away and the next pull is possible.
	 */
	public final void onRefreshComplete() {
		refreshing = false;
		headerLabel.setVisibility(View.GONE);
		footerLabel.setVisibility(View.GONE);
	}

	/**
	 * Views added to this frame go into the refreshable view.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (refreshableView instanceof ViewGroup) {
			((ViewGroup) refreshableView).addView(child, params);
		} else {
			throw new UnsupportedOperationException("Refreshable View is not a ViewGroup so can't addView");
		}
	}

	protected final void addViewInternal(View child, ViewGroup.LayoutParams params) {
		super.addView(child, -1, params);
	}

	private boolean canPull() {
		return !refreshing && (mode.showHeaderLoadingLayout() || mode.showFooterLoadingLayout());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canPull()) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			initialX = ev.getX();
			initialY = ev.getY();
			beingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			checkDragStart(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			beingDragged = false;
			break;
		default:
			break;
		}
		return beingDragged;
	}

	private void checkDragStart(MotionEvent ev) {
		if (beingDragged) {
			return;
		}
		float dy = ev.getY() - initialY;
		float dx = ev.getX() - initialX;
		if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
			if (dy > 0 && mode.showHeaderLoadingLayout() && isReadyForPullStart()) {
				beingDragged = true;
				pullFromStart = true;
			} else if (dy < 0 && mode.showFooterLoadingLayout() && isReadyForPullEnd()) {
				beingDragged = true;
				pullFromStart = false;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canPull()) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			initialX = ev.getX();
			initialY = ev.getY();
			beingDragged = false;
			return isReadyForPullStart() || isReadyForPullEnd();
		case MotionEvent.ACTION_MOVE:
			checkDragStart(ev);
			if (beingDragged) {
				boolean far = Math.abs(ev.getY() - initialY) > pullThreshold;
				TextView label = pullFromStart ? headerLabel : footerLabel;
				if (pullFromStart) {
					label.setText(far ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
				} else {
					label.setText(far ? R.string.pull_to_refresh_from_bottom_release_label
							: R.string.pull_to_refresh_from_bottom_pull_label);
				}
				label.setVisibility(View.VISIBLE);
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (beingDragged) {
				beingDragged = false;
				headerLabel.setVisibility(View.GONE);
				footerLabel.setVisibility(View.GONE);
				if (ev.getAction() == MotionEvent.ACTION_UP && Math.abs(ev.getY() - initialY) > pullThreshold) {
					pullToRefresh(pullFromStart);
				}
				return true;
			}
			return false;
		default:
			return false;
		}
	}
}
