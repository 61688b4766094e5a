// Stand-in for the Google Mobile Ads SDK (not usable beside support 28 here): extra request data,
// which no ad service reads here.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {
    public AdMobExtras(Bundle extras) {
    }
}
