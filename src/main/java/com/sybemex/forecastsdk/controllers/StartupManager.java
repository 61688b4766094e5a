/*
 * Runs startup as a chain of asynchronous steps on a shared singleton. beginStarttup stores the
 * activity, context and skip flags and sets up the managers. After that, each step calls nextStep
 * when it finishes, whether it succeeded or failed. nextStep tells the delegate which step just
 * ended, moves state forward by one, and runs the handler for the new state, so every handler must
 * in the end call nextStep or startup stalls. The GPS steps wait on outside events: the permission
 * answer, the first fix, a loss of services or a 15 second timer. PRESENT_UI ends the chain by
 * handing control to the delegate.
 */
package com.sybemex.forecastsdk.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.utils.Logger;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class StartupManager implements GPSManagerListener {

    /**
     * Steps in run order; moveToNextStep walks them one at a time up to PRESENT_UI, and its
     * advance never reaches NUM_CASES.
     */
    enum StartupState {
        INITIALIZE,
        LOAD,
        REGISTER_ALERTS,
        ENABLE_ALERTS,
        GENERATE_GCM,
        QUERY_GPS,
        START_GPS,
        FETCH_WEATHER,
        PRESENT_UI,
        NUM_CASES
    }
    /**
     * Current step; the GPS callbacks and the timer compare against it so that a late event moves
     * startup forward only when it is still waiting at the matching step.
     */
    private StartupState state = StartupState.INITIALIZE;

    private Context context;
    private Activity activity;

    /**
     * Set again on each beginStarttup; a skipped step still calls nextStep so the chain goes on.
     */
    private Boolean skipAlerts = false;
    private Boolean skipGPSRequest = false;
    private Boolean skipGPSStart = false;
    private Boolean skipWeatherFetch = false;
    private Boolean receivedGPS = false;

    /**
     * In seconds: 30*24*60*60 = 2,592,000, compared against timestamps in seconds since the epoch
     * in loadManagers.
     */
    private long refreshTime = 30*24*60*60; // monthly refresh of orphan delete

    /**
     * Volatile so that the double-checked locking in getInstance shows other threads a fully built
     * instance.
     */
    private static volatile StartupManager instance;
    /**
     * Fallback for START_GPS; it is non-null only while that fallback is pending, and each path
     * that cancels it also sets it back to null.
     */
    private Timer timer;
    /**
     * Optional; each call made on it is guarded by a null check, so startup runs the same with no
     * delegate set.
     */
    public StartupManagerDelegate delegate;

    /**
     * The first check skips the lock once the instance exists; the second check, inside the lock,
     * makes sure that two threads racing past the first one create only one instance.
     */
    public static StartupManager getInstance() {

        if (instance == null) {
            synchronized(StartupManager.class) {
                if (instance == null) {
                    instance = new StartupManager();
                }
            }
        }

        return instance;
    }

    public void beginStarttup(Activity act) {
        this.beginStarttup(act, false, false, false, false);
    }

    /**
     * Resets state to INITIALIZE and overwrites every setting, so a second call restarts the whole
     * sequence on the shared instance; the chain runs synchronously on the caller's thread until a
     * step waits on a callback.
     */
    public void beginStarttup(Activity act, Boolean skipAlerts, Boolean skipGPSRequest, Boolean skipGPSStart, Boolean skipWeatherFetch) {

        this.state = StartupState.INITIALIZE;
        this.activity = act;
        // Managers and toasts use the application context; the activity is kept only for the
        // permission request in queryGPS.
        this.context = act.getApplicationContext();
        this.skipAlerts = skipAlerts;
        this.skipGPSRequest = skipGPSRequest;
        this.skipGPSStart = skipGPSStart;
        this.skipWeatherFetch = skipWeatherFetch;

        initializeManagers(this.context);
    }

    //
    // Notifies the delegate that the current step finished and advances the state.
    //

    private void moveToNextStep() {

        // The step being left is reported before state changes; for example, leaving LOAD calls
        // loadComplete and then state becomes REGISTER_ALERTS.
        notifyUpdate(state);

        switch (state) {
            case INITIALIZE:
                state = StartupState.LOAD;
                break;
            case LOAD:
                state = StartupState.REGISTER_ALERTS;
                break;
            case REGISTER_ALERTS:
                state = StartupState.ENABLE_ALERTS;
                break;
            case ENABLE_ALERTS:
                state = StartupState.GENERATE_GCM;
                break;
            case GENERATE_GCM:
                state = StartupState.QUERY_GPS;
                break;
            case QUERY_GPS:
                state = StartupState.START_GPS;
                break;
            case START_GPS:
                state = StartupState.FETCH_WEATHER;
                break;
            case FETCH_WEATHER:
                state = StartupState.PRESENT_UI;
                break;
            // PRESENT_UI has no successor, so state stays put and a further nextStep would run
            // presentUI again.
            case PRESENT_UI:
                break;
            case NUM_CASES:
                break;
            default:
                break;
        }
    }

    /**
     * Handlers call back into here from their completion callbacks, so the sequence is a chain of
     * nested or asynchronous calls rather than a loop.
     */
    private void nextStep() {

        moveToNextStep();

        switch (state) {
            case INITIALIZE:
                break;
            case LOAD:
                loadManagers();
                break;
            case REGISTER_ALERTS:
                registerForAlerts();
                break;
            case ENABLE_ALERTS:
                enableAlerts();
                break;
            case GENERATE_GCM:
                generateGCM();
                break;
            case QUERY_GPS:
                queryGPS();
                break;
            case START_GPS:
                startGPS();
                break;
            case FETCH_WEATHER:
                fetchWeather();
                break;
            case PRESENT_UI:
                presentUI();
                break;
            case NUM_CASES:
                break;
            default:
                break;
        }
    }

    /**
     * PRESENT_UI maps to no callback here because presentUI calls startupComplete itself.
     */
    private void notifyUpdate(StartupState current) {

        switch (current) {
            case INITIALIZE:
                if (delegate != null) {
                    delegate.initComplete();
                }
                break;
            case LOAD:
                if (delegate != null) {
                    delegate.loadComplete();
                }
                break;
            case REGISTER_ALERTS:
                if (delegate != null) {
                    delegate.registerComplete();
                }
                break;
            case ENABLE_ALERTS:
                if (delegate != null) {
                    delegate.enableAlertsComplete();
                }
                break;
            case GENERATE_GCM:
                if (delegate != null) {
                    delegate.gcmComplete();
                }
                break;
            case QUERY_GPS:
                if (delegate != null) {
                    delegate.gpsQueryComplete();
                }
                break;
            case START_GPS:
                if (delegate != null) {
                    delegate.gpsStartComplete();
                }
                break;
            case FETCH_WEATHER:
                if (delegate != null) {
                    delegate.weatherFetchComplete();
                }
                break;
            case PRESENT_UI:
                break;
            case NUM_CASES:
                break;
            default:
                break;
        }
    }

    //
    // During initialization we make sure all of the managers are set up.
    //

    private void initializeManagers(Context context) {

        // Each manager gets the context here, before the LOAD step calls load on it.
        BSDeviceManager.getInstance().init(context);
        BSFavLocManager.getInstance().init(context);
        BSActiveLocationManager.getInstance().init(context);
        ServerApi.getInstance().initialize(context);
        GPSManager.getInstance().init(context);

        // INITIALIZE has nothing to wait for, so it ends at once and LOAD starts.
        this.nextStep();
    }

    //
    // During the loading/syncronization phase we tell the mangers to load their data.
    //

    private void loadManagers() {

        // Only the favourites load takes a callback, so this step waits on it alone.
        ServerApi.getInstance().load();
        BSDeviceManager.getInstance().load();
        BSActiveLocationManager.getInstance().load();
        BSFavLocManager.getInstance().load(new CompletionHandler() {
            @Override
            public void onSuccess() {

                SharedPreferences prefs = context.getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                // Seconds since the epoch, the same unit as refreshTime.
                long currentTime = new Date().getTime() / 1000;
                long cleanOrphanedLocationsMonthlyTime = prefs.getLong("lastCleanOrphanedLocationsMonthly", 0);

                // A stored 0 means no earlier record, so the first launch only saves the time and
                // the first cleanup comes a month later. Example: stored 1,000,000 and now
                // 3,600,000 gives 2,600,000 > 2,592,000, so cleanup runs and the time is reset;
                // Math.abs also counts a stored time in the future by its distance.
                if (cleanOrphanedLocationsMonthlyTime > 0) {
                    if (Math.abs(currentTime - cleanOrphanedLocationsMonthlyTime) > refreshTime) {

                        // The callback bodies are empty and the time is saved whatever the
                        // outcome, so a failed cleanup is not tried again until the interval has
                        // passed once more.
                        BSFavLocManager.getInstance().cleanOrphanedLocations(new CompletionHandler() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFailure(Throwable error) {

                            }
                        });

                        edit.putLong("lastCleanOrphanedLocationsMonthly", currentTime);
                        // commit writes synchronously and reports success; only the log uses the
                        // result.
                        boolean result = edit.commit();
                        Logger.iLog("StartupManager", "LoadManagers clean orphan locations " + ((result) ? "worked" : "failed"));
                    }
                } else {
                    edit.putLong("lastCleanOrphanedLocationsMonthly", currentTime);
                    boolean result = edit.commit();
                    Logger.iLog("StartupManager", "LoadManagers clean orphan locations " + ((result) ? "worked" : "failed"));
                }

                // Startup moves on whether or not cleanup ran.
                nextStep();
            }

            @Override
            public void onFailure(Throwable error) {
                // A failed favourites load does not stop startup.
                nextStep();
            }
        });
    }

    //
    // These functions move through the steps of starting.
    //

    private void generateGCM() {
        // Both outcomes advance, so a token failure never holds up startup.
        ServerApi.getInstance().generateDeviceToken(new CompletionHandler() {
            @Override
            public void onSuccess() {
                nextStep();
            }

            @Override
            public void onFailure(Throwable error) {
                nextStep();
            }
        });
    }

    private void registerForAlerts() {

        // Registers only when alerts are in use, not skipped, and no subscription id is held yet;
        // every other path advances at once.
        if (ServerApi.getInstance().usingAlerts() && !skipAlerts) {

            if (!ServerApi.getInstance().hasSubscriptionId()) {
                ServerApi.getInstance().register(new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        nextStep();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // The error is shown as a toast, and then startup continues anyway.
                        Toast.makeText(context, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        nextStep();
                    }
                });
            } else {
                nextStep();
            }
        } else {
            nextStep();
        }
    }

    private void enableAlerts() {

        if (ServerApi.getInstance().usingAlerts() && !skipAlerts) {

            // Activation is requested only when alerts are not already active; an already active
            // state advances straight away.
            if (!ServerApi.getInstance().isAlertsActive()) {
                ServerApi.getInstance().activate(new PostCompletionHandler() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        nextStep();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Toast.makeText(context, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        nextStep();
                    }
                });
            } else {
                nextStep();
            }
        } else {
            nextStep();
        }
    }

    private void queryGPS() {

        Logger.iLog("LandingPage", "StartupManager queryGPS");
        // Added before the permission check so that the dialog's answer, reported through
        // servicesAuthorized or servicesDenied, reaches this object.
        GPSManager.getInstance().addGPSListener(this);

        Logger.iLog("LandingPage", "StartupManager queryGPS, GPS Listener added");
        Logger.iLog("LandingPage", "StartupManager queryGPS, skipGPSRequest = " + skipGPSRequest);

        if (skipGPSRequest == true) {
            nextStep();
            return;
        }

        if (GPSManager.getInstance().checkLocationPermission() == true) {

            Logger.iLog("LandingPage", "checkLocationPermission true");
            nextStep();
            return;
        }

        Logger.iLog("LandingPage", "checkLocationPermission false");

        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, GPSManager.PERMISSION_REQUEST);

        //
        // This is done through the permissions callback in the activity
        // a call to servicesAuthorized or servicesDenied will start us again in the start GPS method.
        //
    }

    private void startGPS() {

        // Updates start only with permission granted and not skipped; otherwise startup goes
        // straight to FETCH_WEATHER.
        if (GPSManager.getInstance().checkLocationPermission() && !skipGPSStart) {

            // Added again because the QUERY_GPS callbacks or an early fix may already have removed
            // it.
            GPSManager.getInstance().addGPSListener(this);
            GPSManager.getInstance().startRequestedLocationUpdates(true);

            // A 15 s fallback advances startup if no fix arrives; the first fix cancels it. The
            // null check keeps a second timer from being scheduled. When it fires, startup goes on
            // from the main thread, as after a fix, and only if it still waits at this step.
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (timer != null) {
                                    timer.cancel();
                                    timer = null;
                                }

                                if (state == StartupState.START_GPS) {
                                    nextStep();
                                }
                            }
                        });
                    }
                }, 15000); // after 15 seconds
            }
        } else {

            Logger.iLog("LandingPage", "StartupManager: startGPS. checkLocationPermission == false");

            nextStep();
        }
    }

    private void fetchWeather() {

        // We only fetch on startup if using velocity.

        if (ServerApi.getInstance().usingVelocity() && !skipWeatherFetch) {

            // Startup waits for the fetch; either outcome moves on to PRESENT_UI.
            BSFavLocManager.getInstance().fetchWeatherForLocations(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    Logger.iLog("LandingPage", "fetchWeather success");
                    nextStep();
                }

                @Override
                public void onFailure(Throwable error) {
                    Logger.iLog("LandingPage", "fetchWeather failure");
                    nextStep();
                }
            });
        } else {
            Logger.iLog("LandingPage", "fetchWeather using velocity = false");
            nextStep();
        }
    }

    /**
     * The last step: it does not call nextStep, so the chain stops here, and with no delegate it
     * ends without notice.
     */
    private void presentUI() {

        Logger.iLog("LandingPage", "presentUI");

        // Call up to the app so it can present their UI now....
        if (this.delegate != null) {
            Logger.iLog("LandingPage", "presentUI delegate != null");
            this.delegate.startupComplete();
        }
    }

    //
    // Listen for the final steps from the GPS Manager.
    //

    @Override
    public void locationUpdatedWith(Location location) {

        // Only the first fix matters, so the listener is dropped at once and the fallback timer is
        // cancelled.
        GPSManager.getInstance().removeGPSListener(this);
        receivedGPS = true;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // A fix that arrives during QUERY_GPS removes the listener without advancing; startGPS
        // adds it back.
        if (state == StartupState.START_GPS) {
            this.nextStep();
        }
    }

    @Override
    public void servicesAuthorized() {

        // This is called when the permission dialog has been answered.

        if (state == StartupState.QUERY_GPS) {
            // Only an answer that comes while QUERY_GPS is waiting counts; at any other step it is
            // ignored.
            GPSManager.getInstance().removeGPSListener(this);
            nextStep();
        }
    }

    @Override
    public void servicesDenied() {

        Logger.iLog("LandingPage", "StartupManager: servicesDenied");

        // This is called when the dialog is denied.

        if (state == StartupState.QUERY_GPS) {

            Logger.iLog("LandingPage", "StartupManager: servicesDenied. state == QUERY_GPS");

            // Updates are stopped because the permission was refused.
            GPSManager.getInstance().stopLocationUpdates();

            Logger.iLog("LandingPage", "StartupManager: servicesDenied. location updates stopped");

            GPSManager.getInstance().removeGPSListener(this);

            Logger.iLog("LandingPage", "StartupManager: servicesDenied. GPS listener removed");

            nextStep();
        }
    }

    @Override
    public void servicesStarted() {
    }

    @Override
    public void servicesStopped() {

        // This means we no longer have services.

        GPSManager.getInstance().removeGPSListener(this);

        // Unlike the permission callbacks, this removes the listener at any step, but it advances
        // only from START_GPS, so startup does not wait out the timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (state == StartupState.START_GPS) {
            this.nextStep();
        }
    }
}
