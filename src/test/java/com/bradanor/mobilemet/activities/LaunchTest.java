/*
 * Tests with Robolectric how the app gets from a launch to its main screen. One test checks that
 * the config served by the test server replaces the shipped one and fills the side menu, with the
 * home page shown. Another leaves the splash screen while it runs and expects the main screen to
 * open on return. The last destroys a first launch and expects a second launch in the same process
 * to reach the home page again.
 */
package com.bradanor.mobilemet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.fragments.TabletHomePage;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @BeforeClass
    public static void server() {
        // Runs Harness.server once, before any test in the class.
        Harness.server();
    }

    @Test
    public void launcherOpensTheMainScreenWithTheDownloadedPagesInTheSideMenu() {
        MobileMetActivity main = Harness.launch(null).get();

        SybeMexConfig config = SybeMexApplication.getInstance().config;
        // The title only the served config (ui.zip) has, not the shipped ui2.json.
        assertEquals("TVN Weather Now", config.pages.get(0).getTitle());
        // The side menu fragment is found by its tag; it must list one row per configured page,
        // with "Map" as the third row.
        ListAdapter menu = ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("NavigationSidebar")).getListAdapter();
        assertEquals(config.pages.size(), menu.getCount());
        assertEquals("Map", ((TextView) menu.getView(2, null, null).findViewById(R.id.row_title)).getText().toString());
        Fragment shown = Harness.shownPage(main);
        assertEquals(TabletHomePage.class, shown.getClass());
    }

    @Test
    public void leavingDuringTheSplashOpensTheMainScreenOnReturn() {
        Harness.placeDevice();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<LandingPageActivity> landing = Robolectric.buildActivity(LandingPageActivity.class, launcher).setup();
        // The landing page is stopped during the splash, and the looper then runs for two seconds
        // of clock time while it stays stopped.
        landing.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        landing.restart().resume();

        // On return the main screen must be started within the 30000 limit; a null means the app
        // stayed on the splash.
        Intent main = Harness.nextStarted(landing.get(), 30000);
        assertNotNull("the splash stayed", main);
        assertEquals(MobileMetActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void aSecondStartInTheSameProcessGetsPastTheSplash() {
        // The first launch goes through its whole lifecycle to destroy, so the second launch
        // starts in a process that already ran the app once.
        Harness.launch(null).pause().stop().destroy();

        MobileMetActivity again = Harness.launch(null).get();

        assertEquals(TabletHomePage.class, Harness.shownPage(again).getClass());
    }
}
