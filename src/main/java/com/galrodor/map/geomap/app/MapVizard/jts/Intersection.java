/*
 * Clips DoubleGeometry shapes against a fixed area given at construction. The constructor records
 * the area's bounding box and turns its type-3 parts into a JTS MultiPolygon. intersect checks the
 * boxes first, converts each segment of the input to a JTS point, line or polygon, intersects it
 * with that MultiPolygon and appends the result to target. Every call reuses tmpBB, so one
 * instance must not run intersect on several threads at once.
 */
package com.galrodor.map.geomap.app.MapVizard.jts;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.TopologyException;

import java.util.Vector;

public class Intersection
{
	BoundingBox intersectBB = new BoundingBox();
	BoundingBox tmpBB = new BoundingBox();
	MultiPolygon intersectPoly;
	
	public Intersection(DoubleGeometry geometry)
	{
		geometry.addToBoundingBox(intersectBB);
		intersectPoly = toMultiPolygon(geometry);
	}

	public BoundingBox getIntersectBoundingBox()
	{
		return intersectBB;
	}
	
	public void intersect(DoubleGeometry geometry, DoubleGeometry target)
	{
		// target is cleared first, so it ends up empty when the boxes do not overlap.
		target.clear();
		tmpBB.clear();
		geometry.addToBoundingBox(tmpBB);
		if (intersectBB.intersects(tmpBB))
		{
			for (int start = 0, end;
				start < geometry.size; start = end)
			{
				end = geometry.nextSegment(start + 1);
				Geometry intersect = null;
				try
				{
					// Segments of any other type leave intersect null and are dropped.
					switch (geometry.types[start])
					{
						case 1:
							intersect = Conversion.toPoint(geometry, start);
							break;
						case 2:
							intersect = Conversion.toLineString(geometry, start, end);
							break;
						case 3:
							intersect = Conversion.toPolygon(geometry, start, end);
							break;
					}
				}
				catch (IllegalArgumentException ex)
				{
					// JTS raises IllegalArgumentException, for example for a ring with too few
					// points; that segment is then skipped.
					Debug.warning("Cannot convert geometry: " + ex.getMessage());
				}
				if (intersect != null)
				{
					// on a topology error the unclipped geometry is kept
					try
					{
						intersect = intersectPoly.intersection(intersect);
					}
					catch (TopologyException ex)
					{
						Debug.warning("Topology exception: " + ex.getMessage());
					}
					if (intersect != null)
						Conversion.addGeometry(target, intersect);
				}
			}
		}
	}
	
	protected MultiPolygon toMultiPolygon(DoubleGeometry geometry)
	{
		Vector<Polygon> polyVector = new Vector<Polygon>();
		polyVector.clear();
		int areaStart = 0;
		for (; ;)
		{
			// Jumps to the next type-3 index, so non-area parts before or between areas are
			// ignored.
			areaStart = geometry.nextIndex(areaStart, (byte) 3);
			if (areaStart >= geometry.size)
				break;

			// The polygon extends to the next segment start, and Conversion.toPolygon splits that
			// range into rings at each primitive.
			int areaEnd = geometry.nextSegment(areaStart + 1);
			Polygon poly = Conversion.toPolygon(geometry, areaStart, areaEnd);
			polyVector.add(poly);
			areaStart = areaEnd;
		}

		Polygon[] polyArray =
				polyVector.toArray(new Polygon[polyVector.size()]);
		return Conversion.GEO_FACTORY.createMultiPolygon(polyArray);
	}
}
