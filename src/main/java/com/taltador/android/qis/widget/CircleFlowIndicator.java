/*
 * Draws one dot per page of a ViewFlow and moves the filled dot with the flow's horizontal scroll.
 * setViewFlow links the flow and reads its scroll, onScrolled and onSwitched keep scrollX current,
 * and getCurrentPosition turns scrollX into a fractional page index for onDraw. Until a flow is
 * set, the dot count is 0 and nothing is drawn.
 */
package com.taltador.android.qis.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.taltador.android.qis.R;
import com.taltador.android.qis.viewflow.FlowIndicator;
import com.taltador.android.qis.viewflow.ViewFlow;

/**
 * A row of dots under a ViewFlow, one per page; the dot of the page in view is filled with the
 * active colour and follows the scroll position.
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

	private ViewFlow viewFlow;
	/**
	 * Last known horizontal scroll offset of the flow, in pixels.
	 */
	private int scrollX;
	private float radius;
	private float spacing;
	private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
		int activeColor = a.getColor(R.styleable.CircleFlowIndicator_activeColor, 0xFFFFFFFF);
		int inactiveColor = a.getColor(R.styleable.CircleFlowIndicator_inactiveColor, 0x66FFFFFF);
		radius = a.getDimension(R.styleable.CircleFlowIndicator_radius, 4 * density);
		// The gap equals one dot's width, so a 4dp radius gives a 8dp gap.
		spacing = 2 * radius;
		a.recycle();
		activePaint.setStyle(Paint.Style.FILL);
		activePaint.setColor(activeColor);
		inactivePaint.setStyle(Paint.Style.FILL);
		inactivePaint.setColor(inactiveColor);
	}

	private int count() {
		return viewFlow == null ? 0 : viewFlow.getViewsCount();
	}

	/**
	 * Position of the page in view, as a fraction while a drag is under way.
	 */
	public float getCurrentPosition() {
		// Before layout the child width can be 0, so the selected item stands in and no division
		// by zero occurs.
		if (viewFlow == null || viewFlow.getChildWidth() == 0) {
			return viewFlow == null ? 0 : viewFlow.getSelectedItemPosition();
		}
		// For example, scrollX 540 with a child width of 360 gives 1.5, which puts the filled dot
		// halfway between the second and third dots.
		return (float) scrollX / viewFlow.getChildWidth();
	}

	@Override
	public void setViewFlow(ViewFlow view) {
		viewFlow = view;
		// Reads the current scroll so the dot is right before any scroll callback arrives;
		// requestLayout follows because the dot count sets the width.
		scrollX = view == null ? 0 : view.getScrollX();
		requestLayout();
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		scrollX = h;
		invalidate();
	}

	@Override
	public void onSwitched(View view, int position) {
		if (viewFlow != null) {
			// Snaps scrollX to the exact offset of the page switched to.
			scrollX = position * viewFlow.getChildWidth();
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int n = count();
		// For example, 3 dots of radius 4 need 3 × 8 + 2 × 8 = 40 pixels plus padding; the +1
		// makes up for the cast dropping the fraction.
		int wanted = (int) (getPaddingLeft() + getPaddingRight() + n * 2 * radius + Math.max(0, n - 1) * spacing + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
		setMeasuredDimension(resolveSize(wanted, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int n = count();
		if (n == 0) {
			return;
		}
		float step = 2 * radius + spacing;
		float rowWidth = n * 2 * radius + (n - 1) * spacing;
		// The row is centred in the view's actual width; left and right padding count only when
		// measuring.
		float left = (getWidth() - rowWidth) / 2f;
		float cy = getPaddingTop() + radius;
		for (int i = 0; i < n; i++) {
			// Every dot is first drawn inactive, so the filled one drawn after it lies on top.
			canvas.drawCircle(left + radius + i * step, cy, radius, inactivePaint);
		}
		// The clamp keeps an overscroll from drawing the filled dot outside the row.
		float position = Math.max(0, Math.min(getCurrentPosition(), n - 1));
		canvas.drawCircle(left + radius + position * step, cy, radius, activePaint);
	}
}
