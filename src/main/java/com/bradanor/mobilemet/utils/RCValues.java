/*
 * Holds remote-config values for colours, an ad unit and how often that ad is shown, starting from
 * hardcoded defaults. A single eager instance configures Firebase Remote Config with XML defaults.
 * fetchCloudValues fetches and activates new values, then copies four keys into fields. The
 * getters parse the frequency string as "kind:number", for example "views:1000".
 */
package com.bradanor.mobilemet.utils;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.tennesseevalleynow.R;

public class RCValues {

    /**
     * This instance is created when the class loads, so Firebase Remote Config must be usable by
     * then.
     */
    private static final RCValues instance = new RCValues();

    private String appPrimaryColor = "#FBB03B"; // Default primary color
    private String bugseeEnabled = "false";
    private String interstitialAdId = "";
    private String interstitialAdFrequency = "views:1000";

    /**
     * This is public and mutable. Nothing in this class reads or changes it.
     */
    public Boolean firstInterstitialRequest = true;

    public static RCValues getInstance() { return instance; }

    /**
     * Field initialisers run before the constructor body, so remoteConfig is already set when the
     * constructor uses it.
     */
    private FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

    private RCValues() {
        // Set defaults
        FirebaseRemoteConfigSettings configSettings =
            new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
    }

    public interface RCLoadingCompletionHandler {
        void onComplete();
    }

    public String getAppPrimaryColor() {
        return appPrimaryColor;
    }
    public String getInterstitialAdId() { return interstitialAdId; }
    /**
     * For example, "time:30" splits into ["time", "30"] and gives true, while "time" alone splits
     * into one part and gives false.
     */
    public Boolean isInterstitialAdFrequencyTimeBased() {
        String[] freqs = interstitialAdFrequency.split(":");
        if (freqs == null) {
            return false;
        }
        if (freqs.length != 2) {
            return false;
        }
        if (freqs[0].equals("time")) {
            return true;
        }
        return false;
    }
    public Boolean isInterstitialAdFrequencyViewBased() {
        String[] freqs = interstitialAdFrequency.split(":");
        if (freqs == null) {
            return false;
        }
        if (freqs.length != 2) {
            return false;
        }
        if (freqs[0].equals("views")) {
            return true;
        }
        return false;
    }
    /**
     * For example, "views:1000" gives 1000, and a value without exactly one colon gives 1000000. A
     * non-numeric count after the colon makes parseInt throw NumberFormatException.
     */
    public int getInterstitialAdFrequency() {
        String[] freqs = interstitialAdFrequency.split(":");
        if (freqs == null) {
            return 1000000;
        }
        if (freqs.length != 2) {
            return 1000000;
        }
        return Integer.parseInt(freqs[1]);
    }

    /**
     * Any value other than "false", in any letter case, counts as enabled, such as "true" or
     * "yes".
     */
    public boolean getBugseeEnabled() { return !bugseeEnabled.equalsIgnoreCase("false"); }

    /**
     * This resets only the local fields. The remote-config defaults and any fetched values are
     * left as they are.
     */
    public void loadDefaults() {
        // Hardcode defaults
        appPrimaryColor = "#FBB03B"; // Default primary color
        bugseeEnabled = "false";
        interstitialAdId = "";
        interstitialAdFrequency = "views:1000";
    }

    public void fetchCloudValues(final RCLoadingCompletionHandler handler) {
        // cacheExpiration is set to 1 hour
        long cacheExpiration = 3600;
        // The constructor turns developer mode off, so the one-hour cache applies unless the
        // settings are changed elsewhere.
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            // In developer mode, cache expiration is set to 0
            cacheExpiration = 0;
        }

        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // Fetched values take effect only after activation, so this must run before
                    // the getString calls.
                    remoteConfig.activateFetched();
                    appPrimaryColor = remoteConfig.getString("appPrimaryColor");
                    bugseeEnabled = remoteConfig.getString("bugseeEnabled");
                    interstitialAdId = remoteConfig.getString("interstitialAdID");
                    interstitialAdFrequency = remoteConfig.getString("interstitialAdFrequency");
                }
                // The handler runs after both success and failure. On failure, the fields keep
                // their previous values.
                handler.onComplete();
            }
        });
    }
}
