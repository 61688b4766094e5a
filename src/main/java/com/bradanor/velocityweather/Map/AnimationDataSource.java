package com.bradanor.velocityweather.Map;

import com.bradanor.velocityweather.Core.Products.ProductInstance;

import java.util.List;

/**
 * The frames of a layer: which instances exist, loading them, and what to draw for one.
 */
public interface AnimationDataSource {

	interface OnInstancesUpdateListener {
		/**
		 * Either the instances, or null with the error.
		 */
		void onInstancesUpdate(List<ProductInstance> instances, Throwable error);
	}

	interface OnLoadedListener {
		/**
		 * Called once per loaded part, loaded counting up to total.
		 */
		void onFrameLoaded(int loaded, int total);
	}

	void requestProductInstances(OnInstancesUpdateListener listener);

	/**
	 * Loads the data of the frames; the listener may be null.
	 */
	void prepareFrames(List<ProductInstance> frames, OnLoadedListener listener);

	boolean isFrameExist(ProductInstance frame);

	/**
	 * How many parts prepareFrames reports for these frames.
	 */
	int getFramesCount(List<ProductInstance> frames);

	List<DrawOperation> getAnimationData(ProductInstance frame);

	void cancelAnimation();
}
