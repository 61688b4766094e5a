package com.tennesseevalleynow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.bradanor.mobilemet.activities.LandingPageActivity;
import com.bradanor.mobilemet.activities.MobileMetActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
