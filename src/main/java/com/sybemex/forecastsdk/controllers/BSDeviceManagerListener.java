package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.models.BSDeviceLocationModel;

/**
 * Hears changes of the device location; override only what is needed.
 */
public class BSDeviceManagerListener {
    protected void currentLocationEnabled(BSDeviceLocationModel device) {
    }

    protected void currentLocationDisabled(BSDeviceLocationModel device) {
    }

    protected void currentLocationGeocoded(BSDeviceLocationModel device) {
    }
}
