/*
 * Holds one buoy observation: a position and identifier that every buoy is given up front, plus a
 * name and a set of optional measurements of type DataValue. Instances are made by passing the
 * coordinate and identifier to builder(), setting any optional values in any order and calling
 * build(). Optional fields that are never set stay null. Equality and hashing cover every field
 * but treat coordinate and identifier as always present.
 */
package com.bradanor.velocityweather.Core.Products.Observation;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;

public final class Buoy {
    /**
     * Both are set only through the Builder constructor and have no setter, so they are fixed once
     * the builder exists.
     */
    public final LatLng coordinate;
    public final String identifier;

    /**
     * The remaining fields are optional, and each is null unless its builder setter was called.
     */
    public final DataValue elevation;
    public final String name;
    public final DataValue pressure;
    public final DataValue dewPoint;
    public final DataValue windChill;
    public final DataValue heatIndex;
    public final DataValue temperature;
    public final DataValue relativeHumidity;
    public final DataValue windGust;
    public final DataValue windSpeed;
    public final DataValue windDirection;
    public final DataValue waveHeight;
    public final DataValue waveDomPeriod;
    public final DataValue waterTemperature;
    public final DataValue tide;

    /**
     * Copies every builder field into final fields, so setter calls on the builder after build()
     * do not change this buoy.
     */
    private Buoy(Builder builder) {
        coordinate = builder.coordinate;
        identifier = builder.identifier;
        elevation = builder.elevation;
        name = builder.name;
        pressure = builder.pressure;
        dewPoint = builder.dewPoint;
        windChill = builder.windChill;
        heatIndex = builder.heatIndex;
        temperature = builder.temperature;
        relativeHumidity = builder.relativeHumidity;
        windGust = builder.windGust;
        windSpeed = builder.windSpeed;
        windDirection = builder.windDirection;
        waveHeight = builder.waveHeight;
        waveDomPeriod = builder.waveDomPeriod;
        waterTemperature = builder.waterTemperature;
        tide = builder.tide;
    }

    /**
     * Checks the two required fields first, then each optional field with a null-safe comparison
     * where null equals only null. The first difference returns false.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Buoy buoy = (Buoy) o;

        // There is no null check here: a null coordinate or identifier on this buoy throws
        // NullPointerException, and hashCode does the same.
        if (!coordinate.equals(buoy.coordinate)) return false;
        if (!identifier.equals(buoy.identifier)) return false;
        if (elevation != null ? !elevation.equals(buoy.elevation) : buoy.elevation != null) return false;
        if (name != null ? !name.equals(buoy.name) : buoy.name != null) return false;
        if (pressure != null ? !pressure.equals(buoy.pressure) : buoy.pressure != null) return false;
        if (dewPoint != null ? !dewPoint.equals(buoy.dewPoint) : buoy.dewPoint != null) return false;
        if (windChill != null ? !windChill.equals(buoy.windChill) : buoy.windChill != null) return false;
        if (heatIndex != null ? !heatIndex.equals(buoy.heatIndex) : buoy.heatIndex != null) return false;
        if (temperature != null ? !temperature.equals(buoy.temperature) : buoy.temperature != null) return false;
        if (relativeHumidity != null ? !relativeHumidity.equals(buoy.relativeHumidity) : buoy.relativeHumidity != null)
            return false;
        if (windGust != null ? !windGust.equals(buoy.windGust) : buoy.windGust != null) return false;
        if (windSpeed != null ? !windSpeed.equals(buoy.windSpeed) : buoy.windSpeed != null) return false;
        if (windDirection != null ? !windDirection.equals(buoy.windDirection) : buoy.windDirection != null)
            return false;
        if (waveHeight != null ? !waveHeight.equals(buoy.waveHeight) : buoy.waveHeight != null) return false;
        if (waveDomPeriod != null ? !waveDomPeriod.equals(buoy.waveDomPeriod) : buoy.waveDomPeriod != null)
            return false;
        if (waterTemperature != null ? !waterTemperature.equals(buoy.waterTemperature) : buoy.waterTemperature != null)
            return false;
        return tide != null ? tide.equals(buoy.tide) : buoy.tide == null;
    }

    /**
     * Starts from the coordinate's hash, then adds identifier and every optional field in
     * declaration order with multiplier 31, a null field counting as 0. Every field that equals
     * compares takes part, so equal buoys hash alike.
     */
    @Override public int hashCode() {
        int result = coordinate.hashCode();
        result = 31 * result + identifier.hashCode();
        result = 31 * result + (elevation != null ? elevation.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (pressure != null ? pressure.hashCode() : 0);
        result = 31 * result + (dewPoint != null ? dewPoint.hashCode() : 0);
        result = 31 * result + (windChill != null ? windChill.hashCode() : 0);
        result = 31 * result + (heatIndex != null ? heatIndex.hashCode() : 0);
        result = 31 * result + (temperature != null ? temperature.hashCode() : 0);
        result = 31 * result + (relativeHumidity != null ? relativeHumidity.hashCode() : 0);
        result = 31 * result + (windGust != null ? windGust.hashCode() : 0);
        result = 31 * result + (windSpeed != null ? windSpeed.hashCode() : 0);
        result = 31 * result + (windDirection != null ? windDirection.hashCode() : 0);
        result = 31 * result + (waveHeight != null ? waveHeight.hashCode() : 0);
        result = 31 * result + (waveDomPeriod != null ? waveDomPeriod.hashCode() : 0);
        result = 31 * result + (waterTemperature != null ? waterTemperature.hashCode() : 0);
        result = 31 * result + (tide != null ? tide.hashCode() : 0);
        return result;
    }

    /**
     * Same as calling the public Builder constructor. Either way the coordinate and identifier
     * must be given before any other value.
     */
    public static Builder builder(LatLng coordinate, String identifier) {
        return new Builder(coordinate, identifier);
    }

    /**
     * Mutable and not synchronized. Each setter overwrites the previous value and returns the
     * builder for chaining.
     */
    public static final class Builder {
        private final LatLng coordinate;
        private final String identifier;
        private DataValue elevation;
        private String name;
        private DataValue pressure;
        private DataValue dewPoint;
        private DataValue windChill;
        private DataValue heatIndex;
        private DataValue temperature;
        private DataValue relativeHumidity;
        private DataValue windGust;
        private DataValue windSpeed;
        private DataValue windDirection;
        private DataValue waveHeight;
        private DataValue waveDomPeriod;
        private DataValue waterTemperature;
        private DataValue tide;

        public Builder(LatLng coordinate, String identifier) {
            this.coordinate = coordinate;
            this.identifier = identifier;
        }

        /**
         * Setters do no validation and accept null, which makes a field absent again.
         */
        public Builder elevation(DataValue elevation) {
            this.elevation = elevation;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder pressure(DataValue pressure) {
            this.pressure = pressure;
            return this;
        }

        public Builder dewPoint(DataValue dewPoint) {
            this.dewPoint = dewPoint;
            return this;
        }

        public Builder windChill(DataValue windChill) {
            this.windChill = windChill;
            return this;
        }

        public Builder heatIndex(DataValue heatIndex) {
            this.heatIndex = heatIndex;
            return this;
        }

        public Builder temperature(DataValue temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder relativeHumidity(DataValue relativeHumidity) {
            this.relativeHumidity = relativeHumidity;
            return this;
        }

        public Builder windGust(DataValue windGust) {
            this.windGust = windGust;
            return this;
        }

        public Builder windSpeed(DataValue windSpeed) {
            this.windSpeed = windSpeed;
            return this;
        }

        public Builder windDirection(DataValue windDirection) {
            this.windDirection = windDirection;
            return this;
        }

        public Builder waveHeight(DataValue waveHeight) {
            this.waveHeight = waveHeight;
            return this;
        }

        public Builder waveDomPeriod(DataValue waveDomPeriod) {
            this.waveDomPeriod = waveDomPeriod;
            return this;
        }

        public Builder waterTemperature(DataValue waterTemperature) {
            this.waterTemperature = waterTemperature;
            return this;
        }

        public Builder tide(DataValue tide) {
            this.tide = tide;
            return this;
        }

        /**
         * Can be called more than once, and each call yields a new Buoy holding the builder's
         * values at that moment.
         */
        public Buoy build() {
            return new Buoy(this);
        }
    }
}
