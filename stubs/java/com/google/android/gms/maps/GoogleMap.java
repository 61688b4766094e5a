// Stand-in for Google Maps' GoogleMap (play-services-maps needs the Google Play services app, which
// no machine here has): keeps the camera, map type and markers, drawn plainly by the stand-in
// MapView, and calls the listeners where the map would.
package com.google.android.gms.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.Host {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final int ANIMATION_MS = 500;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private final List<Marker> markers = new ArrayList<>();
    private ValueAnimator cameraAnimator;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        camera = clamp(update.position);
        view.onCameraChanged();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraMoveListener != null) {
                    onCameraMoveListener.onCameraMove();
                }
                cameraIdle();
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        stopAnimation();
        final CameraPosition from = camera;
        final CameraPosition to = clamp(update.position);
        final double dLng = shortest(to.target.longitude - from.target.longitude);
        final ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                setCamera(CameraPosition.fromLatLngZoom(
                        new LatLng(from.target.latitude + (to.target.latitude - from.target.latitude) * f, from.target.longitude + dLng * f),
                        from.zoom + (to.zoom - from.zoom) * f));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (cameraAnimator == animator) {
                    cameraAnimator = null;
                    cameraIdle();
                }
            }
        });
        cameraAnimator = animator;
        animator.start();
    }

    private static double shortest(double degrees) {
        return degrees - 360 * Math.floor(degrees / 360 + 0.5);
    }

    void stopAnimation() {
        if (cameraAnimator != null) {
            ValueAnimator animator = cameraAnimator;
            cameraAnimator = null;
            animator.cancel();
        }
    }

    /**
     * Only the target and zoom are carried over, so this stub does not keep a bearing or tilt
     * given in the update, unlike Google Maps, which applies them.
     */
    private static CameraPosition clamp(CameraPosition position) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, position.target.latitude));
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        return CameraPosition.fromLatLngZoom(new LatLng(lat, position.target.longitude), zoom);
    }

    /** A step of an animation or drag. */
    private void setCamera(CameraPosition position) {
        camera = clamp(position);
        view.onCameraChanged();
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
    }

    /** The camera came to rest after a move, animation, drag or resize. */
    void cameraIdle() {
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    /** Pans by a drag of (dx, dy) pixels. */
    void scrollBy(float dx, float dy) {
        stopAnimation();
        LatLng target = getProjection().fromScreenLocation(new Point(Math.round(view.getWidth() / 2f + dx), Math.round(view.getHeight() / 2f + dy)));
        setCamera(CameraPosition.fromLatLngZoom(target, camera.zoom));
    }

    void onTap(float x, float y) {
        Projection projection = getProjection();
        Marker hit = null;
        for (Marker marker : markers) {
            if (marker.isVisible() && view.markerBounds(marker, projection).contains(x, y)
                    && (hit == null || marker.getZIndex() >= hit.getZIndex())) {
                hit = marker;
            }
        }
        if (hit != null) {
            // By default the camera centres the marker and its info window opens.
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(hit)) {
                hit.showInfoWindow();
                animateCamera(CameraUpdateFactory.newCameraPosition(
                        CameraPosition.fromLatLngZoom(hit.getPosition(), camera.zoom)));
            }
            return;
        }
        Marker shown = view.getInfoWindowMarker();
        if (shown != null) {
            shown.hideInfoWindow();
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    /**
     * Google Maps' GoogleMap has no getMarkers. Here it returns the live list itself, which
     * MapView reads when drawing.
     */
    public List<Marker> getMarkers() {
        return markers;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    @Override
    public void onMarkerChanged(Marker marker) {
        view.invalidate();
    }

    @Override
    public void onMarkerRemoved(Marker marker) {
        onHideInfoWindow(marker);
        markers.remove(marker);
        view.invalidate();
    }

    /** Opens the adapter's window (or its contents in a plain frame) for the marker. */
    @Override
    public void onShowInfoWindow(Marker marker) {
        // With no adapter, or one that returns null from both methods, no window is shown, though
        // the marker is still recorded as the open one. Google Maps instead shows a default window
        // with the marker's title and snippet.
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                View contents = infoWindowAdapter.getInfoContents(marker);
                if (contents != null) {
                    FrameLayout frame = new FrameLayout(view.getContext());
                    frame.setBackgroundColor(Color.WHITE);
                    int pad = (int) (8 * view.getResources().getDisplayMetrics().density);
                    frame.setPadding(pad, pad, pad, pad);
                    frame.addView(contents);
                    window = frame;
                }
            }
        }
        view.setInfoWindow(marker, window);
    }

    @Override
    public void onHideInfoWindow(Marker marker) {
        if (view.getInfoWindowMarker() == marker) {
            view.setInfoWindow(null, null);
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }
}
