package com.bradanor.mobilemet.views.weather;

import android.content.Context;
import android.location.Address;
import android.location.Location;

/**
 * Receives the address found for a location by WeatherWidgetReverseGeocoderManager (null when none
 * was found).
 */
public interface WeatherWidgetReverseGeocoderListener {
    void setReverseGeocodeAddress(Address address, Location location, Context context);
}
