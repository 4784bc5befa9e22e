package com.taltador.android.image;

import android.graphics.Bitmap;

/**
 * One picture asked of ImageClient, as its callback is told of it.
 */
public class ImageRequest {

	/**
	 * Told, on the thread of the request's handler (the main thread by default), how a request
	 * ended.
	 */
	public interface ImageRequestCallback {
		void onImageRequestEnded(ImageRequest request, Bitmap image);

		void onImageRequestFailed(ImageRequest request, Throwable throwable);
	}

	ImageRequest() {
	}
}
