package com.taltador.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.security.MessageDigest;

/**
 * The app's picture cache: decoded bitmaps in memory (bounded by bytes, least recently used go
 * first) and downloaded files on disk, in the cache folder, named by a digest of their URL.
 * flush empties the memory part; the files stay.
 */
public class ImageCache {

	private static final String DIR_NAME = "images";

	private static ImageCache instance;

	private final LruCache<String, Bitmap> memory;
	private final File dir;

	private ImageCache(Context context) {
		int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		memory = new LruCache<String, Bitmap>(Math.max(maxBytes, 1024 * 1024)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return Math.max(1, value.getRowBytes() * value.getHeight());
			}
		};
		dir = new File(context.getCacheDir(), DIR_NAME);
	}

	public static synchronized ImageCache from(Context context) {
		if (instance == null)
			instance = new ImageCache(context.getApplicationContext());
		return instance;
	}

	/**
	 * Drops every bitmap held in memory.
	 */
	public void flush() {
		memory.evictAll();
	}

	Bitmap getBitmap(String key) {
		Bitmap b = memory.get(key);
		if (b != null && b.isRecycled()) {
			memory.remove(key);
			return null;
		}
		return b;
	}

	void putBitmap(String key, Bitmap bitmap) {
		if (key != null && bitmap != null)
			memory.put(key, bitmap);
	}

	/**
	 * Where the file downloaded from url is kept (it may not exist yet).
	 */
	File getFile(String url) {
		if (!dir.isDirectory())
			dir.mkdirs();
		return new File(dir, digest(url));
	}

	private static String digest(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return Integer.toHexString(s.hashCode());
		}
	}
}
