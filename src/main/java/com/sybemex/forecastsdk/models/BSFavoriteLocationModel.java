package com.sybemex.forecastsdk.models;

import android.content.Context;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;

/**
 * A location the user saved; BSFavLocManager keeps them.
 */
public class BSFavoriteLocationModel extends BSLocationModel {

    public BSFavoriteLocationModel(BSLocationModel_v1 loc_v1) {
        super(loc_v1);
    }

    public BSFavoriteLocationModel(double latitude, double longitude, String title, String address, Context context) {
        super(latitude, longitude, title, address, context);
    }

    public BSFavoriteLocationModel(JsonObject json, JsonDeserializationContext context) {
        super(json, context);
    }
}
