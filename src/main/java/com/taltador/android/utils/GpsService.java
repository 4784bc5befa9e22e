package com.taltador.android.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.taltador.android.app.TaltadorApplication;

/**
 * Follows the device's location from the GPS and network providers while started, and tells one
 * listener of each new fix on the main thread. A listener attached while a fix is already known
 * is told that fix at once.
 */
public class GpsService implements LocationListener {

	private static final String TAG = GpsService.class.getSimpleName();
	private static final long MIN_TIME_MILLIS = 10000;
	private static final float MIN_DISTANCE_METERS = 10;

	public interface GpsListener {
		void onLocationChanged(Location location);
	}

	private static GpsService instance;

	private final Context context;
	private Location location;
	private GpsListener listener;
	private boolean started;

	private GpsService(Context context) {
		this.context = context;
	}

	public static synchronized GpsService getInstance() {
		if (instance == null)
			instance = new GpsService(TaltadorApplication.getApplicationInstance());
		return instance;
	}

	public void startGetLocation() {
		if (started || context == null)
			return;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null)
			return;
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				if (!manager.isProviderEnabled(provider))
					continue;
				Location last = manager.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime()))
					location = last;
				manager.requestLocationUpdates(provider, MIN_TIME_MILLIS, MIN_DISTANCE_METERS, this,
						Looper.getMainLooper());
				started = true;
			} catch (SecurityException e) {
				Logger.w(TAG, "No permission for the " + provider + " provider");
			} catch (IllegalArgumentException e) {
				Logger.w(TAG, "No " + provider + " provider");
			}
		}
	}

	public void stopGetLocation() {
		if (!started)
			return;
		started = false;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager != null) {
			try {
				manager.removeUpdates(this);
			} catch (SecurityException e) {
				Logger.w(TAG, "No permission to stop location updates");
			}
		}
	}

	public void setGpsListener(final GpsListener gpsListener) {
		this.listener = gpsListener;
		// A provider may have been switched on since the last start (from the settings screen).
		if (gpsListener != null && !started)
			startGetLocation();
		final Location known = location;
		if (gpsListener != null && known != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (listener == gpsListener)
						gpsListener.onLocationChanged(known);
				}
			});
		}
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		if (newLocation == null)
			return;
		location = newLocation;
		GpsListener l = listener;
		if (l != null)
			l.onLocationChanged(newLocation);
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
}
