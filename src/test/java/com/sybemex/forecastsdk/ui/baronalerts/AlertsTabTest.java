package com.sybemex.forecastsdk.ui.baronalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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

/** Job 10: the alerts tab, the alert details and their map button. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTabTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void alertDetailsMapButtonShowsTheAlertsPlaceOnTheMap() {
        MobileMetActivity main = Harness.launch(null).get();
        // a favourite at the stub data's Chattanooga, under a thunderstorm watch
        LatLng chattanooga = new LatLng(35.0456, -85.3097);
        BSFavoriteLocationModel favourite = new BSFavoriteLocationModel(chattanooga.latitude, chattanooga.longitude, "Chattanooga", "Chattanooga, TN", Harness.app());
        BSFavLocManager.getInstance().addLocation(favourite);
        try {
            Fragment inbox = Harness.pickPage(main, "Alerts");
            assertEquals(BSAlertsInboxFragment.class, inbox.getClass());
            ListView alerts = inbox.getView().findViewById(R.id.lv_alerts);
            assertTrue(Harness.waitFor(() -> alerts.getCount() > 0 && "Severe Thunderstorm Watch".equals(row(alerts, alerts.getCount() - 1, R.id.tv_alertRowTitle)), 10000));
            int watch = alerts.getCount() - 1;
            assertTrue(row(alerts, watch, R.id.tv_alertRowLocation).startsWith("Chattanooga \u2013 until "));

            alerts.performItemClick(alerts.getAdapter().getView(watch, null, alerts), watch, watch);
            AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Severe Thunderstorm Watch \u2013 Chattanooga", ((TextView) details.findViewById(R.id.alertTitle)).getText().toString());
            details.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            Fragment map = main.getSupportFragmentManager().findFragmentById(R.id.view_frame);
            assertEquals(BSMapFragment.class, map.getClass());
            WeatherMapView weatherMap = map.getView().findViewById(R.id.wmv_map);
            assertTrue(Harness.waitFor(() -> weatherMap.getMap() != null, 5000));
            LatLng shown = weatherMap.getMap().getCameraPosition().target;
            assertEquals(chattanooga.latitude, shown.latitude, 0.001);
            assertEquals(chattanooga.longitude, shown.longitude, 0.001);
        } finally {
            BSFavLocManager.getInstance().deleteLocation(favourite.getUuid());
        }
    }

    @Test
    public void alertsDeepLinkListsTheDeviceLocationsAlerts() {
        Intent deepLink = new Intent().putExtra("tab", "STD_ALERTS").putExtra("deepLink", true);
        MobileMetActivity main = Harness.launch(deepLink).get();
        // as when the platform geocoder found no name for the device's place
        BSDeviceManager.getInstance().getDeviceLocation().setNames(null, null, null);

        Fragment inbox = main.getSupportFragmentManager().findFragmentById(R.id.view_frame);

        assertEquals(BSAlertsInboxFragment.class, inbox.getClass());
        ListView alerts = inbox.getView().findViewById(R.id.lv_alerts);
        assertTrue(Harness.waitFor(() -> alerts.getCount() >= 2, 10000));
        assertEquals("Severe Thunderstorm Warning", row(alerts, 0, R.id.tv_alertRowTitle));
        assertEquals("Flood Advisory", row(alerts, 1, R.id.tv_alertRowTitle));
        assertTrue(row(alerts, 0, R.id.tv_alertRowLocation).startsWith("Current Location \u2013 until "));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void alertsOnTabletShowTheForecastPagesWithTheAlertBanner() {
        MobileMetActivity main = Harness.launch(null).get();

        Fragment alerts = Harness.pickPage(main, "Alerts");

        assertEquals(BSForecastFragment.class, alerts.getClass());
        TextView banner = Harness.forecastPage(alerts, 0).findViewById(R.id.tv_alertName);
        assertTrue(Harness.waitFor(() -> "Severe Thunderstorm Warning and 1 other...".equals(banner.getText().toString()), 10000));
    }
}
