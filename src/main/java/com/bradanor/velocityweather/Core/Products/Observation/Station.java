/*
 * Immutable station identity and position, created by ConditionParser.
 */
package com.bradanor.velocityweather.Core.Products.Observation;

import com.google.android.gms.maps.model.LatLng;

/**
 * The observing station of a {@link Condition}.
 */
public final class Station {
    public final String identifier;
    public final String name;
    /**
     * Null when the station data carries no coordinates.
     */
    public final LatLng coordinate;

    public Station(String identifier, String name, LatLng coordinate) {
        this.identifier = identifier;
        this.name = name;
        this.coordinate = coordinate;
    }
}
