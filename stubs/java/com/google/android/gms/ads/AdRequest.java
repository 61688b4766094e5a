// Stand-in for the Google Mobile Ads SDK (not usable beside support 28 here): an ad request.
package com.google.android.gms.ads;

import android.location.Location;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    final AdMobExtras networkExtras;
    final Location location;
    final List<String> testDevices;

    private AdRequest(Builder builder) {
        networkExtras = builder.networkExtras;
        location = builder.location;
        testDevices = builder.testDevices;
    }

    public static final class Builder {
        private AdMobExtras networkExtras;
        private Location location;
        private final List<String> testDevices = new ArrayList<>();

        public Builder addNetworkExtras(AdMobExtras extras) {
            networkExtras = extras;
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
