/*
 * Checks the computations inside the weather product models: the hour cone and arrow of a storm
 * vector, the bounds of alerts, cyclones, hurricane hunters and spaghetti plots, compass sector
 * names, legend colours, the UTC times of product instances, and DataValue unit conversions. Each
 * test builds its models through their builders, mostly via the small helpers at the end of the
 * class. Two tests change process-wide settings, the default time zone and
 * SDKConfiguration.measurementSystem, and each restores the old value in a finally block so later
 * tests see the usual settings.
 */
package com.bradanor.velocityweather.Core.Products;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Core.Products.NWS.PolyAlert;
import com.bradanor.velocityweather.Core.Products.StormVectors.StormVector;
import com.bradanor.velocityweather.Core.Products.Tropical.HurricaneHunter;
import com.bradanor.velocityweather.Core.Products.Tropical.SpaghettiPlot;
import com.bradanor.velocityweather.Core.Products.Tropical.TropicalCyclone;
import com.bradanor.velocityweather.Core.Units;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.tennesseevalleynow.Harness;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The product models' own computations: track geometry, bounds, compass sectors, legend colours, instance times.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductModelsTest {
    /**
     * The harness's stub location, used as the origin of every storm vector and as the position of
     * a hurricane hunter point.
     */
    private static final LatLng HUNTSVILLE = new LatLng(Harness.LAT, Harness.LON);

    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void stormVectorBuildsItsHourConeAndArrowWithinTightBounds() {
        // heading is where the storm comes from: from the west, it moves 36 km east in the hour
        StormVector storm = vector(10, 270);
        // At 10 m/s an hour covers 36 km, and a degree of longitude is about 111.3 km times the
        // cosine of the latitude, so the 0.39 to 0.40 window fits only the harness's latitude;
        // moving LAT means recomputing it.
        assertTrue(storm.toPoint.longitude > HUNTSVILLE.longitude + 0.39 && storm.toPoint.longitude < HUNTSVILLE.longitude + 0.40);
        assertEquals(HUNTSVILLE.latitude, storm.toPoint.latitude, 0.01);

        List<LatLng> cone = storm.polygonPoints;
        // Nine points whose first is repeated as the last close the polygon ring, and the tip sits
        // at index 4, in the middle of the ring.
        assertEquals(9, cone.size());
        assertEquals(cone.get(0), cone.get(8));
        assertEquals(storm.toPoint, cone.get(4));
        // the arrow runs to the tip and both barbs point back from it
        assertEquals(Arrays.asList(HUNTSVILLE, storm.toPoint), storm.arrowPoints.subList(0, 2));
        assertEquals(storm.toPoint, storm.arrowPoints.get(3));
        assertTrue(storm.arrowPoints.get(2).longitude < storm.toPoint.longitude && storm.arrowPoints.get(4).longitude < storm.toPoint.longitude);

        // The storm moves east here, so its right side is south: the box runs from the right cone
        // latitude to the left one, and from the origin's longitude to the tip's.
        assertEquals(new LatLngBounds(new LatLng(storm.rightConePoint.latitude, HUNTSVILLE.longitude),
                new LatLng(storm.leftConePoint.latitude, storm.toPoint.longitude)), storm.bounds);
        // The name gives the direction of motion, east, which is opposite to the 270 heading the
        // storm comes from.
        assertEquals("E", storm.getWindDirectionDescription());
    }

    @Test
    public void compassSectorsAreTwentyTwoAndAHalfDegreesWide() {
        // moving toward 168 degrees: the edge between SSE and S is 168.75
        assertEquals("SSE", vector(10, 348).getWindDirectionDescription());
        // From 349 the storm moves toward 169, just past the 168.75 edge, so the name flips to S.
        assertEquals("S", vector(10, 349).getWindDirectionDescription());
        // Cone and hunter points are given 168 directly and name it SSE, so unlike StormVector
        // their direction is not turned by 180 degrees.
        assertEquals("SSE", TropicalCyclone.Cone.builder("Cone").direction(new DataValue(168, Units.Degree)).build()
                .getWindDirectionDescription());
        assertEquals("SSE", HurricaneHunter.Point.builder(HurricaneHunter.Point.AIRPLANE, "N42", HUNTSVILLE)
                .windDirection(new DataValue(168, Units.Degree)).build().getWindDirectionDescription());
    }

    @Test
    public void boundsHoldJustTheirPoints() {
        PolyAlert alert = PolyAlert.builder(0xFFFF0000)
                .points(Arrays.asList(new LatLng(34, -87), new LatLng(35, -86), new LatLng(34.5, -85))).build();
        // South and north are the smallest and largest latitudes (34 and 35), and west and east
        // the smallest and largest longitudes (-87 and -85).
        assertEquals(box(34, -87, 35, -85), alert.bounds);
        // The fill keeps the colour's RGB and replaces its alpha with 0x80, so an opaque red gives
        // a half-transparent red.
        assertEquals(0x80FF0000, alert.fillColor);

        TropicalCyclone cyclone = new TropicalCyclone("Alma",
                TropicalCyclone.History.builder("Alma").tropicalPoints(Collections.singletonList(point(23, -78))).build(),
                TropicalCyclone.Cone.builder("Alma").tropicalPoints(Arrays.asList(point(25, -80), point(27, -82))).build());
        // The bounds join the history and cone points: latitudes 23 to 27 and longitudes -82 to
        // -78.
        assertEquals(box(23, -82, 27, -78), cyclone.bounds);

        HurricaneHunter hunter = HurricaneHunter.builder("N42").hunterPoints(Arrays.asList(
                HurricaneHunter.Point.builder(HurricaneHunter.Point.AIRPLANE, "N42", new LatLng(10, 0)).build(),
                HurricaneHunter.Point.builder(HurricaneHunter.Point.AIRPLANE, "N42", new LatLng(11, 1)).build())).build();
        assertEquals(box(10, 0, 11, 1), hunter.bounds);
        // the plane, drawn nose down at angle 0, turns to its north-east course
        assertEquals(45, (hunter.airplaneRotationAngle + 180 + 360) % 360, 1e-9);

        SpaghettiPlot plot = new SpaghettiPlot(Arrays.asList(model("GFS", 20, -60, 24, -66), model("HWRF", 21, -61, 25, -64)));
        // The bounds join both models' tracks: latitudes 20 to 25 and longitudes -66 to -60.
        assertEquals(box(20, -66, 25, -60), plot.bounds);

        // with nothing to hold, every latitude
        LatLngBounds world = box(-90, 179.99, 90, -180);
        // Each of these cases has nothing to measure: no points, no hunter points, a null model
        // list, a null history with an empty cone, and a null speed and heading. Each must give
        // exactly this fallback box.
        assertEquals(world, PolyAlert.builder(0xFFFF0000).build().bounds);
        assertEquals(world, HurricaneHunter.builder("N42").build().bounds);
        assertEquals(world, new SpaghettiPlot(null).bounds);
        assertEquals(world, new TropicalCyclone("Alma", null, TropicalCyclone.Cone.builder("Alma").build()).bounds);
        assertEquals(world, StormVector.builder(HUNTSVILLE, null, null).build().bounds);
    }

    @Test
    public void legendColoursFollowItsItems() {
        Legend legend = new Legend("C39-0x0302-0", "Standard-Mercator", Arrays.asList(
                new Pair<>(0xFF00FF00, "5 dBZ"), new Pair<>(0xFFFF0000, "60 dBZ")));
        // The colours come back in the same order as the items, one for each colour-label pair.
        assertArrayEquals(new int[]{0xFF00FF00, 0xFFFF0000}, legend.getColors());
    }

    @Test
    public void productInstanceTimesAreUtcWhateverTheDeviceZone() {
        // The device zone is global to the JVM, so it is saved here and put back in the finally
        // block.
        TimeZone zone = TimeZone.getDefault();
        // Chicago is several hours behind UTC, so any parse or format that used the default zone
        // would move the times and fail these checks.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            // The Z string must parse to this epoch time whatever the default zone is.
            assertEquals(1714533000000L, new ProductInstance("2024-05-01T03:10:00Z", "2024-05-01T03:12:00Z").date.getTime());
            // The second date is 120000 ms later, two minutes, which matches the created string
            // below.
            ProductInstance frame = new ProductInstance(new Date(1714533000000L), new Date(1714533120000L));
            assertEquals("2024-05-01T03:10:00Z", frame.time);
            assertEquals("2024-05-01T03:12:00Z", frame.created);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void forecastValuesReadInTheChosenUnits() {
        // The measurement system is a static setting, so it is saved and restored around the
        // checks.
        int system = SDKConfiguration.measurementSystem;
        try {
            SDKConfiguration.measurementSystem = SDKConfiguration.MEASUREMENT_IMPERIAL;
            // 23.3 °C times 9/5 plus 32 is 73.94, shown with one decimal as 73.9 °F.
            assertEquals("73.9 °F", new DataValue(23.3, Units.Celsius).getDescription(Units.Celsius, Units.Fahrenheit));
            // 3.6 m/s is 12.96 km/h, which is 8.05 mi/h and rounds to 8.1; the first unit is used
            // in metric and the second in imperial.
            assertEquals("8.1 mph", new DataValue(3.6, Units.MetersPerSecond).getDescription(Units.KilometersPerHour, Units.MilesPerHour));
            // 1016.4 mb times about 0.02953 inHg per mb is about 30.01.
            assertEquals(30.01, new DataValue(1016.4, Units.Millibar).getValue(Units.Millibar, Units.InchesOfMercury), 0.005);
            SDKConfiguration.measurementSystem = SDKConfiguration.MEASUREMENT_METRIC;
            // The same 12.96 km/h is written with no decimal as 13, while kilometres below keep
            // one decimal (16093 m gives 16.1 km).
            assertEquals("13 km/h", new DataValue(3.6, Units.MetersPerSecond).getDescription(Units.KilometersPerHour, Units.MilesPerHour));
            assertEquals("16.1 km", new DataValue(16093, Units.Meter).getDescription(Units.Kilometer, Units.Mile));
        } finally {
            SDKConfiguration.measurementSystem = system;
        }
    }

    /**
     * The speed is in m/s, and the heading is where the storm comes from, in degrees.
     */
    private static StormVector vector(double speed, double heading) {
        return StormVector.builder(HUNTSVILLE, new DataValue(speed, Units.MetersPerSecond), new DataValue(heading, Units.Degree)).build();
    }

    /**
     * Each cyclone point built here is a HISTORY point with only a position.
     */
    private static TropicalCyclone.Point point(double lat, double lon) {
        return TropicalCyclone.Point.builder(TropicalCyclone.Point.HISTORY, new LatLng(lat, lon)).build();
    }

    /**
     * Each model is blue and has a two-point track whose points carry null as their second value.
     */
    private static SpaghettiPlot.Model model(String name, double lat1, double lon1, double lat2, double lon2) {
        return SpaghettiPlot.Model.builder(name, 0xFF0000FF).points(Arrays.asList(
                new SpaghettiPlot.Model.Point(new LatLng(lat1, lon1), null), new SpaghettiPlot.Model.Point(new LatLng(lat2, lon2), null))).build();
    }

    /**
     * The arguments are in the order south, west, north, east, which matches the order of the two
     * LatLngBounds corners.
     */
    private static LatLngBounds box(double south, double west, double north, double east) {
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }
}
