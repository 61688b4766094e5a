package com.bradanor.velocityweather.Core;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory image cache shared by the map layers. Bitmaps and map marker icons are kept apart, so
 * one key can name both.
 */
public final class MediaManager {
	private static final MediaManager instance = new MediaManager();

	private final Map<String, Bitmap> bitmaps = new ConcurrentHashMap<>();
	private final Map<String, BitmapDescriptor> descriptors = new ConcurrentHashMap<>();

	private MediaManager() {
	}

	public static MediaManager getInstance() {
		return instance;
	}

	public Bitmap getBitmapFromCache(String key) {
		return bitmaps.get(key);
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		bitmaps.put(key, bitmap);
	}

	public BitmapDescriptor getBitmapDescriptorFromCache(String key) {
		return descriptors.get(key);
	}

	public void addBitmapDescriptorToCache(String key, BitmapDescriptor descriptor) {
		descriptors.put(key, descriptor);
	}
}
