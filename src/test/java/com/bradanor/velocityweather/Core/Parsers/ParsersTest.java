/*
 * Checks the product parsers two ways: a BSWeatherLocationModel for Huntsville refreshes its
 * products from the stub server, and the test inspects the parsed condition, forecasts, alerts,
 * sun and moon data; MarineZoneParser and MoonEventParser are fed inline JSON. The refresh
 * finishes on another thread, and the handler stores "success" or the error in an AtomicReference
 * that the test polls for up to 15 seconds.
 */
package com.bradanor.velocityweather.Core.Parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradanor.velocityweather.Core.Products.Astronomy.MoonEvent;
import com.bradanor.velocityweather.Core.Products.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Products.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Products.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Products.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Products.MarineZone.MarineZone;
import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.tennesseevalleynow.Harness;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The product parsers: those of the forecast SDK's weather fetch, against the stub server, and the marine zone and
 * moon event parsers on sample replies.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    private static final long HOUR = 3600000;

    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void weatherFetchParsesEveryProduct() {
        BSWeatherLocationModel place = new BSWeatherLocationModel(new LatLng(Harness.LAT, Harness.LON), "Huntsville",
                "Huntsville, AL", "AL", Harness.app());
        // An AtomicReference makes the callback thread's write visible to the polling test thread.
        final AtomicReference<Object> outcome = new AtomicReference<>();
        place.refreshWeatherData(true, new CompletionHandler() {
            @Override
            public void onSuccess() {
                outcome.set("success");
            }

            @Override
            public void onFailure(Throwable error) {
                outcome.set(error);
            }
        });
        assertTrue(Harness.waitFor(() -> outcome.get() != null, 15000));
        // Comparing with "success" means a failure prints the stored Throwable as the actual
        // value.
        assertEquals("success", outcome.get());

        Condition condition = place.getCondition();
        // The value is compared in its source units, Celsius, with zero tolerance.
        assertEquals(23.3, condition.temperature.getSourceValue(), 0);
        assertEquals(Units.Celsius, condition.temperature.getUnits());
        // the station's coordinates come as [lon, lat]
        assertEquals(new LatLng(34.6372, -86.7751), condition.station.coordinate);

        // the two pages of hours, in time order
        List<HourlyForecast> hours = place.getHourlyForecast();
        assertEquals(12, hours.size());
        for (int i = 1; i < hours.size(); i++) {
            // Each hour must begin exactly i hours after the first, across both pages.
            assertEquals(hours.get(0).validBegin.getTime() + i * HOUR, hours.get(i).validBegin.getTime());
        }

        DailyForecast today = place.getTodayForecast();
        assertEquals(5, place.getDailyForecast().size());
        assertEquals(26, today.temperatureMax.getSourceValue(), 0);
        // Today's daytime part must end exactly where its nighttime part begins.
        assertEquals(today.daytimeForecast.validEnd, today.nighttimeForecast.validBegin);

        assertEquals("SV.W", place.getAlerts().get(0).code);
        assertEquals(2, place.getAlerts().size());

        SunEvents sun = place.getSunEvents();
        assertEquals(SunEvents.REGULAR, sun.type);
        // the place's zone comes with them, not the device's
        assertEquals("America/Chicago", place.getTimezone().getID());
        // The five sun times must be strictly ordered from dawn to dusk.
        assertTrue(sun.dawnTime.before(sun.riseTime) && sun.riseTime.before(sun.noonTime)
                && sun.noonTime.before(sun.setTime) && sun.setTime.before(sun.duskTime));

        List<MoonPhase> moon = place.getMoonPhases();
        assertEquals(7, moon.size());
        assertTrue(moon.get(0).lastNewMoon.before(new Date()));
        // The first phase's type must be one of the eight named phases.
        assertTrue(Arrays.asList(MoonPhase.NEW, MoonPhase.WAXING_CRESCENT, MoonPhase.FIRST_QUARTER, MoonPhase.WAXING_GIBBOUS,
                MoonPhase.FULL, MoonPhase.WANING_GIBBOUS, MoonPhase.LAST_QUARTER, MoonPhase.WANING_CRESCENT).contains(moon.get(0).type));
    }

    @Test
    public void marineZoneParserReadsTheOfficeAtItsLonLatAndItsZones() throws Exception {
        MarineZone zone = (MarineZone) new MarineZoneParser().parse(new JSONObject(
                "{\"station\":{\"name\":\"Mobile\",\"id\":\"MOB\",\"coordinates\":[-88.24,30.68]},\"zones\":[\"GMZ630\",\"GMZ631\"]}"));
        assertEquals("MOB", zone.nwsOfficeId);
        // The JSON gives coordinates as [lon, lat]; the expected LatLng takes them as (lat, lon).
        assertEquals(new LatLng(30.68, -88.24), zone.coordinate);
        assertEquals(Arrays.asList("GMZ630", "GMZ631"), zone.zones);
    }

    @Test
    public void moonEventParserMapsTheTypeAndGivesNullWithoutATime() throws Exception {
        MoonEvent transit = (MoonEvent) new MoonEventParser().parse(new JSONObject("{\"time\":\"2024-05-01T03:12:00Z\",\"type\":\"transit\"}"));
        assertEquals(MoonEvent.TRANSIT, transit.type);
        // The ISO time string is read as UTC; this epoch value lies 11,520 seconds, that is 3
        // hours 12 minutes, past midnight UTC.
        assertEquals(1714533120000L, transit.time.getTime());
        // An unknown type maps to NO_DATA rather than failing the parse.
        assertEquals(MoonEvent.NO_DATA, ((MoonEvent) new MoonEventParser().parse(
                new JSONObject("{\"time\":\"2024-05-01T03:12:00Z\",\"type\":\"eclipse\"}"))).type);
        // Without a time, the parser returns null instead of an event.
        assertNull(new MoonEventParser().parse(new JSONObject("{\"type\":\"rise\"}")));
    }
}
