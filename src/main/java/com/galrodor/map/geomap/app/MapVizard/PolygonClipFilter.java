/*
 * Clips shapes against one polygon geometry. The constructor builds an Intersection from it, and
 * filter intersects each shape into a new DoubleGeometryShape. filter returns null when the result
 * is empty, and getBoundingBox exposes the intersection's bounds.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.app.MapVizard.jts.Intersection;
import com.galrodor.map.geomap.feature.smd.ShapeFilter;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.Shape;

class PolygonClipFilter implements ShapeFilter
{
	Intersection	intersection	= null;

	public PolygonClipFilter(DoubleGeometry geometry)
	{
		intersection = new Intersection(geometry);
	}

	public BoundingBox getBoundingBox()
	{
		return intersection.getIntersectBoundingBox();
	}

	public Shape filter(Shape shape)
	{
		DoubleGeometryShape result = new DoubleGeometryShape();
		if (shape instanceof DoubleGeometryShape)
		{
			intersection.intersect((DoubleGeometryShape) shape, result);
		}
		else
		{
			// Any other shape type is first copied into a geometry from allocate, which goes back
			// through recycle once the intersection is done.
			DoubleGeometry geo = DoubleGeometry.allocate();
			shape.getGeometry(geo);
			intersection.intersect(geo, result);
			geo.recycle();
		}

		// An empty result becomes null rather than an empty shape.
		return ((result.size == 0) ? null : result);
	}
}
