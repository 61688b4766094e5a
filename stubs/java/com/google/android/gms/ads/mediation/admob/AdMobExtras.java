// Stand-in for the Google Mobile Ads SDK (not usable beside support 28 here): extra request data.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {
    private final Bundle extras;

    public AdMobExtras(Bundle extras) {
        this.extras = extras;
    }
}
