/*
 * Thins the points of a geometry: each primitive found with nextPrimitive is copied point by point
 * to the target arrays at write index n. An inner linear point is left out when it lies within
 * dist of the last written point, or, given a region, when it and both neighbours share an outcode
 * bit of the region's box. The overload without a region passes null, which turns the box test
 * off.
 */
package com.galrodor.map.geomap.geo.alg;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;

/**
 * Thins out the points of a geometry before it is drawn.
 */
public class Generalizer
{
	public static void generalize(DoubleGeometry source, DoubleGeometry target, double dist)
	{
		generalize(source, target, dist, null);
	}

	/**
	 * Writes source to target (they may be the same object) without the points that lie closer
	 * than dist to the last kept point. With a region, a point is also dropped when it and both
	 * its neighbours lie beyond the same edge of the box around the region: the short cut stays
	 * outside, so clipping to the region gives the same result. Primitive starts and ends and the
	 * points of curves are always kept.
	 */
	public static void generalize(DoubleGeometry source, DoubleGeometry target, double dist, BoundingRegion region)
	{
		BoundingBox bb = null;
		if (region != null)
		{
			bb = new BoundingBox();
			region.getBoundingBox(bb);
		}
		int size = source.size;
		target.setSize(size);
		double[] x = source.x, y = source.y, tx = target.x, ty = target.y;
		byte[] types = source.types;
		double dist2 = dist * dist;
		// n never passes the read index i, so when source and target are the same object no point
		// is overwritten before it is read.
		int n = 0;
		for (int s = 0, e; s < size; s = e)
		{
			e = source.nextPrimitive(s + 1);
			for (int i = s; i < e; i++)
			{
				// Only inner linear points next to no control point may go; starts, ends and curve
				// points are always written, so n - 1 below is valid.
				if (i > s && i < e - 1 && types[i] == DoubleGeometry.LINEAR && types[i - 1] != DoubleGeometry.CONTROL
					&& types[i + 1] != DoubleGeometry.CONTROL)
				{
					double dx = x[i] - tx[n - 1], dy = y[i] - ty[n - 1];
					// Squared lengths avoid a square root: with dist 2, dist2 is 4, and a point at
					// (1, 1) from the last kept (0, 0) gives 2 < 4 and is dropped.
					if (dx * dx + dy * dy < dist2) continue;
					// A common bit means all three lie beyond one edge: with the box from x 0 to
					// 10, x values -5, -3 and -1 all carry bit 1.
					if (bb != null && (outCode(bb, x[i], y[i]) & outCode(bb, tx[n - 1], ty[n - 1]) & outCode(bb, x[i + 1], y[i + 1])) != 0) continue;
				}
				tx[n] = x[i];
				ty[n] = y[i];
				target.types[n++] = types[i];
			}
		}
		target.size = n;
	}

	/**
	 * Bits for the box edges beyond which the point lies.
	 */
	protected static int outCode(BoundingBox bb, double x, double y)
	{
		// Example: with the box from x 0 to 10, x = 12 gives bit 2 and x = 5 gives no x bit.
		return (x < bb.x ? 1 : 0) | (x > bb.x + bb.dx ? 2 : 0) | (y < bb.y ? 4 : 0) | (y > bb.y + bb.dy ? 8 : 0);
	}
}
