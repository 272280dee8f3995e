/*
 * Gathers the shared numeric geometry: great circle distances and destinations from degrees, angle
 * wrapping, circle and segment intersection, and polyline length, nearest point and position over
 * DoublePointBuffer. The DoubleGeometry functions walk primitives with nextPrimitive, treating
 * entries s to e - 1 as one primitive whose first type byte names its kind. getGeometryDistance
 * combines the ring test of isInsideGeometryPolygon with outline distances, and getInteriorPoint
 * borrows a DoubleGeometry from allocate and hands it back with recycle.
 */
package com.galrodor.map.geomap.geo;

import com.galrodor.map.geomap.geo.shape.Shape;

import java.util.Arrays;

/**
 * Geometry helpers. Functions named sphere* take degrees (x = longitude, y = latitude) and give
 * angles in radians on the unit sphere; multiply by the earth radius for metres. The polyline
 * functions work in the plane, in the units of the points.
 */
public class GeometryUtils
{
	public static final double EARTH_RADIUS = 6371009.0;

	/**
	 * ACOS_TABLE[i] = acos((i - 256) / 256) for i = 0..512.
	 */
	public static final double[] ACOS_TABLE = new double[513];

	static
	{
		for (int i = 0; i < ACOS_TABLE.length; i++)
			ACOS_TABLE[i] = Math.acos((i - 256) / 256.0);
	}

	/**
	 * The great circle distance between two points, in radians (haversine formula).
	 */
	public static double sphereDistanceDeg(double x1, double y1, double x2, double y2)
	{
		double lat1 = Math.toRadians(y1), lat2 = Math.toRadians(y2);
		double sin_lat = Math.sin((lat2 - lat1) / 2.0), sin_lon = Math.sin(Math.toRadians(x2 - x1) / 2.0);
		double h = sin_lat * sin_lat + Math.cos(lat1) * Math.cos(lat2) * sin_lon * sin_lon;
		// min keeps rounding from pushing h above 1, which would make asin NaN; (0,0) to (90,0)
		// gives h = 0.5 and 2 * asin(0.707) = PI/2.
		return 2.0 * Math.asin(Math.sqrt(Math.min(1.0, h)));
	}

	/**
	 * The great circle distance between two points in metres.
	 */
	public static double metricDistance(double x1, double y1, double x2, double y2)
	{
		return EARTH_RADIUS * sphereDistanceDeg(x1, y1, x2, y2);
	}

	/**
	 * Sets result to the point reached from (x, y) by going dist radians along the great circle
	 * that starts with the bearing (degrees clockwise from north).
	 */
	public static void sphereDestinationPointDeg(double x, double y, double bearing, double dist, DoublePoint result)
	{
		double lat = Math.toRadians(y), b = Math.toRadians(bearing);
		double lat2 = Math.asin(Math.sin(lat) * Math.cos(dist) + Math.cos(lat) * Math.sin(dist) * Math.cos(b));
		double dlon = Math.atan2(Math.sin(b) * Math.sin(dist) * Math.cos(lat), Math.cos(dist) - Math.sin(lat) * Math.sin(lat2));
		// x is not wrapped: from the equator with bearing 90 and dist PI/2, lat2 = 0 and dlon =
		// PI/2, so x grows by 90 and may pass 180.
		result.x = x + Math.toDegrees(dlon);
		result.y = Math.toDegrees(lat2);
	}

	/**
	 * The signed shortest turn from angle a to angle b in degrees, in (-180, 180]; 350 to 10 gives
	 * 20.
	 */
	public static double degDistance(double a, double b)
	{
		// Java's % keeps the sign of b - a, so d lies in (-360, 360) before the shift: 350 to 10
		// gives -340, which becomes 20, and 10 to 350 gives 340, which becomes -20.
		double d = (b - a) % 360.0;
		if (d > 180.0) d -= 360.0;
		else if (d <= -180.0) d += 360.0;
		return d;
	}

	/**
	 * Brings an angle in radians into (-PI, PI].
	 */
	public static double normalizeRad(double a)
	{
		a %= 2.0 * Math.PI;
		if (a > Math.PI) a -= 2.0 * Math.PI;
		else if (a <= -Math.PI) a += 2.0 * Math.PI;
		return a;
	}

	/**
	 * The angle of the vector (x, y) from the x axis, in radians.
	 */
	public static double getRadAngle(double x, double y)
	{
		return Math.atan2(y, x);
	}

	/**
	 * Moves p1 to the point where the segment p1-p2 leaves the circle around center; p1 is
	 * expected inside and p2 outside.
	 */
	public static void intersectSphereLineSegment(DoublePoint center, double rad, DoublePoint p1, DoublePoint p2)
	{
		double dx = p2.x - p1.x, dy = p2.y - p1.y, fx = p1.x - center.x, fy = p1.y - center.y;
		double a = dx * dx + dy * dy, b = 2.0 * (fx * dx + fy * dy), c = fx * fx + fy * fy - rad * rad;
		double disc = b * b - 4.0 * a * c;
		// A zero-length segment or a line that misses the circle leaves p1 unchanged.
		if (a == 0.0 || disc < 0.0) return;
		// Takes the larger root of a*t^2 + b*t + c = 0, where the segment leaves the circle,
		// clamped to the segment. Center (0,0), rad 1, p1 (0,0), p2 (2,0): a = 4, b = 0, c = -1, t
		// = 0.5, so p1 becomes (1,0).
		double t = Math.max(0.0, Math.min(1.0, (-b + Math.sqrt(disc)) / (2.0 * a)));
		p1.x += t * dx;
		p1.y += t * dy;
	}

	public static double getPolylineLength(DoublePointBuffer points)
	{
		return getPolylineLength(points, 0, points.size);
	}

	/**
	 * The length of the polyline through the points start to end - 1.
	 */
	public static double getPolylineLength(DoublePointBuffer points, int start, int end)
	{
		double length = 0.0;
		for (int i = start + 1; i < end; i++)
		{
			double dx = points.x[i] - points.x[i - 1], dy = points.y[i] - points.y[i - 1];
			length += Math.sqrt(dx * dx + dy * dy);
		}
		return length;
	}

	/**
	 * The distance from (x, y) to the polyline (Double.MAX_VALUE for no points). info, if not
	 * null, receives the nearest point of the polyline.
	 */
	public static double getPolylineDistance(DoublePointBuffer points, double x, double y, PolylineMatchInfo info)
	{
		double best = Double.MAX_VALUE, along = 0.0;
		for (int i = 0; i < points.size; i++)
		{
			// j is i + 1 except at the last point; a single point is measured as a zero-length
			// segment, while with two or more points the last one breaks out because its segment
			// was already covered.
			int j = Math.min(i + 1, points.size - 1);
			if (j == i && i > 0) break;
			double ax = points.x[i], ay = points.y[i], dx = points.x[j] - ax, dy = points.y[j] - ay;
			double length = Math.sqrt(dx * dx + dy * dy);
			double t = length == 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, ((x - ax) * dx + (y - ay) * dy) / (length * length)));
			double px = ax + t * dx, py = ay + t * dy;
			double d = Math.sqrt((x - px) * (x - px) + (y - py) * (y - py));
			// Strict < keeps the earliest segment on ties; info is written only on improvement, so
			// an empty buffer leaves it untouched.
			if (d < best)
			{
				best = d;
				if (info != null)
				{
					info.posX = px;
					info.posY = py;
					info.prevIndex = i;
					info.fullMatchDistance = along + t * length;
				}
			}
			along += length;
		}
		return best;
	}

	/**
	 * Finds the point at distance dist along the polyline; see the variant with start and end.
	 */
	public static int getPolylinePosition(DoublePointBuffer points, double dist, PolylineMatchInfo info)
	{
		DoublePoint p = new DoublePoint();
		int index = getPolylinePosition(points, 0, points.size, dist, p, null);
		info.posX = p.x;
		info.posY = p.y;
		info.prevIndex = index;
		info.fullMatchDistance = dist;
		return index;
	}

	public static int getPolylinePosition(DoublePointBuffer points, double dist, DoublePoint p, DoublePoint dir)
	{
		return getPolylinePosition(points, 0, points.size, dist, p, dir);
	}

	/**
	 * Sets p to the point at distance dist along the polyline through the points start to end - 1
	 * (clamped to its ends) and dir, if not null, to the unit direction there. Returns the index of
	 * the point that starts the segment holding p.
	 */
	public static int getPolylinePosition(DoublePointBuffer points, int start, int end, double dist, DoublePoint p, DoublePoint dir)
	{
		double[] x = points.x, y = points.y;
		// With fewer than two points the first point is the answer and dir keeps its value; at
		// least one point is expected.
		if (end - start < 2)
		{
			p.x = x[start];
			p.y = y[start];
			return start;
		}
		int i = start;
		double dx, dy, length;
		// Subtracts each segment length until dist fits into one, or the last segment is reached,
		// which then takes any remainder.
		while (true)
		{
			dx = x[i + 1] - x[i];
			dy = y[i + 1] - y[i];
			length = Math.sqrt(dx * dx + dy * dy);
			if (dist <= length || i + 2 >= end) break;
			dist -= length;
			i++;
		}
		// Clamping maps negative dist to the start and excess dist to the end. With (0,0), (3,0),
		// (3,4) and dist 5: the first segment takes 3, the second gets 2 of 4, t = 0.5, p = (3,2),
		// dir = (0,1), and 1 is returned.
		double t = length == 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, dist / length));
		p.x = x[i] + t * dx;
		p.y = y[i] + t * dy;
		if (dir != null && length > 0.0)
		{
			dir.x = dx / length;
			dir.y = dy / length;
		}
		return i;
	}

	static double segmentDistance(double ax, double ay, double bx, double by, double x, double y)
	{
		double dx = bx - ax, dy = by - ay, l2 = dx * dx + dy * dy;
		double t = l2 == 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, ((x - ax) * dx + (y - ay) * dy) / l2));
		double px = ax + t * dx - x, py = ay + t * dy - y;
		return Math.sqrt(px * px + py * py);
	}

	/**
	 * The distance from (x, y) to the geometry; 0 inside an area.
	 */
	public static double getGeometryDistance(DoubleGeometry geo, double x, double y)
	{
		if (isInsideGeometryPolygon(geo, x, y)) return 0.0;
		return getGeometryDistance(geo, true, true, true, x, y);
	}

	/**
	 * The distance from (x, y) to the chosen kinds of primitives: single points, lines, and the
	 * outlines of areas. Returns Double.MAX_VALUE when there is none of them.
	 */
	public static double getGeometryDistance(DoubleGeometry geo, boolean points, boolean lines, boolean areas, double x, double y)
	{
		double best = Double.MAX_VALUE;
		for (int s = 0, e; s < geo.size; s = e)
		{
			e = geo.nextPrimitive(s + 1);
			byte type = geo.types[s];
			boolean ring = type == DoubleGeometry.AREA || type == DoubleGeometry.AREA_PART;
			if (!(ring ? areas : type == DoubleGeometry.LINE ? lines : type == DoubleGeometry.POINT && points)) continue;
			for (int i = s; i < e; i++)
			{
				// Rings close back to s; for lines and single points the last j equals i, a
				// zero-length segment that measures the distance to the end point.
				int j = i + 1 < e ? i + 1 : ring ? s : i;
				best = Math.min(best, segmentDistance(geo.x[i], geo.y[i], geo.x[j], geo.y[j], x, y));
			}
		}
		return best;
	}

	/**
	 * Tells whether (x, y) lies inside an area of the geometry; the rings of one area count with
	 * the even-odd rule, so holes are outside.
	 */
	public static boolean isInsideGeometryPolygon(DoubleGeometry geo, double x, double y)
	{
		boolean inside = false;
		for (int s = 0, e; s < geo.size; s = e)
		{
			e = geo.nextPrimitive(s + 1);
			byte type = geo.types[s];
			if (type == DoubleGeometry.AREA)
			{
				// A new area begins: if the previous area's rings left the point inside, the
				// answer is true; otherwise inside is already false and the count starts over.
				if (inside) return true;
			}
			else if (type != DoubleGeometry.AREA_PART) continue;
			for (int i = s, j = e - 1; i < e; j = i++)
			{
				double xi = geo.x[i], yi = geo.y[i], xj = geo.x[j], yj = geo.y[j];
				// Even-odd ray casting: an edge toggles inside when it crosses the horizontal line
				// through y to the right of x; the unequal tests imply yi != yj, so the division
				// is defined.
				if ((yi > y) != (yj > y) && x < xi + (xj - xi) * (y - yi) / (yj - yi)) inside = !inside;
			}
		}
		return inside;
	}

	/**
	 * Sets p to a point that lies on the shape: for an area a point inside its first area (the
	 * middle of the widest inner span of the horizontal line through the area's middle), for a line
	 * its middle, else its first point. Returns false for an empty shape.
	 */
	public static boolean getInteriorPoint(Shape shape, DoublePoint p)
	{
		DoubleGeometry geo = DoubleGeometry.allocate();
		shape.getGeometry(geo);
		boolean found = geo.size > 0;
		if (found)
		{
			double[] x = geo.x, y = geo.y;
			int start = geo.nextIndex(0, DoubleGeometry.AREA);
			int line = geo.nextIndex(0, DoubleGeometry.LINE);
			p.x = x[0];
			p.y = y[0];
			if (start < geo.size)
			{
				int end = geo.nextSegment(start + 1);
				double min_y = y[start], max_y = y[start];
				for (int i = start; i < end; i++)
				{
					min_y = Math.min(min_y, y[i]);
					max_y = Math.max(max_y, y[i]);
				}
				double sy = (min_y + max_y) / 2.0;
				double[] cuts = new double[end - start];
				int n = 0;
				for (int s = start, e; s < end; s = e)
				{
					e = geo.nextPrimitive(s + 1);
					for (int i = s, j = e - 1; i < e; j = i++)
						if ((y[i] > sy) != (y[j] > sy)) cuts[n++] = x[i] + (x[j] - x[i]) * (sy - y[i]) / (y[j] - y[i]);
				}
				Arrays.sort(cuts, 0, n);
				double width = -1.0;
				p.x = x[start];
				p.y = y[start];
				// Sorted cuts pair into inside spans by the even-odd rule, and the widest wins,
				// the first on ties. A 4 by 2 square at (0,0) with a hole from (1,0.5) to (3,1.5)
				// gives sy = 1, cuts 0, 1, 3, 4, and p = (0.5, 1). Without a span, p stays on the
				// area's first point.
				for (int k = 0; k + 1 < n; k += 2)
				{
					if (cuts[k + 1] - cuts[k] > width)
					{
						width = cuts[k + 1] - cuts[k];
						p.x = (cuts[k] + cuts[k + 1]) / 2.0;
						p.y = sy;
					}
				}
			}
			else if (line < geo.size)
			{
				int end = geo.nextPrimitive(line + 1);
				getPolylinePosition(geo, line, end, getPolylineLength(geo, line, end) / 2.0, p, null);
			}
		}
		geo.recycle();
		return found;
	}
}
