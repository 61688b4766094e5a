/*
 * Holds one lightning strike as a coordinate, an int intensity and a date, with the coordinate
 * required by the builder and the rest optional. Two equals methods exist: one over all three
 * fields, used by hash-based collections, and an overload over position only.
 */
package com.bradanor.velocityweather.Core.Products.Observation;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public final class LightningStrike {
    public final LatLng coordinate;
    public final int intensity;
    public final Date date;

    private LightningStrike(Builder builder) {
        coordinate = builder.coordinate;
        intensity = builder.intensity;
        date = builder.date;
    }

    /**
     * Overloads rather than overrides equals(Object), so it is chosen only where the argument's
     * static type is LightningStrike. It compares latitude and longitude alone, ignores intensity
     * and date, and throws NullPointerException for a null strike or coordinate.
     */
    public boolean equals(LightningStrike strike){
        return coordinate.latitude == strike.coordinate.latitude && coordinate.longitude == strike.coordinate.longitude;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LightningStrike that = (LightningStrike) o;

        if (intensity != that.intensity) return false;
        if (coordinate != null ? !coordinate.equals(that.coordinate) : that.coordinate != null) return false;
        return date != null ? date.equals(that.date) : that.date == null;
    }

    @Override public int hashCode() {
        int result = coordinate != null ? coordinate.hashCode() : 0;
        result = 31 * result + intensity;
        result = 31 * result + (date != null ? date.hashCode() : 0);
        return result;
    }

    public static Builder builder(LatLng coordinate) {
        return new Builder(coordinate);
    }

    public static final class Builder {
        private final LatLng coordinate;
        private int intensity;
        private Date date;

        public Builder(LatLng coordinate) {
            this.coordinate = coordinate;
        }

        /**
         * Intensity stays 0 if this setter is never called.
         */
        public Builder intensity(int intensity) {
            this.intensity = intensity;
            return this;
        }

        public Builder date(Date date) {
            this.date = date;
            return this;
        }

        public LightningStrike build() {
            return new LightningStrike(this);
        }
    }
}
