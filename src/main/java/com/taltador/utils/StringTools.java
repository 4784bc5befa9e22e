package com.taltador.utils;

import java.util.regex.Pattern;

/**
 * Small checks on text typed by the user.
 */
public class StringTools {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");
	private static final Pattern DIGITS = Pattern.compile("^[0-9]+$");

	/**
	 * True for null, "" and text of blanks only.
	 */
	public static boolean isEmpty(CharSequence s) {
		return s == null || s.toString().trim().length() == 0;
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s.trim()).matches();
	}

	/**
	 * True when s is made of digits only (no separators); callers check the length.
	 */
	public static boolean isPhoneNumber(String s) {
		return s != null && DIGITS.matcher(s).matches();
	}
}
