/*
 * Converts between DoubleGeometry buffers and JTS geometries in both directions. The add methods
 * walk a JTS geometry by type and append its coordinates to a DoubleGeometry, starting each part
 * with addPoint and a type byte: 2 for line strings, 3 for exterior rings and 4 for holes.
 * Collections recurse back through addGeometry. The to methods read index ranges of the parallel
 * x/y arrays into JTS points, line strings, polygons and multipolygons, all built by the one
 * shared GeometryFactory.
 */
package com.galrodor.map.geomap.app.MapVizard.jts;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.util.Vector;

public class Conversion
{
	public static final GeometryFactory GEO_FACTORY =
			new GeometryFactory();
	
	public static void addGeometry(DoubleGeometry geo, Geometry jtsGeo)
	{
		// JTS multi types such as MultiPolygon are GeometryCollections, so they reach the last
		// branch and are split into their members. A LinearRing is a LineString and is written
		// with type 2.
		if (jtsGeo instanceof Point)
			addPoint(geo, (Point)jtsGeo);
		else if (jtsGeo instanceof LineString)
			addLineString(geo, (LineString)jtsGeo);
		else if (jtsGeo instanceof Polygon)
			addPolygon(geo, (Polygon)jtsGeo);
		else if (jtsGeo instanceof GeometryCollection)
			addGeometryCollection(geo, (GeometryCollection)jtsGeo);
		else
			Debug.warning("Unknown geometry type " + jtsGeo.getClass());
	}
	public static void addPoint(DoubleGeometry geo, Point p)
	{
		 geo.newPoint(p.getX(), p.getY());
	}
	
	public static void addCoordinates(
			DoubleGeometry geo, Coordinate[] coords, byte type)
	{
		for (int i = 0; i < coords.length; i++)
		{
			Coordinate coord = coords[i];
			// Only the first coordinate carries the type byte and starts a new part; the rest
			// extend it as straight segments. An empty array adds nothing.
			if (i == 0)
				geo.addPoint(type, coord.x, coord.y);
			else
				geo.addLinearCurve(coord.x, coord.y);
		}
	}
	
	public static void addLineString(DoubleGeometry geo, LineString lineString)
	{
		addCoordinates(geo, lineString.getCoordinates(),
				(byte) 2);		
	}
	
	public static void addGeometryCollection(
			DoubleGeometry geo, GeometryCollection collection)
	{
		int num = collection.getNumGeometries();
		for (int i = 0; i < num; i++)
		{
			Geometry g = collection.getGeometryN(i);
			addGeometry(geo, g);
		}
	}
	
	public static void addPolygon(DoubleGeometry geo, Polygon polygon)
	{
		// The exterior ring is written first, so its type-3 start opens the polygon and each hole
		// follows as a type-4 part.
		addCoordinates(geo, polygon.getExteriorRing().getCoordinates(),
				(byte) 3);
		int holeNum = polygon.getNumInteriorRing();
		for (int i = 0; i < holeNum; i++)
		{
			addCoordinates(geo, polygon.getInteriorRingN(i).getCoordinates(),
					(byte) 4);
		}
	}
	
	public static Point toPoint(DoubleGeometry geometry, int index)
	{
		// index is not checked and must lie within the x and y arrays.
		Coordinate coord = new Coordinate(geometry.x[index], geometry.y[index]);
		return GEO_FACTORY.createPoint(coord);
	}
	
	public static LineString toLineString(
			DoubleGeometry geometry, int start, int end)
	{
		Coordinate[] coords = createSequence(geometry, start, end);
		return GEO_FACTORY.createLineString(coords);
	}
	
	public static Polygon toPolygon(
			DoubleGeometry geometry, int start, int end)
	{
		// Each part, from one primitive start to the next, becomes one closed ring; the first ring
		// is the shell and later ones are holes. Example: primitives starting at 0 and 4 with end
		// 8 give a shell from indices 0–3 and a hole from 4–7.
		Vector<LinearRing> ringVector = new Vector<LinearRing>();
		int partEnd;
		for (int partStart = start; partStart < end; partStart = partEnd)
		{
			partEnd = geometry.nextPrimitive(partStart + 1);
			Coordinate[] coords =
					createClosedSequence(geometry, partStart, partEnd);
			LinearRing ring = GEO_FACTORY.createLinearRing(coords);
			ringVector.add(ring);
		}
		
		// If start is not below end, no ring is built and remove(0) throws
		// ArrayIndexOutOfBoundsException.
		LinearRing shell = ringVector.remove(0);
		LinearRing[] rings =
				ringVector.size() > 0
				? ringVector.toArray(new LinearRing[ringVector.size()]) : null;
		return GEO_FACTORY.createPolygon(shell, rings);
	}
	
	public static MultiPolygon toMultiPolygon(
			DoubleGeometry geometry)
	{
		Vector<Polygon> polyVector = new Vector<Polygon>();
		polyVector.clear();
		// Each polygon spans from areaStart to the index nextIndex reports for the next type-3
		// part. The loop stops once areaStart reaches geometry.size. The first polygon starts at
		// index 0 whatever its type.
		for (int areaStart = 0; ;)
		{
			int areaEnd =
					geometry.nextIndex(areaStart + 1, (byte) 3);
			if (areaStart >= geometry.size)
				break;
			Polygon poly = toPolygon(geometry, areaStart, areaEnd);
			polyVector.add(poly);
			areaStart = areaEnd;
		}
		Polygon[] polyArray =
				polyVector.toArray(new Polygon[polyVector.size()]);
		return GEO_FACTORY.createMultiPolygon(polyArray);
	}
	
	public static Coordinate[] createSequence(
			DoubleGeometry geometry, int start, int end)
	{
		// Copies indices start through end - 1; for example, start 2 and end 5 give three
		// coordinates.
		Coordinate[] coords = new Coordinate[end - start];
		for (int i = start; i < end; i++)
		{
			coords[i - start] =
					new Coordinate(geometry.x[i], geometry.y[i]);
		}
		return coords;
	}
	
	public static Coordinate[] createClosedSequence(
			DoubleGeometry geometry, int start, int end)
	{
		Coordinate[] coords;
		// JTS rings need matching endpoints, and exact double equality of the first and last point
		// decides whether the range is already closed.
		if (geometry.x[start] == geometry.x[end - 1] &&
			geometry.y[start] == geometry.y[end - 1])
		{
			coords = createSequence(geometry, start, end);
		}
		else
		{
			// repeat the first coordinate to close the ring
			coords = new Coordinate[end - start + 1];
			for (int i = start; i < end; i++)
			{
				coords[i - start] =
						new Coordinate(geometry.x[i], geometry.y[i]);
			}			
			// Example: start 0 and end 3 with distinct endpoints give four coordinates, the fourth
			// copying the first.
			coords[end - start] =
					new Coordinate(coords[0].x, coords[0].y);
		}
		return coords;
	}
}
