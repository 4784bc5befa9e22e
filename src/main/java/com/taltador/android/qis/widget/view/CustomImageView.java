/*
 * Measures itself from the bitmap size plus padding and draws the bitmap through a scaled
 * BitmapShader onto a circle, so pixels outside the circle stay untouched. onDraw skips drawing
 * when there is no usable bitmap or no room inside the padding.
 */
package com.taltador.android.qis.widget.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * A picture cut to a circle, filling the view and cropped at the centre. The picture comes from
 * setResourceBitmap.
 */
public class CustomImageView extends View {

	private Bitmap bitmap;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();
	private final RectF rect = new RectF();

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the given picture (null shows nothing).
	 */
	public void setResourceBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// The measured size follows the bitmap, so a new bitmap needs a new measure as well as a
		// redraw.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = bitmap == null ? 0 : bitmap.getWidth();
		int h = bitmap == null ? 0 : bitmap.getHeight();
		int width = resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		// An axis the parent does not fix shrinks to the smaller side: a 200x100 bitmap under
		// wrap_content on both axes measures 100x100, and with width fixed at 300 it measures
		// 300x100.
		int side = Math.min(width, height);
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			width = side;
		}
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			height = side;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			return;
		}
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (w <= 0 || h <= 0) {
			return;
		}
		// The circle uses the largest square centred in the padded area; left and top move by half
		// the leftover space.
		float side = Math.min(w, h);
		left += (w - side) / 2f;
		top += (h - side) / 2f;
		w = h = side;
		rect.set(left, top, left + w, top + h);

		// Taking the larger ratio makes the bitmap cover the square and crops the overflow: a
		// 200x100 bitmap in a 100 px square gets scale 1 and is shifted left 50 px, so its middle
		// 100x100 fills the circle.
		float scale = Math.max(w / bitmap.getWidth(), h / bitmap.getHeight());
		matrix.reset();
		matrix.setScale(scale, scale);
		matrix.postTranslate(left + (w - bitmap.getWidth() * scale) / 2f, top + (h - bitmap.getHeight() * scale) / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);

		canvas.drawCircle(rect.centerX(), rect.centerY(), w / 2f, paint);
	}
}
