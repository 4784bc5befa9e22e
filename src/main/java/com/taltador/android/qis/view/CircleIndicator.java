package com.taltador.android.qis.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots for a pager: setViewPager(count) sets how many dots, onScrolled(position) marks
 * the page in view.
 */
public class CircleIndicator extends View {

	private int count;
	private int position;
	private float radius;
	private float spacing;
	private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		radius = 4 * density;
		spacing = 8 * density;
		activePaint.setColor(0xFFFFFFFF);
		inactivePaint.setColor(0x88AAAAAA);
	}

	/**
	 * Sets the number of pages and goes back to the first.
	 */
	public void setViewPager(int count) {
		this.count = Math.max(0, count);
		this.position = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * Marks the page at position as the one in view.
	 */
	public void onScrolled(int position) {
		this.position = position;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wanted = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * spacing + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
		setMeasuredDimension(resolveSize(wanted, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (count <= 1) {
			return;
		}
		float step = 2 * radius + spacing;
		float left = (getWidth() - (count * 2 * radius + (count - 1) * spacing)) / 2f;
		float cy = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + radius + i * step, cy, radius, i == position ? activePaint : inactivePaint);
		}
	}
}
