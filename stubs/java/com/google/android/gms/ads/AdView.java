// Stand-in for the Google Mobile Ads SDK (not usable beside support 28 here): a banner view that
// loads no ad, so it stays empty and its size is not kept.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        NoFill.report(adUnitId, null);
    }
}
