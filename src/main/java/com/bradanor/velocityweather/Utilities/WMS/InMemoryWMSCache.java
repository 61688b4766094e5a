/*
 * Keeps WMS frame images in a concurrent map, keyed by the instance's time and the map area; flush
 * empties it.
 */
package com.bradanor.velocityweather.Utilities.WMS;

import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Utilities.MapHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryWMSCache implements WMSCache {
	private final Map<String, byte[]> frames = new ConcurrentHashMap<>();

	@Override
	public byte[] get(ProductInstance instance, MapHelper.WMSMapRect mapRect) {
		return frames.get(key(instance, mapRect));
	}

	@Override
	public void put(ProductInstance instance, MapHelper.WMSMapRect mapRect, byte[] data) {
		frames.put(key(instance, mapRect), data);
	}

	@Override
	public void flush() {
		frames.clear();
	}

	private static String key(ProductInstance instance, MapHelper.WMSMapRect mapRect) {
		// The key relies on WMSMapRect.toString, which gives the edges to six decimals and the
		// pixel size. Areas that are equal to six places and the same size therefore share one
		// frame.
		return instance.time + " " + mapRect;
	}
}
