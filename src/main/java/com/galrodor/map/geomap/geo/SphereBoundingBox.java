/*
 * Box that handles the longitude seam by testing shifted copies of itself in intersects.
 */
package com.galrodor.map.geomap.geo;

/**
 * A box in degrees whose x range may pass the 180/360 degree seam; a box from 350 with width 20
 * also covers longitude 0 to 10.
 */
public class SphereBoundingBox extends BoundingBox
{
	public SphereBoundingBox(double x, double y, double dx, double dy)
	{
		super(x, y, dx, dy);
	}

	/**
	 * Tests the box and its copies shifted by one turn either way.
	 */
	public boolean intersects(BoundingBox bb)
	{
		// Shifts of -360, 0 and 360 cover the seam: x 350 with dx 20, shifted by -360, spans -10
		// to 10 and meets a box at 5.
		for (int turn = -1; turn <= 1; turn++)
		{
			if (new BoundingBox(x + 360.0 * turn, y, dx, dy).intersects(bb)) return true;
		}
		return false;
	}
}
