package com.taltador.android.db;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;

/**
 * Runs content-provider queries and changes off the main thread (subclass or override the
 * on...Complete methods to read the outcome). The application hands these out and takes them
 * back (TaltadorUtils.getAsyncQueryHandler / freeAsyncQueryHandler) so that one is reused rather
 * than made for every query.
 */
public class DBAsyncQueryHandler extends AsyncQueryHandler {

	public DBAsyncQueryHandler(ContentResolver resolver) {
		super(resolver);
	}
}
