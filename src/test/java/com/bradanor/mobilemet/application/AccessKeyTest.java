package com.bradanor.mobilemet.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import com.bradanor.mobilemet.utils.weather.WeatherDataProvider;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.ServerApi;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The app's access key: issued by the keystore on first use (PrefsProvider's auth insert) and renewed when a server
 * rejects it, for the web API (resetAccessKey) and for the alerts server (purgedKeyHandler, updateAccessKeys).
 */
@RunWith(RobolectricTestRunner.class)
public class AccessKeyTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void keyTheServerRejectsIsRenewedThroughTheKeystore() {
        StubServer server = Harness.server();
        assertNotNull(conditions(35.0456, -85.3097));
        Pair<String, String> issued = appKey();
        assertEquals(issued.second, server.secretOf(issued.first));

        server.withdraw(issued.first);
        assertNull(conditions(Harness.LAT, Harness.LON));

        Pair<String, String> renewed = appKey();
        assertNotEquals(issued.first, renewed.first);
        assertEquals(renewed.second, server.secretOf(renewed.first));
        assertNotNull(conditions(Harness.LAT, Harness.LON));
    }

    @Test
    public void alertsServerRejectingTheKeyGetsTheRenewedOne() {
        // start-up registers with the alerts server; the main screen handles the keys it rejects
        Harness.launch(null);
        SharedPreferences sdk = Harness.app().getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);
        String rejected = sdk.getString("alertKey", null);
        Harness.server().withdraw(rejected);

        BaronForecast.getInstance().ping();

        assertTrue(Harness.waitFor(() -> !rejected.equals(sdk.getString("alertKey", rejected)), 15000));
        String renewed = appKey().first;
        assertEquals(renewed, sdk.getString("alertKey", null));
        // the device on the alerts server signs with it now
        assertTrue(Harness.waitFor(() -> renewed.equals(device().optString("access_key")), 10000));
    }

    private static Pair<String, String> appKey() {
        SybeMexApplication app = SybeMexApplication.getInstance();
        return app.getPrefsDatabase().getAuth(app.getString(R.string.hostName), app.getString(R.string.baronKeystoreKey));
    }

    /** Whether the weather provider (a signed web API request) gave a row for the place. */
    private static Boolean conditions(double lat, double lon) {
        Uri uri = Uri.parse(WeatherDataProvider.CURRENT_CONDITIONS_URI + "/3?lat=" + lat + "&lon=" + lon);
        try (Cursor cursor = Harness.app().getContentResolver().query(uri, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? Boolean.TRUE : null;
        }
    }

    /** The alerts server's record of this device, as it answers an activation. */
    private static JSONObject device() {
        Object[] answer = new Object[1];
        ServerApi.getInstance().activate(new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(Throwable error) {
                answer[0] = new JSONObject();
            }
        });
        Harness.waitFor(() -> answer[0] != null, 10000);
        return answer[0] != null ? (JSONObject) answer[0] : new JSONObject();
    }
}
