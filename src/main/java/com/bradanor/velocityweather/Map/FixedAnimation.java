package com.bradanor.velocityweather.Map;

import com.bradanor.velocityweather.Core.Products.ProductInstance;

import java.util.List;

/**
 * Plays a layer with a single instance (not an {@link AnimationLayer}): every frame shows it, and
 * it sets no time step.
 */
class FixedAnimation extends Animation {

	FixedAnimation(Layer layer, WeatherMapView mapView) {
		super(layer, mapView);
	}

	@Override
	ProductInstance instanceFor(ProductInstance frame) {
		List<ProductInstance> list = instances;
		return list != null && !list.isEmpty() ? list.get(0) : null;
	}
}
