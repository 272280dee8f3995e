/*
 * Serves a single point as a shape: its box has zero size at the point, and its geometry is one
 * point primitive that replaces whatever result held.
 */
package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;

/**
 * A shape of a single point.
 */
public class DoublePointShape extends DoublePoint implements Shape
{
	public DoublePointShape()
	{
	}

	public DoublePointShape(double x, double y)
	{
		super(x, y);
	}

	public void getBoundingBox(BoundingBox bb)
	{
		bb.x = x;
		bb.y = y;
		bb.dx = 0.0;
		bb.dy = 0.0;
	}

	public void getGeometry(DoubleGeometry result)
	{
		result.clear();
		result.newPoint(x, y);
	}
}
