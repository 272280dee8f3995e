/*
 * Offsets every point of each primitive of two or more points sideways, in place. A point's offset
 * comes from the unit normals of the segments before and after it, and nx0/ny0 carry the previous
 * normal from one point to the next.
 */
package com.galrodor.map.geomap.geo.alg;

import com.galrodor.map.geomap.geo.DoubleGeometry;

/**
 * Moves polylines sideways by a fixed distance, for example to set labels beside a line. A
 * positive shift moves to the side of the normal (-dy, dx) of the direction (dx, dy): to the left
 * with the y axis up, to the right on screen where y points down.
 */
public class PolylineShifter
{
	/**
	 * Corners are moved at most this many times the shift, so sharp turns give no long spikes.
	 */
	protected static final double MITER_LIMIT = 4.0;

	protected double shift;

	public PolylineShifter(double shift)
	{
		this.shift = shift;
	}

	public void setShift(double shift)
	{
		this.shift = shift;
	}

	/**
	 * Shifts every primitive of two or more points in place; each corner moves along the
	 * bisector of its two segment normals.
	 */
	public void shiftGeometry(DoubleGeometry geo)
	{
		double[] x = geo.x, y = geo.y;
		for (int s = 0, e; s < geo.size; s = e)
		{
			e = geo.nextPrimitive(s + 1);
			if (e - s < 2) continue;
			double nx0 = 0.0, ny0 = 0.0;
			for (int i = s; i < e; i++)
			{
				// At the last point, or after a zero-length segment, the previous normal is
				// reused.
				double nx1 = nx0, ny1 = ny0;
				if (i + 1 < e)
				{
					// Point i moves only after this, so the normal comes from unmoved points.
					double dx = x[i + 1] - x[i], dy = y[i + 1] - y[i], length = Math.sqrt(dx * dx + dy * dy);
					if (length > 0.0)
					{
						nx1 = -dy / length;
						ny1 = dx / length;
					}
				}
				if (i == s) { nx0 = nx1; ny0 = ny1; }
				// offset along the sum of both normals, scaled to reach the shifted segments
				double denom = Math.max(1.0 + nx0 * nx1 + ny0 * ny1, 2.0 / (MITER_LIMIT * MITER_LIMIT));
				// denom is 1 plus the cosine of the turn: a straight run gives 2 and an offset of
				// exactly shift, a right angle gives 1 and √2 times shift; the floor 2/16 caps the
				// offset at sqrt(2/denom) = 4 times shift.
				double ox = (nx0 + nx1) * shift / denom, oy = (ny0 + ny1) * shift / denom;
				x[i] += ox;
				y[i] += oy;
				nx0 = nx1;
				ny0 = ny1;
			}
		}
	}
}
