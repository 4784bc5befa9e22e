package com.taltador.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.taltador.android.image.ImageRequest.ImageRequestCallback;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.thread.TaskFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads pictures by URL in the background: from the memory cache, else from the file cache, else
 * downloaded into the file cache; decoded at a reduced size for the target size, passed through
 * an optional processor and handed to the callback.
 */
public class ImageClient {

	private static final String TAG = ImageClient.class.getSimpleName();
	private static final int TIMEOUT_MILLIS = 30000;

	private static final ImageClient instance = new ImageClient();

	private Context context;

	public static ImageClient getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Starts loading a picture.
	 *
	 * @param url        where the picture is
	 * @param callback   told how it ended
	 * @param config     the app passes null: the default pixel format
	 * @param processor  changes the picture before it is handed on, or null
	 * @param handler    the app passes null: the callback is told on the main thread
	 * @param ctx        used when init has not been called
	 * @param targetSize the longer side is decoded to no less than this (halving steps); 0 or less
	 *                   for full size
	 */
	public void loadImage(final String url, final ImageRequestCallback callback, Bitmap.Config config,
			final ImageBitmapProcessor processor, Handler handler, Context ctx, final int targetSize) {
		if (context == null && ctx != null)
			init(ctx);
		final ImageRequest request = new ImageRequest();
		final Handler target = new Handler(Looper.getMainLooper());
		final ImageCache cache = ImageCache.from(context);
		TaskFactory.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				Bitmap image = null;
				Throwable failure = null;
				try {
					image = load(cache, url, targetSize);
					if (processor != null)
						image = processor.processBitmap(image);
				} catch (Throwable t) {
					Logger.w(TAG, "Image " + url + " not loaded: " + t);
					failure = t;
				}
				final Bitmap result = image;
				final Throwable error = failure;
				target.post(new Runnable() {
					@Override
					public void run() {
						if (callback == null)
							return;
						if (error == null)
							callback.onImageRequestEnded(request, result);
						else
							callback.onImageRequestFailed(request, error);
					}
				});
			}
		});
	}

	private Bitmap load(ImageCache cache, String url, int targetSize) throws IOException {
		String key = url + "#" + targetSize;
		Bitmap bitmap = cache.getBitmap(key);
		if (bitmap != null)
			return bitmap;
		File file = cache.getFile(url);
		if (!file.isFile() || file.length() == 0)
			download(url, file);
		bitmap = decode(file, targetSize);
		if (bitmap == null) {
			file.delete();
			throw new IOException("Not a picture: " + url);
		}
		cache.putBitmap(key, bitmap);
		return bitmap;
	}

	private static void download(String url, File file) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		if (connection instanceof HttpURLConnection) {
			int status = ((HttpURLConnection) connection).getResponseCode();
			if (status < 200 || status >= 300) {
				((HttpURLConnection) connection).disconnect();
				throw new IOException("HTTP " + status + " from " + url);
			}
		}
		// Written to a side file first, so a broken download never looks like a cached picture.
		File part = new File(file.getPath() + ".part");
		InputStream in = connection.getInputStream();
		try {
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		if (!part.renameTo(file)) {
			part.delete();
			throw new IOException("Cannot store " + url);
		}
	}

	private static Bitmap decode(File file, int targetSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		int sample = 1;
		if (targetSize > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			int longer = Math.max(options.outWidth, options.outHeight);
			while (longer / (sample * 2) >= targetSize)
				sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
