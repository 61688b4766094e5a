/*
 * Holds one earthquake report: depth and magnitude as DataValue, an identifier, a map coordinate
 * and an issue time. Every field is optional, set through the Builder in any order, and stays null
 * if never set. Equality and hashing compare all five fields, with null matching only null.
 */
package com.bradanor.velocityweather.Core.Products.Observation;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public final class Earthquake {
    public final DataValue depth;
    public final DataValue magnitude;
    public final String identifier;
    public final LatLng coordinate;
    /**
     * The Date passed to the builder is stored by reference, so callers must not change it after
     * build, or equals and hashCode will see the new time.
     */
    public final Date issueTime;

    private Earthquake(Builder builder) {
        depth = builder.depth;
        magnitude = builder.magnitude;
        identifier = builder.identifier;
        coordinate = builder.coordinate;
        issueTime = builder.issueTime;
    }

    /**
     * Compares depth, magnitude, identifier, coordinate and issue time in that order, each
     * null-safe. Null or an object of another class returns false.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Earthquake that = (Earthquake) o;

        if (depth != null ? !depth.equals(that.depth) : that.depth != null) return false;
        if (magnitude != null ? !magnitude.equals(that.magnitude) : that.magnitude != null) return false;
        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null) return false;
        if (coordinate != null ? !coordinate.equals(that.coordinate) : that.coordinate != null) return false;
        return issueTime != null ? issueTime.equals(that.issueTime) : that.issueTime == null;
    }

    /**
     * Combines the same five fields as equals with multiplier 31, a null field counting as 0, so
     * equal earthquakes hash alike.
     */
    @Override public int hashCode() {
        int result = depth != null ? depth.hashCode() : 0;
        result = 31 * result + (magnitude != null ? magnitude.hashCode() : 0);
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + (coordinate != null ? coordinate.hashCode() : 0);
        result = 31 * result + (issueTime != null ? issueTime.hashCode() : 0);
        return result;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private DataValue depth;
        private DataValue magnitude;
        private String identifier;
        private LatLng coordinate;
        private Date issueTime;

        public Builder() {
        }

        public Builder depth(DataValue depth) {
            this.depth = depth;
            return this;
        }

        public Builder magnitude(DataValue magnitude) {
            this.magnitude = magnitude;
            return this;
        }

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder coordinate(LatLng coordinate) {
            this.coordinate = coordinate;
            return this;
        }

        public Builder issueTime(Date issueTime) {
            this.issueTime = issueTime;
            return this;
        }

        /**
         * Performs no checks, so an earthquake with every field null can be built.
         */
        public Earthquake build() {
            return new Earthquake(this);
        }
    }
}
