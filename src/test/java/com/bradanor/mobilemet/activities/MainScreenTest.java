/*
 * Drives the main screen under Robolectric against the shared stub server. The tests pick
 * side-menu pages and check the fragment and action-bar title shown on a phone and in the
 * sw600dp-land tablet configuration. They also check that a timed interstitial with no ad unit
 * does not block a page change, and that resuming more than a day after the last ping records a
 * new one. Each test launches its own activity through Harness.
 */
package com.bradanor.mobilemet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanor.mobilemet.utils.RCValues;
import com.sybemex.forecastsdk.ui.maps.BSMapFragment;
import com.sybemex.forecastsdk.ui.maps.BSMapFragment_Tablet;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /** The served config's side menu: home, forecast, map, alerts, ... */
    private static final int MAP = 2;

    @BeforeClass
    public static void server() {
        // Runs once before all tests of the class, so each launch finds the server already up.
        Harness.server();
    }

    /** Taps the side-menu row at the position and returns the page the main screen then shows. */
    private static Fragment pick(MobileMetActivity main, int position) {
        ListView rows = ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("NavigationSidebar")).getListView();
        // The row's view, position and id (here the position again) go to the list's click
        // listener, as a real tap would deliver them.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        // Runs the work the click posted to the main looper, such as the fragment change, before
        // the shown page is read.
        shadowOf(Looper.getMainLooper()).idle();
        return Harness.shownPage(main);
    }

    private static String title(MobileMetActivity main) {
        return ((TextView) main.findViewById(R.id.action_bar_title)).getText().toString().trim();
    }

    @Test
    public void pickingTheMapPageShowsThePhoneMap() {
        MobileMetActivity main = Harness.launch(null).get();

        assertEquals(BSMapFragment.class, pick(main, MAP).getClass());
        assertEquals("Map", title(main));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void pickingTheMapPageShowsTheTabletMap() {
        MobileMetActivity main = Harness.launch(null).get();

        assertEquals(BSMapFragment_Tablet.class, pick(main, MAP).getClass());
        assertEquals("Map", title(main));
    }

    @Test
    public void aTimedInterstitialWithNoAdIdStillShowsThePage() {
        MobileMetActivity main = Harness.launch(null).get();
        // Remote config asks for an interstitial every ten minutes but names no ad unit.
        ReflectionHelpers.setField(RCValues.getInstance(), "interstitialAdFrequency", "time:600");
        try {
            assertEquals(BSMapFragment.class, pick(main, MAP).getClass());
        } finally {
            // RCValues is a singleton that outlives this test, so its defaults and the
            // first-request flag are put back even when the assertion fails; otherwise later tests
            // in the same process would inherit the timed interstitial setting.
            RCValues.getInstance().loadDefaults();
            RCValues.getInstance().firstInterstitialRequest = true;
        }
    }

    @Test
    public void theMainScreenPingsAgainADayAfterItsLastPing() {
        ActivityController<MobileMetActivity> controller = Harness.launch(null);
        // 25 hours back is 25 * 60 * 60 * 1000 = 90,000,000 ms, so the ping is over a day old with
        // an hour's margin.
        Date dayAgo = new Date(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        ReflectionHelpers.setField(controller.get(), "lastPing", dayAgo);

        // Pausing and resuming runs onResume again, where the stale lastPing is expected to
        // trigger a ping that moves the field forward.
        controller.pause().resume();

        Date lastPing = ReflectionHelpers.getField(controller.get(), "lastPing");
        assertTrue("no ping since " + dayAgo, lastPing.after(dayAgo));
    }
}
