// Stand-in for the Fabric SDK (not served here): it starts once and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static Fabric singleton;

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            Log.d("Fabric", "initialized with " + kits.length + " kit(s)");
        }
        return singleton;
    }
}
