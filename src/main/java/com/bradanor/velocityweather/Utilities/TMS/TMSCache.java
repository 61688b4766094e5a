package com.bradanor.velocityweather.Utilities.TMS;

import com.bradanor.velocityweather.Core.Products.ProductInstance;

/**
 * Storage for tile images of product instances.
 */
public interface TMSCache {
	/**
	 * The stored tile image, or null when it is not cached.
	 */
	byte[] get(ProductInstance instance, int x, int y, int zoom);

	void put(ProductInstance instance, int x, int y, int zoom, byte[] data);
}
