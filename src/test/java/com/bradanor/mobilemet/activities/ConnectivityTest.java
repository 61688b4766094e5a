/*
 * Tests with Robolectric how the app reacts when the network goes away and comes back. The network
 * helper sets the shadow ConnectivityManager's active network, broadcasts the connectivity change
 * and runs the main looper so that receivers act before the test checks anything. Each test saves
 * the starting network from current() so it can restore it, and expects the no-internet notice to
 * open and then finish. One case starts from the running main screen; the other starts from the
 * launcher, where the landing page must go on to the main screen once the network returns.
 */
package com.bradanor.mobilemet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bradanor.mobilemet.views.NoInternetActivity;
import com.tennesseevalleynow.Harness;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
    @BeforeClass
    public static void server() {
        // Runs Harness.server once, before any test in the class.
        Harness.server();
    }

    /** Sets the device's network (null: none) and lets the system tell the app. */
    private static void network(NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) Harness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(info);
        Harness.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the queued broadcast, so whatever it triggers has
        // happened when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NetworkInfo current() {
        return ((ConnectivityManager) Harness.app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    @Test
    public void losingTheConnectionOpensTheNoticeWhichClosesWhenItReturns() {
        ActivityController<MobileMetActivity> main = Harness.launch(null);
        // The connected network is saved before it is taken away, so it can be restored later.
        NetworkInfo connected = current();

        network(null);
        Intent notice = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(NoInternetActivity.class.getName(), notice.getComponent().getClassName());
        // The main screen is paused and stopped, as it would be once the notice covers it.
        main.pause().stop();
        // The notice is built from the very intent the main screen started, then the network is
        // restored under it.
        NoInternetActivity shown = Robolectric.buildActivity(NoInternetActivity.class, notice).setup().get();
        network(connected);

        assertTrue(shown.isFinishing());
    }

    @Test
    public void aStartWithoutConnectionWaitsOnTheNoticeAndGoesOnWhenItReturns() {
        // placeDevice runs before the landing page exists, and the network is removed before it
        // starts.
        Harness.placeDevice();
        NetworkInfo connected = current();
        network(null);
        ActivityController<LandingPageActivity> landing = Robolectric.buildActivity(LandingPageActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // The landing page's next started activity is awaited with 10000 as the limit and must be
        // the notice.
        Intent notice = Harness.nextStarted(landing.get(), 10000);
        assertEquals(NoInternetActivity.class.getName(), notice.getComponent().getClassName());
        landing.pause().stop();
        NoInternetActivity shown = Robolectric.buildActivity(NoInternetActivity.class, notice).setup().get();

        network(connected);
        assertTrue(shown.isFinishing());
        // After the notice finishes, restarting the landing page must lead to the main screen
        // within the 30000 limit.
        landing.restart().resume();

        Intent main = Harness.nextStarted(landing.get(), 30000);
        assertEquals(MobileMetActivity.class.getName(), main.getComponent().getClassName());
    }
}
