// Stand-in for the Google Mobile Ads SDK (not usable beside support 28 here): an ad request; with
// no ad service, what it is built with is not kept.
package com.google.android.gms.ads;

import android.location.Location;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public Builder addNetworkExtras(AdMobExtras extras) {
            return this;
        }

        public Builder setLocation(Location location) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
