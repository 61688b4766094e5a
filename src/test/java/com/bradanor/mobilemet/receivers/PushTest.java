/*
 * Seeds one favourite location and a stored tab-switch counter, delivers a push broadcast that
 * names the location's uuid, and checks the notification posted under id 28193 and the intent it
 * wraps. It then opens the main screen with that intent and looks for a map marker at the
 * location's coordinates. The stub server is started once for the class, before any test runs.
 */
package com.bradanor.mobilemet.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bradanor.mobilemet.activities.LandingPageActivity;
import com.bradanor.mobilemet.activities.MobileMetActivity;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.velocityweather.Map.WeatherMapView;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Push alerts: the GCM receive broadcast is matched to the alert's locations and posted as a notification that
 * opens the app at the alert's tab: a map push shows the alert's locations on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void pushIsMatchedToItsLocationAndOpensItsTab() throws Exception {
        // favourites as the SDK's start-up loads them
        BSFavLocManager.getInstance().init(Harness.app());
        // Both callbacks are empty, so the test goes on without waiting for the load to finish or
        // checking its result.
        BSFavLocManager.getInstance().load(new CompletionHandler() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
        // These coordinates are what the marker check at the end compares against, using exact
        // equality.
        BSFavoriteLocationModel madison = new BSFavoriteLocationModel(34.6993, -86.7483, "Madison", "Madison, AL", Harness.app());
        BSFavLocManager.getInstance().addLocation(madison);
        // The counter is stored as 4 so the assertion on the opening intent can show the push path
        // moved it on by one, to 5.
        Harness.app().getSharedPreferences("AlertConfiguration", Context.MODE_PRIVATE).edit().putInt("lastTabSwitchCookie", 4).commit();

        // The locations extra is a JSON array holding one uuid, for example ["<uuid>"]. Matching
        // the alert to a favourite depends on this uuid.
        Harness.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Tornado Warning for Madison County")
                .putExtra("type", "std-map")
                .putExtra("locations", "[\"" + madison.getUuid() + "\"]"));

        // The shadow records every notification the app posts, so it can be looked up by id.
        ShadowNotificationManager notes = shadowOf((NotificationManager) Harness.app().getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification is posted asynchronously, so the test polls for id 28193 for up to
        // 10000 ms and fails if it never appears.
        assertTrue(Harness.waitFor(() -> notes.getNotification(28193) != null, 10000));
        Notification note = notes.getNotification(28193);
        assertEquals("Tornado Warning for Madison County", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // This unwraps the Intent saved in the notification's PendingIntent, which is what a tap
        // would deliver.
        Intent opens = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(LandingPageActivity.class.getName(), opens.getComponent().getClassName());
        // The push type "std-map" has to reach the activity as the name of the STD_MAP tab.
        assertEquals(SybeMexApplication.TabType.STD_MAP.toString(), opens.getStringExtra("tab"));
        assertTrue(opens.getBooleanExtra("deepLink", false));
        assertTrue(opens.getBooleanExtra("openedFromPush", false));
        // The counter stored above was 4, so the expected value is 4 + 1 = 5.
        assertEquals(5, opens.getIntExtra("tabSwitchCookie", 0));


        // the tap on the notification: the map shows the alert's location
        MobileMetActivity main = Harness.launch(opens).get();
        WeatherMapView weatherMap = Harness.shownPage(main).getView().findViewById(R.id.wmv_map);
        // The map inside the view is created asynchronously, so markers can only be read once it
        // exists.
        assertTrue(Harness.waitFor(() -> weatherMap.getMap() != null, 5000));
        // Doubles are compared with ==, so a marker passes only if it sits at exactly the latitude
        // and longitude given to the favourite.
        assertTrue(weatherMap.getMap().getMarkers().stream().anyMatch(marker -> marker.getPosition().latitude == madison.getLatitude()
                && marker.getPosition().longitude == madison.getLongitude()));
    }
}
