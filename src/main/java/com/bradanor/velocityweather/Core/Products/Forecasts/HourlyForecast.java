/*
 * Holds the conditions forecast for one hour as an immutable value built through a nested Builder,
 * whose setters are chained and then passed to the package-private constructor by build(). Unlike
 * the daily Forecast it carries only a start time and a daylight flag, and it has no precipitation
 * amount or pressure range fields. Value equality is defined: equals compares every field with
 * null-safe checks, and hashCode combines the same fields in the same order. As a result two
 * separately built forecasts with equal field values are interchangeable as map keys or set
 * members.
 */
package com.bradanor.velocityweather.Core.Products.Forecasts;

import com.bradanor.velocityweather.Core.DataValue;

import java.util.Date;

/**
 * Hourly forecast data
 */
public class HourlyForecast {

    /**
     * A primitive, so a builder whose daylight setter is never called produces false, and an unset
     * flag cannot be told apart from a false one.
     */
    public final boolean daylight;
    /**
     * The Date reference is shared with the caller, so changing that Date after building changes
     * both equals and hashCode for this object, which can strand it inside a hash-based
     * collection.
     */
    public final Date validBegin;
    public final DataValue temperature;
    public final DataValue dewPoint;
    public final DataValue heatIndex;
    public final DataValue windChill;
    public final String cloudCoverText;
    public final DataValue cloudCoverValue;
    public final String weatherCodeText;
    public final String weatherCodeValue;
    public final DataValue relativeHumidity;
    public final DataValue precipitationProbability;
    public final DataValue windSpeed;
    public final DataValue windDirection;
    public final DataValue windGust;
    public final DataValue pressure;

    /**
     * Package-private, so code outside this package must go through builder(); the builder's
     * values are read once here.
     */
    HourlyForecast(Builder builder) {
        daylight = builder.daylight;
        validBegin = builder.validBegin;
        temperature = builder.temperature;
        dewPoint = builder.dewPoint;
        heatIndex = builder.heatIndex;
        windChill = builder.windChill;
        cloudCoverText = builder.cloudCoverText;
        cloudCoverValue = builder.cloudCoverValue;
        weatherCodeText = builder.weatherCodeText;
        weatherCodeValue = builder.weatherCodeValue;
        relativeHumidity = builder.relativeHumidity;
        precipitationProbability = builder.precipitationProbability;
        windSpeed = builder.windSpeed;
        windDirection = builder.windDirection;
        windGust = builder.windGust;
        pressure = builder.pressure;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Uses getClass rather than instanceof, so an instance of a subclass is never equal to a plain
     * HourlyForecast even when all fields match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HourlyForecast that = (HourlyForecast) o;

        if (daylight != that.daylight) return false;
        // Every field check follows the same pattern: two nulls count as equal, one null against a
        // value is unequal, and otherwise the field's own equals decides, DataValue.equals for the
        // DataValue fields.
        if (validBegin != null ? !validBegin.equals(that.validBegin) : that.validBegin != null)
            return false;
        if (temperature != null ? !temperature.equals(that.temperature) : that.temperature != null)
            return false;
        if (dewPoint != null ? !dewPoint.equals(that.dewPoint) : that.dewPoint != null)
            return false;
        if (heatIndex != null ? !heatIndex.equals(that.heatIndex) : that.heatIndex != null)
            return false;
        if (windChill != null ? !windChill.equals(that.windChill) : that.windChill != null)
            return false;
        if (cloudCoverText != null ? !cloudCoverText.equals(that.cloudCoverText) : that.cloudCoverText != null)
            return false;
        if (cloudCoverValue != null ? !cloudCoverValue.equals(that.cloudCoverValue) : that.cloudCoverValue != null)
            return false;
        if (weatherCodeText != null ? !weatherCodeText.equals(that.weatherCodeText) : that.weatherCodeText != null)
            return false;
        if (weatherCodeValue != null ? !weatherCodeValue.equals(that.weatherCodeValue) : that.weatherCodeValue != null)
            return false;
        if (relativeHumidity != null ? !relativeHumidity.equals(that.relativeHumidity) : that.relativeHumidity != null)
            return false;
        if (precipitationProbability != null ? !precipitationProbability.equals(that.precipitationProbability) : that.precipitationProbability != null)
            return false;
        if (windSpeed != null ? !windSpeed.equals(that.windSpeed) : that.windSpeed != null)
            return false;
        if (windDirection != null ? !windDirection.equals(that.windDirection) : that.windDirection != null)
            return false;
        if (windGust != null ? !windGust.equals(that.windGust) : that.windGust != null)
            return false;
        // The last field's comparison result is returned directly, so the object is equal only
        // when all earlier checks have passed.
        return pressure != null ? pressure.equals(that.pressure) : that.pressure == null;

    }

    /**
     * Uses exactly the fields that equals compares, so equal objects always yield the same hash; a
     * null field adds 0 at its step.
     */
    @Override
    public int hashCode() {
        // Seeds with 1 or 0 from daylight, then multiplies by 31 and adds each field's hash in
        // turn; with every reference field null the result is 0 when daylight is false, while with
        // daylight true the 1 is multiplied by 31 fifteen times and wraps silently under int
        // overflow.
        int result = (daylight ? 1 : 0);
        result = 31 * result + (validBegin != null ? validBegin.hashCode() : 0);
        result = 31 * result + (temperature != null ? temperature.hashCode() : 0);
        result = 31 * result + (dewPoint != null ? dewPoint.hashCode() : 0);
        result = 31 * result + (heatIndex != null ? heatIndex.hashCode() : 0);
        result = 31 * result + (windChill != null ? windChill.hashCode() : 0);
        result = 31 * result + (cloudCoverText != null ? cloudCoverText.hashCode() : 0);
        result = 31 * result + (cloudCoverValue != null ? cloudCoverValue.hashCode() : 0);
        result = 31 * result + (weatherCodeText != null ? weatherCodeText.hashCode() : 0);
        result = 31 * result + (weatherCodeValue != null ? weatherCodeValue.hashCode() : 0);
        result = 31 * result + (relativeHumidity != null ? relativeHumidity.hashCode() : 0);
        result = 31 * result + (precipitationProbability != null ? precipitationProbability.hashCode() : 0);
        result = 31 * result + (windSpeed != null ? windSpeed.hashCode() : 0);
        result = 31 * result + (windDirection != null ? windDirection.hashCode() : 0);
        result = 31 * result + (windGust != null ? windGust.hashCode() : 0);
        result = 31 * result + (pressure != null ? pressure.hashCode() : 0);
        return result;
    }

    /**
     * All reference fields start null and daylight starts false; each setter overwrites its field
     * and returns this, so only the last value set is kept.
     */
    public static final class Builder {
        private boolean daylight;
        private Date validBegin;
        private DataValue temperature;
        private DataValue dewPoint;
        private DataValue heatIndex;
        private DataValue windChill;
        private String cloudCoverText;
        private DataValue cloudCoverValue;
        private String weatherCodeText;
        private String weatherCodeValue;
        private DataValue relativeHumidity;
        private DataValue precipitationProbability;
        private DataValue windSpeed;
        private DataValue windDirection;
        private DataValue windGust;
        private DataValue pressure;

        public final Builder daylight(boolean daylight) {
            this.daylight = daylight;
            return this;
        }

        public final Builder validBegin(Date validBegin) {
            this.validBegin = validBegin;
            return this;
        }

        public final Builder temperature(DataValue temperature) {
            this.temperature = temperature;
            return this;
        }

        public final Builder dewPoint(DataValue dewPoint) {
            this.dewPoint = dewPoint;
            return this;
        }

        public final Builder heatIndex(DataValue heatIndex) {
            this.heatIndex = heatIndex;
            return this;
        }

        public final Builder windChill(DataValue windChill) {
            this.windChill = windChill;
            return this;
        }

        public final Builder cloudCoverText(String cloudCoverText) {
            this.cloudCoverText = cloudCoverText;
            return this;
        }

        public final Builder cloudCoverValue(DataValue cloudCoverValue) {
            this.cloudCoverValue = cloudCoverValue;
            return this;
        }

        public final Builder weatherCodeText(String weatherCodeText) {
            this.weatherCodeText = weatherCodeText;
            return this;
        }

        public final Builder weatherCodeValue(String weatherCodeValue) {
            this.weatherCodeValue = weatherCodeValue;
            return this;
        }

        public final Builder relativeHumidity(DataValue relativeHumidity) {
            this.relativeHumidity = relativeHumidity;
            return this;
        }

        public final Builder precipitationProbability(DataValue precipitationProbability) {
            this.precipitationProbability = precipitationProbability;
            return this;
        }

        public final Builder windSpeed(DataValue windSpeed) {
            this.windSpeed = windSpeed;
            return this;
        }

        public final Builder windDirection(DataValue windDirection) {
            this.windDirection = windDirection;
            return this;
        }

        public final Builder windGust(DataValue windGust) {
            this.windGust = windGust;
            return this;
        }

        public final Builder pressure(DataValue pressure) {
            this.pressure = pressure;
            return this;
        }

        /**
         * Each call returns a new HourlyForecast; two builds from the same unchanged builder are
         * equal by equals but are distinct objects.
         */
        public final HourlyForecast build() {
            return new HourlyForecast(this);
        }
    }
}
