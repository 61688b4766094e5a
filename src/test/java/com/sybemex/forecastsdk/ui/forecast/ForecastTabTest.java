/*
 * Checks the forecast pages against the stub data's Huntsville, both from the side menu and from a
 * tablet deep link, including sunrise shown in Huntsville's own zone while the device is set to
 * UTC. It also checks that a page's header follows the device location's name only while the page
 * is showing. devicePage waits for the first page to fill in before any assertion, and moveDevice
 * feeds a location fix through Robolectric's location manager. Global state changed by a test (the
 * default time zone, a listener, the device location's names) is restored in finally blocks.
 */
package com.sybemex.forecastsdk.ui.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradanor.mobilemet.activities.MobileMetActivity;
import com.google.gson.JsonObject;
import com.bradanor.mobilemet.fragments.ForecastViewFragment;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The forecast tab, a page per location with its conditions, forecast, graph and sun/moon. */
@RunWith(RobolectricTestRunner.class)
public class ForecastTabTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    /** The pager's first page, the device location's, once it shows the stub data's Huntsville conditions. */
    private static View devicePage(Fragment forecast) {
        // Page 0 of the pager is the device location's.
        View page = Harness.forecastPage(forecast, 0);
        // The page loads asynchronously; the stub temperature showing is the sign that it has
        // filled in.
        assertTrue(Harness.waitFor(() -> "74\u00ba".equals(text(page, R.id.tv_currentbasicTemp)), 10000));
        return page;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void assertHuntsvilleForecast(View page) {
        // named by the device's geocoder
        assertEquals("Huntsville", text(page, R.id.tv_locNickName));
        assertEquals("Partly Cloudy", text(page, R.id.tv_currentbasicCondition));
        assertEquals("Severe Thunderstorm Warning and 1 other...", text(page, R.id.tv_alertName));
        // the stub point's 12 forecast hours and 5 days
        assertEquals(12, ((ViewGroup) page.findViewById(R.id.ll_hourly)).getChildCount());
        assertEquals(5, ((ViewGroup) page.findViewById(R.id.ll_daily)).getChildCount());
        // Only the suffix is checked, since the illumination percentage depends on the day.
        assertTrue(text(page, R.id.tv_moonIllum).endsWith("% illuminated"));
    }

    /** On a device set to UTC, the times still show in Huntsville's own zone. */
    @Test
    public void forecastFromTheSideMenuShowsTheDeviceLocationsWeatherInItsZone() throws Exception {
        // The default zone is JVM-wide, so it is saved here and put back in finally for later
        // tests.
        TimeZone deviceZone = TimeZone.getDefault();
        // UTC is far from Chicago, so a time shown in the device's zone would not match the
        // expected one.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            MobileMetActivity main = Harness.launch(null).get();

            Fragment forecast = Harness.pickPage(main, "Forecast");

            assertEquals(ForecastViewFragment.class, forecast.getClass());
            View page = devicePage(forecast);
            assertHuntsvilleForecast(page);
            // the stub point's sunrise today, a local time of America/Chicago
            JsonObject huntsville = Harness.server().readJson("velocity/points.json").getAsJsonObject()
                    .getAsJsonArray("points").get(0).getAsJsonObject();
            ZoneId chicago = ZoneId.of("America/Chicago");
            // The stub's sunrise is a wall-clock time with no date or zone.
            LocalTime rise = LocalTime.parse(huntsville.getAsJsonObject("sun").get("rise").getAsString());
            SimpleDateFormat local = new SimpleDateFormat("h:mma");
            local.setTimeZone(TimeZone.getTimeZone(chicago));
            // Puts the rise on today's date in Chicago, turns it into an instant, and formats it
            // in Chicago with h:mma lower-cased; for example, a rise of 06:05 gives "6:05am".
            String sunrise = local.format(Date.from(LocalDate.now(chicago).atTime(rise).atZone(chicago).toInstant())).toLowerCase();
            // "---" stands for no sunrise yet, so the test waits until real text replaces it.
            assertTrue(Harness.waitFor(() -> !"---".equals(text(page, R.id.tv_sunRise)), 5000));
            assertEquals(sunrise, text(page, R.id.tv_sunRise));
            assertEquals(sunrise, text(page, R.id.tv_currentSunrise));
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void forecastDeepLinkOnTabletShowsTheSdkForecastPages() {
        // A deep link to the forecast tab on a tablet opens the SDK's own forecast pages, not the
        // host app's forecast fragment.
        Intent deepLink = new Intent().putExtra("tab", "STD_FORECAST").putExtra("deepLink", true);
        MobileMetActivity main = Harness.launch(deepLink).get();

        Fragment forecast = Harness.shownPage(main);

        assertEquals(BSForecastFragment.class, forecast.getClass());
        assertHuntsvilleForecast(devicePage(forecast));
    }

    @Test
    public void pageHeaderFollowsTheDevicesNameUntilThePageIsLeft() {
        MobileMetActivity main = Harness.launch(null).get();
        TextView header = devicePage(Harness.pickPage(main, "Forecast")).findViewById(R.id.tv_locNickName);
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation();
        // Holder array so the anonymous listener can set a flag the test's wait can read.
        boolean[] geocoded = new boolean[1];
        BSDeviceManagerListener geocodes = new BSDeviceManagerListener() {
            @Override
            protected void currentLocationGeocoded(BSDeviceLocationModel model) {
                geocoded[0] = true;
            }
        };
        try {
            // names the geocoder could give (the host's knows only Huntsville)
            device.setNames("Madison", "Madison, AL", "AL");
            // While the page is showing, a name change on the device location reaches its header.
            assertTrue(Harness.waitFor(() -> "Madison".equals(header.getText().toString()), 2000));

            // Leaving the forecast for the map page is what should stop the header from following.
            Harness.pickPage(main, "Map");
            // Registered before the move, so the geocode that follows it is seen.
            BSDeviceManager.getInstance().addDeviceChangeListener(geocodes);
            moveDevice(34.6059, -86.9833);
            // Waits until the move has been geocoded, so the names set next are not overwritten by
            // that geocode.
            assertTrue(Harness.waitFor(() -> geocoded[0], 5000));
            device.setNames("Decatur", "Decatur, AL", "AL");
            // Runs pending main-thread work, so any header update would already have happened
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();

            // Still the old name: once the page is left, later name changes do not reach it.
            assertEquals("Madison", header.getText().toString());
        } finally {
            // Cleanup in finally: the listener and names live on the device manager singleton and
            // would leak into later tests.
            BSDeviceManager.getInstance().removeDeviceChangeListener(geocodes);
            device.setNames(null, null, null);
        }
    }

    /**
     * A fix away from Huntsville. The SDK's GPS manager outlives each test's Application, so its updates start again on
     * this run's location service first.
     */
    private static void moveDevice(double lat, double lon) {
        GPSManager.getInstance().stopLocationUpdates();
        GPSManager.getInstance().startRequestedLocationUpdates(false);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // A 10 m accuracy and the current time make it a fresh, precise fix.
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // Robolectric's shadow of the location service delivers the fix to the updates started
        // just above.
        shadowOf((LocationManager) Harness.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }
}
