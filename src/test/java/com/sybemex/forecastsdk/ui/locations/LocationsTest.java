/*
 * Drives favourite and device locations through the "change location" screen that the main screen
 * starts, and checks what a later start reads back: a found place gets added and registered with
 * the alerts server, favourites get reordered and deleted, tapping a favourite turns the forecast
 * to it, and the device location can be switched off. Each added favourite is recorded in added
 * and deleted after the test, and the device location is switched back on, since the managers are
 * singletons. savedFavourites reads the saved list through a fresh BSFavLocManager, the way a new
 * start of the app would.
 */
package com.sybemex.forecastsdk.ui.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanor.mobilemet.activities.MobileMetActivity;
import com.google.gson.JsonParser;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Favourite and device locations through the main screen's "change location" (BSLocationsActivity) and the
 * SDK's managers, kept for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    /**
     * Favourites this test added, deleted from the singleton manager after each test.
     */
    private final List<BSLocationModel> added = new ArrayList<>();

    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @After
    public void removeAdded() {
        for (BSLocationModel location : added) {
            BSFavLocManager.getInstance().deleteLocation(location.getUuid());
        }
        // Turned back on after every test, because one test switches the device location off and
        // the device manager outlives the test.
        BSDeviceManager.getInstance().setEnabled(true);
    }

    private static BSLocationsActivity openLocations(MobileMetActivity main) {
        // Robolectric does not start activities on its own; the menu click only records the
        // intent, which is fetched and built by hand below.
        shadowOf(main).clickMenuItem(R.id.changeLocation);
        Intent started = Harness.nextStarted(main, 2000);
        return Robolectric.buildActivity(BSLocationsActivity.class, started).setup().get();
    }

    /**
     * Adds through the singleton manager and records the location, so removeAdded deletes it.
     */
    private BSLocationModel favourite(double lat, double lon, String name, String address) {
        BSFavoriteLocationModel location = new BSFavoriteLocationModel(lat, lon, name, address, Harness.app());
        BSFavLocManager.getInstance().addLocation(location);
        added.add(location);
        return location;
    }

    /** The favourites as a new start of the app reads them back. */
    private static List<String> savedFavourites() {
        // A new manager rather than getInstance(), so nothing is served from the singleton's
        // memory and only what was saved is read.
        BSFavLocManager restarted = new BSFavLocManager();
        restarted.init(Harness.app());
        restarted.load(new CompletionHandler() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Throwable error) {
                // A failed load fails the test, not just this helper.
                throw new AssertionError(error);
            }
        });
        List<String> names = new ArrayList<>();
        for (BSLocationModel location : restarted.getLocations()) {
            // Name and uuid together, so a match also shows that the id was kept.
            names.add(location.getNickName() + " " + location.getUuid());
        }
        return names;
    }

    /**
     * Returns -1 when no row has that name, which the tests use to check that a row is gone.
     */
    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(text(list.getAdapter().getView(i, null, list), R.id.tv_locationRowName))) {
                return i;
            }
        }
        return -1;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void clickInRow(ListView list, int row, int id) {
        // Clicks a button on a freshly built row view, which reaches the adapter's handlers for
        // that row.
        list.getAdapter().getView(row, null, list).findViewById(id).performClick();
    }

    @Test
    public void changeLocationFindsAPlaceAddsItAndKeepsItRegistered() {
        BSLocationsActivity locations = openLocations(Harness.launch(null).get());

        ((EditText) locations.findViewById(R.id.et_locationSearch)).setText("Nash");
        // Searches for the text entered above.
        locations.findViewById(R.id.btn_locationSearch).performClick();
        ListView found = locations.findViewById(R.id.lv_foundLocations);
        assertTrue(Harness.waitFor(() -> found.getCount() > 0, 10000));
        assertEquals("Nashville, TN", found.getItemAtPosition(0).toString());
        // Picking the first result adds it as a favourite.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);

        ListView favourites = locations.findViewById(R.id.lv_favoriteLocations);
        int row = rowOf(favourites, "Nashville");
        assertTrue(row >= 0);
        BSLocationModel nashville = (BSLocationModel) favourites.getItemAtPosition(row);
        // Recorded for cleanup, since this favourite was added through the screen and not through
        // favourite().
        added.add(nashville);
        // the alerts server's id replaces the temporary one, and the next start reads it back
        assertTrue(Harness.waitFor(nashville::isRegisteredOnServer, 10000));
        // Saving can lag behind registration, so the test waits until a fresh read shows the name
        // with the server's id.
        assertTrue(Harness.waitFor(() -> savedFavourites().contains("Nashville " + nashville.getUuid()), 5000));
    }

    @Test
    public void favouritesMoveAndGoAndAreKeptThatWay() {
        MobileMetActivity main = Harness.launch(null).get();
        BSLocationModel nashville = favourite(36.1627, -86.7816, "Nashville", "Nashville, TN");
        BSLocationModel chattanooga = favourite(35.0456, -85.3097, "Chattanooga", "Chattanooga, TN");
        BSLocationsActivity locations = openLocations(main);
        ListView favourites = locations.findViewById(R.id.lv_favoriteLocations);

        // Moving Nashville down puts it just below Chattanooga.
        clickInRow(favourites, rowOf(favourites, "Nashville"), R.id.btn_locationDown);
        assertEquals(rowOf(favourites, "Chattanooga") + 1, rowOf(favourites, "Nashville"));
        // Row positions are looked up again, since the move changed them.
        clickInRow(favourites, rowOf(favourites, "Chattanooga"), R.id.btn_locationDelete);

        assertEquals(-1, rowOf(favourites, "Chattanooga"));
        assertNull(BSFavLocManager.getInstance().getLocationForId(chattanooga.getUuid()));
        String saved = savedFavourites().toString();
        // The saved list is passed as the assertion message, so a failure shows what was read
        // back.
        assertFalse(saved, saved.contains("Chattanooga"));
        assertTrue(saved, saved.contains("Nashville"));
    }

    @Test
    public void tappingAFavouriteTurnsTheForecastToIt() {
        MobileMetActivity main = Harness.launch(null).get();
        favourite(36.1627, -86.7816, "Nashville", "Nashville, TN");
        Fragment forecast = Harness.pickPage(main, "Forecast");
        BSLocationsActivity locations = openLocations(main);
        ListView favourites = locations.findViewById(R.id.lv_favoriteLocations);

        View row = favourites.getAdapter().getView(rowOf(favourites, "Nashville"), null, favourites);
        // Tapping the row's name selects the location, closes the screen and turns the forecast to
        // it.
        row.findViewById(R.id.tv_locationRowName).performClick();

        assertTrue(locations.isFinishing());
        ViewPager pager = forecast.getView().findViewById(R.id.vp_forecast);
        // The pager's current item is the page shown after the tap.
        View page = Harness.forecastPage(forecast, pager.getCurrentItem());
        assertEquals("Nashville", text(page, R.id.tv_locNickName));
        // the stub data's Nashville: 20.0 C, clear
        assertTrue(Harness.waitFor(() -> "68\u00ba".equals(text(page, R.id.tv_currentbasicTemp)), 10000));
    }

    @Test
    public void deviceLocationSwitchedOffLeavesTheForecastAndStaysOff() {
        MobileMetActivity main = Harness.launch(null).get();
        BSLocationsActivity locations = openLocations(main);

        // Unchecking the device location box switches it off.
        locations.findViewById(R.id.cb_deviceLocation).performClick();

        Fragment forecast = Harness.pickPage(main, "Forecast");
        ViewPager pager = forecast.getView().findViewById(R.id.vp_forecast);
        // One page per favourite and none for the device location.
        assertEquals(BSFavLocManager.getInstance().getLocations().size(), pager.getAdapter().getCount());
        // the device location as the SDK saved it for the next start
        String saved = Harness.app().getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE).getString("deviceLocation", null);
        // The saved device location carries enabled=false, so the next start keeps it off.
        assertFalse(JsonParser.parseString(saved).getAsJsonObject().get("enabled").getAsBoolean());
    }
}
