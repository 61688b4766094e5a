/*
 * Robolectric tests of the map page, each started through Harness: the app is launched against the
 * stub server, "Map" is picked from the side menu, and the test waits for the page's map before
 * checking it. The phone test checks that the camera opens at the active location, plays the radar
 * loop until the time label has changed, and then checks that one D-pad step on the time bar
 * pauses the loop. The tablet test clears the satellite option on the application singleton before
 * launch and turns it on with the checkbox. It then leaves the page and comes back, expecting a
 * hybrid map and a saved option, and finally taps the quake marker and reads its info window.
 */
package com.sybemex.forecastsdk.ui.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradanor.mobilemet.activities.MobileMetActivity;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.velocityweather.Map.WeatherMapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The map tab, its radar loop, its product and base choices and the earthquakes on it. */
@RunWith(RobolectricTestRunner.class)
public class MapTabTest {
    /**
     * Runs once before either test launches the app, so the stub server is already answering when
     * each launch starts the Application.
     */
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    /**
     * Fails the test if the page's WeatherMapView has no map 5 s after the call, since the camera,
     * map type and projection are all read through getMap().
     */
    private static WeatherMapView readyMap(Fragment page) {
        WeatherMapView map = page.getView().findViewById(R.id.wmv_map);
        assertTrue(Harness.waitFor(() -> map.getMap() != null, 5000));
        return map;
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void mapFromTheSideMenuPlaysAndSeeksTheRadarLoop() {
        MobileMetActivity main = Harness.launch(null).get();
        Fragment page = Harness.pickPage(main, "Map");
        assertEquals(BSMapFragment.class, page.getClass());
        WeatherMapView map = readyMap(page);
        // it opens at the active location
        LatLng active = BSActiveLocationManager.getInstance().getActiveLocation().getCoordinate();
        // The target may differ from the active coordinate by at most 1e-6 degrees.
        assertEquals(active.latitude, map.getMap().getCameraPosition().target.latitude, 1e-6);
        assertEquals(active.longitude, map.getMap().getCameraPosition().target.longitude, 1e-6);

        page.getView().findViewById(R.id.btn_mapPlay).performClick();

        // the frames' times run through the label while it plays
        Set<String> times = new HashSet<>();
        // Each poll adds the label's current text to a set, so repeats while a frame holds are
        // ignored. More than four entries means at least five distinct times were shown.
        assertTrue(Harness.waitFor(() -> {
            times.add(text(page, R.id.tv_mapTime));
            return times.size() > 4;
        }, 20000));
        assertEquals("Pause", text(page, R.id.btn_mapPlay));

        // a step on the time bar pauses on the frame there
        SeekBar bar = page.getView().findViewById(R.id.sb_mapTime);
        // Steps toward the middle of the bar so the key never presses against an end: progress 70
        // gives DPAD_LEFT, while 30 or exactly 50 gives DPAD_RIGHT.
        int key = bar.getProgress() > 50 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        bar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        // Captured right after the step, before the looper runs again.
        int sought = bar.getProgress();
        String time = text(page, R.id.tv_mapTime);
        // Advances the looper clock by 3 s; a loop still playing would move the bar and label, so
        // unchanged values prove it paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(WeatherMapView.ANIMATION_PAUSED, map.getAnimationState());
        assertEquals("Play", text(page, R.id.btn_mapPlay));
        assertEquals(sought, bar.getProgress());
        assertEquals(time, text(page, R.id.tv_mapTime));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletMapKeepsTheSatelliteBaseAndShowsAnEarthquakeOnTap() {
        // the satellite base turned off before (it is on in a fresh install's options)
        SybeMexApplication.getInstance().setUseSatellite(false);
        MobileMetActivity main = Harness.launch(null).get();
        Fragment page = Harness.pickPage(main, "Map");
        // The sw600dp-land qualifier makes the main screen show the tablet variant of the map
        // page.
        assertEquals(BSMapFragment_Tablet.class, page.getClass());
        readyMap(page);

        // Turns satellite on. Switching to Forecast and back means the next checks see the choice
        // as kept for a re-shown page, not only as the checkbox's state.
        page.getView().findViewById(R.id.cb_mapSatellite).performClick();
        Harness.pickPage(main, "Forecast");
        page = Harness.pickPage(main, "Map");
        WeatherMapView map = readyMap(page);

        // the choice is kept (and saved with the options) for the map shown again
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMap().getMapType());
        // Checks the stored options as well as the map, so the choice is persisted and not just
        // applied.
        assertTrue(SybeMexApplication.getInstance().getPrefsDatabase().getOptions().useSatellite);

        // the stub data's magnitude 5.2 quake, 40 hours ago
        LatLng quake = new LatLng(33.12, -87.02);
        // Centres the quake at zoom 7 so its marker falls on screen and the projection below maps
        // it to a point inside the view.
        map.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(quake, 7)));
        MapView surface = map.getMapView();
        // Taps repeatedly until the MapView gains a child (the info window), recomputing the
        // screen point each time from the current projection, since the marker may not be placed
        // yet on the first tries.
        assertTrue(Harness.waitFor(() -> {
            tap(surface, map.getMap().getProjection().toScreenLocation(quake));
            return surface.getChildCount() > 0;
        }, 5000));
        // The last child is taken as the newest view added, the info window that the tap opened.
        String details = ((TextView) surface.getChildAt(surface.getChildCount() - 1).findViewById(R.id.wm_infoWindow_TextView_subtitle)).getText().toString();
        // The subtitle text doubles as the failure message, so a mismatch shows what was actually
        // displayed.
        assertTrue(details, details.contains("Magnitude 5.2"));
    }

    /**
     * Sends a DOWN and an UP at the same point with event times 50 ms apart, then idles the main
     * looper so work posted by the tap runs before the caller checks.
     */
    private static void tap(View view, Point at) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
