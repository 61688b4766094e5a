/*
 * Notified by BaronForecast each time setForecastUnits changes the units.
 */
package com.sybemex.forecastsdk.controllers;

public interface BaronForecastListener {
    void unitsUpdated();
}
