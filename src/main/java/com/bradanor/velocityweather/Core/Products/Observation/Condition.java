/*
 * Holds one decoded METAR observation: measured values as DataValue, text fields such as the raw
 * report and cloud-cover text, a daylight flag, a flight category and the reporting Station.
 * Values are gathered on a Builder in any order and fixed by build(). Reference fields that are
 * not set stay null, daylight defaults to false and flightCategory to 0. The class defines no
 * equals or hashCode, so two conditions compare by identity.
 */
package com.bradanor.velocityweather.Core.Products.Observation;

import com.bradanor.velocityweather.Core.DataValue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Model object that represents metar data.
 */

public final class Condition {

    public final DataValue visibility;
    public final DataValue pressure;
    public final DataValue temperature;
    public final DataValue dewPoint;
    public final DataValue windChill;
    public final DataValue heatIndex;
    public final DataValue cloudCeiling;
    public final DataValue relativeHumidity;
    public final DataValue cloudCover;
    public final DataValue windSpeed;
    public final DataValue windDirection;
    public final DataValue windGust;
    /**
     * Defaults to false when daylight(...) is never called, so an unset value cannot be told apart
     * from an explicit false.
     */
    public final boolean daylight;

    public final String cloudCoverText;
    public final String rawMetar;
    public final String issueTime;
    public final String weatherCodeText;
    public final String weatherCodeValue;

    /**
     * Stored as the reference passed to the builder, not copied.
     */
    public final Station station;

    /**
     * Meant to hold one of the four constants below, which run from VFR at 0 to LIFR at 3. The
     * default of 0, used when no category is set, equals VFR.
     */
    @FlightCategory public final int flightCategory;

    public static final int VFR = 0;
    public static final int MVFR = 1;
    public static final int IFR = 2;
    public static final int LIFR = 3;

    /**
     * The annotation has SOURCE retention and no list of allowed values, so it documents intent
     * only. It is dropped at compile time, and any int passes through flightCategory() unchanged.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FlightCategory {}


    /**
     * Copies each builder value into the final fields, so later setter calls on the same builder
     * leave this condition unchanged.
     */
    private Condition(Builder builder) {
        daylight = builder.daylight;
        rawMetar = builder.rawMetar;
        issueTime = builder.issueTime;
        weatherCodeText = builder.weatherCodeText;
        weatherCodeValue = builder.weatherCodeValue;
        visibility = builder.visibility;
        pressure = builder.pressure;
        temperature = builder.temperature;
        dewPoint = builder.dewPoint;
        windChill = builder.windChill;
        flightCategory = builder.flightCategory;
        heatIndex = builder.heatIndex;
        cloudCoverText = builder.cloudCoverText;
        cloudCover = builder.cloudCover;
        cloudCeiling = builder.cloudCeiling;
        relativeHumidity = builder.relativeHumidity;
        windSpeed = builder.windSpeed;
        windDirection = builder.windDirection;
        windGust = builder.windGust;
        station = builder.station;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every setter stores its argument without checks and returns the builder for chaining.
     * Calling a setter twice keeps the last value.
     */
    public static final class Builder {
        private DataValue visibility;
        private DataValue pressure;
        private DataValue temperature;
        private DataValue dewPoint;
        private DataValue windChill;
        private DataValue heatIndex;
        private DataValue cloudCeiling;
        private DataValue relativeHumidity;
        private DataValue cloudCover;
        private DataValue windSpeed;
        private DataValue windDirection;
        private DataValue windGust;
        private boolean daylight;

        private String cloudCoverText;
        private String rawMetar;
        private String issueTime;
        private String weatherCodeText;
        private String weatherCodeValue;

        private Station station;
        @FlightCategory private int flightCategory;

        public Builder() {
        }

        public Builder daylight(boolean daylight) {
            this.daylight = daylight;
            return this;
        }

        public Builder rawMetar(String rawMetar) {
            this.rawMetar = rawMetar;
            return this;
        }

        public Builder issueTime(String issueTime) {
            this.issueTime = issueTime;
            return this;
        }

        public Builder weatherCodeText(String weatherCodeText) {
            this.weatherCodeText = weatherCodeText;
            return this;
        }

        public Builder weatherCodeValue(String weatherCodeValue) {
            this.weatherCodeValue = weatherCodeValue;
            return this;
        }

        public Builder visibility(DataValue visibility) {
            this.visibility = visibility;
            return this;
        }

        public Builder pressure(DataValue pressure) {
            this.pressure = pressure;
            return this;
        }

        public Builder temperature(DataValue temperature) {
            this.temperature = temperature;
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

        /**
         * Accepts any int, and nothing maps values outside 0 to 3 to a valid category.
         */
        public Builder flightCategory(@FlightCategory int flightCategory) {
            this.flightCategory = flightCategory;
            return this;
        }

        public Builder heatIndex(DataValue heatIndex) {
            this.heatIndex = heatIndex;
            return this;
        }

        public Builder cloudCoverText(String cloudCoverText) {
            this.cloudCoverText = cloudCoverText;
            return this;
        }

        public Builder cloudCover(DataValue cloudCover) {
            this.cloudCover = cloudCover;
            return this;
        }

        public Builder cloudCeiling(DataValue cloudCeiling) {
            this.cloudCeiling = cloudCeiling;
            return this;
        }

        public Builder relativeHumidity(DataValue relativeHumidity) {
            this.relativeHumidity = relativeHumidity;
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

        public Builder windGust(DataValue windGust) {
            this.windGust = windGust;
            return this;
        }

        public Builder station(Station station) {
            this.station = station;
            return this;
        }

        /**
         * Each call builds a new Condition from the current builder state, so one builder can
         * yield several conditions that differ only by later setter calls.
         */
        public Condition build() {
            return new Condition(this);
        }
    }
}
