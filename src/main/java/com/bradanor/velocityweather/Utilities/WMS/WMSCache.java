package com.bradanor.velocityweather.Utilities.WMS;

import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Utilities.MapHelper;

/**
 * Storage for WMS frame images of product instances over a map area.
 */
public interface WMSCache {
	/**
	 * The stored frame, or null when it is not cached.
	 */
	byte[] get(ProductInstance instance, MapHelper.WMSMapRect mapRect);

	void put(ProductInstance instance, MapHelper.WMSMapRect mapRect, byte[] data);

	/**
	 * Drops every stored frame.
	 */
	void flush();
}
