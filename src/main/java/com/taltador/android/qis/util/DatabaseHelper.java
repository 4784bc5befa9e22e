package com.taltador.android.qis.util;

import android.content.Context;

/**
 * The app's database under the name the calendar alerts use; the tables are those of
 * utils.DatabaseHelper.
 */
public class DatabaseHelper extends com.taltador.android.qis.utils.DatabaseHelper {

	public DatabaseHelper(Context context) {
		super(context);
	}
}
