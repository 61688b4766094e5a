/*
 * Holds the list of earthquakes given to a layer when it is added to the map; the constructor
 * stores the reference it receives.
 */
package com.bradanor.velocityweather.Map.Earthquakes;

import com.bradanor.velocityweather.Core.Products.Observation.Earthquake;
import com.bradanor.velocityweather.Map.LayerOptions;

import java.util.List;

/**
 * The earthquakes an {@link EarthquakesLayer} shows.
 */
public class EarthquakesLayerOptions extends LayerOptions {
	public final List<Earthquake> earthquakes;

	public EarthquakesLayerOptions(List<Earthquake> earthquakes) {
		this.earthquakes = earthquakes;
	}
}
