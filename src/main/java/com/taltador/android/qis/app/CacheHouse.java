package com.taltador.android.qis.app;

/**
 * Where files kept for later are stored.
 */
public class CacheHouse {

	/**
	 * Folder of the loyalty card pictures, set by ServerConfig.init; the user's id is the file name.
	 */
	public static String HOLE_IMAGE_PATH;
}
