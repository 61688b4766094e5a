/*
 * Stores alert credentials for a random account id and switches alerts on. It registers a
 * stub-server handler that records signed requests under that account's path, then broadcasts a
 * package replacement. The test checks that LocationUpdateService is asked to start, creates it
 * from that intent, and waits until a PUT ping for the account reaches the server.
 */
package com.bradanor.mobilemet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.database.MyPrefsDatabase;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The alert-account keep-alive: after an upgrade, LocationUpdateService pings the account the app's earlier version
 * made.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void upgradeStartsTheServiceThatPingsTheAlertAccount() {
        SybeMexApplication app = SybeMexApplication.getInstance();
        String host = app.getString(R.string.hostName);
        String keystore = app.getString(R.string.baronKeystoreKey);
        // the account an earlier version kept beside the access key, with alerts switched on
        assertNotNull(app.getPrefsDatabase().getAuth(host, keystore));
        // nextInt(1000000) returns 0 to 999999, so the id falls between 1000 and 1000999, which
        // gives each run its own account path on the shared server.
        int account = 1000 + new Random().nextInt(1000000);
        // Only the account id matters here; the other two credential fields are left empty.
        app.getPrefsDatabase().setAlertCredentials(host, keystore, new MyPrefsDatabase.AlertCredentials(account, "", ""));
        app.getSharedPreferences("AlertConfiguration", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        // The handler is registered before the broadcast so that no ping can arrive before anyone
        // is listening.
        List<String> told = heardBy(account);

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Robolectric only records the started service, so the test waits until the receiver has
        // asked for one.
        assertTrue(Harness.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 5000));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationUpdateService.class.getName(), started.getComponent().getClassName());
        // The service is created from the recorded intent, but no start command is delivered, so
        // creating it alone has to trigger the ping.
        Robolectric.buildService(LocationUpdateService.class, started).create();

        assertTrue(Harness.waitFor(() -> !told.isEmpty(), 10000));
        // Entries have the form "METHOD path", and the first one recorded must be the ping.
        assertEquals("PUT /saftnet/accounts/" + account + "/ping", told.get(0));
    }

    /** What the server is told about the account, in signed requests. */
    private static List<String> heardBy(int account) {
        StubServer server = Harness.server();
        // The handler adds entries on the server's thread while the test thread reads them, which
        // is why a thread-safe list is used.
        List<String> told = new CopyOnWriteArrayList<>();
        server.on("/saftnet/accounts/" + account + "/", exchange -> {
            // Unsigned requests are neither recorded nor answered here, so the waiting test only
            // passes on a signed request.
            if (server.signed(exchange)) {
                told.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                // An empty JSON object is enough of an answer for the ping.
                StubServer.reply(exchange, 200, "application/json", "{}".getBytes("UTF-8"));
            }
        });
        return told;
    }
}
