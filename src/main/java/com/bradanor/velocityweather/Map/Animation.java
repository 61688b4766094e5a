package com.bradanor.velocityweather.Map;

import android.os.Handler;
import android.os.Looper;

import com.bradanor.velocityweather.Core.Products.ProductInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Plays one layer in an {@link AnimationController}. The controller's frames are times on a grid;
 * each shows the layer's latest instance at or before it.
 */
class Animation {

	interface AnimationLoadListener {
		void onLoad(Animation animation, List<ProductInstance> frames);
	}

	interface DoneCallback {
		void onDone();
	}

	final Layer layer;
	private final WeatherMapView mapView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	volatile List<ProductInstance> instances;
	private volatile List<ProductInstance> prepared;
	private volatile ProductInstance current;
	/**
	 * Every part of the prepared frames was reported, loaded or given up on.
	 */
	private volatile boolean settled;

	Animation(Layer layer, WeatherMapView mapView) {
		this.layer = layer;
		this.mapView = mapView;
	}

	boolean isLoaded() {
		List<ProductInstance> list = instances;
		return list != null && !list.isEmpty();
	}

	void load(final AnimationLoadListener listener) {
		layer.requestProductInstances(new AnimationDataSource.OnInstancesUpdateListener() {
			@Override
			public void onInstancesUpdate(List<ProductInstance> list, Throwable error) {
				List<ProductInstance> sorted = null;
				if (list != null && error == null) {
					sorted = new ArrayList<>(list);
					Collections.sort(sorted, new Comparator<ProductInstance>() {
						@Override
						public int compare(ProductInstance lhs, ProductInstance rhs) {
							return lhs.date.compareTo(rhs.date);
						}
					});
				}
				instances = sorted;
				listener.onLoad(Animation.this, sorted);
			}
		});
	}

	void reset() {
		current = null;
		prepared = null;
		layer.cancelAnimation();
		mapView.redraw();
	}

	/**
	 * The mean time between instances, in minutes; 0 with fewer than two.
	 */
	float getScale() {
		List<ProductInstance> list = instances;
		if (list == null || list.size() < 2) {
			return 0;
		}
		long span = list.get(list.size() - 1).date.getTime() - list.get(0).date.getTime();
		return span / (list.size() - 1) / 60000f;
	}

	/**
	 * Prepares the layer's instances for the frames; returns how many parts are loaded and calls
	 * back once per part, later, on the main looper.
	 */
	int loadFrames(List frames, final DoneCallback callback) {
		LinkedHashSet<ProductInstance> needed = new LinkedHashSet<>();
		for (Object frame : frames) {
			ProductInstance instance = instanceFor((ProductInstance) frame);
			if (instance != null) {
				needed.add(instance);
			}
		}
		List<ProductInstance> list = new ArrayList<>(needed);
		prepared = list;
		settled = false;
		final Runnable done = new Runnable() {
			@Override
			public void run() {
				callback.onDone();
			}
		};
		int count = layer.getFramesCount(list);
		if (count == 0) {
			settled = true;
			handler.post(done);
			return 1;
		}
		layer.prepareFrames(list, new AnimationDataSource.OnLoadedListener() {
			@Override
			public void onFrameLoaded(int loaded, int total) {
				if (loaded >= total) {
					settled = true;
				}
				handler.post(done);
			}
		});
		return count;
	}

	/**
	 * Prepares the frames again when the layer's data changed since they were prepared.
	 */
	void update() {
		List<ProductInstance> list = prepared;
		if (layer.animationUpdated && list != null) {
			layer.prepareFrames(list, null);
		}
	}

	/**
	 * True when the frame's data is there, or loading it has ended.
	 */
	boolean isReady(ProductInstance frame) {
		ProductInstance instance = instanceFor(frame);
		return instance == null || settled || layer.isFrameExist(instance);
	}

	void display(ProductInstance frame) {
		current = instanceFor(frame);
		mapView.redraw();
	}

	/**
	 * What to draw now; null when nothing is shown.
	 */
	List<DrawOperation> getDrawOperations() {
		ProductInstance instance = current;
		return instance != null && layer.visible ? layer.getAnimationData(instance) : null;
	}

	/**
	 * The latest instance at or before the frame's time, or the first one when all are later.
	 */
	ProductInstance instanceFor(ProductInstance frame) {
		List<ProductInstance> list = instances;
		if (list == null || list.isEmpty()) {
			return null;
		}
		ProductInstance found = list.get(0);
		for (ProductInstance instance : list) {
			if (instance.date.after(frame.date)) {
				break;
			}
			found = instance;
		}
		return found;
	}
}
