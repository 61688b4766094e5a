/*
 * Each test launches the main screen, finds a home tile by type through Harness, taps it and waits
 * for the page the activity then shows. The phone test covers the tile types of the config, and
 * the tablet test covers the alerts and map tiles, which open other pages there. Before each tile
 * tap the side menu goes back to Home, since an opened page replaces the tile grid. One test
 * changes the shared favourite-location and device-location singletons and puts them back in a
 * finally block, and another checks the tile image on an hdpi phone.
 */
package com.bradanor.mobilemet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bradanor.mobilemet.activities.MobileMetActivity;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.dialogs.SubmitContentPopup;
import com.bradanor.mobilemet.utils.config.SybeMexConfig.HomePage;
import com.bradanor.mobilemet.utils.config.SybeMexConfig.HomePage.Tile;
import com.bradanor.mobilemet.views.rss.TabletCategories;
import com.bradanor.mobilemet.views.tiles.TabletArticlesViewPager;
import com.bradanor.mobilemet.views.twitter.TabletTwitterView;
import com.bradanor.mobilemet.views.web.TabletWebView;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxFragment;
import com.sybemex.forecastsdk.ui.forecast.BSForecastFragment;
import com.sybemex.forecastsdk.ui.locations.BSLocationsActivity;
import com.sybemex.forecastsdk.ui.maps.BSMapFragment;
import com.sybemex.forecastsdk.ui.maps.BSMapFragment_Tablet;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The STD_TILES home page: the grid of the config's tiles, and the page each tile's tap opens. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void phoneTilesOpenTheirPages() {
        MobileMetActivity main = Harness.launch(null).get();
        HomePage home = (HomePage) SybeMexApplication.getInstance().config.getPageByType(SybeMexApplication.TabType.STD_TILES);
        // The grid must have one cell per tile the home page config lists, so a dropped or extra
        // tile fails here.
        assertEquals(home.tiles.size(), ((RecyclerView) main.findViewById(R.id.gridLayout)).getAdapter().getItemCount());

        // the current-conditions pager has a page for the device's place; its tap opens the forecast
        RecyclerView places = (RecyclerView) Harness.homeTile(main, Tile.Type.STD_FORECAST).findViewById(R.id.weather_recycler_view);
        // The pager fills only after the place's conditions load, so the wait polls up to 3 s for
        // its first child.
        assertTrue(Harness.waitFor(() -> places.getChildCount() > 0, 3000));
        places.getChildAt(0).performClick();
        assertShown(main, ForecastViewFragment.class);

        assertOpens(main, Tile.Type.STD_RSS, TabletCategories.class);
        assertOpens(main, Tile.Type.STD_RSS_ARTICLE, TabletArticlesViewPager.class);
        assertOpens(main, Tile.Type.STD_ALERTS, BSAlertsInboxFragment.class);
        assertOpens(main, Tile.Type.STD_MAP, BSMapFragment.class);
        assertOpens(main, Tile.Type.STD_TWITTER, TabletTwitterView.class);
        assertOpens(main, Tile.Type.STD_WEB, TabletWebView.class);
        // The web tile passes its address to the page as the url argument.
        assertEquals("http://localhost:18080/content/web.html", Harness.shownPage(main).getArguments().getString("url"));

        // The external web tile opens a browser instead of a page, so it is handled outside
        // assertOpens.
        Harness.pickPage(main, "Home");
        Harness.homeTile(main, Tile.Type.STD_EXTWEB).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18080/content/web.html", browser.getDataString());

        Harness.homeTile(main, Tile.Type.STD_UGC).performClick();
        // The content-submission screen starts as an activity; nextStarted waits up to 1 s for it.
        assertEquals(SubmitContentPopup.class.getName(), Harness.nextStarted(main, 1000).getComponent().getClassName());
    }

    /** The device location switched off and on again (change location) comes back to the conditions tile. */
    @Test
    public void conditionsTileShowsTheDeviceLocationSwitchedBackOn() {
        MobileMetActivity main = Harness.launch(null).get();
        BSFavoriteLocationModel nashville = new BSFavoriteLocationModel(36.1627, -86.7816, "Nashville", "Nashville, TN", Harness.app());
        BSFavLocManager.getInstance().addLocation(nashville);
        // This count includes Nashville; the device row comes on top of it while device location
        // is on.
        int favourites = BSFavLocManager.getInstance().getLocations().size();
        try {
            RecyclerView places = (RecyclerView) Harness.homeTile(main, Tile.Type.STD_FORECAST).findViewById(R.id.weather_recycler_view);
            // clickMenuItem fires the change-location item directly on the shadow, without opening
            // the options menu.
            shadowOf(main).clickMenuItem(R.id.changeLocation);
            BSLocationsActivity locations = Robolectric.buildActivity(BSLocationsActivity.class, Harness.nextStarted(main, 2000)).setup().get();

            locations.findViewById(R.id.cb_deviceLocation).performClick();
            // With device location off, the pager holds only the favourites, Nashville included.
            assertEquals(favourites, places.getAdapter().getItemCount());
            locations.findViewById(R.id.cb_deviceLocation).performClick();

            // Switching it back on adds the device row again: favourites + 1.
            assertEquals(favourites + 1, places.getAdapter().getItemCount());
        } finally {
            // Both managers are singletons kept across tests, so the added favourite is removed
            // and device location is enabled again even when an assertion fails.
            BSFavLocManager.getInstance().deleteLocation(nashville.getUuid());
            BSDeviceManager.getInstance().setEnabled(true);
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletAlertsAndMapTilesOpenTheTabletPages() {
        MobileMetActivity main = Harness.launch(null).get();

        // On sw600dp-land the alerts tile opens BSForecastFragment, not the alerts inbox the phone
        // shows.
        assertOpens(main, Tile.Type.STD_ALERTS, BSForecastFragment.class);
        assertOpens(main, Tile.Type.STD_MAP, BSMapFragment_Tablet.class);
    }

    /** A 240 dpi phone shows the tile images of the config archive's hdpi folder (the web tile's is 96 x 144 there). */
    @Test
    @Config(qualifiers = "hdpi")
    public void highDensityPhoneShowsTheHdpiTileImages() {
        MobileMetActivity main = Harness.launch(null).get();

        ImageView image = Harness.homeTile(main, Tile.Type.STD_WEB).findViewById(R.id.image_tile_view);
        // A width of 96 is the hdpi image's; an image from another density folder would have
        // another width.
        assertEquals(96, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    private static void assertOpens(MobileMetActivity main, Tile.Type type, Class<? extends Fragment> page) {
        // Going back to Home first restores the tile grid, which the previous tap replaced with
        // its page.
        Harness.pickPage(main, "Home");
        View tile = Harness.homeTile(main, type);
        tile.performClick();
        assertShown(main, page);
    }

    private static void assertShown(MobileMetActivity main, Class<? extends Fragment> page) {
        // This polls for up to 3 s because the page may change only after the tap's posted work
        // runs; the message names the page actually shown.
        assertTrue("shows " + page.getSimpleName() + " instead of " + Harness.shownPage(main),
                Harness.waitFor(() -> Harness.shownPage(main).getClass() == page, 3000));
    }
}
