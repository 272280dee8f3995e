/*
 * Public pair of double shifts dx and dy along both axes.
 */
package com.galrodor.map.geomap.geo;

public class OffsetDouble
{
	public double dx;
	public double dy;

	public OffsetDouble(double dx, double dy)
	{
		this.dx = dx;
		this.dy = dy;
	}
}
