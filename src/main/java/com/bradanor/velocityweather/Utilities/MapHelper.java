package com.bradanor.velocityweather.Utilities;

import com.bradanor.velocityweather.Map.WeatherMapView;
import com.bradanor.velocityweather.Utilities.TMS.TileInfo;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.Locale;

public final class MapHelper {

	private static final int TILE_SIZE = 256;

	private MapHelper() {
	}

	/**
	 * A WMS request area: its edges in degrees and the image size in pixels.
	 */
	public static final class WMSMapRect {
		public final double north;
		public final double west;
		public final double south;
		public final double east;
		public final int width;
		public final int height;

		WMSMapRect(double north, double west, double south, double east, int width, int height) {
			this.north = north;
			this.west = west;
			this.south = south;
			this.east = east;
			this.width = width;
			this.height = height;
		}

		public LatLng getNorthWest() {
			return new LatLng(north, west);
		}

		public LatLng getSouthEast() {
			return new LatLng(south, east);
		}

		@Override
		public String toString() {
			return String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f %dx%d", west, south, east, north, width, height);
		}
	}

	/**
	 * The visible map area, with an image of the view's size times scale.
	 */
	public static WMSMapRect getVisibleWMSMapRect(WeatherMapView mapView, Projection projection, float scale) {
		VisibleRegion region = projection.getVisibleRegion();
		return new WMSMapRect(region.farLeft.latitude, region.farLeft.longitude,
				region.nearRight.latitude, region.nearRight.longitude,
				Math.round(mapView.getWidth() * scale), Math.round(mapView.getHeight() * scale));
	}

	/**
	 * The visible map area widened to whole tiles of the zoom level, so small moves keep the same
	 * area; one tile is 256 pixels of the image.
	 */
	public static WMSMapRect getRoundedVisibleWMSMapRect(WeatherMapView mapView, Projection projection, int zoom) {
		VisibleRegion region = projection.getVisibleRegion();
		TileInfo first = new TileInfo(projection, region.farLeft, zoom);
		TileInfo last = new TileInfo(projection, region.nearRight, zoom);
		LatLng northWest = first.getNorthWest();
		LatLng southEast = last.getSouthEast();
		return new WMSMapRect(northWest.latitude, northWest.longitude, southEast.latitude, southEast.longitude,
				(last.x - first.x + 1) * TILE_SIZE, (last.y - first.y + 1) * TILE_SIZE);
	}
}
