/*
 * Holds one track of points as an immutable value. A Builder collects the mission strings plus
 * lists of Point and VortexReport objects, and the private constructor wraps those lists and
 * derives two values from the points. The bounds box spans every point's coordinate, and the
 * rotation angle comes from the direction between the first two points, so the order of the points
 * matters. The derived fields are final and computed once in the constructor, so the points must
 * be set on the Builder before build(). Point and VortexReport follow the same pattern: each is
 * made through its own nested Builder and compared by value over its fields.
 */
package com.bradanor.velocityweather.Core.Products.Tropical;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Instances come only from Builder.build(), because the constructor is private.
 */
public final class HurricaneHunter {

	public final String aircraftId;
	public final String missionNumber;
	public final String source;
	public final String missionName;
	public final String basin;
	/**
	 * Derived from the point coordinates in the constructor rather than set through the Builder.
	 */
	public final LatLngBounds bounds;
	/**
	 * Never null: an unmodifiable view of the list given to hunterPoints, or an empty list when
	 * none was given.
	 */
	public final List<Point> points;
	/**
	 * In degrees, taken from the first two points; it stays 0 with fewer than two points.
	 */
	public final double airplaneRotationAngle;
	public final List<VortexReport> vortexReports;
	
	private HurricaneHunter(Builder builder) {
		this.aircraftId = builder.aircraftId;
		this.missionNumber = builder.missionNumber;
		this.source = builder.source;
		this.missionName = builder.missionName;
		this.basin = builder.basin;
		// unmodifiableList wraps the Builder's list without copying it. Later changes to that list
		// show through points, but bounds and airplaneRotationAngle keep the values computed here.
		this.points = builder.points != null ? Collections.unmodifiableList(builder.points) : Collections.emptyList();
		this.vortexReports = builder.vortexReports != null ? Collections.unmodifiableList(builder.vortexReports) : Collections.emptyList();
		
		// The extremes start inverted, so the points set them. Longitude runs from the smallest
		// point longitude (at most 179.99) to the largest (at least -180). Points at -80 and -60
		// give -80 to -60. With no points the range is 179.99 to -180 and all latitudes.
		double minLat = 90;
		double minLon = 179.99;
		double maxLat = -90;
		double maxLon = -180;
		// Each point needs a non-null coordinate, or this loop throws a NullPointerException.
		for(Point point : points) {
			minLat = Math.min(minLat, point.coordinate.latitude);
			minLon = Math.min(minLon, point.coordinate.longitude);
			maxLat = Math.max(maxLat, point.coordinate.latitude);
			maxLon = Math.max(maxLon, point.coordinate.longitude);
		}
		// LatLngBounds takes the south-west corner first and requires its latitude not to exceed
		// the second corner's.
		if (points.isEmpty()) { minLat = -90; maxLat = 90; }
		this.bounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
		
		double angle = 0;
		// The direction runs from the first point to the second in list order. Any points after
		// the second have no effect on the angle.
		if(points.size() >= 2) {
			double startLat = points.get(0).coordinate.latitude;
			double startLon = points.get(0).coordinate.longitude;
			double endLat = points.get(1).coordinate.latitude;
			double endLon = points.get(1).coordinate.longitude;
			// Both differences are start minus end. A positive latDiff means the track moves
			// south, and a positive lonDiff means it moves west.
			double latDiff = startLat - endLat;
			double lonDiff = startLon - endLon;
			int base = 0;
			// atan alone cannot tell northward travel from southward, so base shifts the result.
			// Southward travel keeps base 0, and northward travel gets base -180. Pure east-west
			// travel, where the division would be by zero, takes -90 plus 0 or 180.
			if(latDiff == 0) {
				if(lonDiff > 0) {
					base = 180;
				}
			} else if(latDiff < 0) {
				base = -180;
			}
			// Worked values: (11,-60) to (10,-60) gives 0. (10,-60) to (11,-60) gives -180 + 0 =
			// -180. (10,-61) to (10,-60) has lonDiff -1, so 0 - 90 = -90, and the reverse gives
			// 180 - 90 = 90. (10,-61) to (11,-60) gives -180 + atan(1) = -180 + 45 = -135. Two
			// identical points land in the latDiff 0 branch and give -90. Results therefore lie
			// between -270 and 90.
			angle = base + (latDiff != 0 ? (Math.atan(lonDiff / latDiff) * 180 / Math.PI) : -90);
		}
		this.airplaneRotationAngle = angle;
	}
	
	
	public static Builder builder(String aircraftId) {
		return new Builder(aircraftId);
	}
	
	@Override
	public boolean equals(Object that) {
		if(this == that) return true;
		if(that == null || getClass() != that.getClass()) return false;
		
		HurricaneHunter p = (HurricaneHunter)that;
		// Double.compare counts NaN as equal to NaN and tells 0.0 from -0.0, which matches the
		// doubleToLongBits hash below.
		if(Double.compare(p.airplaneRotationAngle, airplaneRotationAngle) != 0) return false;
		if(bounds != null ? !bounds.equals(p.bounds) : p.bounds != null) return false;
		if(aircraftId != null ? !aircraftId.equals(p.aircraftId) : p.aircraftId != null) return false;
		if(missionNumber != null ? !missionNumber.equals(p.missionNumber) : p.missionNumber != null) return false;
		if(source != null ? !source.equals(p.source) : p.source != null) return false;
		if(missionName != null ? !missionName.equals(p.missionName) : p.missionName != null) return false;
		if(basin != null ? !basin.equals(p.basin) : p.basin != null) return false;
		if(points != null ? !points.equals(p.points) : p.points != null) return false;
		return vortexReports != null ? vortexReports.equals(p.vortexReports) : p.vortexReports == null;
	}
	
	@Override
	public int hashCode() {
		int result = bounds != null ? bounds.hashCode() : 0;
		long temp = Double.doubleToLongBits(airplaneRotationAngle);
		// Folds the 64 bits of the angle into 32 by XOR-ing the high half onto the low half, the
		// same way Double.hashCode does.
		result = 31 * result + (int)(temp ^ (temp >>> 32));
		result = 31 * result + (aircraftId != null ? aircraftId.hashCode() : 0);
		result = 31 * result + (missionNumber != null ? missionNumber.hashCode() : 0);
		result = 31 * result + (source != null ? source.hashCode() : 0);
		result = 31 * result + (missionName != null ? missionName.hashCode() : 0);
		result = 31 * result + (basin != null ? basin.hashCode() : 0);
		result = 31 * result + (points != null ? points.hashCode() : 0);
		result = 31 * result + (vortexReports != null ? vortexReports.hashCode() : 0);
		return result;
	}
	
	/**
	 * Class to hold information about a point on a hunter plot
	 */
	public static final class Point {
		/**
		 * Expected to hold BASE or AIRPLANE. The constructor stores whatever int the Builder was
		 * given, without checking it.
		 */
		@Type
		public final int type;
		public final String aircraftId;
		public final LatLng coordinate;
		public final Date time;
		public final String weatherType;
		public final String comments;
		public final DataValue temperature;
		public final DataValue altitude;
		public final String turbulenceFrequency;
		public final String turbulenceType;
		public final String turbulenceLocation;
		public final String windReport;
		public final DataValue windDirection;
		public final DataValue windSpeed;
		
		public static final int BASE = 0;
		public static final int AIRPLANE = 1;
		/**
		 * With SOURCE retention the annotation is dropped from class files, and it has no members,
		 * so it only marks which ints are meant to be point types.
		 */
		@Retention(RetentionPolicy.SOURCE)
		public @interface Type { }
		
		
		public static Builder builder(@Type int type, String aircraftId, LatLng coordinate) {
			return new Builder(type, aircraftId, coordinate);
		}
		
		private Point(Builder builder) {
			this.type = builder.type;
			this.aircraftId = builder.aircraftId;
			this.coordinate = builder.coordinate;
			this.time = builder.time;
			this.weatherType = builder.weatherType;
			this.comments = builder.comments;
			this.temperature = builder.temperature;
			this.altitude = builder.altitude;
			this.turbulenceFrequency = builder.turbulenceFrequency;
			this.turbulenceType = builder.turbulenceType;
			this.turbulenceLocation = builder.turbulenceLocation;
			this.windReport = builder.windReport;
			this.windDirection = builder.windDirection;
			this.windSpeed = builder.windSpeed;
		}
		
		
		/**
		 * Splits the circle into 16 sectors, each 22.5 degrees wide and centred on a compass
		 * point. For example, 200 falls between 191.25 and 213.75 and gives "SSW". A null
		 * windDirection reads as 0 and gives "N".
		 */
		public String getWindDirectionDescription() {
			// Fractions are kept: 370.9 becomes 10.9, giving "N". A negative value leaves a negative
			// remainder and also falls into "N".
			double degree = (windDirection != null ? windDirection.getSourceValue() : 0) % 360;
			if(degree < 11.25) return "N";
			if(degree < 33.75) return "NNE";
			if(degree < 56.25) return "NE";
			if(degree < 78.75) return "ENE";
			if(degree < 101.25) return "E";
			if(degree < 123.75) return "ESE";
			if(degree < 146.25) return "SE";
			if(degree < 168.75) return "SSE";
			if(degree < 191.25) return "S";
			if(degree < 213.75) return "SSW";
			if(degree < 236.25) return "SW";
			if(degree < 258.75) return "WSW";
			if(degree < 281.25) return "W";
			if(degree < 303.75) return "WNW";
			if(degree < 326.25) return "NW";
			if(degree < 348.75) return "NNW";
			// Reached only for 348.75 up to 360, so "N" covers both ends of the circle around 0.
			return "N";
		}
		
		
		@Override
		public boolean equals(Object that) {
			if(this == that) return true;
			if(that == null || getClass() != that.getClass()) return false;
			
			Point p = (Point)that;
			if(type != p.type) return false;
			if(aircraftId != null ? !aircraftId.equals(p.aircraftId) : p.aircraftId != null) return false;
			if(weatherType != null ? !weatherType.equals(p.weatherType) : p.weatherType != null) return false;
			if(comments != null ? !comments.equals(p.comments) : p.comments != null) return false;
			if(temperature != null ? !temperature.equals(p.temperature) : p.temperature != null) return false;
			if(altitude != null ? !altitude.equals(p.altitude) : p.altitude != null) return false;
			if(turbulenceFrequency != null ? !turbulenceFrequency.equals(p.turbulenceFrequency) : p.turbulenceFrequency != null)
				return false;
			if(turbulenceType != null ? !turbulenceType.equals(p.turbulenceType) : p.turbulenceType != null) return false;
			if(turbulenceLocation != null ? !turbulenceLocation.equals(p.turbulenceLocation) : p.turbulenceLocation != null)
				return false;
			if(windReport != null ? !windReport.equals(p.windReport) : p.windReport != null) return false;
			if(windDirection != null ? !windDirection.equals(p.windDirection) : p.windDirection != null) return false;
			if(windSpeed != null ? !windSpeed.equals(p.windSpeed) : p.windSpeed != null) return false;
			if(time != null ? !time.equals(p.time) : p.time != null) return false;
			return coordinate != null ? coordinate.equals(p.coordinate) : p.coordinate == null;
		}
		
		@Override
		public int hashCode() {
			// Starts from the int type and mixes in each field that equals compares, with null
			// counted as 0.
			int result = type;
			result = 31 * result + (aircraftId != null ? aircraftId.hashCode() : 0);
			result = 31 * result + (weatherType != null ? weatherType.hashCode() : 0);
			result = 31 * result + (comments != null ? comments.hashCode() : 0);
			result = 31 * result + (temperature != null ? temperature.hashCode() : 0);
			result = 31 * result + (altitude != null ? altitude.hashCode() : 0);
			result = 31 * result + (turbulenceFrequency != null ? turbulenceFrequency.hashCode() : 0);
			result = 31 * result + (turbulenceType != null ? turbulenceType.hashCode() : 0);
			result = 31 * result + (turbulenceLocation != null ? turbulenceLocation.hashCode() : 0);
			result = 31 * result + (windReport != null ? windReport.hashCode() : 0);
			result = 31 * result + (windDirection != null ? windDirection.hashCode() : 0);
			result = 31 * result + (windSpeed != null ? windSpeed.hashCode() : 0);
			result = 31 * result + (time != null ? time.hashCode() : 0);
			result = 31 * result + (coordinate != null ? coordinate.hashCode() : 0);
			return result;
		}
		
		
		/**
		 * type, aircraftId and coordinate are fixed when the Builder is created. Each optional
		 * setter returns the Builder for chaining, and any field that is never set stays null in
		 * the built Point.
		 */
		public static final class Builder {
			@Type
			private final int type;
			private final String aircraftId;
			private final LatLng coordinate;
			private Date time;
			private String weatherType;
			private String comments;
			private DataValue temperature;
			private DataValue altitude;
			private String turbulenceFrequency;
			private String turbulenceType;
			private String turbulenceLocation;
			private String windReport;
			private DataValue windDirection;
			private DataValue windSpeed;
			
			
			public Builder(@HurricaneHunter.Point.Type int type, String aircraftId, LatLng coordinate) {
				this.type = type;
				this.aircraftId = aircraftId;
				this.coordinate = coordinate;
			}
			
			public Builder time(Date time) {
				this.time = time;
				return this;
			}
			
			public Builder weatherType(String weatherType) {
				this.weatherType = weatherType;
				return this;
			}
			
			public Builder comments(String comments) {
				this.comments = comments;
				return this;
			}
			
			public Builder temperature(DataValue temperature) {
				this.temperature = temperature;
				return this;
			}
			
			public Builder altitude(DataValue altitude) {
				this.altitude = altitude;
				return this;
			}
			
			public Builder turbulenceFrequency(String turbulenceFrequency) {
				this.turbulenceFrequency = turbulenceFrequency;
				return this;
			}
			
			public Builder turbulenceType(String turbulenceType) {
				this.turbulenceType = turbulenceType;
				return this;
			}
			
			public Builder turbulenceLocation(String turbulenceLocation) {
				this.turbulenceLocation = turbulenceLocation;
				return this;
			}
			
			public Builder windReport(String windReport) {
				this.windReport = windReport;
				return this;
			}
			
			public Builder windDirection(DataValue windDirection) {
				this.windDirection = windDirection;
				return this;
			}
			
			public Builder windSpeed(DataValue windSpeed) {
				this.windSpeed = windSpeed;
				return this;
			}
			
			
			/**
			 * Each call makes a new Point from the Builder's current values, so one Builder can
			 * produce several points that differ only in the fields set between calls.
			 */
			public Point build() {
				return new Point(this);
			}
		}
	}
	
	/**
	 * Built only through builder(coordinate). Every other field is optional and stays null unless
	 * set.
	 */
	@Deprecated
	public static final class VortexReport {
		public final LatLng coordinate;
		public final Date time;
		public final String remarks;
		public final DataValue temperatureMax;
		public final DataValue dewPoint;
		public final DataValue pressure;
		public final DataValue windSurfaceSpeed;
		public final DataValue windMaxSpeed;
		
		
		public static Builder builder(LatLng coordinate) {
			return new Builder(coordinate);
		}
		
		private VortexReport(Builder builder) {
			this.coordinate = builder.coordinate;
			this.time = builder.time;
			this.temperatureMax = builder.temperatureMax;
			this.dewPoint = builder.dewPoint;
			this.pressure = builder.pressure;
			this.remarks = builder.remarks;
			this.windMaxSpeed = builder.windMaxSpeed;
			this.windSurfaceSpeed = builder.windSurfaceSpeed;
		}
		
		/**
		 * Compares all eight fields and treats two nulls as equal, and hashCode mixes the same
		 * eight fields.
		 */
		@Override
		public boolean equals(Object that) {
			if(this == that) return true;
			if(that == null || getClass() != that.getClass()) return false;
			
			VortexReport p = (VortexReport)that;
			if(coordinate != null ? !coordinate.equals(p.coordinate) : p.coordinate != null) return false;
			if(time != null ? !time.equals(p.time) : p.time != null) return false;
			if(temperatureMax != null ? !temperatureMax.equals(p.temperatureMax) : p.temperatureMax != null) return false;
			if(dewPoint != null ? !dewPoint.equals(p.dewPoint) : p.dewPoint != null) return false;
			if(pressure != null ? !pressure.equals(p.pressure) : p.pressure != null) return false;
			if(remarks != null ? !remarks.equals(p.remarks) : p.remarks != null) return false;
			if(windMaxSpeed != null ? !windMaxSpeed.equals(p.windMaxSpeed) : p.windMaxSpeed != null) return false;
			return windSurfaceSpeed != null ? windSurfaceSpeed.equals(p.windSurfaceSpeed) : p.windSurfaceSpeed == null;
		}
		
		@Override
		public int hashCode() {
			int result = coordinate != null ? coordinate.hashCode() : 0;
			result = 31 * result + (time != null ? time.hashCode() : 0);
			result = 31 * result + (temperatureMax != null ? temperatureMax.hashCode() : 0);
			result = 31 * result + (dewPoint != null ? dewPoint.hashCode() : 0);
			result = 31 * result + (pressure != null ? pressure.hashCode() : 0);
			result = 31 * result + (remarks != null ? remarks.hashCode() : 0);
			result = 31 * result + (windMaxSpeed != null ? windMaxSpeed.hashCode() : 0);
			result = 31 * result + (windSurfaceSpeed != null ? windSurfaceSpeed.hashCode() : 0);
			return result;
		}
		
		
		public static final class Builder {
			private final LatLng coordinate;
			private Date time;
			private DataValue temperatureMax;
			private DataValue dewPoint;
			private DataValue pressure;
			private String remarks;
			private DataValue windMaxSpeed;
			private DataValue windSurfaceSpeed;
			
			
			public Builder(LatLng coordinate) {
				this.coordinate = coordinate;
			}
			
			
			public Builder time(Date time) {
				this.time = time;
				return this;
			}
			
			public Builder temperatureMax(DataValue temperatureMax) {
				this.temperatureMax = temperatureMax;
				return this;
			}
			
			public Builder dewPoint(DataValue dewPoint) {
				this.dewPoint = dewPoint;
				return this;
			}
			
			public Builder pressure(DataValue pressure) {
				this.pressure = pressure;
				return this;
			}
			
			public Builder remarks(String remarks) {
				this.remarks = remarks;
				return this;
			}
			
			public Builder windMaxSpeed(DataValue windMaxSpeed) {
				this.windMaxSpeed = windMaxSpeed;
				return this;
			}
			
			public Builder windSurfaceSpeed(DataValue windSurfaceSpeed) {
				this.windSurfaceSpeed = windSurfaceSpeed;
				return this;
			}
			
			public VortexReport build() {
				return new VortexReport(this);
			}
		}
	}
	
	
	/**
	 * Only aircraftId is required. The other strings stay null when unset, and null lists become
	 * empty lists in the HurricaneHunter constructor.
	 */
	public static final class Builder {
		private final String aircraftId;
		private String missionNumber;
		private String source;
		private String missionName;
		private String basin;
		private List<Point> points;
		private List<VortexReport> vortexReports;
		
		
		public Builder(String aircraftId) {
			this.aircraftId = aircraftId;
		}
		
		
		public Builder missionNumber(String missionNumber) {
			this.missionNumber = missionNumber;
			return this;
		}
		
		public Builder source(String source) {
			this.source = source;
			return this;
		}
		
		public Builder missionName(String missionName) {
			this.missionName = missionName;
			return this;
		}
		
		public Builder basin(String basin) {
			this.basin = basin;
			return this;
		}
		
		/**
		 * Stores the caller's list by reference. Points added to it after build() appear in the
		 * built object's points, but they do not change its bounds or angle.
		 */
		public Builder hunterPoints(List<Point> points) {
			this.points = points;
			return this;
		}
		
		public Builder vortexReports(List<VortexReport> vortexReports) {
			this.vortexReports = vortexReports;
			return this;
		}
		
		/**
		 * Each call computes bounds and angle from the points as they stand at that moment.
		 */
		public HurricaneHunter build() {
			return new HurricaneHunter(this);
		}
	}
	
}
