/*
 * Wraps the platform LocationManager as a singleton. init gets the service;
 * startRequestedLocationUpdates subscribes one shared LocationListener to the enabled GPS and
 * network providers, and stopLocationUpdates unsubscribes it. Every fix, permission answer, start
 * and stop is passed on to the GPSManagerListener list. The updating flag keeps a repeated start
 * from registering the providers twice and makes a stop do nothing when no updates are running.
 */
package com.sybemex.forecastsdk.controllers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Location permission and fixes through the platform LocationManager; tells its listeners.
 */
public class GPSManager {

    public enum UpdatePrecision {
        NONE
    }

    /** The request code StartupManager asks the location permission with. */
    static final int PERMISSION_REQUEST = 12;
    /**
     * Spacing passed to requestLocationUpdates: one minute, given in milliseconds, and 100 metres.
     */
    private static final long MIN_TIME = 60 * 1000;
    private static final float MIN_DISTANCE = 100;

    private static GPSManager instance;

    private Context context;
    private LocationManager locationManager;
    /**
     * True from a start that registered the providers until the next stop.
     */
    private boolean updating = false;
    private final CopyOnWriteArrayList<GPSManagerListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * A single listener instance, so that removeUpdates in stopLocationUpdates removes exactly
     * what was registered; it is also called directly to deliver the cached fix at startup.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            for (GPSManagerListener listener : listeners) {
                listener.locationUpdatedWith(location);
            }
        }
    };

    public static synchronized GPSManager getInstance() {
        if (instance == null) {
            instance = new GPSManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void addGPSListener(GPSManagerListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeGPSListener(GPSManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns false before init, as well as when fine location has not been granted.
     */
    public boolean checkLocationPermission() {
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasGPS() {
        return locationManager != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * Starts updates from the enabled GPS and network providers. At startup the last known fix is
     * delivered next on the main thread, so a start does not wait for the first new fix.
     */
    @SuppressWarnings("MissingPermission")
    public void startRequestedLocationUpdates(boolean startup) {
        // Without init or permission the call does nothing, and listeners hear nothing.
        if (locationManager == null || !checkLocationPermission()) {
            return;
        }

        Location last = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Providers that are absent or turned off are skipped; if both are off, updating still
            // becomes true and servicesStarted still fires.
            if (!locationManager.getAllProviders().contains(provider) || !locationManager.isProviderEnabled(provider)) {
                continue;
            }
            // A repeated call while updates are running registers nothing new but still looks up
            // the last known fixes.
            if (!updating) {
                locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, locationListener, Looper.getMainLooper());
            }
            Location known = locationManager.getLastKnownLocation(provider);
            // Keeps the newer of the providers' cached fixes, judged by timestamp.
            if (known != null && (last == null || known.getTime() > last.getTime())) {
                last = known;
            }
        }
        if (!updating) {
            updating = true;
            for (GPSManagerListener listener : listeners) {
                listener.servicesStarted();
            }
        }

        if (startup && last != null) {
            final Location fix = last;
            // Posted rather than called directly, so the fix reaches listeners after this method
            // returns, on the main thread like live updates.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    locationListener.onLocationChanged(fix);
                }
            });
        }
    }

    public void stopLocationUpdates() {
        // Stopping when not started calls neither removeUpdates nor servicesStopped.
        if (locationManager == null || !updating) {
            return;
        }
        locationManager.removeUpdates(locationListener);
        updating = false;
        for (GPSManagerListener listener : listeners) {
            listener.servicesStopped();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results carrying other request codes belong to other permission requests and are
        // ignored.
        if (requestCode != PERMISSION_REQUEST) {
            return;
        }
        // An empty result array, which a cancelled request gives, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        for (GPSManagerListener listener : listeners) {
            if (granted) {
                listener.servicesAuthorized();
            } else {
                listener.servicesDenied();
            }
        }
    }
}
