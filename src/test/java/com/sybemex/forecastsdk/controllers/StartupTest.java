/*
 * Runs the SDK's start-up under Robolectric and checks what it leaves behind: alerts registration
 * and activation, the push token the alerts server keeps, the device location's weather, the
 * toasts shown when registration or activation fails, and how start-up carries on when location
 * updates give no fix. Other tests drive a favourite location's registration and subscriptions on
 * the server directly. Results are read from the SDK's singletons and from its preferences file.
 * done and answer turn callback calls into blocking ones by waiting until a handler stores a
 * result, and Steps records StartupManager's delegate callbacks for the GPS tests.
 */
package com.sybemex.forecastsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The forecast SDK's start-up (alerts registration and activation, push token, GPS, weather) and the alert
 * registration and subscriptions of a location (BSAlertsLocationModel).
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /** The SDK's own preferences file. */
    private static final String SDK_PREFS = "com.sybemex.forecastsdk.forecast";
    /** The tornado warning's alert type in stubs/data/alerts/alert_types.json (subscribed at first). */
    private static final String TORNADO = "a1f0c2d4-0001";

    @BeforeClass
    public static void server() {
        // Called once before any test of the class, so every test here talks to what
        // Harness.server() sets up.
        Harness.server();
    }

    @Test
    public void launchRegistersForAlertsWithThePushTokenAndFetchesTheWeather() throws Exception {
        // A plain launch with no intent, which runs the whole start-up.
        Harness.launch(null);

        ServerApi api = ServerApi.getInstance();
        assertTrue(api.hasSubscriptionId());
        assertTrue(api.isAlertsActive());
        // Asks the push library for this device's token with the app's project number, so it can
        // be compared with the token the alerts server stored during start-up.
        String token = GoogleCloudMessaging.getInstance(Harness.app()).register(Harness.app().getString(R.string.gcmProjectNumber));
        // what the alerts server keeps for this device (its answer to an activation)
        assertTrue(Harness.waitFor(() -> token.equals(answer(api::activate).optString("device_token")), 10000));
        // A non-null condition on the device location shows that the weather fetch finished as
        // part of start-up.
        assertNotNull(BSDeviceManager.getInstance().getDeviceLocation().getCondition());
    }

    @Test
    public void failedRegistrationIsShownAndTheMainScreenStillOpens() {
        // the alerts server cannot be reached for the registration
        ProxySelector network = ProxySelector.getDefault();
        // ProxySelector.setDefault is JVM-wide, so the original selector is kept in network and
        // put back in the finally block; without that every later test would lose the registration
        // path too.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return uri.getPath().equals("/alerts/devices")
                        ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))) : network.select(uri);
            }

            // Left empty so the failed connection is only reported to the SDK's own error
            // handling.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            Harness.launch(null);
        } finally {
            ProxySelector.setDefault(network);
        }

        // With registration failed, no subscription id was stored.
        assertFalse(ServerApi.getInstance().hasSubscriptionId());
        // the registration's failure, then the activation's of the unregistered device
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void failedActivationIsShownAndTheMainScreenStillOpens() {
        // a registration the alerts server does not know (any more)
        Harness.app().getSharedPreferences(SDK_PREFS, Context.MODE_PRIVATE).edit().putString("subscriptionId", "forgotten").commit();

        Harness.launch(null);

        // Activating with an id the server does not know ends in a not-found answer, and the
        // latest toast carries its status code.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
    }

    @Test
    public void startUpGoesOnOnceWhenLocationServicesStopBeforeAFix() {
        // Starts the SDK with location allowed but no fix simulated, then waits until the GPS
        // query step has been reported before timing the wait for a fix.
        Steps steps = startWithoutAFix();
        assertTrue(Harness.waitFor(() -> steps.gpsQueried, 10000));
        // The moment the wait for a fix began, used below to wait until just past the 15 s
        // fallback.
        long waitingForAFix = System.currentTimeMillis();

        // Stopping location updates before any fix arrives ends the wait for a fix early; start-up
        // should then complete once.
        GPSManager.getInstance().stopLocationUpdates();

        assertTrue(Harness.waitFor(() -> steps.completed > 0, 10000));
        // past the 15 s fallback for a fix that never came
        Harness.waitFor(() -> steps.completed > 1, 16000 - (System.currentTimeMillis() - waitingForAFix));
        // Exactly one completion, so the fallback did not run start-up's completion a second time
        // after the early stop.
        assertEquals(1, steps.completed);
    }

    @Test
    public void startUpGoesOnFromTheMainThreadWhenNoFixComes() {
        Steps steps = startWithoutAFix();

        // past the 15 s fallback for a fix that never comes
        assertTrue(Harness.waitFor(() -> steps.completed > 0, 20000));
        // gpsStartComplete records whether it ran on the main looper, which shows that the
        // fallback carried on from the main thread.
        assertEquals(Boolean.TRUE, steps.gpsStartedOnMain);
    }

    @Test
    public void locationRegistersOnTheNextTryAfterAFailedOne() throws Exception {
        // Readies the managers the way start-up does, because this test builds a location model
        // without launching the app.
        initManagers();
        // the SDK takes itself for registered and active, but the server does not know the device
        Harness.app().getSharedPreferences(SDK_PREFS, Context.MODE_PRIVATE).edit()
                .putString("subscriptionId", "forgotten").putBoolean("alertsActive", true).commit();
        // Reloads ServerApi from the preferences just written, so it takes itself for registered
        // with the "forgotten" id.
        ServerApi.getInstance().load();
        BSFavoriteLocationModel huntsville = new BSFavoriteLocationModel(Harness.LAT, Harness.LON, "Huntsville", "Huntsville, AL", Harness.app());
        // With an id the server does not know, initOnServer ends in onFailure, and done returns
        // the Throwable.
        assertTrue(done(huntsville::initOnServer) instanceof Throwable);

        // A fresh registration and activation give the device an id the server knows, so the same
        // model's next try succeeds.
        registerAndActivate();
        assertEquals(Boolean.TRUE, done(huntsville::initOnServer));

        assertTrue(huntsville.isRegisteredOnServer());
        // The new location is subscribed to every alert type in the stub's alert_types.json, one
        // subscription per entry.
        assertEquals(Harness.server().readJson("alerts/alert_types.json").getAsJsonArray().size(), huntsville.getSubscriptions().size());
    }

    @Test
    public void subscriptionChangeReachesTheServerAndSurvivesSaving() {
        // Managers are readied and the device registered and activated before the location is
        // built, so initOnServer can succeed on its first try.
        initManagers();
        registerAndActivate();
        BSFavoriteLocationModel huntsville = new BSFavoriteLocationModel(Harness.LAT, Harness.LON, "Huntsville", "Huntsville, AL", Harness.app());
        assertEquals(Boolean.TRUE, done(huntsville::initOnServer));
        assertTrue(huntsville.isSubscribedForCode(TORNADO));

        // Turns the tornado warning off locally only; the next two calls push the change and then
        // read it back from the server.
        huntsville.setSubscribedForCode(false, TORNADO);
        assertEquals(Boolean.TRUE, done(huntsville::updateSubscriptionsOnServer));
        assertEquals(Boolean.TRUE, done(huntsville::retrieveSubscriptions));
        // Read back from the server, so this shows the change reached it and not just the local
        // model.
        assertFalse(huntsville.isSubscribedForCode(TORNADO));

        // saved, and read back the way the favourites manager reads its file
        Gson sdk = new GsonBuilder().registerTypeAdapter(BSFavoriteLocationModel.class,
                (JsonDeserializer<BSFavoriteLocationModel>) (json, type, context) -> new BSFavoriteLocationModel(json.getAsJsonObject(), context)).create();
        // Round-trips the model through toJson and the JsonObject constructor, which the adapter
        // above calls for each BSFavoriteLocationModel.
        BSFavoriteLocationModel saved = sdk.fromJson(huntsville.toJson(), BSFavoriteLocationModel.class);
        assertEquals(huntsville.getSubscriptions().size(), saved.getSubscriptions().size());
        assertFalse(saved.isSubscribedForCode(TORNADO));
        // Another alert type stays subscribed, so saving kept all the other subscriptions and not
        // only the one changed.
        assertTrue(saved.isSubscribedForCode("a1f0c2d4-0002"));
        // The alerts-active flag also survives the round trip.
        assertEquals(Boolean.TRUE, saved.getAlertsActive());
    }

    /** Starts the SDK on a device that allows its location but has no fix. */
    private static Steps startWithoutAFix() {
        // Robolectric grants no permissions by default; with fine location granted, start-up goes
        // on to the GPS step.
        shadowOf(Harness.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Steps steps = new Steps();
        // StartupManager is a singleton shared across tests, so each test installs its own Steps
        // as the delegate.
        StartupManager.getInstance().delegate = steps;
        // A bare Activity built and set up by Robolectric is enough for start-up to run on. No fix
        // is ever simulated, so GPS only ever reaches the fallback.
        StartupManager.getInstance().beginStarttup(Robolectric.buildActivity(Activity.class).setup().get());
        return steps;
    }

    /** As the SDK's start-up readies its managers. */
    private static void initManagers() {
        BSDeviceManager.getInstance().init(Harness.app());
        BSFavLocManager.getInstance().init(Harness.app());
        BSActiveLocationManager.getInstance().init(Harness.app());
    }

    private static void registerAndActivate() {
        ServerApi api = ServerApi.getInstance();
        // Registration has to succeed before activation, which needs the subscription id it
        // stores.
        assertEquals(Boolean.TRUE, done(api::register));
        // answer throws if activation fails, so reaching the next line means the server accepted
        // it.
        answer(api::activate);
        assertTrue(api.isAlertsActive());
    }

    /** TRUE, or the error the call ended with. */
    private static Object done(Consumer<CompletionHandler> call) {
        // A one-element array serves as a holder the anonymous handler can write to. Null means no
        // answer yet; either outcome stores a non-null value.
        Object[] result = new Object[1];
        call.accept(new CompletionHandler() {
            @Override
            public void onSuccess() {
                result[0] = Boolean.TRUE;
            }

            @Override
            public void onFailure(Throwable error) {
                result[0] = error;
            }
        });
        // Fails the test if neither callback runs within 10000 ms, so a call that never answers
        // does not hang the test.
        assertTrue(Harness.waitFor(() -> result[0] != null, 10000));
        return result[0];
    }

    /**
     * Like done, but for calls that answer with JSON: it returns the server's response.
     */
    private static JSONObject answer(Consumer<PostCompletionHandler> call) {
        Object[] result = new Object[1];
        call.accept(new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                result[0] = response;
            }

            @Override
            public void onFailure(Throwable error) {
                result[0] = error;
            }
        });
        assertTrue(Harness.waitFor(() -> result[0] != null, 10000));
        // A failure becomes an AssertionError, so callers get only a JSONObject and never have to
        // check for an error.
        if (result[0] instanceof Throwable) {
            throw new AssertionError(result[0]);
        }
        return (JSONObject) result[0];
    }

    /**
     * Records the start-up callbacks the GPS tests need and ignores the rest. The fields are
     * volatile because the callbacks may run on another thread than the test's wait loop.
     */
    private static final class Steps implements StartupManagerDelegate {
        volatile boolean gpsQueried;
        volatile Boolean gpsStartedOnMain;
        /**
         * Counts startupComplete calls, so a test can tell one completion from a repeated one.
         */
        volatile int completed;

        @Override
        public void initComplete() {
        }

        @Override
        public void loadComplete() {
        }

        @Override
        public void registerComplete() {
        }

        @Override
        public void enableAlertsComplete() {
        }

        @Override
        public void gcmComplete() {
        }

        @Override
        public void gpsQueryComplete() {
            gpsQueried = true;
        }

        @Override
        public void gpsStartComplete() {
            // Captured on the thread where GPS start was reported; it stays null if that step
            // never runs.
            gpsStartedOnMain = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void weatherFetchComplete() {
        }

        @Override
        public void startupComplete() {
            completed++;
        }
    }
}
