/*
 * Closed range with public bounds; inside counts both ends and, with min above max, is false for
 * every value.
 */
package com.galrodor.map.geomap.geo;

/**
 * A closed interval [min, max].
 */
public class Interval
{
	public double min;
	public double max;

	public Interval()
	{
	}

	public Interval(double min, double max)
	{
		this.min = min;
		this.max = max;
	}

	public boolean inside(double value)
	{
		return value >= min && value <= max;
	}

	public String toString()
	{
		return "[" + min + ", " + max + "]";
	}
}
