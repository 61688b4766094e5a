/*
 * Shows earthquake observations as map markers filtered by a minimum magnitude and a maximum age,
 * and also supplies them as one static animation frame of icons. layerDidLoad stores the list from
 * the options and builds the markers; changing either filter removes every marker and rebuilds
 * from the same stored list. earthquakeByMarker links each marker to its quake and is read by
 * selection, info windows, visibility and frame preparation. As an animation source it always
 * reports one instance and one frame, built by prepareFrames from quakes inside the visible region
 * and dropped by cancelAnimation.
 */
package com.bradanor.velocityweather.Map.Earthquakes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.MediaManager;
import com.bradanor.velocityweather.Core.Products.Observation.Earthquake;
import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Map.AnimationDataSource;
import com.bradanor.velocityweather.Map.DrawOperation;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerException;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.R;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Earthquake products layer class to add earthquake-specific markup
 */
public final class EarthquakesLayer extends Layer {

	/**
	 * Starts empty, so a filter setter called before layerDidLoad rebuilds nothing.
	 */
	private List<Earthquake> earthquakes = Collections.emptyList();
	private OnEarthquakeClickListener clickListener;
	private float minMagnitude = 4f;	// minimum earthquake magnitude to include.  Any less and it won't be displayed
	private int maxAge = 72;	// Maximum age of an earthquake  (in hrs) to include.  Any older and it won't be displayed  
	/**
	 * Holds exactly the markers this layer added; clearMarkers removes them from the map and
	 * empties this map together.
	 */
	private Map<Marker, Earthquake> earthquakeByMarker = new ConcurrentHashMap<>();
	/**
	 * Null until prepareFrames finishes with a projection, and again after cancelAnimation;
	 * isFrameExist reports whether it is set.
	 */
	private List<DrawOperation> drawOperations;
	
	/**
	 * Produces text such as "Mon, 3:05 PM" in US English.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, h:mm aa", Locale.US);
	
	@Override
	protected void layerDidLoad(LayerOptions options) {
		// The options are cast to EarthquakesLayerOptions; any other type throws
		// ClassCastException here.
		earthquakes = ((EarthquakesLayerOptions) options).earthquakes;
		addMarkers(earthquakes);
	}

	
	private void addMarkers(List<Earthquake> earthquakes) {
		try {
			BitmapDescriptor descriptor;
			// With the default 72 hours the cutoff is now minus 259,200,000 ms; the long cast
			// keeps large ages from overflowing int arithmetic.
			Date oldestDateToShow = new Date(new Date().getTime() - ((long) maxAge * 60 * 60 * 1000));
			for (Earthquake quake : earthquakes) {
				// A magnitude equal to minMagnitude passes, but a quake issued exactly at the
				// cutoff does not, since after() is strict.
				if (quake.magnitude.getSourceValue() >= minMagnitude && quake.issueTime.after(oldestDateToShow)) {
					Context context = getContext();
					// Same truncation as the renderer, so 5.9 maps to Earthquake_5 and shares one
					// descriptor with every other magnitude-5 quake.
					int normalizedMagnitude = (int) (quake.magnitude.getSourceValue() < 1 ? 1 : quake.magnitude.getSourceValue());
					String iconCacheKey = "Earthquake_" + normalizedMagnitude;
					// The descriptor cache is checked first; on a miss the renderer is called,
					// which in turn checks its own bitmap cache under the same key.
					descriptor = MediaManager.getInstance().getBitmapDescriptorFromCache(iconCacheKey);
					if (descriptor == null) {
						Bitmap image = EarthquakeIconRenderer.renderIcon(context, normalizedMagnitude);
						descriptor = BitmapDescriptorFactory.fromBitmap(image);
						MediaManager.getInstance().addBitmapDescriptorToCache(iconCacheKey, descriptor);
					}
					
					// The 0.5, 0.5 anchor centres the circular icon on the quake's coordinate.
					Marker marker = addMarker(new MarkerOptions()
							.position(quake.coordinate)
							.visible(true)
							.anchor(0.5f, 0.5f)
							.icon(descriptor)
							.zIndex(getZIndex()), false);
					// Add the link between the Marker and its data to the map
					earthquakeByMarker.put(marker, quake);
				}
			}
		} catch (LayerException e) {
			// A LayerException from addMarker ends the loop, so quakes after it get no marker;
			// setAnimationUpdated below still runs.
			e.printStackTrace();
		}
		setAnimationUpdated();
	}
	
	/**
	 * Get the minimum magnitude of earthquake to show on the map
	 */
	public float getMinMagnintude() {
		return minMagnitude;
	}
	
	/**
	 * Set the minimum magnitude of earthquake to show on the map 
	 */
	public void setMinMagnintude(float minMag) {
		// The rebuild uses the stored list, so lowering the value brings back quakes hidden
		// earlier.
		this.minMagnitude = minMag;
		 // clear the previous earthquakes from the layer
		clearMarkers();
		// replot the earthquakes
		addMarkers(earthquakes);
	}
	
	
	/**
	 * Get the maximum age (in hours) of earthquake data to show on the map
	 */
	public int getMaxAge() {
		return maxAge;
	}
	
	
	/**
	 * Set the maximum age (in hours) of earthquake data to show on the map 
	 */
	public void setMaxAge(int maxAge) {
		// The cutoff is recomputed from the current time on each rebuild, so it moves forward with
		// every call.
		this.maxAge = maxAge;
		clearMarkers();
		addMarkers(earthquakes);
	}
	

	@Override
	protected void layerDidUnload() {
		// Dropping the listener stops click callbacks once the layer is unloaded.
		clearMarkers();
		clickListener = null;
	}

	@Override
	protected void onSelectMarker(Marker marker) {
		// A first tap makes the marker the only selected one and reports recentlySelected as
		// false; tapping the already selected marker reports true. With no listener and callouts
		// off, the info window opens in both cases.
		if(marker != null) {
			if(!selectedMarkers.contains(marker)) {
				Earthquake earthquake = earthquakeByMarker.get(marker);
				selectedMarkers.clear();
				selectedMarkers.add(marker);
				if (isUseCallout()) {
					Earthquake quake = earthquakeByMarker.get(marker);
					// The magnitude is cast to int here and the renderer lifts anything below 1 to
					// 1, so this is the same cached bitmap the marker uses.
					Bitmap image = EarthquakeIconRenderer.renderIcon(getContext(), (int) quake.magnitude.getSourceValue());
					showCalloutView("Earthquake ID: " + quake.identifier, "Magnitude: " + quake.magnitude.getSourceValue() + " " + quake.magnitude.getUnits(), image, null);
				}
				if (clickListener != null) {
					clickListener.onClick(earthquakeByMarker.get(marker), false);
				} else if (!isUseCallout()) {
					marker.showInfoWindow();
				}
			} else {
				if (clickListener != null) {
					clickListener.onClick(earthquakeByMarker.get(marker), true);
				} else if (!isUseCallout()) {
					marker.showInfoWindow();
				}		
			}
		}
	}
	
	@Override
	protected View getInfoContents(Context context, Marker marker) {
		// Returns null for markers this layer did not add.
		if(earthquakeByMarker.containsKey(marker)) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.wm_info_window_layout, null);

			TextView title = (TextView) view.findViewById(R.id.wm_infoWindow_TextView_title);
			TextView description = (TextView) view.findViewById(R.id.wm_infoWindow_TextView_subtitle);
			ImageView icon = (ImageView) view.findViewById(R.id.wm_infoWindow_ImageView_weatherImage);
			ImageView info = (ImageView) view.findViewById(R.id.wm_infoWindow_ImageView_arrowImage);
			title.setText("Earthquake");
			// These defaults stay if no quake is linked; below, the text is built field by field
			// and each null field is skipped.
			description.setText("No data");
			icon.setVisibility(View.GONE);
			info.setVisibility(View.GONE);

			Earthquake earthquake = earthquakeByMarker.get(marker);
			if (earthquake != null) {
				String text = "";
				if (earthquake.identifier != null) {
					text = "ID: " + earthquake.identifier;
				}
				if (earthquake.coordinate != null) {
					// Two decimals per axis, for example "[12.35, -45.60]".
					text += String.format(Locale.US, "\nCoordinate [%.2f, %.2f]", earthquake.coordinate.latitude, earthquake.coordinate.longitude);
				}
				if (earthquake.depth != null) {
					// The depth object formats itself, given metres and feet as the unit pair.
					text += "\nDepth " + earthquake.depth.getDescription(Units.Meter, Units.Foot);
				}
				if (earthquake.magnitude != null) {
					text += "\nMagnitude " + earthquake.magnitude.getSourceValue() + " " + earthquake.magnitude.getUnits();
				}
				if (earthquake.issueTime != null) {
					text += "\nIssue time " + dateFormat.format(earthquake.issueTime);
				}
				description.setText(text);
			}	
			return view;
		} else {
			return null;
		}
	}
	
	@Override
	protected void setVisible(boolean visible) {
		super.setVisible(visible);
		// After the base class updates its state, the same visibility is applied to each of this
		// layer's markers.
		for (Marker marker : earthquakeByMarker.keySet()) {
			marker.setVisible(visible);
		}
	}
	
	private void clearMarkers() {
		// Deselects first, so the selection does not keep markers that are about to be removed.
		deselectLayerMarkers();
		for(Marker marker : earthquakeByMarker.keySet()) {
			marker.remove();
		}
		// After this, selection, info windows and prepareFrames find no links to the removed
		// markers.
		earthquakeByMarker.clear();
	}
	
	/** Gets the list of earthquakes contained in this layer
	 */
	public List<Earthquake> getEarthquakes() {
		if (earthquakes != null) {
			// The view wraps the current list: it reflects changes made to that list, but not a
			// later replacement of the field.
			return Collections.unmodifiableList(earthquakes);
		} else {
			return Collections.emptyList();
		}
	}
	
	/**
	 * Sets a listener that will get invoked when an earthquake symbol is clicked
	 */
	public void setOnEarthquakeClickListener(OnEarthquakeClickListener listener) {
		this.clickListener = listener;
	}
	
	/**
	 * Interface that defines what to do when the user clicks on the earthquake symbol on the map
	 *
	 */
	public interface OnEarthquakeClickListener{
		public void onClick(Earthquake earthquake, boolean recentlySelected);
	}
	
	@Override
	public void requestProductInstances(final AnimationDataSource.OnInstancesUpdateListener listener) {
		if (listener != null) {
			// The single instance starts and ends at refreshDate, and the null second argument
			// means no error.
			listener.onInstancesUpdate(Collections.singletonList(new ProductInstance(refreshDate, refreshDate)), null);
		}
	}
	
	@Override
	public void prepareFrames(List<ProductInstance> dataInstances, AnimationDataSource.OnLoadedListener listener) {
		// The base call runs before the projection check, so it happens even when no frame is
		// built.
		super.prepareFrames(dataInstances, listener);
		Projection projection;
		try {
			projection = getProjection();
		} catch (LayerException e) {
			projection = null;
		}
		
		// Without a projection, no operations are stored and the listener is never told that a
		// frame loaded.
		if (projection == null) {
			return;
		}
		
		List<DrawOperation> operations = new ArrayList<>();
		LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
		for (Map.Entry<Marker, Earthquake> entry : earthquakeByMarker.entrySet()) {
			Earthquake earthquake = entry.getValue();
			// Only quakes that have a marker, and so passed the filters, and that lie inside the
			// visible bounds are drawn.
			if (earthquake == null || !bounds.contains(earthquake.coordinate)) {
				continue;
			}
			
			Bitmap image = EarthquakeIconRenderer.renderIcon(getContext(), (int) earthquake.magnitude.getSourceValue());
			Point point = projection.toScreenLocation(earthquake.coordinate);
			// Places the icon's horizontal centre and bottom edge on the quake: a 120-pixel icon
			// is drawn 60 px left of and 120 px above the projected point.
			point.x -= image.getWidth() / 2;
			point.y -= image.getHeight();
			
			operations.add(new DrawOperation.Bitmap(image, point.x, point.y, null, false));
		}
		
		drawOperations = operations;
		if (listener != null) {
			// Reports 1 of 1 loaded, matching getFramesCount.
			listener.onFrameLoaded(1, 1);
		}
	}
	
	@Override
	public boolean isFrameExist(ProductInstance dataInstance) {
		// Every instance shares the single frame, so any instance counts as present once
		// operations exist.
		return drawOperations != null;
	}
	
	@Override
	public int getFramesCount(List<ProductInstance> productInstances) {
		return 1;
	}
	
	@Override
	public List<DrawOperation> getAnimationData(ProductInstance instance) {
		return drawOperations;
	}
	
	@Override
	public void cancelAnimation() {
		// Makes isFrameExist false until the next prepareFrames.
		drawOperations = null;
	}
}
