/*
 * Keeps one shared location source. getInstance makes the single GpsService, and startGetLocation
 * asks each enabled provider for updates. The inner listener stores each fix and forwards it to
 * the screen's GpsListener. The started flag ties start and stop together: a second start does
 * nothing, and a stop without a start only drops the listener. Fixes arrive on the main thread,
 * and the last non-null one can still be read through getLocation after stopping.
 */
package com.taltador.android.qis.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.taltador.android.utils.Logger;

/**
 * The phone's position from the platform's location providers (GPS and network, whichever is
 * on). A screen starts it, sets a listener and stops it once it has a fix; stopping also drops
 * the listener. The last fix stays available.
 */
public class GpsService {

	private static final String TAG = GpsService.class.getSimpleName();

	public interface GpsListener {
		void onLocationChanged(Location location);
	}

	private static GpsService instance;

	/**
	 * The last non-null fix. A null update leaves it as it was, but the null is still passed on to
	 * the listener.
	 */
	private Location location;
	private GpsListener gpsListener;
	private boolean started = false;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location newLocation) {
			if (newLocation != null) {
				location = newLocation;
			}
			if (gpsListener != null) {
				gpsListener.onLocationChanged(newLocation);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public static synchronized GpsService getInstance() {
		if (instance == null) {
			instance = new GpsService();
		}
		return instance;
	}

	private LocationManager locationManager() {
		Context context = App.getAppContext();
		return context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void startGetLocation() {
		LocationManager lm = locationManager();
		// If there is no context yet, or updates are already requested, there is nothing to do. If
		// no provider was on, started stays false, so a later call tries again.
		if (lm == null || started) {
			return;
		}
		try {
			String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
			for (String provider : providers) {
				if (lm.isProviderEnabled(provider)) {
					// Asks for at most one update per second from each provider, with no minimum
					// distance, so GPS and network may both feed the same listener.
					lm.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
					started = true;
				}
			}
		} catch (SecurityException e) {
			Logger.e(TAG, "No permission for location", e);
		} catch (IllegalArgumentException e) {
			Logger.e(TAG, "No location provider", e);
		}
	}

	public void stopGetLocation() {
		// The listener is dropped even when nothing was started, so a stopped screen gets no later
		// fix.
		gpsListener = null;
		if (!started) {
			return;
		}
		started = false;
		LocationManager lm = locationManager();
		if (lm != null) {
			lm.removeUpdates(locationListener);
		}
	}

	public void setGpsListener(GpsListener listener) {
		gpsListener = listener;
	}

	public boolean hasLocation() {
		return location != null;
	}

	public Location getLocation() {
		return location;
	}
}
