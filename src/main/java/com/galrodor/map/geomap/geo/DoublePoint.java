/*
 * Mutable point that GeometryUtils and PerspectiveMatrix fill as an output parameter, so callers
 * can reuse one object; setTo copies both coordinates.
 */
package com.galrodor.map.geomap.geo;

/**
 * A point with double coordinates; in map space x is the longitude and y the latitude.
 */
public class DoublePoint
{
	public double x;
	public double y;

	public DoublePoint()
	{
	}

	public DoublePoint(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public DoublePoint(DoublePoint p)
	{
		setTo(p);
	}

	public void setTo(DoublePoint p)
	{
		x = p.x;
		y = p.y;
	}

	public String toString()
	{
		return "(" + x + ", " + y + ")";
	}
}
