package com.taltador.android.image;

import android.graphics.Bitmap;

/**
 * Changes a loaded picture before it is handed to the caller of ImageClient.loadImage. Runs on a
 * background thread.
 */
public interface ImageBitmapProcessor {

	/**
	 * Returns the picture to hand on: source itself or a new bitmap (source must then be left
	 * untouched, as it may be cached).
	 */
	Bitmap processBitmap(Bitmap source);
}
