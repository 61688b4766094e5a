/*
 * Keeps tile images in a concurrent map, so threads can read and store tiles at the same time.
 * Entries stay until the cache object is dropped.
 */
package com.bradanor.velocityweather.Utilities.TMS;

import com.bradanor.velocityweather.Core.Products.ProductInstance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryTMSCache implements TMSCache {
	private final Map<String, byte[]> tiles = new ConcurrentHashMap<>();

	@Override
	public byte[] get(ProductInstance instance, int x, int y, int zoom) {
		return tiles.get(key(instance, x, y, zoom));
	}

	@Override
	public void put(ProductInstance instance, int x, int y, int zoom, byte[] data) {
		tiles.put(key(instance, x, y, zoom), data);
	}

	private static String key(ProductInstance instance, int x, int y, int zoom) {
		// Gives keys such as time + "/3/4/2" for zoom 3, x 4, y 2. Instances with the same time
		// share tiles.
		return instance.time + "/" + zoom + "/" + x + "/" + y;
	}
}
