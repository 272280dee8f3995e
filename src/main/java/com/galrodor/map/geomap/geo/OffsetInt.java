/*
 * Public pair of int shifts dx and dy along both axes.
 */
package com.galrodor.map.geomap.geo;

public class OffsetInt
{
	public int dx;
	public int dy;

	public OffsetInt(int dx, int dy)
	{
		this.dx = dx;
		this.dy = dy;
	}
}
