package com.bradanor.velocityweather.Utilities.TMS;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

/**
 * One spherical-Mercator map tile: x from the west, y from the north, 2^zoom tiles a side.
 */
public final class TileInfo {
	public final int x;
	public final int y;
	public final int zoom;

	/**
	 * The tile holding the point. The projection is not needed: tile numbers follow from the
	 * point alone.
	 */
	public TileInfo(Projection projection, LatLng point, int zoom) {
		int count = 1 << zoom;
		double sinLat = Math.sin(Math.toRadians(point.latitude));
		double tileX = (point.longitude + 180) / 360 * count;
		double tileY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * count;
		this.x = clamp((int) Math.floor(tileX), count);
		this.y = clamp((int) Math.floor(tileY), count);
		this.zoom = zoom;
	}

	public TileInfo(Projection projection, int x, int y, int zoom) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}

	private static int clamp(int value, int count) {
		return Math.max(0, Math.min(count - 1, value));
	}

	public LatLng getNorthWest() {
		return corner(x, y);
	}

	public LatLng getSouthEast() {
		return corner(x + 1, y + 1);
	}

	private LatLng corner(int tileX, int tileY) {
		double count = 1 << zoom;
		double n = Math.PI - 2 * Math.PI * tileY / count;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), tileX / count * 360 - 180);
	}

	@Override
	public String toString() {
		return zoom + "/" + x + "/" + y;
	}
}
