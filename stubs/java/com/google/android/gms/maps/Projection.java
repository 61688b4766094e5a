// Stand-in for Google Maps' Projection (play-services-maps needs the Google Play services app):
// Web Mercator with 256-px tiles, from the view's size and the camera's target and zoom.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final int TILE_SIZE = 256;

    private final int width, height;
    private final double worldSize;
    private final double centerX, centerY;

    /**
     * Only the camera's target and zoom shape this projection; the real one also takes in the
     * camera's tilt and bearing.
     */
    Projection(CameraPosition camera, int width, int height) {
        this.width = width;
        this.height = height;
        worldSize = TILE_SIZE * Math.pow(2, camera.zoom);
        centerX = worldX(camera.target.longitude);
        centerY = worldY(camera.target.latitude);
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize;
    }

    private double worldY(double latitude) {
        double sinLat = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        // The world repeats sideways; take the copy nearest the centre.
        dx -= worldSize * Math.floor(dx / worldSize + 0.5);
        double dy = worldY(location.latitude) - centerY;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + point.x - width / 2.0;
        double y = Math.max(0, Math.min(worldSize, centerY + point.y - height / 2.0));
        double n = Math.PI - 2 * Math.PI * y / worldSize;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / worldSize * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        // A view wider than the world shows every longitude.
        boolean allAround = width >= worldSize;
        LatLngBounds bounds = new LatLngBounds(new LatLng(nearLeft.latitude, allAround ? -180 : farLeft.longitude),
                new LatLng(farRight.latitude, allAround ? 179.999999 : nearRight.longitude));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
