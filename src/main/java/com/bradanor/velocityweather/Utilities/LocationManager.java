package com.bradanor.velocityweather.Utilities;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Reads the device's last known position from the system location service.
 */
public final class LocationManager {
	private static final LocationManager instance = new LocationManager();

	private LocationManager() {
	}

	public static LocationManager getInstance() {
		return instance;
	}

	/**
	 * The newest last known fix among the enabled providers, or null when there is none or the
	 * location permission is not granted.
	 */
	public LatLng getLastKnownLocation(Context context) {
		android.location.LocationManager manager =
				(android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			} catch (SecurityException e) {
				return null;
			}
		}
		return newest != null ? new LatLng(newest.getLatitude(), newest.getLongitude()) : null;
	}
}
