package com.bradanor.velocityweather.Map;

import android.graphics.Point;
import android.graphics.Rect;

import com.bradanor.velocityweather.Core.APIClient;
import com.bradanor.velocityweather.Core.DataAPIProduct;
import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Core.RequestParams;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * A layer whose frames are the instances of one product, requested from the API hosts.
 */
public abstract class AnimationLayer extends Layer {

	/**
	 * A part that fails to download is tried this many times, RETRY_DELAY_MS apart.
	 */
	static final int LOAD_ATTEMPTS = 3;
	static final long RETRY_DELAY_MS = 1000;

	protected String productCode;
	protected String productConfig;
	/**
	 * At most this many instances are requested.
	 */
	protected int instancesLimit = 20;
	/**
	 * In hours; 0 keeps instances of any age.
	 */
	protected int maxAge;
	/**
	 * The product's forecast run time, when the product has one.
	 */
	protected String forecastTime;
	/**
	 * True while more than one frame is prepared, that is while animating.
	 */
	protected boolean animated;

	@Override
	protected void layerDidLoad(LayerOptions options) {
		setAnimationUpdated();
	}

	@Override
	protected void layerDidUnload() {
		cancelAnimation();
	}

	/**
	 * The prepared frames cover the view they were prepared for: they are dropped and prepared again.
	 */
	@Override
	protected void onCameraChange(CameraPosition cameraPosition, Projection projection) {
		cancelAnimation();
		super.onCameraChange(cameraPosition, projection);
	}

	@Override
	public void prepareFrames(List<ProductInstance> frames, OnLoadedListener listener) {
		super.prepareFrames(frames, listener);
		animated = frames.size() > 1;
	}

	/**
	 * Downloads an image of the product from the API hosts; null when that fails.
	 */
	static byte[] requestImage(String path, RequestParams params) {
		try {
			return new DataAPIProduct(path, params) {}.request(APIClient.getApiClient()).get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			// reported as not loaded
		}
		return null;
	}

	/**
	 * An image drawn over the map between its north-west and south-east corners.
	 */
	static DrawOperation drawOver(Projection projection, LatLng northWest, LatLng southEast, byte[] image) {
		Point topLeft = projection.toScreenLocation(northWest);
		Point bottomRight = projection.toScreenLocation(southEast);
		return new DrawOperation.BitmapArray(image, null, new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y), null);
	}

	/**
	 * Waits before a download is tried again; false when the worker was interrupted.
	 */
	static boolean pauseBeforeRetry() {
		try {
			Thread.sleep(RETRY_DELAY_MS);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	/**
	 * Image pixels per screen pixel: one per density-independent pixel.
	 */
	protected float getScale() {
		return 1 / getContext().getResources().getDisplayMetrics().density;
	}
}
