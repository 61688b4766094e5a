/*
 * Loads a WMS map image for each animation time step on a worker pool and keeps the images in a
 * cache keyed by product instance and map rectangle. The rectangle of the visible area is computed
 * lazily and reset on every camera move, so frames stored for an earlier area then miss.
 * requestProductInstances fetches the instance list and records the forecast time. prepareFrames
 * counts frames already cached and submits a retrying download task for each missing one. A later
 * prepareFrames or cancelAnimation shuts the previous pool down, which ends its loops; subclasses
 * supply the request for one frame.
 */
package com.bradanor.velocityweather.Map;

import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.bradanor.velocityweather.Core.APIClient;
import com.bradanor.velocityweather.Core.APIProduct;
import com.bradanor.velocityweather.Core.ProductInstancesAPIProduct;
import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Utilities.MapHelper;
import com.bradanor.velocityweather.Utilities.WMS.InMemoryWMSCache;
import com.bradanor.velocityweather.Utilities.WMS.WMSCache;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class specialization for WMS products
 */
public abstract class WMSAnimationLayer extends AnimationLayer {
	
	/**
	 * Set to an in-memory cache by the constructor; setWMSCache replaces it, and frames in the old
	 * cache are no longer seen.
	 */
	private WMSCache frameCache;
	/**
	 * Null means the area is recomputed on next use; getMapRect sets it and onCameraChange clears
	 * it.
	 */
	private MapHelper.WMSMapRect cachedMapRect;
	
	private ExecutorService frameExecutor;
	
	public WMSAnimationLayer() {
		frameCache = new InMemoryWMSCache();
	}

	public final void setWMSCache(WMSCache wmsCache) {
		this.frameCache = wmsCache;
	}
	
	@Override
	protected void onCameraChange(CameraPosition cameraPosition, Projection projection) {
		// Cleared before the base call, so every getMapRect from here on sees the new camera.
		cachedMapRect = null;
		super.onCameraChange(cameraPosition, projection);
	}

	/**
	 * Getting image from cache backend
	 * @return map image according calculated boundaries
	 */
	protected final byte[] getFromCache(final ProductInstance instance) {
		return frameCache.get(instance, getMapRect());
	}
	
	protected final MapHelper.WMSMapRect getMapRect() {
		// Read once: a camera move on the main thread may drop the field while a worker uses it.
		MapHelper.WMSMapRect mapRect = cachedMapRect;
		if(mapRect == null) {
			// calculateMapRect may return null; then nothing is stored and the next call tries
			// again.
			cachedMapRect = mapRect = calculateMapRect();
		}
		return mapRect;
	}
	
	@Override
	public boolean isFrameExist(ProductInstance dataInstance) {
		// A null instance counts as existing.
		return dataInstance == null || hasCachedFrame(dataInstance);
	}
	
	@Override
	public int getFramesCount(List<ProductInstance> productInstances) {
		return productInstances.size();
	}

	@Override
	public void requestProductInstances(final AnimationDataSource.OnInstancesUpdateListener listener) {
		if(!TextUtils.isEmpty(productCode)) {
			new ProductInstancesAPIProduct(productCode, productConfig, instancesLimit, maxAge)
					.request(APIClient.getApiClient(), new APIProduct.UIThreadCallback() {

						@Override public void onResponse(Object object) {
							// The response is a Pair of the instance list and the forecast time
							// string.
							Pair pair = (Pair) object;
							forecastTime = (String) pair.second;
							listener.onInstancesUpdate((List) pair.first, null);
						}

						@Override public void onError(Throwable error) {
							listener.onInstancesUpdate(null, error);
						}
					});
		} else {
			listener.onInstancesUpdate(null, new Throwable("Product code == null"));
		}
	}
	
	@Override
	public void prepareFrames(final List<ProductInstance> dataInstances, final AnimationDataSource.OnLoadedListener listener) {
		super.prepareFrames(dataInstances, listener);
		// Without a map area, nothing is loaded and the listener is never called.
		if(getMapRect() == null) { return; }
		if(frameExecutor != null) {
			// shutdownNow marks the earlier pool shut down and interrupts its tasks, so their
			// loops stop.
			frameExecutor.shutdownNow();
		}
		frameExecutor = Executors.newFixedThreadPool(8);
		// Workers check their own pool: a later preparation or cancelAnimation shuts it down.
		final ExecutorService pool = frameExecutor;
		final int frameCount = dataInstances.size();
		// Each frame adds at most one: with 3 frames and 1 cached, 1/3 is reported at once and
		// workers report 2/3 and 3/3.
		final AtomicInteger loadedCount = new AtomicInteger(0);
		for(final ProductInstance instance : dataInstances) {
			if(hasCachedFrame(instance)) {
				if(listener != null) {
					listener.onFrameLoaded(loadedCount.incrementAndGet(), frameCount);
				}
			} else {
				if(!frameExecutor.isShutdown()) {
					try {
						frameExecutor.submit(new Runnable() {
							@Override
							public void run() {
								// retry after a pause, LOAD_ATTEMPTS times at most, until loading is
								// cancelled; a frame given up on is counted too
								int attempts = 0;
								while(!hasCachedFrame(instance) && !pool.isShutdown()) {
									Log.d("prepareForAnimation", "(" + productCode + ") fetch image " + instance.time);
									// A successful load, or the LOAD_ATTEMPTS-th failure, counts
									// the frame and ends the task.
									if(loadFrame(instance) || ++attempts == LOAD_ATTEMPTS) {
										if(listener != null) {
											listener.onFrameLoaded(loadedCount.incrementAndGet(), frameCount);
										}
										break;
									}
									// If pauseBeforeRetry returns false, the task ends without
									// counting this frame.
									if(!pauseBeforeRetry()) {
										break;
									}
								}
							}
						});
					} catch(RejectedExecutionException e) {
						// A task rejected by a pool that is already shut down is never counted.
						e.printStackTrace();
						Log.e("WeatherAnimationView", e.getMessage());
					}
				}
			}
		}
	}
	
	@Override
	public void cancelAnimation() {
		if(frameExecutor != null) {
			frameExecutor.shutdownNow();
			// Nulled so the next prepareFrames creates a fresh pool.
			frameExecutor = null;
		}
	}
	
	protected abstract byte[] requestWMSFrame(final ProductInstance instance, final MapHelper.WMSMapRect mapRect);
	
	private boolean hasCachedFrame(ProductInstance instance) {
		return getFromCache(instance) != null;
	}
	
	private float readZoom() {
		try {
			return getCameraPosition().zoom;
		} catch (LayerException e) {
			e.printStackTrace();
		}
		// Zoom 3 is the fallback when the camera position cannot be read.
		return 3f;
	}
	
	private boolean loadFrame(ProductInstance instance) {
		boolean frameLoaded = false;
		// The frame is requested and stored for the area of this attempt, even if the camera moves
		// meanwhile.
		MapHelper.WMSMapRect mapRect = getMapRect();
		// Skips the download when another task already stored this frame for this area.
		if(mapRect != null && productCode != null && frameCache.get(instance, mapRect) == null) {
			if(!animated) {
				// When not animating, the cache is emptied before each download, dropping the
				// frames stored earlier.
				frameCache.flush(); // cleaning up previous frames
			}
			final byte[] wmsImage = requestWMSFrame(instance, mapRect);// try download from backend
			if(wmsImage != null) { // when we had image
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// Only the image size is read, without pixels; bytes without a positive width and
				// height are not stored and count as a failed attempt.
				options.inJustDecodeBounds = true;// trying to decode image
				BitmapFactory.decodeByteArray(wmsImage, 0, wmsImage.length, options);
				if(options.outHeight > 0 && options.outWidth > 0) {
					Log.d("prepareForAnimation", "(" + productCode + ") Loaded " + instance.time);
					frameCache.put(instance, mapRect, wmsImage);
					frameLoaded = true;
				}
			}
		}
		if(!frameLoaded) {
			Log.d("prepareForAnimation", "(" + productCode + ") need to reload " + instance.time);
		}
		return frameLoaded;
	}
	
	private MapHelper.WMSMapRect calculateMapRect() {
		try {
			if(SDKConfiguration.wmsAlignmentEnabled) {
				// The zoom is truncated to an int, so 7.6 is passed as 7.
				return MapHelper.getRoundedVisibleWMSMapRect(getWeatherMapView(), getProjection(), (int) readZoom());
			} else {
				return MapHelper.getVisibleWMSMapRect(getWeatherMapView(), getProjection(), getScale());
			}
		} catch (LayerException e) {
			e.printStackTrace();
		}
		// A LayerException gives null, which getMapRect does not cache.
		return null;
	}
}
