package com.tennesseevalleynow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;

import com.bradanor.mobilemet.activities.LandingPageActivity;
import com.bradanor.mobilemet.activities.MobileMetActivity;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.StubServer;

/**
 * What the tests share: the stub server, a device that stands at a place of the stub data with location permission,
 * waiting for the app's background work, and the launcher start through the splash to the main screen.
 */
public final class Harness {
    /** Huntsville, AL: a place, station and weather point of the stub data. */
    public static final double LAT = 34.7304, LON = -86.5861;

    private Harness() {
    }

    /** Starts the stub server; call it from @BeforeClass, so that it answers while the Application starts. */
    public static StubServer server() {
        try {
            return StubServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants location permission and gives the device a fix at the stub data's place. */
    public static Location placeDevice() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return fix;
    }

    /**
     * The host's geocoder (robolectric.properties names it): as a device's, it knows the address of the place where
     * placeDevice stands the device; Robolectric's own answers nothing, and only per Geocoder, which the app makes anew.
     */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            if (Math.abs(lat - LAT) > 0.01 || Math.abs(lon - LON) > 0.01) {
                return Collections.emptyList();
            }
            Address place = new Address(Locale.US);
            place.setLocality("Huntsville");
            place.setAdminArea("AL");
            return Collections.singletonList(place);
        }
    }

    /** Runs the main looper (its clock included) and lets other threads work until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** The next activity the given one started, once it has started one (null after the time runs out). */
    public static Intent nextStarted(Activity activity, long millis) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, millis);
        return next[0];
    }

    /**
     * Starts the app from its launcher intent (with the given extras, as a push or widget sets them), through the
     * splash, config download and SDK start-up, and returns the main screen it opens, started and resumed.
     */
    public static ActivityController<MobileMetActivity> launch(Intent extras) {
        placeDevice();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (extras != null) {
            launcher.putExtras(extras);
        }
        ActivityController<LandingPageActivity> landing = Robolectric.buildActivity(LandingPageActivity.class, launcher).setup();
        Intent main = nextStarted(landing.get(), 30000);
        if (main == null || !MobileMetActivity.class.getName().equals(main.getComponent().getClassName())) {
            throw new AssertionError("the landing page opened " + main + " instead of the main screen");
        }
        ActivityController<MobileMetActivity> controller = Robolectric.buildActivity(MobileMetActivity.class, main).setup();
        waitFor(() -> false, 1000);
        return controller;
    }

    /**
     * Starts the app from a push's extras as launch does. The download of the main screen's refresh of the UI config
     * after a push waits, as a device's network would, until the main screen is up, so that the refresh ends after the
     * page has opened.
     */
    public static ActivityController<MobileMetActivity> launchFromPush(Intent extras) {
        CountDownLatch shownPage = new CountDownLatch(1);
        ProxySelector network = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                try {
                    if (uri.getPath().endsWith("/ui.zip")) {
                        shownPage.await(30, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return network.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                network.connectFailed(uri, address, e);
            }
        });
        try {
            return launch(extras);
        } finally {
            shownPage.countDown();
            ProxySelector.setDefault(network);
        }
    }

    /** Opens the activity's options menu and taps the item (false when the menu has no such item). */
    public static boolean chooseOption(Activity activity, int itemId) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(itemId);
        boolean handled = item != null && activity.onOptionsItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** The page the main screen shows. */
    public static Fragment shownPage(MobileMetActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.view_frame);
    }

    /** Taps the side-menu entry with this title, as the user picks a page, and returns the page then shown. */
    public static Fragment pickPage(MobileMetActivity main, String menuTitle) {
        ListFragment sidebar = (ListFragment) main.getSupportFragmentManager().findFragmentByTag("NavigationSidebar");
        ListAdapter menu = sidebar.getListAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menuTitle.equals(((SybeMexConfig.Page) menu.getItem(i)).getMenuTitle())) {
                sidebar.getListView().performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return shownPage(main);
            }
        }
        throw new AssertionError("no side-menu entry " + menuTitle);
    }

    /** The view of the home page's first tile of this type, scrolled into view and laid out (the home page shown). */
    public static View homeTile(MobileMetActivity main, SybeMexConfig.HomePage.Tile.Type type) {
        SybeMexConfig.HomePage home = (SybeMexConfig.HomePage) SybeMexApplication.getInstance().config
                .getPageByType(SybeMexApplication.TabType.STD_TILES);
        int position = 0;
        while (home.tiles.get(position).type != type) {
            position++;
        }
        final int at = position;
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.gridLayout);
        grid.scrollToPosition(at);
        waitFor(() -> grid.findViewHolderForAdapterPosition(at) != null, 3000);
        return grid.findViewHolderForAdapterPosition(at).itemView;
    }

    /** The next start of this service the app asked for (starts of other services before it are passed over), or null. */
    public static Intent nextStartedService(Class<?> service) {
        for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
            if (service.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /** Turns the forecast pager (of a BSForecastFragment page) to the position, as a swipe does, and returns that page. */
    public static View forecastPage(Fragment forecast, int position) {
        ViewPager pager = forecast.getView().findViewById(R.id.vp_forecast);
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    /** The alarm scheduled to broadcast to the given receiver, or null when there is none. */
    public static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent() : null;
            if (intent != null && intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }
}
