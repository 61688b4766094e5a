/*
 * Shows a splash image, optionally followed by a second remote splash image, and then opens
 * MobileMetActivity once several conditions are met in order: a network is present, the dynamic UI
 * config has downloaded, the product config has downloaded, and the forecast SDK startup plus the
 * remote value fetch have finished. onResume and onNewIntent run the same entry flow, guarded by
 * intentHandled so it runs once until onPause or a network failure clears the guard. An intent
 * that names a tab skips this flow. Download callbacks re-enter launchMainActivity, which returns
 * at the first unmet condition. Timed tasks run on a main-thread Handler and are removed in
 * onPause.
 */
package com.bradanor.mobilemet.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.listeners.ProductDownloadListener;
import com.bradanor.mobilemet.listeners.UIDownloadListener;
import com.bradanor.mobilemet.utils.RCValues;
import com.bradanor.mobilemet.utils.weather.WeatherImageLookupTable;
import com.bradanor.mobilemet.views.NoInternetActivity;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.controllers.StartupManager;
import com.sybemex.forecastsdk.controllers.StartupManagerDelegate;
import com.sybemex.forecastsdk.utils.Logger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.tennesseevalleynow.R;

import io.fabric.sdk.android.Fabric;

public class LandingPageActivity extends AppCompatActivity implements ProductDownloadListener,
        UIDownloadListener {

    /**
     * Delay in milliseconds before the first splash task runs, whichever of the two tasks it is.
     */
    private static final int SPLASH_WAIT_TIME = 1400;
    /**
     * How long in milliseconds the secondary splash image stays before its task runs again and
     * launches.
     */
    private static final int SECONDARY_SPLASH_WAIT_TIME = 3000;
    private static final String TAG = "LandingPage";

    /**
     * Created on the main thread, so tasks posted here run on that thread and can touch views and
     * fields without locking.
     */
    private final Handler handler = new Handler();
    private final Runnable mainActivityLaunchTask = new MainActivityLaunchTask();
    private final Runnable secondarySplashScreenTask = new SecondarySplashScreenTask();
    private ImageView splashScreenImage;
    private String secondarySplashID;

    /**
     * Set at the start of the entry flow and cleared by onPause (only before the splash ends) or
     * by a failed network check, so the flow runs at most once per cycle.
     */
    private boolean intentHandled = false;

    /**
     * Saved with the instance state so a recreated activity skips the timer and goes straight to
     * launchMainActivity.
     */
    private boolean showedSplashScreen;
    private boolean showedSecondarySplashScreen;

    /**
     * Set by onNewIntent; handleRequestedTabIntent prefers it over getIntent().
     */
    private Intent latestIntent = null;

    /**
     * True when the dynamic UI configuration has been downloaded.
     */
    private boolean uiDownloaded = false;

    /**
     * True when the product definitions have been downloaded.
     */
    private boolean productsDownloaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        showedSplashScreen = false;
        // With no saved state, showedSecondarySplashScreen keeps its default of false.
        if (savedInstanceState != null) {
            showedSplashScreen = savedInstanceState.getBoolean("showedSplashScreen", false);
            showedSecondarySplashScreen = savedInstanceState.getBoolean
                    ("showedSecondarySplashScreen", false);
        }
        // An empty string resource turns the secondary splash off (see
        // shouldShowSecondarySplashScreen).
        this.secondarySplashID = getString(R.string.secondarysplashid);
        setContentView(R.layout.landing_page);

        splashScreenImage = (ImageView) findViewById(R.id.splashScreenImage);
    }

    /**
     * Both tasks end in launchMainActivity, which sets showedSplashScreen.
     */
    private void startSplashScreenTimer() {
        // With a secondary splash, the first task shows the image and reposts itself; otherwise
        // the launch task waits for the image lookup table.
        if (shouldShowSecondarySplashScreen()) {
            handler.postDelayed(secondarySplashScreenTask, SPLASH_WAIT_TIME);
        } else {
            handler.postDelayed(mainActivityLaunchTask, SPLASH_WAIT_TIME);
        }
    }

    private boolean shouldShowSecondarySplashScreen() {
        return !secondarySplashID.isEmpty();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (intentHandled) {
            return;
        }
        intentHandled = true;

        // A tab request finishes this activity itself, so nothing else in the flow runs.
        if (handleRequestedTabIntent()) {
            return;
        }

        handleRequestedPopupIntent();

        // If the tab host is already running, this launcher instance is not needed and closes.
        if (SybeMexApplication.getInstance().isTabHostRunning()) {
            finish();
            return;
        }

        // The splash has already ended, for example after recreation or a return from the
        // no-internet screen, so the timer is skipped.
        if (showedSplashScreen) {
            launchMainActivity();
            return;
        }

        startSplashScreenTimer();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Stored before the guard, so the tab check on a later resume sees the newest intent even
        // when this call returns early.
        this.latestIntent = intent;
        setIntent(intent);

        if (intentHandled) {
            return;
        }
        intentHandled = true;

        if (handleRequestedTabIntent()) {
            return;
        }

        handleRequestedPopupIntent();

        if (SybeMexApplication.getInstance().isTabHostRunning()) {
            finish();
            return;
        }

        if (showedSplashScreen) {
            launchMainActivity();
            return;
        }

        startSplashScreenTimer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showedSplashScreen", showedSplashScreen);
        outState.putBoolean("showedSecondarySplashScreen", showedSecondarySplashScreen);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.iLog(TAG, "------ onPause ------");

        // Cancel the pending main activity launch while paused; the next resume starts the splash
        // again if it had not ended
        handler.removeCallbacks(mainActivityLaunchTask);
        handler.removeCallbacks(secondarySplashScreenTask);
        // The guard is reset only if the splash never finished, so the next resume restarts the
        // timer; once launch has begun, a resume does nothing.
        if (!showedSplashScreen)
            intentHandled = false;

        handler.postDelayed(new Runnable(){
            @Override
            public void run() {}}, 4000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A download still pending must not re-enter the launch flow of this closed activity.
        SybeMexApplication application = (SybeMexApplication) getApplication();
        application.config.removeUIDownloadListener(this);
        application.config.removeProductDownloadListener(this);
    }

    private void launchMainActivity() {
        SybeMexApplication application =
                (SybeMexApplication)getApplication();
        // Set before the checks, so every later resume or recreation comes straight back here
        // instead of the timer.
        showedSplashScreen = true;
        // With no network, the no-internet screen opens and the guard is cleared, so returning to
        // this activity repeats the flow.
        if ( !checkNetwork() ) {
            Logger.iLog(TAG, "------ checkNetwork false ------");
            intentHandled = false;
            return;
        }
        // Each unmet download registers this activity as a listener and returns; its callback sets
        // the flag and calls back in here, so the checks advance network, UI, products, startup.
        if ( !this.uiDownloaded ) {
            Logger.iLog(TAG, "------ uiDownloaded false ------");
            application.config.addUIDownloadListener(this);
            application.config.init(getApplicationContext());
            application.config.refreshDynamicUI(getApplicationContext());
            return;
        }
        if ( !this.productsDownloaded ) {
            Logger.iLog(TAG, "------ productsDownloaded false ------");
            application.config.addProductDownloadListener(this);
            application.config.refreshProductConfig(getApplicationContext());
            return;
        }
        // Both downloads are done, so the listeners are dropped before the slow SDK startup.
        application.config.removeUIDownloadListener(this);
        application.config.removeProductDownloadListener(this);

        // When startup completes, the main activity opens and this one closes with no transition
        // animation.
        startLoader(new StartupCompleteCallback() {

            @Override
            public void onStartupComplete() {
                Logger.iLog(TAG, "------ Startup Complete ------");

                SybeMexApplication.getInstance().continueLoading();

                startActivity(new Intent(getApplicationContext(), MobileMetActivity.class));
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Configures the forecast SDK singleton from string resources, installs the stage delegate and
     * begins startup; the callback fires only after startupComplete and the remote value fetch
     * both finish.
     */
    private void startLoader(final StartupCompleteCallback callback) {
        Logger.iLog(TAG, "------ starting startupManager ------");
        BaronForecast.getInstance().initialize(getApplicationContext());
        BaronForecast.getInstance().setColorScheme(getString(R.string.ForecastSDKColorScheme));
        BaronForecast.getInstance().setBucketID(getString(R.string.ForecastSDKBackgroundBucketID));
        BaronForecast.getInstance().setVelocitySDKUrls();
        BaronForecast.getInstance().setDefaultMapType(getString(R.string.defaultMapType));



        // Log each startup stage and continue once startup has completed
        StartupManager.getInstance().delegate = new StartupManagerDelegate() {
            @Override
            public void gcmComplete() {
                Logger.iLog(TAG, "------ GCM Complete ------");
            }

            @Override
            public void enableAlertsComplete() {
                Logger.iLog(TAG, "------ EnableAlerts Complete ------");
            }

            @Override
            public void gpsQueryComplete() {
                Logger.iLog(TAG, "------ GPS Query Complete ------");
            }

            @Override
            public void gpsStartComplete() {
                Logger.iLog(TAG, "------ GPS Start Complete ------");
            }

            @Override
            public void weatherFetchComplete() {
                // Starts the app's own weather fetcher once the SDK reports its first weather
                // fetch.
                SybeMexApplication.getInstance().startWeatherFetcher();
                Logger.iLog(TAG, "------ Weather Fetch Complete ------");
            }
            @Override
            public void startupComplete() {

                // Defaults load before the cloud fetch, and the caller's callback runs only inside
                // the fetch completion handler, so the main screen waits for that fetch.
                RCValues.getInstance().loadDefaults();
                RCValues.getInstance().fetchCloudValues(new RCValues.RCLoadingCompletionHandler() {
                    @Override
                    public void onComplete() {
                        if(RCValues.getInstance().getBugseeEnabled()) {
                            SybeMexApplication.getInstance().enableBugsee();
                        }

                        callback.onStartupComplete();
                    }
                });
            }

            @Override
            public void initComplete() {
                Logger.iLog(TAG, "------ Init Complete ------");
            }

            @Override
            public void registerComplete() {
                Logger.iLog(TAG, "------ Register Complete ------");
            }

            @Override
            public void loadComplete() {
                Logger.iLog(TAG, "------ Load Complete ------");
            }

        };

        // The delegate is assigned first so that it receives the stage callbacks; startingFromPush
        // may have been set true by handleRequestedTabIntent just before.
        StartupManager.getInstance().beginStarttup(
                this,
                false,
                SybeMexApplication.getInstance().startingFromPush,
                false,
                false);
    }

    /**
     * This function should be called to determine if the intent that caused the
     * launcher to load requested the loading of a specific tab.
     *
     * @return true if a tab was requested to load.
     */
    private boolean handleRequestedTabIntent() {

        Intent requestIntent = this.latestIntent != null ? this.latestIntent : getIntent();
        SybeMexApplication.TabType tab = getRequestedTab(requestIntent);
        // Extras are read before the null check; a missing tabSwitchCookie reads as 0 and a
        // missing deepLink or openedFromPush as false.
        final int tabSwitchCookie = requestIntent.getIntExtra("tabSwitchCookie", 0);
        final String dataId = requestIntent.getStringExtra("dataID");
        final String dataUrl = requestIntent.getStringExtra("dataURL");
        final Boolean deepLink = requestIntent.getBooleanExtra("deepLink", false);
        Boolean openedFromPush = requestIntent.getBooleanExtra("openedFromPush", false);

        // No "tab" extra, or one that matches no TabType, lets the caller go on with the normal
        // launch.
        if (tab == null) {
            return false;
        }

        if (openedFromPush) {
            SybeMexApplication.getInstance().startingFromPush = true;
        }

        final SybeMexApplication.TabType tabType = tab;

        // Without a deep link the application is asked to switch tabs; if requestTab returns
        // false, MobileMetActivity is started with the tab and cookie instead.
        if (!deepLink) {
            if (!SybeMexApplication.getInstance().requestTab(tabType)) {
                Intent tabIntent = new Intent(this, MobileMetActivity.class);
                tabIntent.putExtra("tab", tab.toString());
                tabIntent.putExtra("deepLink", deepLink);
                tabIntent.putExtra("tabSwitchCookie", tabSwitchCookie);
                startActivity(tabIntent);
            }
        } else {
            // A deep link runs the SDK startup straight away, bypassing the network and download
            // checks, then passes the data id and URL on to the main activity.
            Logger.iLog(TAG, "------ Startup Beginning ------");

            final Context activity = this;
            startLoader(new StartupCompleteCallback() {

                @Override
                public void onStartupComplete() {
                    Logger.iLog(TAG, "------ Startup Complete ------");

                    SybeMexApplication.getInstance().continueLoading();

                    Intent tabIntent = new Intent(activity, MobileMetActivity.class);
                    tabIntent.putExtra("tab", tabType.toString());
                    tabIntent.putExtra("dataID", dataId);
                    tabIntent.putExtra("dataURL", dataUrl);
                    tabIntent.putExtra("deepLink", deepLink);
                    tabIntent.putExtra("tabSwitchCookie", tabSwitchCookie);

                    SybeMexApplication.getInstance().clearRequestedTab();
                    startActivity(tabIntent);
                }

            });
        }

        // Finishes right after starting the deep-link startup, without waiting for its callback,
        // and also in the non-deep-link branch.
        finish();
        return true;
    }

    private void handleRequestedPopupIntent() {
        // Reads getIntent(), which onNewIntent updates through setIntent; a value of 0 means no
        // popup was requested.
        Intent intent = getIntent();
        int popupID = intent.getIntExtra("requestedPopupMessage", 0);
        if (popupID != 0) {
            SybeMexApplication.getInstance().requestPopupMessage(popupID);
        }
    }

    /**
     * Matches the "tab" extra to a TabType constant by its exact name; a value that is not a
     * constant name makes valueOf throw and yields null, the same as no extra.
     */
    private SybeMexApplication.TabType getRequestedTab(Intent intent) {
        String tabStr = intent.getStringExtra("tab");
        if (tabStr == null) {
            return null;
        }

        try {
            return SybeMexApplication.TabType.valueOf(tabStr);
        } catch (IllegalArgumentException e) {
            // Just ignore
            return null;
        }
    }

    @Override
    public void uiDownloaded() {
        // Called by the config once the UI download finishes; re-entering launchMainActivity moves
        // on to the product check.
        this.uiDownloaded = true;
        launchMainActivity();

    }

    @Override
    public void productsDownloaded() {
        this.productsDownloaded = true;
        launchMainActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Permission results are handed to the SDK's GPS manager to handle.
        GPSManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Checks only that an active network exists, not that it is connected.
        return activeNetworkInfo != null;
    }

    private boolean checkNetwork() {
        if (!isNetworkAvailable()) {
            startActivity(new Intent(this, NoInternetActivity.class));
            return false;
        }
        return true;
    }

    private interface StartupCompleteCallback {
        void onStartupComplete();
    }

    /**
     * Launches only once WeatherImageLookupTable is loaded and otherwise polls every 200 ms; for
     * example, a table that loads 300 ms after the splash delay is found on the second retry.
     */
    private final class MainActivityLaunchTask implements Runnable {

        @Override
        public void run() {
            Logger.iLog(TAG, "------ MainActivityLaunchTask run ------");
            if(WeatherImageLookupTable.isLoaded()) {
                launchMainActivity();
            } else {
                handler.postDelayed(this, 200);
            }
        }
    }

    /**
     * The first run shows the image and reposts itself after 3000 ms; the second run sees
     * showedSecondarySplashScreen and launches, so the total splash is about 1.4 s + 3 s, without
     * waiting for the lookup table.
     */
    private final class SecondarySplashScreenTask implements Runnable {

        @Override
        public void run() {
            if(shouldShowSecondarySplashScreen() && !showedSecondarySplashScreen){
                showedSecondarySplashScreen = true;
                // The image location is built from the secondary splash ID resource; Glide loads
                // it asynchronously, center-cropped, into the splash view.
                final String splashUrl = "https://s3.amazonaws.com/mobile-apps-mobilemet-tiles/Splash_Screens/" + secondarySplashID + "/splash.jpg";
                if(splashUrl != null) {
                    new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Glide.with(LandingPageActivity.this).load(splashUrl).apply(new RequestOptions().centerCrop())
                                    .into(splashScreenImage);
                        }
                    });
                }
                handler.postDelayed(this, SECONDARY_SPLASH_WAIT_TIME);
            } else {
                launchMainActivity();
            }
        }
    }

}
