package com.taltador.utils;

/**
 * Base64 of the standard alphabet, with padding and without line breaks. decode also accepts
 * text broken into lines.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * @throws IllegalArgumentException if s is not Base64
	 */
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s.trim());
	}
}
