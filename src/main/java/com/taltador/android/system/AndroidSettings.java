package com.taltador.android.system;

import android.content.Intent;
import android.provider.Settings;

/**
 * Intents that open the system's settings screens.
 */
public class AndroidSettings {

	/** Opens the location source (GPS) settings. */
	public static final Intent GPS_ACTION = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
}
