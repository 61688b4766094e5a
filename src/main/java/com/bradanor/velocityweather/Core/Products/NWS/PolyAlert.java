/*
 * Holds an alert area as an immutable polygon with its colors, code, text, type and end time,
 * built through Builder with a stroke color that must be given first. The constructor derives the
 * fill color from the stroke color and the bounding box from the points. These two values have no
 * setters and exist only as outputs. Equality and hashing cover the derived values as well as the
 * inputs.
 */
package com.bradanor.velocityweather.Core.Products.NWS;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Model object for alert polygons
 */

public final class PolyAlert {
    public final int strokeColor;
    public final int fillColor;
    public final LatLngBounds bounds;
    public final List<LatLng> points;
    public final String code;
    public final String text;
    public final String type;
    public final Date validEnd;

    private PolyAlert(Builder builder) {
        // The fill color below keeps the stroke's RGB and replaces its alpha with 0x80. A stroke
        // of 0xFFFF0000 gives a fill of 0x80FF0000, and a stroke alpha of 0x00 still gives 0x80.
        strokeColor = builder.strokeColor;

        // Fill color is the stroke color at half alpha
        fillColor = 0x80000000 | (strokeColor & 0x00FFFFFF);

        // A null list becomes an empty list. A non-null list is wrapped, not copied, so the caller
        // must not change it after build: points would show the change, but bounds, computed once
        // below, would not.
        points = builder.points != null ? Collections.unmodifiableList(builder.points) : Collections.<LatLng>emptyList();
        // The minimums start at the top of their range and the maximums at the bottom, so the
        // first point replaces all four unless its longitude is above 179.99.
        double minLat = 90;
        double minLon = 179.99;
        double maxLat = -90;
        double maxLon = -180;

        // The extremes come from the points. For example, points at longitudes -95 and -90 give a
        // west edge of -95 and an east edge of -90. With no points all latitudes are spanned.
        for (LatLng point : points) {
            minLat = Math.min(minLat, point.latitude);
            minLon = Math.min(minLon, point.longitude);
            maxLat = Math.max(maxLat, point.latitude);
            maxLon = Math.max(maxLon, point.longitude);
        }
        // With no points the longitudes keep their starting values, west 179.99 and east -180.
        if (points.isEmpty()) { minLat = -90; maxLat = 90; }

        bounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
        code = builder.code;
        text = builder.text;
        type = builder.type;
        validEnd = builder.validEnd;
    }

    /**
     * Also compares fillColor and bounds. Both are derived from strokeColor and points, so they
     * agree whenever those inputs agree.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PolyAlert alert = (PolyAlert) o;

        if (strokeColor != alert.strokeColor) return false;
        if (fillColor != alert.fillColor) return false;
        if (bounds != null ? !bounds.equals(alert.bounds) : alert.bounds != null) return false;
        if (points != null ? !points.equals(alert.points) : alert.points != null) return false;
        if (code != null ? !code.equals(alert.code) : alert.code != null) return false;
        if (text != null ? !text.equals(alert.text) : alert.text != null) return false;
        if (type != null ? !type.equals(alert.type) : alert.type != null) return false;
        return validEnd != null ? validEnd.equals(alert.validEnd) : alert.validEnd == null;
    }

    @Override public int hashCode() {
        int result = bounds != null ? bounds.hashCode() : 0;
        result = 31 * result + strokeColor;
        result = 31 * result + fillColor;
        result = 31 * result + (points != null ? points.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (validEnd != null ? validEnd.hashCode() : 0);
        return result;
    }

    /**
     * The only way to get a Builder, because its constructor is private. The stroke color is fixed
     * here and cannot be changed later.
     */
    public static Builder builder(int strokeColor) {
        return new Builder(strokeColor);
    }

    public static final class Builder {
        private final int strokeColor;
        private List<LatLng> points;
        private String code;
        private String text;
        private String type;
        private Date validEnd;

        private Builder(int strokeColor) {
            this.strokeColor = strokeColor;
        }

        public Builder points(List<LatLng> points) {
            this.points = points;
            return this;
        }

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder validEnd(Date validEnd) {
            this.validEnd = validEnd;
            return this;
        }

        public PolyAlert build() {
            return new PolyAlert(this);
        }
    }
}
