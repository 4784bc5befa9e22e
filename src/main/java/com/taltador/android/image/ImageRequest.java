package com.taltador.android.image;

import android.graphics.Bitmap;

/**
 * One picture asked of ImageClient. After cancel its callback is no longer told.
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

	private final String url;
	private final int targetSize;
	private volatile boolean cancelled;

	ImageRequest(String url, int targetSize) {
		this.url = url;
		this.targetSize = targetSize;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The size, in pixels, that the longer side of the decoded picture need not exceed much; 0 or
	 * less for full size.
	 */
	public int getTargetSize() {
		return targetSize;
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
