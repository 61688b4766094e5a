/*
 * Immutable holder for one NWS office and its marine zones, filled through the builder. Fields
 * whose setter is never called stay null.
 */
package com.bradanor.velocityweather.Core.Products.MarineZone;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * The marine forecast zones of one NWS office.
 */
public final class MarineZone {
    public final String nwsOfficeName;
    public final String nwsOfficeId;
    public final LatLng coordinate;
    /**
     * The list passed to the builder is stored as it is, so later changes to that list are seen
     * here.
     */
    public final List<String> zones;

    private MarineZone(Builder builder) {
        nwsOfficeName = builder.nwsOfficeName;
        nwsOfficeId = builder.nwsOfficeId;
        coordinate = builder.coordinate;
        zones = builder.zones;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String nwsOfficeName;
        private String nwsOfficeId;
        private LatLng coordinate;
        private List<String> zones;

        public Builder nwsOfficeName(String nwsOfficeName) {
            this.nwsOfficeName = nwsOfficeName;
            return this;
        }

        public Builder nwsOfficeId(String nwsOfficeId) {
            this.nwsOfficeId = nwsOfficeId;
            return this;
        }

        public Builder coordinate(LatLng coordinate) {
            this.coordinate = coordinate;
            return this;
        }

        public Builder zones(List<String> zones) {
            this.zones = zones;
            return this;
        }

        /**
         * Each call creates a new MarineZone from the builder's current values, so one builder can
         * produce several objects.
         */
        public MarineZone build() {
            return new MarineZone(this);
        }
    }
}
