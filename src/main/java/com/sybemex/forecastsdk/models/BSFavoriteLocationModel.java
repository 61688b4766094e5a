/*
 * A favorite location with no state of its own; both constructors hand their arguments unchanged
 * to BSLocationModel.
 */
package com.sybemex.forecastsdk.models;

import android.content.Context;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

/**
 * A location the user saved; BSFavLocManager keeps them.
 */
public class BSFavoriteLocationModel extends BSLocationModel {

    /**
     * Title and address go up the chain as given, so any names the caller passes are kept.
     */
    public BSFavoriteLocationModel(double latitude, double longitude, String title, String address, Context context) {
        super(latitude, longitude, title, address, context);
    }

    public BSFavoriteLocationModel(JsonObject json, JsonDeserializationContext context) {
        super(json, context);
    }
}
