// Stand-in for Google Maps' CameraUpdate (the real map needs the Google Play services app): a change
// of camera, worked out against the map's current camera and size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
