package com.bradanor.velocityweather.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A layer of a {@link WeatherMapView}: its markers go on the map, and its frames, as
 * {@link DrawOperation}s, are drawn over the map by the view's animation.
 */
public abstract class Layer implements AnimationDataSource {

	protected final List<Marker> selectedMarkers = new ArrayList<>();
	/**
	 * When the layer was loaded onto the map.
	 */
	protected Date refreshDate;

	final List<Marker> markers = new CopyOnWriteArrayList<>();
	volatile boolean visible = true;
	/**
	 * Set when the layer's data changed, so its prepared frames are prepared again.
	 */
	volatile boolean animationUpdated;
	private WeatherMapView weatherMapView;
	private float zIndex;

	final void attach(WeatherMapView weatherMapView, float zIndex) {
		this.weatherMapView = weatherMapView;
		this.zIndex = zIndex;
	}

	final void detach() {
		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
		selectedMarkers.clear();
		weatherMapView = null;
	}

	protected abstract void layerDidLoad(LayerOptions options);

	protected abstract void layerDidUnload();

	/**
	 * A marker of this layer was tapped: it becomes the selected one and shows its info window.
	 */
	protected void onSelectMarker(Marker marker) {
		selectedMarkers.clear();
		selectedMarkers.add(marker);
		marker.showInfoWindow();
	}

	/**
	 * The info window contents for a marker of this layer; null keeps the map's default.
	 */
	protected View getInfoContents(Context context, Marker marker) {
		return null;
	}

	protected void setVisible(boolean visible) {
		this.visible = visible;
		WeatherMapView view = weatherMapView;
		if (view != null) {
			view.redraw();
		}
	}

	@Override
	public void prepareFrames(List<ProductInstance> frames, OnLoadedListener listener) {
		animationUpdated = false;
	}

	/**
	 * The map's camera moved: frames drawn in screen space are prepared again.
	 */
	protected void onCameraChange(CameraPosition cameraPosition, Projection projection) {
		setAnimationUpdated();
	}

	protected final void setAnimationUpdated() {
		animationUpdated = true;
		WeatherMapView view = weatherMapView;
		if (view != null) {
			view.redraw();
		}
	}

	protected final Context getContext() {
		WeatherMapView view = weatherMapView;
		return view != null ? view.getContext() : null;
	}

	protected final float getZIndex() {
		return zIndex;
	}

	/**
	 * Adds a marker of this layer to the map; a selected one shows its info window at once.
	 */
	protected final Marker addMarker(MarkerOptions options, boolean selected) throws LayerException {
		Marker marker = getWeatherMapView().requireMap().addMarker(options);
		markers.add(marker);
		if (selected) {
			selectedMarkers.add(marker);
			marker.showInfoWindow();
		}
		return marker;
	}

	protected final void deselectLayerMarkers() {
		for (Marker marker : selectedMarkers) {
			marker.hideInfoWindow();
		}
		selectedMarkers.clear();
	}

	/**
	 * The map shows a marker's details in its info window; it has no callout to show instead.
	 */
	protected final boolean isUseCallout() {
		return false;
	}

	/**
	 * Never reached: the map uses no callout (isUseCallout).
	 */
	protected final void showCalloutView(String title, String subtitle, Bitmap image, View.OnClickListener detailsListener) {
	}

	protected final WeatherMapView getWeatherMapView() throws LayerException {
		WeatherMapView view = weatherMapView;
		if (view == null) {
			throw new LayerException("Layer is not on a map");
		}
		return view;
	}

	/**
	 * The map's projection as of its last camera move.
	 */
	protected final Projection getProjection() throws LayerException {
		return getWeatherMapView().requireProjection();
	}

	protected final CameraPosition getCameraPosition() throws LayerException {
		return getWeatherMapView().requireCameraPosition();
	}
}
