/*
 * Holds a number with the unit it arrived in, converting only on request through Units.convert.
 * The selection helper picks the metric or imperial target from the global setting, and describe
 * formats with at most one decimal. equals and hashCode both use value and unit.
 */
package com.bradanor.velocityweather.Core;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A measured value in the units the server sent it in. getValue and getDescription take a pair of
 * units, (metric, imperial), and use the one of SDKConfiguration.measurementSystem.
 */
public final class DataValue {
	private final double value;
	private final Units units;

	public DataValue(double value, Units units) {
		this.value = value;
		this.units = units;
	}

	public double getSourceValue() {
		return value;
	}

	public Units getUnits() {
		return units;
	}

	public double getValue(Units metric, Units imperial) {
		return units.convert(value, selected(metric, imperial));
	}

	public String getDescription(Units metric, Units imperial) {
		Units target = selected(metric, imperial);
		return describe(units.convert(value, target), target);
	}

	public String getDescription() {
		return describe(value, units);
	}

	private static Units selected(Units metric, Units imperial) {
		// Any setting other than metric yields the imperial unit.
		return SDKConfiguration.measurementSystem == SDKConfiguration.MEASUREMENT_METRIC ? metric : imperial;
	}

	private static String describe(double value, Units units) {
		// "0.#" drops a zero fraction and keeps one decimal: 20.0 gives "20", 21.46 gives "21.5";
		// Locale.US keeps '.' as the separator.
		String number = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
		return units.getDescription().isEmpty() ? number : number + " " + units.getDescription();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DataValue that = (DataValue) o;
		// Double.compare counts NaN as equal to NaN and 0.0 as unlike -0.0, matching
		// doubleToLongBits in hashCode.
		return Double.compare(that.value, value) == 0 && units == that.units;
	}

	@Override
	public int hashCode() {
		long bits = Double.doubleToLongBits(value);
		return 31 * (int) (bits ^ (bits >>> 32)) + (units != null ? units.hashCode() : 0);
	}
}
