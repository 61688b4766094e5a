// Stand-in for Google Maps' Marker (see LatLng): a point drawn by the stand-in MapView; its map
// (through Host) redraws or drops it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class Marker {
    /** The map side of a marker, implemented by the stand-in GoogleMap. */
    public interface Host {
        void onMarkerChanged(Marker marker);

        void onMarkerRemoved(Marker marker);

        void onShowInfoWindow(Marker marker);

        void onHideInfoWindow(Marker marker);
    }

    private final Host host;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final float anchorU, anchorV, zIndex;
    private boolean visible;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        zIndex = options.zIndex;
        visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getZIndex() {
        return zIndex;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    /** The marker's image, or null for the default pin. */
    public Bitmap getIconBitmap() {
        return icon != null ? icon.bitmap : null;
    }

    /** The default pin's hue. */
    public float getIconHue() {
        return icon != null ? icon.hue : BitmapDescriptorFactory.HUE_RED;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        host.onMarkerChanged(this);
    }

    public void remove() {
        host.onMarkerRemoved(this);
    }

    public void showInfoWindow() {
        host.onShowInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.onHideInfoWindow(this);
    }
}
