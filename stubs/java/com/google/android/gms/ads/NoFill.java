// Stand-in for the Google Mobile Ads SDK (not usable beside support 28 here): with no ad service,
// every load ends, on the main looper, in "no fill".
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class NoFill {
    private NoFill() {
    }

    static void report(final String adUnitId, final AdListener listener) {
        Log.d("Ads", "no ad for " + adUnitId);
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
