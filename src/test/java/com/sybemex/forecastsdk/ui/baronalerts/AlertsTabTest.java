/*
 * Launches the app against the stub server and drives the alerts tab: it checks which alerts are
 * listed for a favourite and for the device location, that the alert details' neutral button moves
 * the map to the alert's place, and that on a tablet the Alerts page is the SDK's forecast pager,
 * whose alert banner opens the list of alerts. Favourites added to the BSFavLocManager singleton
 * are deleted in finally blocks, so later tests start without them. row renders a list row from
 * its adapter to read one of its text views.
 */
package com.sybemex.forecastsdk.ui.baronalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanor.mobilemet.activities.MobileMetActivity;
import com.bradanor.velocityweather.Map.WeatherMapView;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.ui.forecast.BSForecastFragment;
import com.sybemex.forecastsdk.ui.maps.BSMapFragment;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The alerts tab, the alert details and their map button. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTabTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    /**
     * Builds a fresh row view for position from the list's adapter, so a row can be read without
     * the list being laid out on screen.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void alertDetailsMapButtonShowsTheAlertsPlaceOnTheMap() {
        MobileMetActivity main = Harness.launch(null).get();
        // a favourite at the stub data's Chattanooga, under a thunderstorm watch
        LatLng chattanooga = new LatLng(35.0456, -85.3097);
        BSFavoriteLocationModel favourite = new BSFavoriteLocationModel(chattanooga.latitude, chattanooga.longitude, "Chattanooga", "Chattanooga, TN", Harness.app());
        // Adding the favourite is what puts its alerts into the inbox.
        BSFavLocManager.getInstance().addLocation(favourite);
        try {
            Fragment inbox = Harness.pickPage(main, "Alerts");
            assertEquals(BSAlertsInboxFragment.class, inbox.getClass());
            ListView alerts = inbox.getView().findViewById(R.id.lv_alerts);
            // Waits until the last row is the watch, which is where the favourite's alert lands in
            // this stub data.
            assertTrue(Harness.waitFor(() -> alerts.getCount() > 0 && "Severe Thunderstorm Watch".equals(row(alerts, alerts.getCount() - 1, R.id.tv_alertRowTitle)), 10000));
            int watch = alerts.getCount() - 1;
            assertEquals("Chattanooga", row(alerts, watch, R.id.tv_alertRowLocation));

            // Clicks the row with a freshly built view and its position as both position and id,
            // which opens the details dialog.
            alerts.performItemClick(alerts.getAdapter().getView(watch, null, alerts), watch, watch);
            AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Severe Thunderstorm Watch \u2013 Chattanooga", ((TextView) details.findViewById(R.id.alertTitle)).getText().toString());
            // The neutral button is the details' map button.
            details.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // Runs the main looper's queued work, so the switch to the map page happens before it
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();

            Fragment map = Harness.shownPage(main);
            assertEquals(BSMapFragment.class, map.getClass());
            WeatherMapView weatherMap = map.getView().findViewById(R.id.wmv_map);
            // The map is ready only after some delay, so the test waits up to 5000 ms for it.
            assertTrue(Harness.waitFor(() -> weatherMap.getMap() != null, 5000));
            LatLng shown = weatherMap.getMap().getCameraPosition().target;
            // Compared within 0.001 degrees, since the camera target need not match the
            // favourite's coordinates exactly.
            assertEquals(chattanooga.latitude, shown.latitude, 0.001);
            assertEquals(chattanooga.longitude, shown.longitude, 0.001);
        } finally {
            BSFavLocManager.getInstance().deleteLocation(favourite.getUuid());
        }
    }

    @Test
    public void alertsDeepLinkListsTheDeviceLocationsAlerts() {
        // Launch extras naming the alerts tab and marking the launch as a deep link, so the
        // activity opens on that page without a menu pick.
        Intent deepLink = new Intent().putExtra("tab", "STD_ALERTS").putExtra("deepLink", true);
        MobileMetActivity main = Harness.launch(deepLink).get();
        // as when the platform geocoder found no name for the device's place
        BSDeviceManager.getInstance().getDeviceLocation().setNames(null, null, null);

        Fragment inbox = Harness.shownPage(main);

        assertEquals(BSAlertsInboxFragment.class, inbox.getClass());
        ListView alerts = inbox.getView().findViewById(R.id.lv_alerts);
        // At least two rows, so the first two can be read below.
        assertTrue(Harness.waitFor(() -> alerts.getCount() >= 2, 10000));
        assertEquals("Severe Thunderstorm Warning", row(alerts, 0, R.id.tv_alertRowTitle));
        assertEquals("Flood Advisory", row(alerts, 1, R.id.tv_alertRowTitle));
        // With all names cleared, the device location's row falls back to the "Current Location"
        // label.
        assertEquals("Current Location", row(alerts, 0, R.id.tv_alertRowLocation));
    }

    /**
     * The sw600dp-land qualifier makes Robolectric use the tablet landscape resources, where
     * Alerts opens the forecast pager instead of the inbox.
     */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void alertsOnTabletShowTheForecastPagesWhoseAlertBannerShowsTheAlerts() {
        MobileMetActivity main = Harness.launch(null).get();
        // a favourite at the stub data's Nashville, under three alerts
        BSFavoriteLocationModel favourite = new BSFavoriteLocationModel(36.1627, -86.7816, "Nashville", "Nashville, TN", Harness.app());
        BSFavLocManager.getInstance().addLocation(favourite);
        try {
            Fragment alerts = Harness.pickPage(main, "Alerts");

            assertEquals(BSForecastFragment.class, alerts.getClass());
            // after the device location's page
            View page = Harness.forecastPage(alerts, 1 + BSFavLocManager.getInstance().getLocations().indexOf(favourite));
            // The banner shows the first alert's name and a count of the rest; with three alerts
            // that is one name and "2 others".
            TextView banner = page.findViewById(R.id.tv_alertName);
            assertTrue(Harness.waitFor(() -> "Heat Advisory and 2 others...".equals(banner.getText().toString()), 10000));

            // Tapping the banner opens a dialog listing all the page's alerts.
            page.findViewById(R.id.ll_alertLayout).performClick();
            ListView listed = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals(3, listed.getCount());
            // Position 1 picks the second listed alert and opens its details.
            listed.performItemClick(null, 1, 1);
            AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Wind Advisory \u2013 Nashville", ((TextView) details.findViewById(R.id.alertTitle)).getText().toString());
            // On the tablet the details also keep their map button.
            assertTrue(details.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        } finally {
            BSFavLocManager.getInstance().deleteLocation(favourite.getUuid());
        }
    }
}
