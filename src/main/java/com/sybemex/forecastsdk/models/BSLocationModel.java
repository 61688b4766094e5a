/*
 * Adds map coordinates to the alerts location model, built from the current latitude and
 * longitude; both constructors pass straight through.
 */
package com.sybemex.forecastsdk.models;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

/**
 * A location the app shows: the device location or a favorite.
 */
public class BSLocationModel extends BSAlertsLocationModel {

    public BSLocationModel(double latitude, double longitude, String title, String address, Context context) {
        super(latitude, longitude, title, address, context);
    }

    public BSLocationModel(JsonObject json, JsonDeserializationContext context) {
        super(json, context);
    }

    /**
     * Builds a new LatLng on each call, so one returned earlier keeps its old values after the
     * location moves.
     */
    public LatLng getCoordinate() {
        return new LatLng(getLatitude(), getLongitude());
    }
}
