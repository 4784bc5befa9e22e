package com.taltador.utils;

/**
 * Base64 of the standard alphabet, with padding and without line breaks. decode also accepts
 * text broken into lines.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * @throws IllegalArgumentException if the padding of s is wrong
	 */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
