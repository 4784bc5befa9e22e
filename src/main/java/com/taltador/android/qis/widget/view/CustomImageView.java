package com.taltador.android.qis.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.taltador.android.qis.R;

/**
 * A picture cut to a circle (type circle, the default) or to a rounded rectangle (type round, with
 * corner radius borderRadius), filling the view and cropped at the centre. The picture comes from
 * the src attribute or from setResourceBitmap.
 */
public class CustomImageView extends View {

	public static final int TYPE_CIRCLE = 0;
	public static final int TYPE_ROUND = 1;

	private int type = TYPE_CIRCLE;
	private float borderRadius;
	private Bitmap bitmap;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();
	private final RectF rect = new RectF();

	public CustomImageView(Context context) {
		super(context);
		borderRadius = 10 * getResources().getDisplayMetrics().density;
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderRadius = 10 * getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomImageView);
		type = a.getInt(R.styleable.CustomImageView_type, TYPE_CIRCLE);
		borderRadius = a.getDimension(R.styleable.CustomImageView_borderRadius, borderRadius);
		int src = a.getResourceId(R.styleable.CustomImageView_src, 0);
		a.recycle();
		if (src != 0) {
			bitmap = BitmapFactory.decodeResource(getResources(), src);
		}
	}

	/**
	 * Shows the given picture (null shows nothing).
	 */
	public void setResourceBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		requestLayout();
		invalidate();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = bitmap == null ? 0 : bitmap.getWidth();
		int h = bitmap == null ? 0 : bitmap.getHeight();
		int width = resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		if (type == TYPE_CIRCLE) {
			int side = Math.min(width, height);
			if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
				width = side;
			}
			if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
				height = side;
			}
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
		if (type == TYPE_CIRCLE) {
			float side = Math.min(w, h);
			left += (w - side) / 2f;
			top += (h - side) / 2f;
			w = h = side;
		}
		rect.set(left, top, left + w, top + h);

		float scale = Math.max(w / bitmap.getWidth(), h / bitmap.getHeight());
		matrix.reset();
		matrix.setScale(scale, scale);
		matrix.postTranslate(left + (w - bitmap.getWidth() * scale) / 2f, top + (h - bitmap.getHeight() * scale) / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);

		if (type == TYPE_CIRCLE) {
			canvas.drawCircle(rect.centerX(), rect.centerY(), w / 2f, paint);
		} else {
			canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);
		}
	}
}
