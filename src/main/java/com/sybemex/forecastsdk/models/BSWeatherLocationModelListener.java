/*
 * Base class of empty hooks that BSWeatherLocationModel calls around each product fetch; a
 * subclass overrides only the ones it needs. The hooks are protected, so the model can call them
 * from the same package.
 */
package com.sybemex.forecastsdk.models;

/**
 * Hears a location's weather refreshes; override only what is needed. Calls may come from any
 * thread.
 */
public class BSWeatherLocationModelListener {
    /**
     * Called before the request; the matching didUpdate follows only after an answer has been
     * stored.
     */
    protected void willUpdateCurrentConditions() {
    }

    protected void didUpdateCurrentConditions() {
    }

    protected void willUpdateHourlyForecast() {
    }

    protected void didUpdateHourlyForecast() {
    }

    protected void willUpdateDailyForecast() {
    }

    protected void didUpdateDailyForecast() {
    }

    protected void willUpdateAlerts() {
    }

    protected void didUpdateAlerts() {
    }

    /**
     * Fired right after willUpdateDailyForecast, since today's forecast is the first entry of that
     * list.
     */
    protected void willUpdateTodayForecast() {
    }

    protected void didUpdateTodayForecast() {
    }

    protected void willUpdateSunEvents() {
    }

    protected void didUpdateSunEvents() {
    }

    protected void willUpdateMoonPhases() {
    }

    protected void didUpdateMoonPhases() {
    }
}
