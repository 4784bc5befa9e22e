package com.taltador.android.qis.utils;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

import com.taltador.android.qis.R;

/**
 * Text helpers shared by the screens: empty checks, the app-name placeholder of the string
 * resources, US phone numbers and ZIP codes.
 */
public class StringUtil {

	/**
	 * The placeholder that string resources use where the brand's name goes, e.g.
	 * "Join {app_name} text alerts".
	 */
	public static final String APP_NAME_TAG = "{app_name}";

	/**
	 * True for null, "" and text made of blanks only.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * Puts the app's name (R.string.app_name) in place of every {app_name} in the text.
	 */
	public static String replaceAppName(Context context, String text) {
		return replaceAppName(text, context.getString(R.string.app_name));
	}

	public static String replaceAppName(Context context, int resId) {
		return replaceAppName(context, context.getString(resId));
	}

	/**
	 * Puts the given name in place of every {app_name} in the string resource resId; an empty
	 * name falls back to the app's name.
	 */
	public static String replaceAppName(Context context, int resId, String name) {
		if (isEmpty(name)) {
			return replaceAppName(context, resId);
		}
		return replaceAppName(context.getString(resId), name);
	}

	private static String replaceAppName(String text, String name) {
		if (text == null) {
			return "";
		}
		return text.replace(APP_NAME_TAG, name == null ? "" : name);
	}

	/**
	 * A US phone number: ten digits, dashes, blanks, dots and brackets allowed between them
	 * ("555-123-4567", "(555) 123 4567").
	 */
	public static boolean isValidPhone(String phone) {
		if (isEmpty(phone)) {
			return false;
		}
		return phone.replaceAll("[-\\s().]", "").matches("\\d{10}");
	}

	/**
	 * A 5-digit ZIP code.
	 */
	public static boolean isZipcode(String zipcode) {
		return zipcode != null && zipcode.trim().matches("\\d{5}");
	}

	/**
	 * Shows ten digits as XXX-XXX-XXXX ("5551234567" gives "555-123-4567"). Other text is returned
	 * with its dashes as they are; null gives "".
	 */
	public static String foramtTelephone(String phone) {
		if (isEmpty(phone)) {
			return "";
		}
		String digits = phone.replaceAll("[-\\s().]", "");
		if (digits.matches("\\d{10}")) {
			return digits.substring(0, 3) + "-" + digits.substring(3, 6) + "-" + digits.substring(6);
		}
		return phone;
	}

	/**
	 * Formats a phone field as XXX-XXX-XXXX while it is typed: "5551234567" shows as
	 * "555-123-4567"; digits past ten stay in the last group.
	 */
	public static TextWatcher getFormatTelePhoneWatcher(final EditText editText) {
		return new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				String digits = s.toString().replaceAll("-", "");
				String formatted = digits;
				if (digits.length() > 6) {
					formatted = digits.substring(0, 3) + "-" + digits.substring(3, 6) + "-" + digits.substring(6);
				} else if (digits.length() > 3) {
					formatted = digits.substring(0, 3) + "-" + digits.substring(3);
				}
				// Setting the text runs this watcher again; the second run only moves the cursor.
				if (!formatted.equals(s.toString())) {
					editText.setText(formatted);
				} else if (s.length() > 0) {
					Selection.setSelection(s, s.length());
				}
			}
		};
	}
}
