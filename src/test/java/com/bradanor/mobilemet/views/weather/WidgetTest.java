package com.bradanor.mobilemet.views.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradanor.mobilemet.activities.WidgetConfigActivity;
import com.bradanor.mobilemet.activities.places.PlacesChooserActivity;
import com.bradanor.mobilemet.utils.WidgetUpdateTimer;
import com.bradanor.mobilemet.utils.weather.WeatherDataProvider;
import com.bradanor.mobilemet.utils.weather.WeatherWidgetProvider;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget: configured for a place or for the device (named by reverse geocoding), it draws the
 * nearest observation from WeatherDataProvider, which caches one row per id.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Before
    public void noWidgetsYet() {
        // Widget instances are kept in process memory; with no widget on this (fresh) home screen the timer's update
        // drops the ones earlier tests made, as it does for widgets the user removed.
        WeatherWidget.updateAll(Harness.app());
    }

    @Test
    public void configuredWidgetShowsTheChosenPlaceInTheChosenColour() {
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(Harness.app()));
        int widgetId = home.createWidget(WeatherWidgetProvider.class, R.layout.widget);
        WidgetConfigActivity config = configure(widgetId);

        config.findViewById(R.id.color_choose_button).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        List<SeekBar> sliders = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), sliders);
        // A, R, G, B
        sliders.get(1).setProgress(0x20);
        sliders.get(2).setProgress(0x80);
        sliders.get(3).setProgress(0xFF);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        choose(config, new PlacesChooserActivity.PlacesChooserResult("7", "Huntsville", Harness.LAT, Harness.LON, "US"));
        config.findViewById(R.id.add_widget_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(widgetId, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        View widget = shown(home, widgetId, "74F");
        // KHSV, the station nearest Huntsville in stubs/data/webapi/metars.json: 23.3 C, partly cloudy
        assertEquals("Partly Cloudy", text(widget, R.id.weatherDesc));
        assertEquals("Huntsville", text(widget, R.id.placeName));
        assertEquals(60000, Harness.alarmFor(WidgetUpdateTimer.class).getIntervalMs());
        // the colour every later drawing of this widget uses
        assertEquals(0xFF2080FF, Harness.app().getSharedPreferences("WeatherWidget", Context.MODE_PRIVATE).getInt("backgroundColor" + widgetId, 0));
    }

    @Test
    public void deviceLocationWidgetIsNamedByReverseGeocoding() {
        Harness.placeDevice();
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(Harness.app()));
        int widgetId = deviceLocationWidget(home);

        View widget = shown(home, widgetId, "74F");
        assertEquals("Huntsville", text(widget, R.id.placeName));
    }

    /** The system keeps the timer's alarm when the process that set it dies; a later process stops it all the same. */
    @Test
    public void timerSetByAnEarlierProcessStopsWhenNoWidgetIsLeft() throws PendingIntent.CanceledException {
        // the alarm WidgetUpdateTimer.setAlarm made in that process, whose last widget has been removed since
        AlarmManager alarms = (AlarmManager) Harness.app().getSystemService(Context.ALARM_SERVICE);
        alarms.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 60000,
                PendingIntent.getBroadcast(Harness.app(), 0, new Intent(Harness.app(), WidgetUpdateTimer.class), 0));

        Harness.alarmFor(WidgetUpdateTimer.class).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(Harness.alarmFor(WidgetUpdateTimer.class));
    }

    @Test
    public void providerCachesEachRowAndLooksUpANewPlaceAgain() {
        Row huntsville = query(7, Harness.LAT, Harness.LON);
        assertEquals("America/Chicago", huntsville.tz);
        assertEquals("74F", huntsville.tmp);

        assertEquals(huntsville.ts, query(7, Harness.LAT, Harness.LON).ts);

        // Chattanooga (stubs/data/webapi/places.json) keeps Eastern time; KCHA reports a thunderstorm at 24.4 C
        Row chattanooga = query(7, 35.0456, -85.3097);
        assertEquals("America/New_York", chattanooga.tz);
        assertEquals("76F", chattanooga.tmp);
        assertEquals("T'storm", chattanooga.wxdesc);
    }

    /**
     * Away from the places the device's geocoder knows, the widget is named by the map service (in Montreal, with its
     * accent); set to a place later, it shows that place.
     */
    @Test
    public void deviceLocationWidgetAbroadIsNamedByTheMapServiceUntilSetToAPlace() {
        Location montreal = Harness.placeDevice();
        montreal.setLatitude(45.5017);
        montreal.setLongitude(-73.5673);
        shadowOf((LocationManager) Harness.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, montreal);
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(Harness.app()));
        int widgetId = deviceLocationWidget(home);

        // CYUL, the station nearest Montreal in stubs/data/webapi/metars.json: 20.6 C
        assertEquals("Montr\u00e9al", text(shown(home, widgetId, "69F"), R.id.placeName));

        WidgetConfigActivity config = configure(widgetId);
        choose(config, new PlacesChooserActivity.PlacesChooserResult("12", "Chattanooga", 35.0456, -85.3097, "US"));
        config.findViewById(R.id.add_widget_button).performClick();
        assertEquals("Chattanooga", text(shown(home, widgetId, "76F"), R.id.placeName));
    }

    private static WidgetConfigActivity configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup().get();
    }

    /** A new widget configured, as the user does, for the device's location; its id. */
    private static int deviceLocationWidget(ShadowAppWidgetManager home) {
        int widgetId = home.createWidget(WeatherWidgetProvider.class, R.layout.widget);
        WidgetConfigActivity config = configure(widgetId);
        choose(config, PlacesChooserActivity.PlacesChooserResult.useDeviceLocation());
        config.findViewById(R.id.add_widget_button).performClick();
        assertTrue(Harness.waitFor(config::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        return widgetId;
    }

    /** The place picked in the chooser the config screen opens. */
    private static void choose(WidgetConfigActivity config, PlacesChooserActivity.PlacesChooserResult place) {
        config.findViewById(R.id.choose_location_button).performClick();
        Intent chooser = shadowOf(config).getNextStartedActivity();
        assertEquals(PlacesChooserActivity.class.getName(), chooser.getComponent().getClassName());
        shadowOf(config).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("selectedLocation", place));
    }

    private static View shown(ShadowAppWidgetManager home, int widgetId, String temperature) {
        Harness.waitFor(() -> temperature.equals(text(home.getViewFor(widgetId), R.id.temperature)), 10000);
        View widget = home.getViewFor(widgetId);
        assertEquals(temperature, text(widget, R.id.temperature));
        return widget;
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static void collect(View view, List<SeekBar> found) {
        if (view instanceof SeekBar) {
            found.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static final class Row {
        long ts;
        String tz, tmp, wxdesc;
    }

    private static Row query(int id, double lat, double lon) {
        Uri uri = Uri.parse(WeatherDataProvider.CURRENT_CONDITIONS_URI + "/" + id + "?lat=" + lat + "&lon=" + lon);
        try (Cursor cursor = Harness.app().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            Row row = new Row();
            row.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
            row.tz = cursor.getString(cursor.getColumnIndexOrThrow("tz"));
            row.tmp = cursor.getString(cursor.getColumnIndexOrThrow("tmp"));
            row.wxdesc = cursor.getString(cursor.getColumnIndexOrThrow("wxdesc"));
            return row;
        }
    }
}
