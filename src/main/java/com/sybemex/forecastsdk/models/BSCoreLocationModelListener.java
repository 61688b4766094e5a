/*
 * Hears a location's moves, renames and time zone changes, all sent by BSWeatherLocationModel.
 */
package com.sybemex.forecastsdk.models;

public interface BSCoreLocationModelListener {
    void locationChanged();

    void locationNameChanged();

    void didUpdateTimezone();
}
