package com.sybemex.forecastsdk.interfaces;

import com.sybemex.forecastsdk.models.BSWeatherLocationModel;

/**
 * Supplies the location models a forecast page shows, in place of the shared managers.
 */
public interface BSLocationDataSource {
    BSWeatherLocationModel getDeviceLocation();

    BSWeatherLocationModel getLocationForId(String locationID);
}
