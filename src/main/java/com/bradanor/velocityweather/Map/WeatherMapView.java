/*
 * Hosts a Google map under a transparent overlay view and ties layers, the map and an animation
 * controller together. Layers added before the map is ready wait in pendingLayers and are loaded
 * in onMapReady, which then runs the queued ready callbacks. Loading, removing and camera idle
 * each call controller.prepare, and getAnimations builds one Animation per current layer, keeping
 * that list for the overlay to draw. Controller callbacks reach the listener as frame and state
 * changes, and finishing a load triggers a redraw.
 */
package com.bradanor.velocityweather.Map;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Google map with weather layers: the layers' markers go on the map, and their animation frames
 * are drawn over it. The host forwards its lifecycle (onCreate, onResume, onPause, onDestroy) and
 * starts the animation with toggleAnimation.
 */
public class WeatherMapView extends FrameLayout implements AnimationProvider, OnMapReadyCallback,
		GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnMarkerClickListener,
		GoogleMap.InfoWindowAdapter {

	public static final int ANIMATION_PLAYING = 0;
	public static final int ANIMATION_PAUSED = 1;
	public static final int ANIMATION_STOPPED = 2;
	public static final int ANIMATION_LOADING = 3;

	public interface OnAnimationListener {
		void onAnimationFrame(Date date, int progress);

		/**
		 * One of the ANIMATION_ states.
		 */
		void onAnimationStateChanged(int state);
	}

	private final MapView mapView;
	private final View overlay;
	private final AnimationController controller;
	/**
	 * Layers on the map, in drawing order.
	 */
	private final List<Layer> layers = new CopyOnWriteArrayList<>();
	/**
	 * Layers added before the map was ready, with their options.
	 */
	private final Map<Layer, LayerOptions> pendingLayers = new LinkedHashMap<>();
	/**
	 * Only ever replaced whole in getAnimations, so onDraw walks a list that is not changed while
	 * it draws.
	 */
	private volatile List<Animation> animations = new ArrayList<>();
	private GoogleMap map;
	/**
	 * Last known projection and camera, refreshed on camera idle and on main-thread reads, so
	 * callers on other threads still get a value.
	 */
	private volatile Projection projection;
	private volatile CameraPosition cameraPosition;
	private OnAnimationListener animationListener;
	private final List<OnMapReadyCallback> readyCallbacks = new ArrayList<>();

	public WeatherMapView(Context context) {
		this(context, null);
	}

	public WeatherMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mapView = new MapView(context);
		addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Drawn above the map; animations are drawn in layer order, so a later layer paints over
		// an earlier one.
		overlay = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				for (Animation animation : animations) {
					List<DrawOperation> operations = animation.getDrawOperations();
					if (operations != null) {
						for (DrawOperation operation : operations) {
							operation.onDraw(canvas);
						}
					}
				}
			}
		};
		// A plain View skips onDraw by default; clearing this flag makes the overlay's drawing
		// run.
		overlay.setWillNotDraw(false);
		addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		controller = new AnimationController(this, new AnimationController.AnimationControllerListener() {
			@Override
			public void onAnimationProgressChanged(AnimationController animationController, Date currentDate, int progress) {
				if (animationListener != null) {
					animationListener.onAnimationFrame(currentDate, progress);
				}
			}

			@Override
			public void onAnimationPrepare(AnimationController animationController) {
				stateChanged();
			}

			@Override
			public void onAnimationStart(AnimationController animationController) {
				stateChanged();
			}

			@Override
			public void onAnimationPause(AnimationController animationController) {
				stateChanged();
			}

			@Override
			public void onAnimationStop(AnimationController animationController) {
				stateChanged();
			}

			@Override
			public void onAnimationLoadingStart(AnimationController animationController) {
			}

			@Override
			public void onAnimationLoadingProgressChanged(AnimationController animationController, int completed, int total) {
			}

			// Loading start and progress are not forwarded; only the finish redraws, so newly
			// loaded frames appear.
			@Override
			public void onAnimationLoadingFinish(AnimationController animationController) {
				redraw();
			}
		});
	}

	private void stateChanged() {
		if (animationListener != null) {
			animationListener.onAnimationStateChanged(controller.getState());
		}
	}

	// region lifecycle

	public void onCreate(Bundle savedInstanceState) {
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
	}

	public void onResume() {
		mapView.onResume();
	}

	public void onPause() {
		mapView.onPause();
	}

	public void onDestroy() {
		// The animation stops first, then every layer is removed, unloading it and removing its
		// markers, before the map itself is destroyed.
		controller.stop();
		for (Layer layer : new ArrayList<>(layers)) {
			removeLayer(layer);
		}
		mapView.onDestroy();
	}

	// endregion

	/**
	 * The map, or null until it is ready.
	 */
	public GoogleMap getMap() {
		return map;
	}

	public MapView getMapView() {
		return mapView;
	}

	/**
	 * Calls back on the main thread once the map is ready and the layers added so far are loaded
	 * (at once when they are).
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		// With a map the callback runs at once on the calling thread; before that it is queued and
		// run at the end of onMapReady.
		if (map != null) {
			callback.onMapReady(map);
		} else {
			readyCallbacks.add(callback);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		projection = map.getProjection();
		cameraPosition = map.getCameraPosition();
		map.setOnCameraIdleListener(this);
		map.setOnCameraMoveListener(this);
		map.setOnMarkerClickListener(this);
		map.setInfoWindowAdapter(this);
		// Pending layers load in the order they were added, one prepare then covers them all, and
		// only after that do the queued callbacks run.
		for (Map.Entry<Layer, LayerOptions> entry : pendingLayers.entrySet()) {
			loadLayer(entry.getKey(), entry.getValue());
		}
		pendingLayers.clear();
		controller.prepare();
		for (OnMapReadyCallback callback : readyCallbacks) {
			callback.onMapReady(map);
		}
		readyCallbacks.clear();
	}

	// region layers

	/**
	 * Adds a layer above the others; it loads once the map is ready.
	 */
	public void addLayer(Layer layer, LayerOptions options) {
		// The z-index counts loaded and pending layers alike, so three layers added before the map
		// is ready get 0, 1 and 2.
		layer.attach(this, layers.size() + pendingLayers.size());
		if (map != null) {
			loadLayer(layer, options);
			controller.prepare();
		} else {
			pendingLayers.put(layer, options);
		}
	}

	public void removeLayer(Layer layer) {
		// A pending layer was never loaded, so it is only dropped; a loaded one is unloaded and
		// the animation prepared again. Both kinds are then detached.
		if (pendingLayers.containsKey(layer)) {
			pendingLayers.remove(layer);
		} else if (layers.remove(layer)) {
			layer.layerDidUnload();
			controller.prepare();
		}
		layer.detach();
		redraw();
	}

	private void loadLayer(Layer layer, LayerOptions options) {
		layer.refreshDate = new Date();
		layers.add(layer);
		layer.layerDidLoad(options);
	}

	@Override
	public List<Animation> getAnimations(AnimationController animationController) {
		List<Animation> list = new ArrayList<>();
		for (Layer layer : layers) {
			// Only AnimationLayer subclasses get a time-stepped Animation; every other layer gets
			// a FixedAnimation showing its one instance in each frame. New Animation objects are
			// made on each call.
			list.add(layer instanceof AnimationLayer ? new Animation(layer, this) : new FixedAnimation(layer, this));
		}
		animations = list;
		return list;
	}

	// endregion

	// region animation

	/**
	 * Plays; from stopped it loads the frames first.
	 */
	public void toggleAnimation() {
		controller.toggle();
	}

	public void pauseAnimation() {
		controller.pause();
	}

	public void stopAnimation() {
		controller.stop();
	}

	/**
	 * Pauses on the frame at progress 0..100.
	 */
	public void seekAnimation(int progress) {
		controller.seekTo(progress);
	}

	public int getAnimationState() {
		return controller.getState();
	}

	public void setOnAnimationListener(OnAnimationListener listener) {
		animationListener = listener;
	}

	// endregion

	// region map

	GoogleMap requireMap() throws LayerException {
		if (map == null) {
			throw new LayerException("Map is not ready");
		}
		return map;
	}

	/**
	 * The live projection on the main thread, else the one of the last camera move.
	 */
	Projection requireProjection() throws LayerException {
		// The live projection is read only on the main thread; other threads get the cached one,
		// and before the map is ready this throws.
		if (map != null && Looper.myLooper() == Looper.getMainLooper()) {
			projection = map.getProjection();
		}
		if (projection == null) {
			throw new LayerException("Map is not ready");
		}
		return projection;
	}

	CameraPosition requireCameraPosition() throws LayerException {
		if (map != null && Looper.myLooper() == Looper.getMainLooper()) {
			cameraPosition = map.getCameraPosition();
		}
		if (cameraPosition == null) {
			throw new LayerException("Map is not ready");
		}
		return cameraPosition;
	}

	void redraw() {
		// postInvalidate may be called from any thread, so layers and animations can ask for a
		// redraw from background callbacks.
		overlay.postInvalidate();
	}

	@Override
	public void onCameraMove() {
		// Redrawing on every move makes operations projected at draw time follow the camera while
		// it is still moving.
		overlay.invalidate();
	}

	@Override
	public void onCameraIdle() {
		// The cache is refreshed before layers are told, so their re-prepared frames and the new
		// prepare see the settled view.
		cameraPosition = map.getCameraPosition();
		projection = map.getProjection();
		for (Layer layer : layers) {
			layer.onCameraChange(cameraPosition, projection);
		}
		controller.prepare();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Layer layer = layerOf(marker);
		if (layer == null) {
			// False lets the map handle a marker no layer owns in its default way; true means the
			// layer handled selection and its info window itself.
			return false;
		}
		layer.onSelectMarker(marker);
		return true;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Null keeps the map's default window frame, and getInfoContents supplies only what goes
		// inside it.
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		Layer layer = layerOf(marker);
		return layer != null ? layer.getInfoContents(getContext(), marker) : null;
	}

	private Layer layerOf(Marker marker) {
		for (Layer layer : layers) {
			// The owner is the first layer whose list holds the marker; markers added to the map
			// by other code have none.
			if (layer.markers.contains(marker)) {
				return layer;
			}
		}
		return null;
	}

	// endregion
}
