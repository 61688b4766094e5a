/*
 * Holds one storm's radar attributes and, from its position, speed and heading, works out the map
 * geometry for where the storm would be after one hour of travel. The Builder collects the fixed
 * position, speed and heading plus optional attributes, and build() hands itself to the private
 * constructor. The constructor copies the fields, then derives the wedge polygon, arrow polyline,
 * tip and cone points and a bounding box through destinationPoint. All fields are final, so an
 * instance never changes once built. getWindDirectionDescription turns the heading into a 16-point
 * compass label, and equals and hashCode cover the inputs and the derived geometry alike.
 */
package com.bradanor.velocityweather.Core.Products.StormVectors;

import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Instances come only from builder(...).build(), because the constructor is private.
 */
@SuppressWarnings("unused")
public final class StormVector {
    public static final String STORM = "Storm";
    public static final String MESO = "MESO";
    public static final String TVS = "TVS";
    public static final String TORNADOLOW = "Tornado Low";
    public static final String TORNADOHIGH = "Tornado High";
    public static final String HAIL = "Hail";
    public static final String SEVEREHAIL = "Severe Hail";
    public static final String EXTREMEHAIL = "Extreme Hail";
    public static final String HIGHWINDS = "High winds";

    /**
     * HAIL and NWSHAIL hold the same string "Hail", so a stored type value cannot show which of
     * the two was meant.
     */
    public static final String NWSHAIL = "Hail";

    public final LatLng coordinate;
    public final String identifier;
    /**
     * Read as metres per second by the conversion in the constructor; a null or non-positive
     * source value leaves the vector without geometry.
     */
    public final DataValue speed;
    /**
     * Direction the storm comes from, in degrees, so travel runs along heading - 180.
     */
    public final DataValue heading;
    public final DataValue maxReflectivity;
    public final DataValue height;
    public final DataValue vil;
    public final DataValue top;
    /**
     * A primitive, so it is 0 when the builder never sets it.
     */
    public final double bti;
    public final DataValue hail;
    public final DataValue severeHail;
    public final DataValue hailSize;
    public final DataValue shearRate;
    public final String type;

    /**
     * Five-point polyline of start, tip, one barb, back to the tip, then the other barb, so line
     * and head draw as one stroke; empty without motion.
     */
    public final List<LatLng> arrowPoints;
    /**
     * Closed nine-point wedge from the start out to the one-hour arc between -30 and +30 degrees
     * of the travel bearing and back; empty without motion.
     */
    public final List<LatLng> polygonPoints;
    /**
     * Covers the start, the tip and the two cone points only; the arc points at ±10 and ±20
     * degrees and the arrow barbs are not added to it.
     */
    public final LatLngBounds bounds;
    /**
     * This point and the other three below it are null when there is no motion.
     */
    public final LatLng toPoint;
    public final LatLng fromPoint;
    public final LatLng leftConePoint;
    public final LatLng rightConePoint;

    /**
     * All fields are copied from the builder first, because the geometry below reads coordinate,
     * speed and heading.
     */
    private StormVector(Builder builder) {
        this.coordinate = builder.coordinate;
        this.identifier = builder.identifier;
        this.speed = builder.speed;
        this.heading = builder.heading;
        this.maxReflectivity = builder.maxReflectivity;
        this.height = builder.height;
        this.vil = builder.vil;
        this.top = builder.top;
        this.bti = builder.bti;
        this.hail = builder.hail;
        this.severeHail = builder.severeHail;
        this.hailSize = builder.hailSize;
        this.shearRate = builder.shearRate;
        this.type = builder.type;

        // Motion needs a non-null speed whose source value is above zero and a non-null heading;
        // zero, negative or missing speed gives null points and empty lists, which are immutable
        // like the filled ones.
        if (!(speed != null && speed.getSourceValue() > 0 && heading != null)) {
            fromPoint = null;
            toPoint = null;
            leftConePoint = null;
            rightConePoint = null;
            polygonPoints = Collections.emptyList();
            arrowPoints = Collections.emptyList();
        } else {
            // The coordinates are a "from" point, but the vector actually points the opposite direction
            // so we offset by 180 degrees.
            fromPoint = coordinate;
            // For 10 m/s the distance is 10 * 3600 / 1000 = 36 km; with heading 270 the bearing is
            // 90, so the tip lies 36 km due east of the start. The coordinate must be non-null
            // here, since destinationPoint reads its latitude.
            toPoint = destinationPoint(fromPoint, speed.getSourceValue() * 3600 / 1000, heading.getSourceValue() - 180);           // convert m/s to m/hr, then to km/hr
            leftConePoint = destinationPoint(fromPoint, speed.getSourceValue() * 3600 / 1000, heading.getSourceValue() - 180 - 30);  // left edge of the embedded cone
            rightConePoint = destinationPoint(fromPoint, speed.getSourceValue() * 3600 / 1000, heading.getSourceValue() - 180 + 30); // right edge of the embedded cone

            // The ring runs from the start to the left edge, samples the arc every 10 degrees
            // through the tip to the right edge, and repeats the start so the ring is closed.
            List<LatLng> points = new ArrayList<>();
            points.add(fromPoint);
            points.add(leftConePoint);
            points.add(destinationPoint(fromPoint, speed.getSourceValue() * 3600 / 1000, heading.getSourceValue() - 180 - 20));
            points.add(destinationPoint(fromPoint, speed.getSourceValue() * 3600 / 1000, heading.getSourceValue() - 180 - 10));
            points.add(toPoint);
            points.add(destinationPoint(fromPoint, speed.getSourceValue() * 3600 / 1000, heading.getSourceValue() - 180 + 10));
            points.add(destinationPoint(fromPoint, speed.getSourceValue() * 3600 / 1000, heading.getSourceValue() - 180 + 20));
            points.add(rightConePoint);
            points.add(fromPoint);
            polygonPoints = Collections.unmodifiableList(points);


            // add the line from the from point to the destination, with a 30 degree triangle on the far end
            double distance = speed.getSourceValue() * 3600 / 1000 / 10;
            // Barbs use the raw heading, which points from the tip back toward the start, so ±30
            // degrees spreads them into an arrowhead. With heading 270 the barbs leave the tip at
            // bearings 240 and 300.
            double angle = heading.getSourceValue();

            List<LatLng> vPoints = new ArrayList<>();
            vPoints.add(fromPoint);
            vPoints.add(toPoint);
            vPoints.add(destinationPoint(toPoint, distance, angle - 30));
            vPoints.add(toPoint);
            vPoints.add(destinationPoint(toPoint, distance, angle + 30));
            arrowPoints = Collections.unmodifiableList(vPoints);
        }

        // Both start inverted (min high, max low), so the first point sets both ends.
        // Without motion there are no points and the bounds span all latitudes.
        double minLatitude = 90;
        double maxLatitude = -90;
        // A point replaces this starting value only if it lies west of 179.99; without motion the
        // value stays in the box.
        double minLongitude = 179.99;
        double maxLongitude = -180;

        // Same test as the branch above, so all four points are non-null here.
        if (speed != null && speed.getSourceValue() > 0 && heading != null) {

            minLatitude = Math.min(minLatitude, fromPoint.latitude);
            minLongitude = Math.min(minLongitude, fromPoint.longitude);
            maxLatitude = Math.max(maxLatitude, fromPoint.latitude);
            maxLongitude = Math.max(maxLongitude, fromPoint.longitude);

            minLatitude = Math.min(minLatitude, toPoint.latitude);
            minLongitude = Math.min(minLongitude, toPoint.longitude);
            maxLatitude = Math.max(maxLatitude, toPoint.latitude);
            maxLongitude = Math.max(maxLongitude, toPoint.longitude);

            // add the left and right corners to the left and right of the phantom hourly point
            minLatitude = Math.min(minLatitude, leftConePoint.latitude);
            minLongitude = Math.min(minLongitude, leftConePoint.longitude);
            maxLatitude = Math.max(maxLatitude, leftConePoint.latitude);
            maxLongitude = Math.max(maxLongitude, leftConePoint.longitude);

            minLatitude = Math.min(minLatitude, rightConePoint.latitude);
            minLongitude = Math.min(minLongitude, rightConePoint.longitude);
            maxLatitude = Math.max(maxLatitude, rightConePoint.latitude);
            maxLongitude = Math.max(maxLongitude, rightConePoint.longitude);
        }
        // In that case the longitudes keep their starting 179.99 and -180.
        if (minLatitude > maxLatitude) { minLatitude = -90; maxLatitude = 90; }
        // LatLngBounds rejects a southwest latitude above the northeast one, so the latitude swap
        // above must run first.
        bounds = new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude));
    }

    public String getWindDirectionDescription() {
        // The wind heading is stored as the direction from which the wind is blowing. 0 means north,
        // but it should be reported as blowing toward, which means 180. So we flip it to figure out
        // the direction the wind is blowing. Once we have that, we just go clockwise (starting at
        // north) and each direction between gets a range of 22.5.
        double direction = heading == null ? 0 : (heading.getSourceValue() + 180) % 360;

        // Each label covers 22.5 degrees centred on its compass point. Any value below 11.25,
        // including a negative one from a heading below -180, returns N, and so does any value
        // from 348.75 up.
        if (direction < 11.25) {
            return "N";
        } else if (direction < 33.75) {
            return "NNE";
        } else if (direction < 56.25) {
            return "NE";
        } else if (direction < 78.75){
            return "ENE";
        } else if (direction < 101.25) {
            return "E";
        } else if (direction < 123.75) {
            return "ESE";
        } else if (direction < 146.25) {
            return "SE";
        } else if (direction < 168.75) {
            return "SSE";
        } else if (direction < 191.25) {
            return "S";
        } else if (direction < 213.75) {
            return "SSW";
        } else if (direction < 236.25) {
            return "SW";
        } else if (direction < 258.75) {
            return "WSW";
        } else if (direction < 281.25) {
            return "W";
        } else if (direction < 303.75) {
            return "WNW";
        } else if (direction < 326.25) {
            return "NW";
        } else if (direction < 348.75) {
            return "NNW";
        } else {
            return "N";
        }
    }

    /**
     * Finds the great-circle destination on a sphere of radius 6371 km. dist is in km, bearing is
     * in degrees clockwise from north, and the result is in degrees. Example: dist 36 gives an
     * angular distance of about 0.00565 radians.
     */
    private static LatLng destinationPoint(LatLng point, double dist, double bearing) {
        dist = dist / 6371;  // convert dist to angular distance in radians
        // Only an exact 180 is changed, to the float 180.1 widened to double; other bearings,
        // including -180 and 540, pass through unchanged.
        if (bearing == 180)
            bearing = 180.1f;
        bearing = bearing * (Math.PI / 180);


        double fromLat = point.latitude * (Math.PI / 180);
        double fromLng = point.longitude * (Math.PI / 180);
        // toLat comes from the spherical law of cosines; toLon adds the longitude change from
        // atan2, which keeps the correct quadrant.
        double toLat = Math.asin(Math.sin(fromLat) * Math.cos(dist) +
                Math.cos(fromLat) * Math.sin(dist) * Math.cos(bearing));
        double toLon = fromLng + Math.atan2(Math.sin(bearing) * Math.sin(dist) * Math.cos(fromLat),
                Math.cos(dist) - Math.sin(fromLat) * Math.sin(toLat));
        // Shifts the longitude by a whole number of 2π turns; the LatLng constructor then wraps it
        // into the -180 to 180 degree range.
        toLon = Math.IEEEremainder(toLon + 3 * Math.PI, 2 * Math.PI) - Math.PI;

        return new LatLng(toLat * (180 / Math.PI), toLon * (180 / Math.PI));
    }

    /**
     * Position, speed and heading are fixed at creation because the geometry depends on them;
     * every other attribute is set through optional setters.
     */
    public static Builder builder(LatLng coordinate, DataValue speed, DataValue heading) {
        return new Builder(coordinate, speed, heading);
    }

    @SuppressWarnings("ClassExplicitlyAnnotation, WeakerAccess")
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({STORM, MESO, TVS, TORNADOLOW, TORNADOHIGH, HAIL, SEVEREHAIL, EXTREMEHAIL, HIGHWINDS, NWSHAIL})
    public @interface Type {
    }

    /**
     * Setters return this for chaining and may be called in any order or not at all; unset object
     * fields stay null and bti stays 0. build() can run more than once, and each call makes a new
     * StormVector with fresh geometry lists.
     */
    public static final class Builder {
        private String identifier;
        private final DataValue speed;
        private final LatLng coordinate;
        private final DataValue heading;
        private DataValue maxReflectivity;
        private DataValue height;
        private DataValue vil;
        private DataValue top;
        private double bti;
        private DataValue hail;
        private DataValue severeHail;
        private DataValue hailSize;
        private DataValue shearRate;
        private String type;

        private Builder(@NonNull LatLng coordinate, DataValue speed, DataValue heading) {
            this.coordinate = coordinate;
            this.speed = speed;
            this.heading = heading;
        }

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder maxReflectivity(DataValue maxReflectivity) {
            this.maxReflectivity = maxReflectivity;
            return this;
        }

        public Builder height(DataValue height) {
            this.height = height;
            return this;
        }

        public Builder vil(DataValue vil) {
            this.vil = vil;
            return this;
        }

        public Builder top(DataValue top) {
            this.top = top;
            return this;
        }


        public Builder bti(double bti) {
            this.bti = bti;
            return this;
        }

        public Builder hail(DataValue hail) {
            this.hail = hail;
            return this;
        }

        public Builder severeHail(DataValue severeHail) {
            this.severeHail = severeHail;
            return this;
        }

        public Builder hailSize(DataValue hailSize) {
            this.hailSize = hailSize;
            return this;
        }

        public Builder shearRate(DataValue shearRate) {
            this.shearRate = shearRate;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public StormVector build() {
            return new StormVector(this);
        }
    }

    /**
     * Compares every field, including the derived geometry, which follows from coordinate, speed
     * and heading. bti goes through Double.compare, so NaN equals NaN while 0.0 and -0.0 differ,
     * which matches doubleToLongBits in hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StormVector that = (StormVector) o;

        if (Double.compare(that.bti, bti) != 0) return false;
        if (coordinate != null ? !coordinate.equals(that.coordinate) : that.coordinate != null)
            return false;
        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null)
            return false;
        if (speed != null ? !speed.equals(that.speed) : that.speed != null) return false;
        if (heading != null ? !heading.equals(that.heading) : that.heading != null) return false;
        if (maxReflectivity != null ? !maxReflectivity.equals(that.maxReflectivity) : that.maxReflectivity != null)
            return false;
        if (height != null ? !height.equals(that.height) : that.height != null) return false;
        if (vil != null ? !vil.equals(that.vil) : that.vil != null) return false;
        if (top != null ? !top.equals(that.top) : that.top != null) return false;
        if (hail != null ? !hail.equals(that.hail) : that.hail != null) return false;
        if (severeHail != null ? !severeHail.equals(that.severeHail) : that.severeHail != null)
            return false;
        if (hailSize != null ? !hailSize.equals(that.hailSize) : that.hailSize != null)
            return false;
        if (shearRate != null ? !shearRate.equals(that.shearRate) : that.shearRate != null)
            return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (bounds != null ? !bounds.equals(that.bounds) : that.bounds != null) return false;
        if (fromPoint != null ? !fromPoint.equals(that.fromPoint) : that.fromPoint != null)
            return false;
        if (toPoint != null ? !toPoint.equals(that.toPoint) : that.toPoint != null) return false;
        if (leftConePoint != null ? !leftConePoint.equals(that.leftConePoint) : that.leftConePoint != null)
            return false;
        if (rightConePoint != null ? !rightConePoint.equals(that.rightConePoint) : that.rightConePoint != null)
            return false;
        if (arrowPoints != null ? !arrowPoints.equals(that.arrowPoints) : that.arrowPoints != null)
            return false;
        // Lists compare element by element, so a no-motion empty list equals any other empty list.
        return polygonPoints != null ? polygonPoints.equals(that.polygonPoints) : that.polygonPoints == null;

    }

    /**
     * Mixes the same fields as equals in a multiply-by-31 chain, so equal instances hash alike.
     * The 64 bits of bti are folded by xoring the high half into the low half.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = coordinate != null ? coordinate.hashCode() : 0;
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + (speed != null ? speed.hashCode() : 0);
        result = 31 * result + (heading != null ? heading.hashCode() : 0);
        result = 31 * result + (maxReflectivity != null ? maxReflectivity.hashCode() : 0);
        result = 31 * result + (height != null ? height.hashCode() : 0);
        result = 31 * result + (vil != null ? vil.hashCode() : 0);
        result = 31 * result + (top != null ? top.hashCode() : 0);
        temp = Double.doubleToLongBits(bti);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (hail != null ? hail.hashCode() : 0);
        result = 31 * result + (severeHail != null ? severeHail.hashCode() : 0);
        result = 31 * result + (hailSize != null ? hailSize.hashCode() : 0);
        result = 31 * result + (shearRate != null ? shearRate.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (bounds != null ? bounds.hashCode() : 0);
        result = 31 * result + (fromPoint != null ? fromPoint.hashCode() : 0);
        result = 31 * result + (toPoint != null ? toPoint.hashCode() : 0);
        result = 31 * result + (leftConePoint != null ? leftConePoint.hashCode() : 0);
        result = 31 * result + (rightConePoint != null ? rightConePoint.hashCode() : 0);
        result = 31 * result + (arrowPoints != null ? arrowPoints.hashCode() : 0);
        result = 31 * result + (polygonPoints != null ? polygonPoints.hashCode() : 0);
        return result;
    }
}
