package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.models.BSLocationModel;

public interface BSFavLocManagerListener {
    void alertTappedForLocation(BSLocationModel location);

    void currentLocationAdded();

    void locationAdded(BSLocationModel location);

    void locationDeleted(String uuid);

    void locationDisabled(BSLocationModel location);

    void locationEnabled(BSLocationModel location);

    void locationsRearranged();
}
