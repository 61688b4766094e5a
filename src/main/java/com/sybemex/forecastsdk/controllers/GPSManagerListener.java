/*
 * Receives GPSManager's location fixes, its permission answers, and the start and stop of its
 * updates.
 */
package com.sybemex.forecastsdk.controllers;

import android.location.Location;

public interface GPSManagerListener {
    void locationUpdatedWith(Location location);

    void servicesAuthorized();

    void servicesDenied();

    void servicesStarted();

    void servicesStopped();
}
