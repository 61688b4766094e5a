package com.bradanor.velocityweather.Utilities;

public final class UnitConverter {

	private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
			"S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

	private UnitConverter() {
	}

	/**
	 * The 16-point compass name of a direction in degrees clockwise from north; each point covers
	 * 22.5 degrees centred on it, so 350 gives "N" and 200 gives "SSW".
	 */
	public static String degreesToCompass(double degrees) {
		double normalized = ((degrees % 360) + 360) % 360;
		return COMPASS[(int) Math.floor(normalized / 22.5 + 0.5) % 16];
	}
}
