/*
 * Cuts each primitive into dashes by walking its segments with a running position. skip uses up
 * the offset first, left counts down the rest of the current pattern piece, and drawing tells
 * whether a dash is open in target. A dash opens with newLine where an enabled piece starts and
 * closes with addLinearCurve where that piece or the primitive ends.
 */
package com.galrodor.map.geomap.geo.alg;

import com.galrodor.map.geomap.geo.DoubleGeometry;

/**
 * Cuts polylines into dashes.
 */
public class PolylineSplitter
{
	/**
	 * Walks every primitive of source as a polyline and writes the dashes as lines to target.
	 * Along each primitive, the first offset units are skipped; then the pieces of lengths[0],
	 * lengths[1], ... follow in a cycle, and the pieces whose entry in enabled is true become
	 * dashes (the last one may be cut short by the end of the primitive). Without keepPoints a dash
	 * is just its start and end point, so target holds pairs of points; with keepPoints it also
	 * has the polyline points in between. With append, target is not cleared first.
	 */
	public static void dashPolylines(DoubleGeometry source, DoubleGeometry target, double offset, boolean keepPoints,
		double[] lengths, boolean[] enabled, boolean append)
	{
		if (!append) target.clear();
		double[] x = source.x, y = source.y;
		for (int s = 0, e; s < source.size; s = e)
		{
			e = source.nextPrimitive(s + 1);
			// The pattern restarts at every primitive, so no dash runs from one primitive into the
			// next.
			double skip = offset;
			int piece = 0;
			double left = lengths[0];
			boolean drawing = false;
			for (int i = s; i + 1 < e; i++)
			{
				double dx = x[i + 1] - x[i], dy = y[i + 1] - y[i], length = Math.sqrt(dx * dx + dy * dy);
				double pos = 0.0;
				// A zero-length segment skips this loop, so pos / length is never computed for it.
				while (pos < length)
				{
					if (skip > 0.0)
					{
						double step = Math.min(skip, length - pos);
						skip -= step;
						pos += step;
						continue;
					}
					if (enabled[piece] && !drawing)
					{
						target.newLine(x[i] + dx * pos / length, y[i] + dy * pos / length);
						drawing = true;
					}
					double step = Math.min(left, length - pos);
					pos += step;
					left -= step;
					// Example: lengths {3, 2}, enabled {true, false} and offset 1 on a segment of
					// length 10 give dashes from 1 to 4 and from 6 to 9, and the gap piece carries
					// 1 unit into the next segment.
					if (left <= 0.0)
					{
						if (drawing) target.addLinearCurve(x[i] + dx * pos / length, y[i] + dy * pos / length);
						drawing = false;
						piece = (piece + 1) % lengths.length;
						left = lengths[piece];
					}
				}
				// Inner vertices are added while a dash is open; the primitive's last point is
				// left to the close below.
				if (drawing && keepPoints && i + 2 < e) target.addLinearCurve(x[i + 1], y[i + 1]);
			}
			// Closes a dash cut short by the end of the primitive.
			if (drawing) target.addLinearCurve(x[e - 1], y[e - 1]);
		}
	}
}
