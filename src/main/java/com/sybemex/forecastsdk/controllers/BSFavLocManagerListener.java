package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.models.BSLocationModel;

/**
 * Hears changes of the favorite locations and taps on a location's alerts; override only what is needed.
 */
public class BSFavLocManagerListener {
    public void alertTappedForLocation(BSLocationModel location) {
    }

    public void currentLocationAdded() {
    }

    public void locationAdded(BSLocationModel location) {
    }

    public void locationDeleted(String uuid) {
    }

    public void locationDisabled(BSLocationModel location) {
    }

    public void locationEnabled(BSLocationModel location) {
    }

    public void locationsRearranged() {
    }
}
