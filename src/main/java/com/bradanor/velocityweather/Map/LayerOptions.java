package com.bradanor.velocityweather.Map;

/**
 * What a layer is given when it is added to a {@link WeatherMapView}; layers that need data take a
 * subclass of their own.
 */
public class LayerOptions {
}
