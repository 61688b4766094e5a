package com.bradanor.velocityweather.Core;

/**
 * Units of measure of a {@link DataValue}. Units of one quantity convert into each other through
 * their factor and offset to the quantity's base unit (Celsius, metres per second, metre,
 * millibar).
 */
public enum Units {
	Celsius("°C", 1, 0),
	Fahrenheit("°F", 5.0 / 9.0, -160.0 / 9.0),
	MetersPerSecond("m/s", 1, 0),
	KilometersPerHour("km/h", 1 / 3.6, 0),
	MilesPerHour("mph", 0.44704, 0),
	Knots("kts", 0.514444, 0),
	Meter("m", 1, 0),
	Kilometer("km", 1000, 0),
	Foot("ft", 0.3048, 0),
	Mile("mi", 1609.344, 0),
	Millibar("mb", 1, 0),
	InchesOfMercury("inHg", 33.8639, 0),
	Percent("%", 1, 0),
	Degree("°", 1, 0),
	Magnitude("", 1, 0);

	private final String description;
	private final double factor;
	private final double offset;

	Units(String description, double factor, double offset) {
		this.description = description;
		this.factor = factor;
		this.offset = offset;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Converts a value in these units into the given units of the same quantity.
	 */
	double convert(double value, Units to) {
		return to == this ? value : (value * factor + offset - to.offset) / to.factor;
	}

	@Override
	public String toString() {
		return description;
	}
}
