/*
 * A location model that adds an on/off flag, kept in memory and read back from saved JSON, and
 * that never reports itself as a favorite.
 */
package com.sybemex.forecastsdk.models;

import android.content.Context;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

/**
 * The device's own location, moved by GPS fixes; BSDeviceManager keeps it.
 */
public class BSDeviceLocationModel extends BSLocationModel {

    /**
     * Starts as true here, and the JSON constructor also falls back to true when the saved object
     * has no "enabled" key.
     */
    private Boolean enabled = true;

    public BSDeviceLocationModel(double latitude, double longitude, Context context) {
        // Passes no title or address, so a device location starts without names.
        super(latitude, longitude, null, null, context);
    }

    public BSDeviceLocationModel(JsonObject json, JsonDeserializationContext context) {
        super(json, context);
        enabled = json.has("enabled") ? json.get("enabled").getAsBoolean() : true;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Always false, whatever the coordinate or names.
     */
    @Override
    public Boolean isFavoriteLocation() {
        return false;
    }
}
