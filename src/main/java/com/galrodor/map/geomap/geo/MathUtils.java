/*
 * Small numeric helpers for round scale lengths, rounding and degree cosines.
 */
package com.galrodor.map.geomap.geo;

public class MathUtils
{
	/**
	 * Rounds down to the next value of the series 1, 2, 5, 10, 20, 50, ...; 730 gives 500 and
	 * 0.3 gives 0.2. Scale bars use it for round lengths.
	 */
	public static double floor125(double value)
	{
		// Expects a positive value: 0.3 has log10 -0.52, base 0.1 and mantissa 3, giving 0.2.
		double base = Math.pow(10.0, Math.floor(Math.log10(value)));
		double mantissa = value / base;
		if (mantissa >= 5.0) return 5.0 * base;
		if (mantissa >= 2.0) return 2.0 * base;
		return base;
	}

	/**
	 * Rounds half up to a whole number.
	 */
	public static double round(double value)
	{
		// Half up, also for negatives: 2.5 gives 3, -2.5 gives -2.
		return Math.floor(value + 0.5);
	}

	/**
	 * The natural logarithm.
	 */
	public static double log(double value)
	{
		return Math.log(value);
	}

	public static double degCos(double deg)
	{
		return Math.cos(deg * Math.PI / 180.0);
	}
}
