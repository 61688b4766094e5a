package com.sybemex.forecastsdk.controllers;

import android.content.Context;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Core.Units;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.utils.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK facade: the app's keys, units, colours and alert settings.
 */
public class BaronForecast {

    public enum BSForecastUnits {
        Metric,
        Standard
    }

    public interface MapButtonHandler {
        void showMapAtLatLon(LatLng[] coords);
    }

    public interface PurgedKeyHandler {
        void purgeAccessKey();
    }

    /** Whether alert details offer a button that shows the alert's area through mapButtonHander. */
    public static boolean showMapButtonInAlertDetails = false;
    public static MapButtonHandler mapButtonHander;
    /** When true a refused alert key is not traded anew; purgedKeyHandler hears of it instead. */
    public static boolean disableAccessKeyRegenerate = false;
    public static PurgedKeyHandler purgedKeyHandler;

    private static BaronForecast instance;

    private String appKey;
    private String alertSharedSecret;
    private String gcmProjectNumber;
    private String deviceToken;
    private String forecastKey;
    private String forecastSecret;
    private boolean usingVelocity = false;
    private BSForecastUnits units = BSForecastUnits.Standard;
    private String colorScheme;
    private String bucketID;
    private String defaultMapType;
    private final CopyOnWriteArrayList<BaronForecastListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized BaronForecast getInstance() {
        if (instance == null) {
            instance = new BaronForecast();
        }
        return instance;
    }

    /**
     * Readies the alerts client and the location services; settings made before stay as they are.
     */
    public void initialize(Context context) {
        ServerApi.getInstance().initialize(context);
        GPSManager.getInstance().init(context);
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    String getAppKey() {
        return appKey;
    }

    public void setAlertSharedSecret(String alertSharedSecret) {
        this.alertSharedSecret = alertSharedSecret;
    }

    String getAlertSharedSecret() {
        return alertSharedSecret;
    }

    public void setGcmProjectNumber(String gcmProjectNumber) {
        this.gcmProjectNumber = gcmProjectNumber;
    }

    String getGcmProjectNumber() {
        return gcmProjectNumber;
    }

    /**
     * The key pair alert requests are signed with.
     */
    public void setAlertKeys(String accessKey, String secret) {
        ServerApi.getInstance().setAccessKeys(accessKey, secret);
    }

    /**
     * Signs with a renewed key pair from now on and tells the alerts server.
     */
    public void updateAccessKeys(String accessKey, String secret, CompletionHandler complete) {
        ServerApi.getInstance().updateAccessKeys(accessKey, secret, complete);
    }

    public void setForecastKeys(String privateAccessKey, String secret) {
        this.forecastKey = privateAccessKey;
        this.forecastSecret = secret;
    }

    /**
     * Weather comes from the velocityweather API, signed with the forecast keys.
     */
    public void setVelocitySDKUrls() {
        usingVelocity = true;
        if (forecastKey != null) {
            SDKConfiguration.setKeyAndSecret(forecastKey, forecastSecret);
        }
    }

    boolean isUsingVelocity() {
        return usingVelocity;
    }

    /**
     * The push token; handed to the alerts server once the device is registered there.
     */
    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        if (ServerApi.getInstance().hasSubscriptionId()) {
            ServerApi.getInstance().generateDeviceToken(new CompletionHandler() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(Throwable error) {
                    Logger.eLog("BaronForecast", "Device token not sent: " + error);
                }
            });
        }
    }

    String getDeviceToken() {
        return deviceToken;
    }

    public boolean isUsingAlerts() {
        return appKey != null && alertSharedSecret != null;
    }

    public boolean isBaronAlertsActive() {
        return ServerApi.getInstance().isAlertsActive();
    }

    /**
     * Tells the alerts server the app is still in use.
     */
    public void ping() {
        if (!isUsingAlerts() || !ServerApi.getInstance().hasSubscriptionId()) {
            return;
        }
        ServerApi.getInstance().ping(new CompletionHandler() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Throwable error) {
                Logger.eLog("BaronForecast", "Ping failed: " + error);
            }
        });
    }

    public void setColorScheme(String colorScheme) {
        this.colorScheme = colorScheme;
    }

    public String getColorScheme() {
        return colorScheme;
    }

    public void setBucketID(String bucketID) {
        this.bucketID = bucketID;
    }

    public void setDefaultMapType(String defaultMapType) {
        this.defaultMapType = defaultMapType;
    }

    public String getDefaultMapType() {
        return defaultMapType;
    }

    /** The locations of the last alert pushed: the map shows them as it shows the alert details' map button's. */
    public void setAlertLocations(LatLng[] alertLocations) {
        SybeMexApplication.getInstance().setAlertLocations(alertLocations);
    }

    public void addUpdateListener(BaronForecastListener listener) {
        listeners.add(listener);
    }

    public void setForecastUnits(BSForecastUnits units) {
        this.units = units;
        for (BaronForecastListener listener : listeners) {
            listener.unitsUpdated();
        }
    }

    public BSForecastUnits getUnits() {
        return units;
    }

    private boolean metric() {
        return units == BSForecastUnits.Metric;
    }

    public Units getTemperatureUnits() {
        return metric() ? Units.Celsius : Units.Fahrenheit;
    }

    public Units getWindUnits() {
        return metric() ? Units.KilometersPerHour : Units.MilesPerHour;
    }

    public Units getDistanceUnits() {
        return metric() ? Units.Kilometer : Units.Mile;
    }

    public Units getPressureUnits() {
        return metric() ? Units.Millibar : Units.InchesOfMercury;
    }

    public String getWindLabel() {
        return getWindUnits().getDescription();
    }

    public String getDistanceLabel(double value) {
        if (metric()) {
            return getDistanceUnits().getDescription();
        }
        return value == 1 ? "mile" : "miles";
    }

    public String getPressureLabel(double value) {
        return getPressureUnits().getDescription();
    }
}
