/*
 * Holds process-wide SDK settings in static fields: the measurement system, the WMS alignment
 * switch, the auth base URL and host controllers for the API and map endpoints. Credentials live
 * in one package-visible CredentialStore that the static accessors read and write. Every client in
 * the process therefore shares the key and secret last set.
 */
package com.bradanor.velocityweather.Core;

import java.util.ArrayList;

public class SDKConfiguration {

    public static final int MEASUREMENT_METRIC = 0;
    public static final int MEASUREMENT_IMPERIAL = 1;

    public static final String versionName = "stable-android-release-v1.5.2-1008-gc8e92d54-release";
    /**
     * Defaults to imperial; expected values are MEASUREMENT_METRIC (0) or MEASUREMENT_IMPERIAL
     * (1).
     */
    public static int measurementSystem = MEASUREMENT_IMPERIAL;
    public static boolean wmsAlignmentEnabled = false;
    /**
     * Base URL of the shared-key exchange that AuthAPIClient posts to.
     */
    public static String authUrl = "https://secure.forecast-service.example/v1/";

    private SDKConfiguration() {
    }

    static final CredentialStore credentials = new CredentialStore();

    public static final IHostsController apiHostsController = new HostsControllerImpl(
            new ArrayList<String>(){{
                add("https://api.forecast-service.example/v1/");
            }});

    public static final IHostsController mapsHostsController = new HostsControllerImpl(
            new ArrayList<String>(){{
                add("https://maps.forecast-service.example/v1/");
            }});

    public static void setKeyAndSecret(String key, String secret) {
        credentials.setKeyAndSecret(key, secret);
    }

    public static String getKey() {
        return credentials.getKey();
    }

    public static String getSecret(){
        return credentials.getSecret();
    }
}
