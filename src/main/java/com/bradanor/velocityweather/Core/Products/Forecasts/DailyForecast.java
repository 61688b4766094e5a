/*
 * Holds one day's forecast as an immutable value split into a nighttime half and a daytime half,
 * plus the day's maximum and minimum temperatures. Callers get a DailyForecast.Builder from
 * builder(), chain setters, then call build(), which copies the builder's values into final
 * fields. Each half is a nested Forecast, created the same way through its own Forecast.Builder
 * and then handed to the outer builder. Neither class validates anything, so any field may be
 * null, and neither overrides equals or hashCode, so instances compare by identity.
 */
package com.bradanor.velocityweather.Core.Products.Forecasts;

import com.bradanor.velocityweather.Core.DataValue;

import java.util.Date;

/**
 * The class is final and its constructor is private, so build() on DailyForecast.Builder is the
 * only way to create an instance.
 */
public final class DailyForecast {

    public final String description;
    /**
     * The two halves are independent Forecast objects; nothing links their validity windows or
     * checks that both were set.
     */
    public final Forecast nighttimeForecast;
    public final Forecast daytimeForecast;
    /**
     * Stored exactly as given; nothing checks that the maximum is at least the minimum, and either
     * may be null.
     */
    public final DataValue temperatureMax;
    public final DataValue temperatureMin;

    /**
     * Reads the builder's fields once, so setter calls made on the same builder after build() do
     * not change this object.
     */
    private DailyForecast(Builder builder) {
        description = builder.description;
        nighttimeForecast = builder.nighttimeForecast;
        daytimeForecast = builder.daytimeForecast;
        temperatureMax = builder.temperatureMax;
        temperatureMin = builder.temperatureMin;
    }

    /**
     * Returns a fresh builder on every call with every field null, so builders are never shared
     * between callers.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every field starts null and each setter overwrites the previous value, so calling a setter
     * twice keeps only the last value.
     */
    public static final class Builder {
        private String description;
        private Forecast nighttimeForecast;
        private Forecast daytimeForecast;
        private DataValue temperatureMax;
        private DataValue temperatureMin;

        /**
         * Each setter returns the same builder, which is what allows the calls to be chained
         * before build().
         */
        public final Builder description(String description) {
            this.description = description;
            return this;
        }

        public final Builder nighttimeForecast(Forecast nighttimeForecast) {
            this.nighttimeForecast = nighttimeForecast;
            return this;
        }

        public final Builder daytimeForecast(Forecast daytimeForecast) {
            this.daytimeForecast = daytimeForecast;
            return this;
        }

        public final Builder temperatureMax(DataValue temperatureMax) {
            this.temperatureMax = temperatureMax;
            return this;
        }

        public final Builder temperatureMin(DataValue temperatureMin) {
            this.temperatureMin = temperatureMin;
            return this;
        }

        /**
         * The same builder can be built more than once; each call yields a new DailyForecast whose
         * fields refer to the same objects.
         */
        public final DailyForecast build() {
            return new DailyForecast(this);
        }
    }

    /**
     * Static and not final, with a package-private constructor, so classes in this package can
     * create or subclass it; unlike HourlyForecast it has no equals or hashCode.
     */
    public static class Forecast {

        public final String description;
        /**
         * Date is mutable and the reference is stored as given, so a caller that later changes the
         * Date also changes this forecast's window; nothing checks that validBegin is before
         * validEnd.
         */
        public final Date validBegin;
        public final Date validEnd;
        public final DataValue temperature;
        public final DataValue dewPoint;
        public final DataValue heatIndex;
        public final DataValue windChill;
        /**
         * The cloud cover and weather code are each kept as a text form and a separate value form;
         * the weather code value is a String, while the cloud cover value is a DataValue.
         */
        public final String cloudCoverText;
        public final DataValue cloudCoverValue;
        public final String weatherCodeText;
        public final String weatherCodeValue;
        public final DataValue relativeHumidity;
        public final DataValue precipitationProbability;
        public final DataValue precipitationSnow;
        public final DataValue precipitationLiquid;
        public final DataValue windSpeed;
        public final DataValue windDirection;
        public final DataValue windGust;
        public final DataValue pressure;
        public final DataValue pressureMax;
        public final DataValue pressureMin;
        public final String text;

        /**
         * Inside Forecast the name Builder resolves to Forecast.Builder, not the outer
         * DailyForecast.Builder, so a Forecast can only be built from its own builder.
         */
        Forecast(Builder builder) {
            description = builder.description;
            validBegin = builder.validBegin;
            validEnd = builder.validEnd;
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
            precipitationSnow = builder.precipitationSnow;
            precipitationLiquid = builder.precipitationLiquid;
            windSpeed = builder.windSpeed;
            windDirection = builder.windDirection;
            windGust = builder.windGust;
            pressure = builder.pressure;
            pressureMax = builder.pressureMax;
            pressureMin = builder.pressureMin;
            text = builder.text;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Mirrors the outer builder: every field starts null, setters overwrite and return this,
         * and build() copies the current values into a new Forecast.
         */
        public static final class Builder {
            private String description;
            private Date validBegin;
            private Date validEnd;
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
            private DataValue precipitationSnow;
            private DataValue precipitationLiquid;
            private DataValue windSpeed;
            private DataValue windDirection;
            private DataValue windGust;
            private DataValue pressure;
            private DataValue pressureMax;
            private DataValue pressureMin;
            private String text;

            public final Builder description(String description) {
                this.description = description;
                return this;
            }

            public final Builder validBegin(Date validBegin) {
                this.validBegin = validBegin;
                return this;
            }

            public final Builder validEnd(Date validEnd) {
                this.validEnd = validEnd;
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

            public final Builder precipitationSnow(DataValue precipitationSnow) {
                this.precipitationSnow = precipitationSnow;
                return this;
            }

            public final Builder precipitationLiquid(DataValue precipitationLiquid) {
                this.precipitationLiquid = precipitationLiquid;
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

            public final Builder pressureMax(DataValue pressureMax) {
                this.pressureMax = pressureMax;
                return this;
            }

            public final Builder pressureMin(DataValue pressureMin) {
                this.pressureMin = pressureMin;
                return this;
            }

            public final Builder text(String text) {
                this.text = text;
                return this;
            }

            /**
             * Uses the package-private constructor, so repeated calls give separate Forecast
             * objects that refer to the same Date and DataValue objects.
             */
            public final Forecast build() {
                return new Forecast(this);
            }
        }
    }

}
