package com.taltador.android.qis.widget.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A one-time hint laid over a screen: the screen is dimmed and a hint picture is drawn at the
 * bottom right, over the last of the n equal columns of the guided area. The owner shows and hides
 * the view and calls releasePics() once it is done with it.
 */
public class GuideView extends View {

	private int screenWidth;
	private int screenHeight;
	private int areaHeight;
	private int columns = 1;
	private Bitmap picture;
	private final Paint dimPaint = new Paint();
	private final Paint picPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF rect = new RectF();

	public GuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dimPaint.setColor(0xAA000000);
		setClickable(true);
	}

	/**
	 * The size of the screen, in pixels.
	 */
	public void initScreenWidth(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Sets the guided area (the lowest height pixels of the view), the hint picture and the number
	 * of columns n of that area; the picture goes in the last column.
	 */
	public void initParams1(int height, int drawableRes, int n) {
		areaHeight = height;
		columns = Math.max(1, n);
		releasePics();
		picture = BitmapFactory.decodeResource(getResources(), drawableRes);
		invalidate();
	}

	/**
	 * Frees the hint picture.
	 */
	public void releasePics() {
		if (picture != null && !picture.isRecycled()) {
			picture.recycle();
		}
		picture = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
		if (picture == null || picture.isRecycled() || picture.getWidth() == 0) {
			return;
		}
		int width = getWidth() > 0 ? getWidth() : screenWidth;
		int height = getHeight() > 0 ? getHeight() : screenHeight;
		int area = areaHeight > 0 ? Math.min(areaHeight, height) : height;
		float columnWidth = (float) width / columns;
		float scale = Math.min(columnWidth / picture.getWidth(), (float) area / picture.getHeight());
		float w = picture.getWidth() * scale;
		float h = picture.getHeight() * scale;
		rect.set(width - w, height - h, width, height);
		canvas.drawBitmap(picture, null, rect, picPaint);
	}
}
