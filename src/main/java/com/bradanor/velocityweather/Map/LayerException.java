package com.bradanor.velocityweather.Map;

/**
 * A layer asked for the map while it is not on a ready map.
 */
public class LayerException extends Exception {
	public LayerException(String message) {
		super(message);
	}
}
