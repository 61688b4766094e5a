/*
 * Holds one alert's end time, code, type and text as immutable strings, made only through the
 * nested Builder because the constructor is private. Callers set any subset of fields in any order
 * and call build(), and fields never set stay null. Two alerts are equal when all four strings
 * match, with null matching only null.
 */
package com.bradanor.velocityweather.Core.Products.NWS;

/**
 * Model object representing the data of an alert
 */

public final class Alert {
    public final String validEnd;
    public final String code;
    public final String type;
    public final String text;

    private Alert(Builder builder) {
        validEnd = builder.validEnd;
        code = builder.code;
        type = builder.type;
        text = builder.text;
    }

    /**
     * Compares the four fields with a null-safe pattern and returns false at the first mismatch.
     * Null or an object of any other class is never equal.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Alert alert = (Alert) o;

        if (code != null ? !code.equals(alert.code) : alert.code != null) return false;
        if (validEnd != null ? !validEnd.equals(alert.validEnd) : alert.validEnd != null) return false;
        if (type != null ? !type.equals(alert.type) : alert.type != null) return false;
        return text != null ? text.equals(alert.text) : alert.text == null;
    }

    /**
     * Combines the hashes in the order code, validEnd, type, text with multiplier 31, a null field
     * counting as 0, so equal alerts get equal hashes.
     */
    @Override public int hashCode() {
        int result = code != null ? code.hashCode() : 0;
        result = 31 * result + (validEnd != null ? validEnd.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        return result;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String validEnd;
        private String code;
        private String type;
        private String text;

        public Builder() {
        }

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder validEnd(String validEnd) {
            this.validEnd = validEnd;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        /**
         * Each call makes a new Alert from the builder's current values, so one builder can
         * produce several alerts.
         */
        public Alert build() {
            return new Alert(this);
        }
    }

}
