/*
 * Holds an immutable tropical cyclone made of an optional history and an optional cone, each
 * carrying a list of track points set up through a fluent builder. The cyclone constructor merges
 * the cone's points and then the history's points, and derives one latitude/longitude box around
 * them. That box is stored in bounds and takes part in equality. History, Cone and Point each
 * assign their builder's fields to final fields at build time and replace a missing list with an
 * empty unmodifiable one, so their list fields are never null. Cone also maps its direction
 * reading to one of sixteen compass labels.
 */
package com.bradanor.velocityweather.Core.Products.Tropical;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Either history or cone may be null. The constructor skips a null part, and equals and hashCode
 * treat a null field as matching only another null.
 */
public final class TropicalCyclone {
    public final String name;
    public final History history;
    public final Cone cone;
    /**
     * Assigned once in the constructor on every path, so it is never null.
     */
    public final LatLngBounds bounds;

    /**
     * Accepts a null name, history or cone. Bounds is computed from whichever parts are present.
     */
    public TropicalCyclone(String name, History history, Cone cone) {
        this.name = name;
        this.history = history;
        this.cone = cone;

        // Cone points come first and history points after. The order does not change the box,
        // since only minima and maxima are kept.
        List<Point> points = new ArrayList<>();
        if (this.cone != null) {
            points.addAll(cone.tropicalPoints);
        }
        if (this.history != null) {
            points.addAll(history.tropicalPoints);
        }
        // Start values sit beyond the opposite edge so the first point replaces all four. With no
        // points at all across cone and history, all latitudes are spanned.
        double south = 90;
        double west = 179.99;
        double north = -90;
        double east = -180;
        // Longitudes are compared as plain numbers. A track with points at 179 and -179 yields
        // west -179 and east 179, a box covering 358 degrees of longitude.
        for (Point point : points) {
            south = Math.min(south, point.coordinate.latitude);
            west = Math.min(west, point.coordinate.longitude);
            north = Math.max(north, point.coordinate.latitude);
            east = Math.max(east, point.coordinate.longitude);
        }
        // Only latitude is reset here. West and east keep 179.99 and -180, so for an empty track
        // the southwest corner lies east of the northeast one.
        if (points.isEmpty()) { south = -90; north = 90; }
        // LatLngBounds takes the southwest corner first and the northeast corner second. South
        // never exceeds north here, because either the points set both or the empty case set -90
        // and 90.
        bounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    /**
     * Compares bounds first, then name, history and cone. Bounds depends only on the points of
     * history and cone, so it adds no extra condition but can reject early.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TropicalCyclone cyclone = (TropicalCyclone) o;
        if (bounds != null ? !bounds.equals(cyclone.bounds) : cyclone.bounds != null) return false;
        if (name != null ? !name.equals(cyclone.name) : cyclone.name != null) return false;
        if (history != null ? !history.equals(cyclone.history) : cyclone.history != null) return false;
        return cone != null ? cone.equals(cyclone.cone) : cyclone.cone == null;
    }

    /**
     * Combines the same four fields as equals with the 31 multiplier, so equal cyclones hash
     * alike. A null field counts as 0.
     */
    @Override
    public final int hashCode() {
        int result = bounds != null ? bounds.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (history != null ? history.hashCode() : 0);
        result = 31 * result + (cone != null ? cone.hashCode() : 0);
        return result;
    }

    /**
     * A named list of track points, created only through builder(name) because the constructor is
     * private.
     */
    public static final class History {
        public final String name;
        public final List<Point> tropicalPoints;

        private History(Builder builder) {
            this.name = builder.name;
            // The builder's list is wrapped, not copied, so the caller must not change it after
            // build. A missing list becomes an empty one, so tropicalPoints is never null.
            this.tropicalPoints = builder.tropicalPoints != null
                    ? Collections.unmodifiableList(builder.tropicalPoints)
                    : Collections.<Point>emptyList();
        }

        public static Builder builder(String name) {
            return new Builder(name);
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            History history = (History) o;
            if (name != null ? !name.equals(history.name) : history.name != null) return false;
            return tropicalPoints != null ? tropicalPoints.equals(history.tropicalPoints) : history.tropicalPoints == null;
        }

        @Override
        public final int hashCode() {
            // Starting at 0 makes the first step 31 * 0 plus the name hash, the same as starting
            // from the name hash.
            int result = 0;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (tropicalPoints != null ? tropicalPoints.hashCode() : 0);
            return result;
        }

        /**
         * The name is fixed when the builder is made. tropicalPoints stays null until set, and
         * build may be called with it unset.
         */
        public static final class Builder {
            private final String name;
            private List<Point> tropicalPoints;

            private Builder(String name) {
                this.name = name;
            }

            /**
             * Stores the list reference as given; a later call replaces it.
             */
            public final Builder tropicalPoints(List<Point> tropicalPoints) {
                this.tropicalPoints = tropicalPoints;
                return this;
            }

            public final History build() {
                return new History(this);
            }
        }
    }

    /**
     * A named set of track points plus a polygon outline in polygonPoints, with source, type and
     * speed, direction and pressure readings, created only through builder(name).
     */
    public static final class Cone {
        public final String name;
        public final List<Point> tropicalPoints;
        public final List<LatLng> polygonPoints;
        public final String source;
        public final String type;
        public final DataValue speed;
        public final DataValue direction;
        public final DataValue pressure;

        private Cone(Builder builder) {
            this.name = builder.name;
            this.source = builder.source;
            this.type = builder.type;
            this.speed = builder.speed;
            this.direction = builder.direction;
            this.pressure = builder.pressure;
            // Both lists follow the History rule: wrapped without copying, and an empty list when
            // unset.
            this.tropicalPoints = builder.tropicalPoints != null
                    ? Collections.unmodifiableList(builder.tropicalPoints)
                    : Collections.<Point>emptyList();
            this.polygonPoints = builder.polygonPoints != null
                    ? Collections.unmodifiableList(builder.polygonPoints)
                    : Collections.<LatLng>emptyList();
        }

        /**
         * Maps the direction reading to a 16-point compass label. Each label covers 22.5 degrees
         * centred on its bearing, so the bounds lie at 11.25 plus multiples of 22.5.
         */
        public final String getWindDirectionDescription() {
            // A missing direction counts as 0 degrees and gives "N".
            double windDirection = direction != null ? direction.getSourceValue() : 0;
            // The fraction is kept: 370.9 becomes 10.9, which gives "N", and 11.5 gives "NNE". This
            // local hides the direction field for the rest of the method. A negative input stays
            // negative after %, passes the first test and gives "N".
            double direction = windDirection % 360;
            // Tests run in rising order, so each branch needs only its upper bound. For 45, the
            // first two tests fail and 45 < 56.25 gives "NE".
            if (direction < 11.25) {
                return "N";
            } else if (direction < 33.75) {
                return "NNE";
            } else if (direction < 56.25) {
                return "NE";
            } else if (direction < 78.75) {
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
            }

            // Reached for values from 348.75 up to just under 360, which wrap round to "N". Also
            // reached for NaN, which fails every comparison.
            return "N";
        }

        public static Builder builder(String name) {
            return new Builder(name);
        }

        /**
         * Compares all eight fields, each null matching only null.
         */
        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Cone cone = (Cone) o;
            if (name != null ? !name.equals(cone.name) : cone.name != null) return false;
            if (tropicalPoints != null ? !tropicalPoints.equals(cone.tropicalPoints) : cone.tropicalPoints != null)
                return false;
            if (polygonPoints != null ? !polygonPoints.equals(cone.polygonPoints) : cone.polygonPoints != null)
                return false;
            if (source != null ? !source.equals(cone.source) : cone.source != null) return false;
            if (type != null ? !type.equals(cone.type) : cone.type != null) return false;
            if (speed != null ? !speed.equals(cone.speed) : cone.speed != null) return false;
            if (direction != null ? !direction.equals(cone.direction) : cone.direction != null)
                return false;
            //noinspection RedundantIfStatement
            if (pressure != null ? !pressure.equals(cone.pressure) : cone.pressure != null)
                return false;
            return true;
        }

        /**
         * Uses the same eight fields in the same order as equals, so equal cones hash alike.
         */
        @Override
        public final int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (tropicalPoints != null ? tropicalPoints.hashCode() : 0);
            result = 31 * result + (polygonPoints != null ? polygonPoints.hashCode() : 0);
            result = 31 * result + (source != null ? source.hashCode() : 0);
            result = 31 * result + (type != null ? type.hashCode() : 0);
            result = 31 * result + (speed != null ? speed.hashCode() : 0);
            result = 31 * result + (direction != null ? direction.hashCode() : 0);
            result = 31 * result + (pressure != null ? pressure.hashCode() : 0);
            return result;
        }

        /**
         * Every setter stores its argument as given, including null, and returns the builder for
         * chaining. Unset fields stay null, except the lists, which the Cone constructor replaces
         * with empty ones.
         */
        public static final class Builder {
            private final String name;
            private List<Point> tropicalPoints;
            private List<LatLng> polygonPoints;
            private String source;
            private String type;
            private DataValue speed;
            private DataValue direction;
            private DataValue pressure;

            private Builder(String name) {
                this.name = name;
            }

            public final Builder tropicalPoints(List<Point> tropicalPoints) {
                this.tropicalPoints = tropicalPoints;
                return this;
            }

            public final Builder polygonPoints(List<LatLng> polygonPoints) {
                this.polygonPoints = polygonPoints;
                return this;
            }

            public final Builder source(String source) {
                this.source = source;
                return this;
            }

            public final Builder type(String type) {
                this.type = type;
                return this;
            }

            public final Builder speed(DataValue speed) {
                this.speed = speed;
                return this;
            }

            public final Builder direction(DataValue direction) {
                this.direction = direction;
                return this;
            }

            public final Builder pressure(DataValue pressure) {
                this.pressure = pressure;
                return this;
            }

            public final Cone build() {
                return new Cone(this);
            }
        }
    }

    /**
     * One track position with its time, classification strings, wind and cone-radius readings and
     * a list of endPoints. The builder requires type and coordinate; everything else is optional.
     */
    public static final class Point {
        /**
         * Values for the type field. The constructor accepts any int, so nothing here limits type
         * to these three.
         */
        public static final int HISTORY = 0;
        public static final int BASECONE = 1;
        public static final int FANCONE = 2;

        /**
         * With SOURCE retention the annotation is dropped at compile time. It only marks int
         * parameters and fields in the source and has no runtime effect.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Type {
        }

        public final String name;
        public final LatLng coordinate;
        public final @Type
        int type;
        public final Date time;
        public final String classificationText;
        public final String classificationValue;
        public final DataValue windGust;
        public final DataValue windMaxSustained;
        public final DataValue coneRadius;
        public final List<LatLng> endPoints;

        private Point(Builder builder) {
            this.name = builder.name;
            this.coordinate = builder.coordinate;
            this.type = builder.type;
            this.time = builder.time;
            this.classificationText = builder.classificationText;
            this.classificationValue = builder.classificationValue;
            this.windGust = builder.windGust;
            this.windMaxSustained = builder.windMaxSustained;
            this.coneRadius = builder.coneRadius;
            // As in History, a null endPoints becomes an empty list, and a given one is wrapped
            // without copying.
            this.endPoints = builder.endPoints != null
                    ? Collections.unmodifiableList(builder.endPoints)
                    : Collections.<LatLng>emptyList();
        }

        /**
         * Same as calling the public Builder constructor directly.
         */
        public static Builder builder(@Type int type, LatLng coordinate) {
            return new Builder(type, coordinate);
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Point point = (Point) o;
            // The int type is compared before any of the object fields.
            if (type != point.type) return false;
            if (name != null ? !name.equals(point.name) : point.name != null) return false;
            if (coordinate != null ? !coordinate.equals(point.coordinate) : point.coordinate != null)
                return false;
            if (time != null ? !time.equals(point.time) : point.time != null) return false;
            if (classificationText != null ? !classificationText.equals(point.classificationText) : point.classificationText != null)
                return false;
            if (classificationValue != null ? !classificationValue.equals(point.classificationValue) : point.classificationValue != null)
                return false;
            if (windGust != null ? !windGust.equals(point.windGust) : point.windGust != null)
                return false;
            if (windMaxSustained != null ? !windMaxSustained.equals(point.windMaxSustained) : point.windMaxSustained != null)
                return false;
            if (coneRadius != null ? !coneRadius.equals(point.coneRadius) : point.coneRadius != null)
                return false;
            //noinspection RedundantIfStatement
            if (endPoints != null ? !endPoints.equals(point.endPoints) : point.endPoints != null)
                return false;
            return true;
        }

        @Override
        public final int hashCode() {
            // Hashes name first and then type, unlike the order in equals. Order only affects the
            // value, and equal points still hash alike.
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + type;
            result = 31 * result + (coordinate != null ? coordinate.hashCode() : 0);
            result = 31 * result + (time != null ? time.hashCode() : 0);
            result = 31 * result + (classificationText != null ? classificationText.hashCode() : 0);
            result = 31 * result + (classificationValue != null ? classificationValue.hashCode() : 0);
            result = 31 * result + (windGust != null ? windGust.hashCode() : 0);
            result = 31 * result + (windMaxSustained != null ? windMaxSustained.hashCode() : 0);
            result = 31 * result + (coneRadius != null ? coneRadius.hashCode() : 0);
            result = 31 * result + (endPoints != null ? endPoints.hashCode() : 0);
            return result;
        }

        /**
         * type and coordinate are final and set only by the constructor. The other fields start
         * null and are set by chained calls.
         */
        public static final class Builder {
            private final int type;
            private final LatLng coordinate;
            private String name;
            private Date time;
            private String classificationText;
            private String classificationValue;
            private DataValue windGust;
            private DataValue windMaxSustained;
            private DataValue coneRadius;
            private List<LatLng> endPoints;

            public Builder(@Type int type, LatLng coordinate) {
                this.type = type;
                this.coordinate = coordinate;
            }

            public final Builder name(String name) {
                this.name = name;
                return this;
            }

            public final Builder time(Date time) {
                this.time = time;
                return this;
            }

            public final Builder classificationText(String classificationText) {
                this.classificationText = classificationText;
                return this;
            }

            public final Builder classificationValue(String classificationValue) {
                this.classificationValue = classificationValue;
                return this;
            }

            public final Builder windGust(DataValue gust) {
                this.windGust = gust;
                return this;
            }

            public final Builder windMaxSustained(DataValue maxSustained) {
                this.windMaxSustained = maxSustained;
                return this;
            }

            public final Builder coneRadius(DataValue coneRadius) {
                this.coneRadius = coneRadius;
                return this;
            }

            public final Builder endPoints(List<LatLng> points) {
                this.endPoints = points;
                return this;
            }

            /**
             * Each call makes a new Point from the current builder state. One builder can
             * therefore produce several points that share the same endPoints list.
             */
            public final Point build() {
                return new Point(this);
            }
        }
    }
}
