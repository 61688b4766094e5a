/*
 * Groups named, coloured tracks of timed coordinates, each held as a Model, and derives one
 * bounding box covering every point of every track. Each Model comes from Model.builder with a
 * name and a color, and its points are set before build(). The list of Models is then passed to
 * the constructor, which wraps it and computes the bounds once. Every type here compares by value
 * over its fields.
 */
package com.bradanor.velocityweather.Core.Products.Tropical;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class SpaghettiPlot {
	public final List<Model> models;
	public final LatLngBounds bounds;
	
	
	public SpaghettiPlot(List<Model> models) {
		// Wraps the list without copying it. Models added to the caller's list later appear in
		// models, but they do not change bounds.
		this.models = models != null ? Collections.unmodifiableList(models) : Collections.emptyList();
		
		// Same start values as the hurricane bounds. Latitude and longitude span the point
		// extremes, longitude clamped to at most 179.99 at the low end and at least -180 at the
		// high end. With no points the range is 179.99 to -180 and all latitudes.
		double minLat = 90;
		double minLon = 179.99;
		double maxLat = -90;
		double maxLon = -180;
		for(Model model : this.models) {
			for(Model.Point point : model.points) {
				minLat = Math.min(minLat, point.coordinate.latitude);
				minLon = Math.min(minLon, point.coordinate.longitude);
				maxLat = Math.max(maxLat, point.coordinate.latitude);
				maxLon = Math.max(maxLon, point.coordinate.longitude);
			}
		}
		// The latitude extremes stay inverted only when no point was read, whether there are no
		// models or only models with empty point lists. LatLng clamps latitude into -90 to 90, so
		// real points always leave minLat at or below maxLat.
		if (minLat > maxLat) { minLat = -90; maxLat = 90; }
		this.bounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
	}
	
	@Override
	public boolean equals(Object that) {
		if(this == that) return true;
		if(that == null || getClass() != that.getClass()) return false;
		
		SpaghettiPlot p = (SpaghettiPlot)that;
		if(bounds != null ? !bounds.equals(p.bounds) : p.bounds != null) return false;
		return models != null ? models.equals(p.models) : p.models == null;
	}
	
	@Override
	public int hashCode() {
		int result = bounds != null ? bounds.hashCode() : 0;
		result = 31 * result + (models != null ? models.hashCode() : 0);
		return result;
	}
	
	
	public static final class Model {
		public final String name;
		public final int color;
		public final List<Point> points;
		
		
		public static Builder builder(String name, int color) {
			return new Builder(name, color);
		}
		
		/**
		 * List.hashCode depends on the point contents in order, so two models with the same name
		 * and equal point lists give the same code, for example "A " followed by the same number.
		 * Different point lists can still collide.
		 */
		public String getCode() {
			return name + " " + points.hashCode();
		}
		
		/**
		 * Returns a new mutable list of the coordinates in point order, so changing it does not
		 * affect the model.
		 */
		public List<LatLng> getLatLngPoints() {
			List<LatLng> latLngPoints = new ArrayList<>();
			for(Point point : points) {
				latLngPoints.add(point.coordinate);
			}
			return latLngPoints;
		}
		
		
		private Model(Builder builder) {
			this.name = builder.name;
			this.color = builder.color;
			// Never null, which the getCode and getLatLngPoints calls rely on.
			this.points = builder.points != null ? Collections.unmodifiableList(builder.points) : Collections.emptyList();
		}
		
		@Override
		public boolean equals(Object that) {
			if(this == that) return true;
			if(that == null || getClass() != that.getClass()) return false;
			
			Model p = (Model)that;
			if(color != p.color) return false;
			if(name != null ? !name.equals(p.name) : p.name != null) return false;
			return points != null ? points.equals(p.points) : p.points == null;
		}
		
		@Override
		public int hashCode() {
			int result = name != null ? name.hashCode() : 0;
			result = 31 * result + color;
			result = 31 * result + (points != null ? points.hashCode() : 0);
			return result;
		}
		
		
		public static final class Builder {
			private final String name;
			private final int color;
			private List<Point> points;
			
			
			/**
			 * Private, so builders come only from Model.builder(name, color).
			 */
			private Builder(String name, int color) {
				this.name = name;
				this.color = color;
			}
			
			public Builder points(List<Point> points) {
				this.points = points;
				return this;
			}
			
			public Model build() {
				return new Model(this);
			}
		}
		
		
		public static final class Point {
			public final LatLng coordinate;
			public final Date time;
			
			
			public Point(LatLng coordinate, Date time) {
				this.coordinate = coordinate;
				this.time = time;
			}
			
			@Override
			public boolean equals(Object that) {
				if(this == that) return true;
				if(that == null || getClass() != that.getClass()) return false;
				
				Point p = (Point)that;
				if(coordinate != null ? !coordinate.equals(p.coordinate) : p.coordinate != null) return false;
				return time != null ? time.equals(p.time) : p.time == null;
			}
			
			@Override
			public int hashCode() {
				int result = coordinate != null ? coordinate.hashCode() : 0;
				result = 31 * result + (time != null ? time.hashCode() : 0);
				return result;
			}
		}
	}
	
}
