// Stand-in for Google Maps' MapView (play-services-maps needs the Google Play services app, which
// no machine here has): a plain map surface (a fill per map type, the markers on it) that hands
// its GoogleMap to onMapReady on the main looper; a tap clicks, a drag pans.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapView extends FrameLayout {
    private static final int[] MAP_TYPE_COLORS = {Color.TRANSPARENT, 0xFFE8E4DC, 0xFF2E4A2E, 0xFFD8E4C4, 0xFF3A5A3A};

    private final GoogleMap map;
    private final GestureDetector gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float pinRadius;
    private boolean dragging;
    private boolean destroyed;
    private Marker infoWindowMarker;
    private View infoWindow;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        pinRadius = 8 * getResources().getDisplayMetrics().density;
        map = new GoogleMap(this);
        // Only taps and drags are handled, so there is no pinch, double-tap zoom, rotate, tilt or
        // fling. Google Maps' gestures include these by default.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                dragging = true;
                map.scrollBy(distanceX, distanceY);
                return true;
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("MapView.zoom")) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(
                    new LatLng(savedInstanceState.getDouble("MapView.lat"), savedInstanceState.getDouble("MapView.lng")),
                    savedInstanceState.getFloat("MapView.zoom"))));
        }
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble("MapView.lat", camera.target.latitude);
        outState.putDouble("MapView.lng", camera.target.longitude);
        outState.putFloat("MapView.zoom", camera.zoom);
    }

    // The plain map holds no tiles, connections or sensors, so there is nothing to resume, pause
    // or free.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        map.stopAnimation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size shows another region: the camera settles on it.
        post(new Runnable() {
            @Override
            public void run() {
                map.cameraIdle();
            }
        });
    }

    void onCameraChanged() {
        invalidate();
        placeInfoWindow();
    }

    void setInfoWindow(Marker marker, View window) {
        if (infoWindow != null) {
            removeView(infoWindow);
        }
        infoWindowMarker = marker;
        infoWindow = window;
        if (window != null) {
            // The window is added as a live child view, unlike Google Maps, which draws an image
            // of it. So here its clickable parts and any later changes take effect.
            addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        placeInfoWindow();
    }

    /** The marker whose info window is open, or null. */
    Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** Keeps the info window's bottom centre on the top centre of its marker. */
    private void placeInfoWindow() {
        if (infoWindow != null) {
            RectF bounds = markerBounds(infoWindowMarker, map.getProjection());
            infoWindow.setTranslationX(bounds.centerX() - infoWindow.getMeasuredWidth() / 2f);
            infoWindow.setTranslationY(bounds.top - infoWindow.getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeInfoWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            map.cameraIdle();
        }
        return handled;
    }

    /** Where a marker is drawn: its image (or the default pin) placed by its anchor. */
    RectF markerBounds(Marker marker, Projection projection) {
        Point p = projection.toScreenLocation(marker.getPosition());
        Bitmap icon = marker.getIconBitmap();
        float w = icon != null ? icon.getWidth() : 2 * pinRadius;
        float h = icon != null ? icon.getHeight() : 2 * pinRadius;
        float left = p.x - marker.getAnchorU() * w, top = p.y - marker.getAnchorV() * h;
        return new RectF(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(MAP_TYPE_COLORS[map.getMapType()]);
        Projection projection = map.getProjection();
        List<Marker> markers = new ArrayList<>(map.getMarkers());
        Collections.sort(markers, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        for (Marker marker : markers) {
            if (!marker.isVisible()) {
                continue;
            }
            RectF bounds = markerBounds(marker, projection);
            Bitmap icon = marker.getIconBitmap();
            if (icon != null) {
                canvas.drawBitmap(icon, bounds.left, bounds.top, null);
            } else {
                // A marker without an icon is drawn as a hue-filled circle with a grey ring, not
                // the teardrop pin that Google Maps uses.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.HSVToColor(new float[]{marker.getIconHue(), 1f, 0.9f}));
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), pinRadius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.DKGRAY);
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), pinRadius, paint);
            }
        }
    }
}
