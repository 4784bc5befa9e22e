package com.taltador.android.image;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Scales a picture down, keeping its proportions, so that it fits in width x height pixels. A
 * picture that already fits is handed on as it is. A width or height of 0 or less stands for the
 * screen's width or height.
 */
public class SampleImageBitmapProcessor implements ImageBitmapProcessor {

	private final int width;
	private final int height;

	public SampleImageBitmapProcessor(int width, int height, Context context) {
		this.width = width > 0 ? width : context.getResources().getDisplayMetrics().widthPixels;
		this.height = height > 0 ? height : context.getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	public Bitmap processBitmap(Bitmap source) {
		if (source == null)
			return null;
		int w = source.getWidth();
		int h = source.getHeight();
		if (w <= width && h <= height)
			return source;
		float scale = Math.min((float) width / w, (float) height / h);
		int newW = Math.max(1, Math.round(w * scale));
		int newH = Math.max(1, Math.round(h * scale));
		return Bitmap.createScaledBitmap(source, newW, newH, true);
	}
}
