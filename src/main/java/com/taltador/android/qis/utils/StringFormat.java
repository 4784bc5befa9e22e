package com.taltador.android.qis.utils;

/**
 * Checks for the names and ZIP codes typed into the birthday club form.
 */
public class StringFormat {

	/**
	 * A person's name: starts with a letter, then letters, blanks, dots, hyphens or apostrophes
	 * ("Mary-Ann", "O'Brien", "St. John").
	 */
	public static boolean isValidName(String name) {
		return name != null && name.trim().matches("[a-zA-Z][a-zA-Z .'-]*");
	}

	/**
	 * A 5-digit ZIP code.
	 */
	public static boolean isZipcode(String zipcode) {
		return StringUtil.isZipcode(zipcode);
	}
}
