package com.taltador.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Bitmap shapes.
 */
public class ImageUtils {

	/**
	 * Cuts a pie sector out of a picture: the part of the picture inside the arc that starts at
	 * startAngle (degrees, 0 at three o'clock, clockwise; 270 is twelve o'clock) and spans
	 * sweepAngle, over the oval that fills the picture. The rest is transparent. A null source
	 * gives null.
	 */
	public static Bitmap toSectorBitmap(Bitmap source, float startAngle, float sweepAngle) {
		if (source == null)
			return null;
		int w = source.getWidth();
		int h = source.getHeight();
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawArc(new RectF(0, 0, w, h), startAngle, sweepAngle, true, paint);
		return out;
	}
}
