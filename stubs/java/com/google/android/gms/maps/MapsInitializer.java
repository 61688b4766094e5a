// Stand-in for Google Maps' MapsInitializer (the real map needs the Google Play services app): the
// stand-in map needs no set-up, so it always reports success (0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
