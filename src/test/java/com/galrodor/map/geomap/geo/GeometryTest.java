/*
 * Checks geometry algorithms on small hand-made shapes whose results can be worked out by hand. It
 * covers box clipping, generalisation, polyline measures and dashing, point-in-polygon tests and
 * distances, affine and perspective matrices, and distances on the sphere. assertEntry compares
 * the type code and coordinates of one entry, and square builds an area from four corners. In
 * these entries, type 2 starts a line, 3 starts an area and 5 continues the current primitive, as
 * the asserts show.
 */
package com.galrodor.map.geomap.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.feature.smd.ClippingBBFilter;
import com.galrodor.map.geomap.geo.alg.Generalizer;
import com.galrodor.map.geomap.geo.alg.PolylineSplitter;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;

import org.junit.Test;

public class GeometryTest
{
	static final double EPS = 1e-9;

	static void assertEntry(DoubleGeometry geo, int i, int type, double x, double y)
	{
		assertEquals("type " + i + " of " + geo, type, geo.types[i]);
		assertEquals("x " + i + " of " + geo, x, geo.x[i], EPS);
		assertEquals("y " + i + " of " + geo, y, geo.y[i], EPS);
	}

	/**
	 * The four corners run counter-clockwise from (x, y); the closing side back to the start is
	 * not added as an entry.
	 */
	static DoubleGeometryShape square(double x, double y, double d)
	{
		DoubleGeometryShape geo = new DoubleGeometryShape();
		geo.newArea(x, y);
		geo.addLinearCurve(x + d, y);
		geo.addLinearCurve(x + d, y + d);
		geo.addLinearCurve(x, y + d);
		return geo;
	}

	@Test
	public void clipsLinesAndAreasAgainstABox()
	{
		ClippingBBFilter filter = new ClippingBBFilter(new BoundingBox(0, 0, 10, 10));
		DoubleGeometryShape inside = square(1, 1, 2);
		// A shape wholly inside comes back as the same object, and one wholly outside comes back
		// as null.
		assertSame(inside, filter.filter(inside));
		assertNull(filter.filter(square(20, 20, 2)));

		// a line leaving and re-entering the box, then an area over the upper right corner
		DoubleGeometryShape geo = new DoubleGeometryShape();
		geo.newLine(-5, 5);
		geo.addLinearCurve(5, 5);
		geo.addLinearCurve(5, 15);
		geo.addLinearCurve(8, 15);
		geo.addLinearCurve(8, 5);
		geo.newPoint(20, 20);
		geo.newArea(5, 5);
		geo.addLinearCurve(15, 5);
		geo.addLinearCurve(15, 15);
		geo.addLinearCurve(5, 15);
		DoubleGeometry clipped = (DoubleGeometry) filter.filter(geo);

		// The line enters at the left edge at (0, 5) and leaves at the top at (5, 10). It starts a
		// new line where it re-enters at (8, 10), and the point at (20, 20) is dropped.
		assertEntry(clipped, 0, 2, 0, 5);
		assertEntry(clipped, 1, 5, 5, 5);
		assertEntry(clipped, 2, 5, 5, 10);
		assertEntry(clipped, 3, 2, 8, 10);
		assertEntry(clipped, 4, 5, 8, 5);
		// From entry 1, nextPrimitive skips to the second line at 3; from entry 4, nextSegment
		// reaches the area at 5.
		assertEquals(3, clipped.nextPrimitive(1));
		assertEquals(5, clipped.nextSegment(4));
		assertEquals(3, clipped.types[5]);
		BoundingBox bb = new BoundingBox();
		DoubleGeometry area = new DoubleGeometry();
		area.copyFrom(clipped, 5, clipped.size - 5);
		area.addToBoundingBox(bb);
		// The area cut to the box covers 5 to 10 in both axes, printed as x, y, dx, dy.
		assertEquals("[5.0, 5.0, 5.0, 5.0]", bb.toString());
		assertTrue(GeometryUtils.isInsideGeometryPolygon(area, 9, 9));
	}

	@Test
	public void generalizesByDistanceAndRegion()
	{
		DoubleGeometry geo = new DoubleGeometry();
		geo.newLine(0, 0);
		geo.addLinearCurve(0.1, 0);
		geo.addLinearCurve(1, 0);
		geo.addLinearCurve(1.05, 0);
		// Source and target are the same object. With tolerance 0.5, (0.1, 0) lies within 0.5 of
		// the kept start and is dropped. (1.05, 0) stays as the end point, though it is only 0.05
		// from (1, 0).
		Generalizer.generalize(geo, geo, 0.5);
		assertEquals(3, geo.size);
		assertEntry(geo, 1, 5, 1, 0);
		assertEntry(geo, 2, 5, 1.05, 0);

		// the points beyond the right edge of the region collapse to the first and last of the run
		DoubleGeometry line = new DoubleGeometry();
		line.newLine(0, 0);
		line.addLinearCurve(20, 1);
		line.addLinearCurve(30, 5);
		line.addLinearCurve(25, 8);
		line.addLinearCurve(5, 9);
		DoubleGeometry result = new DoubleGeometry();
		// With tolerance 0 and region 0 to 10, the points (20, 1), (30, 5) and (25, 8) lie right
		// of x = 10. Only the first and last of that run are kept, which gives 4 entries.
		Generalizer.generalize(line, result, 0.0, new BoundingRegion(0, 0, 10, 10));
		assertEquals(4, result.size);
		assertEntry(result, 1, 5, 20, 1);
		assertEntry(result, 2, 5, 25, 8);
	}

	@Test
	public void measuresAndWalksPolylines()
	{
		DoublePointBuffer line = new DoublePointBuffer();
		line.addPoint(0, 0);
		line.addPoint(3, 4);
		line.addPoint(3, 10);
		// Segment lengths 5 and 6 give 11; the range 0, 2 covers only the first segment.
		assertEquals(11.0, GeometryUtils.getPolylineLength(line), EPS);
		assertEquals(5.0, GeometryUtils.getPolylineLength(line, 0, 2), EPS);

		PolylineMatchInfo info = new PolylineMatchInfo();
		// The nearest point to (5, 7) is (3, 7) on the second segment, 2 away. fullMatchDistance
		// is the length along the line up to it, 5 + 3 = 8.
		assertEquals(2.0, GeometryUtils.getPolylineDistance(line, 5, 7, info), EPS);
		assertEquals(1, info.prevIndex);
		assertEquals(3.0, info.posX, EPS);
		assertEquals(8.0, info.fullMatchDistance, EPS);

		DoublePoint p = new DoublePoint(), dir = new DoublePoint();
		// Length 2.5 falls halfway along segment 0, at (1.5, 2), and the direction is the unit
		// vector (0.6, 0.8).
		assertEquals(0, GeometryUtils.getPolylinePosition(line, 2.5, p, dir));
		assertEquals(1.5, p.x, EPS);
		assertEquals(0.8, dir.y, EPS);
		// A length past the end clamps to the last segment and its end point (3, 10); dir may be
		// null here.
		assertEquals(1, GeometryUtils.getPolylinePosition(line, 99, p, null));
		assertEquals(10.0, p.y, EPS);

		// pieces of 2 drawn, 1 skipped, after an offset of 1: 1-3, 4-6, 7-9, 10-11
		DoubleGeometry geo = new DoubleGeometry();
		geo.newLine(0, 0);
		geo.addLinearCurve(5, 0);
		geo.addLinearCurve(5, 6);
		DoubleGeometry dashes = new DoubleGeometry();
		PolylineSplitter.dashPolylines(geo, dashes, 1.0, false, new double[] { 2, 1 }, new boolean[] { true, false }, false);
		// Each of the four pieces yields a start entry of type 2 and an end entry, 8 in all. The
		// second piece starts at length 4, which is (4, 0), and the last ends at (5, 6).
		assertEquals(8, dashes.size);
		assertEntry(dashes, 2, 2, 4, 0);
		assertEntry(dashes, 3, 5, 5, 1);
		assertEntry(dashes, 7, 5, 5, 6);
	}

	@Test
	public void findsPointsInsidePolygonsWithHoles()
	{
		// A 10 by 10 square with a hole from 4 to 6 added as AREA_PART, plus a separate line at x
		// = 20.
		DoubleGeometryShape geo = square(0, 0, 10);
		geo.newAreaPart(4, 4);
		geo.addLinearCurve(6, 4);
		geo.addLinearCurve(6, 6);
		geo.addLinearCurve(4, 6);
		geo.newLine(20, 0);
		geo.addLinearCurve(20, 10);

		assertTrue(GeometryUtils.isInsideGeometryPolygon(geo, 2, 5));
		// (5, 5) lies in the hole, so it counts as outside; (15, 5) lies beyond the square.
		assertFalse(GeometryUtils.isInsideGeometryPolygon(geo, 5, 5));
		assertFalse(GeometryUtils.isInsideGeometryPolygon(geo, 15, 5));
		assertEquals(0.0, GeometryUtils.getGeometryDistance(geo, 2, 5), EPS);
		// With only the third flag set, the distance at (5, 5) is 1, the gap to the hole edge.
		// With only the second, (17, 5) is 3 from the line at x = 20 rather than 7 from the
		// square. With only the first, nothing matches and Double.MAX_VALUE comes back.
		assertEquals(1.0, GeometryUtils.getGeometryDistance(geo, false, false, true, 5, 5), EPS);
		assertEquals(3.0, GeometryUtils.getGeometryDistance(geo, false, true, false, 17, 5), EPS);
		assertEquals(Double.MAX_VALUE, GeometryUtils.getGeometryDistance(geo, true, false, false, 17, 5), 0.0);

		DoublePoint p = new DoublePoint();
		// The interior point must avoid the hole, which the check below confirms.
		assertTrue(GeometryUtils.getInteriorPoint(geo, p));
		assertTrue(GeometryUtils.isInsideGeometryPolygon(geo, p.x, p.y));
	}

	@Test
	public void appliesAndInvertsMatrices()
	{
		AffineMatrix m = new AffineMatrix();
		m.translate(10, 0);
		m.rotate(Math.PI / 2);
		m.scale(2, 2);
		DoublePoint p = new DoublePoint(1, 0);
		// The last call acts first on the point: scaling takes (1, 0) to (2, 0), rotating takes it
		// to (0, 2), and translating takes it to (10, 2).
		m.apply(p);
		assertEquals(10.0, p.x, EPS);
		assertEquals(2.0, p.y, EPS);
		m.invert().apply(p);
		assertEquals(1.0, p.x, EPS);
		assertEquals(0.0, p.y, EPS);
		// m itself is left unchanged by invert: its scale is still 2, and the original m is what
		// the final combination below needs.
		assertEquals(2.0, m.getScale(), EPS);

		DoublePointBuffer source = new DoublePointBuffer(), target = new DoublePointBuffer();
		source.addPoint(0, 0);
		source.addPoint(4, 0);
		source.addPoint(3, 2);
		source.addPoint(1, 2);
		target.addPoint(0, 0);
		target.addPoint(10, 0);
		target.addPoint(10, 10);
		target.addPoint(0, 10);
		PerspectiveMatrix pm = new PerspectiveMatrix();
		// Maps the trapezoid (0,0), (4,0), (3,2), (1,2) onto the 10 by 10 square; its unequal
		// parallel sides cannot be matched by an affine map.
		pm.mapQuadrilaterals(source, target);
		assertFalse(pm.isAffine());
		DoublePointBuffer corners = new DoublePointBuffer();
		corners.addPoint(3, 2);
		corners.addPoint(2, 1);
		pm.apply(corners);
		assertEquals(10.0, corners.x[0], EPS);
		assertEquals(10.0, corners.y[0], EPS);
		// The copy constructor leaves pm as it is, and the inverse takes the image of (2, 1) back
		// to (2, 1).
		PerspectiveMatrix inv = new PerspectiveMatrix(pm);
		inv.invert();
		inv.apply(corners);
		assertEquals(2.0, corners.x[1], EPS);
		assertEquals(1.0, corners.y[1], EPS);

		// three point mapping, then combined with the affine matrix above: pm = m * affine
		assertTrue(pm.mapPoints(new DoublePoint(0, 0), new DoublePoint(5, 5), new DoublePoint(1, 0), new DoublePoint(7, 5),
			new DoublePoint(0, 1), new DoublePoint(5, 8)));
		// The three point pairs give x' = 5 + 2x and y' = 5 + 3y, so yy is 3. Three equal points
		// define no map, and mapPoints returns false.
		assertTrue(pm.isAffine());
		assertEquals(3.0, pm.yy, EPS);
		assertFalse(pm.mapPoints(p, p, p, p, p, p));
		pm.preMultiply(toPerspective(m));
		DoublePoint q = new DoublePoint(1, 1);
		// pm takes (1, 1) to (7, 8). Then m scales it to (14, 16), rotates it to (-16, 14) and
		// translates it to (-6, 14).
		pm.apply(q);
		assertEquals(10 - 16.0, q.x, EPS);
		assertEquals(14.0, q.y, EPS);
	}

	static PerspectiveMatrix toPerspective(AffineMatrix m)
	{
		PerspectiveMatrix pm = new PerspectiveMatrix();
		pm.setTo(m);
		return pm;
	}

	@Test
	public void measuresOnTheSphere()
	{
		// Arguments are lon and lat in degrees and results are in radians: a quarter turn along
		// the equator is pi/2, and one degree of latitude is pi/180.
		assertEquals(Math.PI / 2, GeometryUtils.sphereDistanceDeg(0, 0, 90, 0), EPS);
		assertEquals(Math.PI / 180, GeometryUtils.sphereDistanceDeg(13, 52, 13, 53), EPS);
		// metricDistance works in metres: one degree along a meridian is about 111195.1.
		assertEquals(111195.1, GeometryUtils.metricDistance(0, 0, 0, 1), 0.1);

		DoublePoint p = new DoublePoint();
		// Going 0.01 radians east (bearing 90) from (13, 52) keeps the latitude near 52 and ends
		// 0.01 from the start.
		GeometryUtils.sphereDestinationPointDeg(13, 52, 90, 0.01, p);
		assertEquals(52, p.y, 0.05);
		assertEquals(0.01, GeometryUtils.sphereDistanceDeg(13, 52, p.x, p.y), EPS);
		// degDistance wraps around and keeps a sign: 350 to 10 is +20, and -180 to -190 is -10.
		assertEquals(20.0, GeometryUtils.degDistance(350, 10), EPS);
		assertEquals(-10.0, GeometryUtils.degDistance(-180, -190), EPS);
		// The box from 350 spans 20 degrees across 360, so it meets the box at longitude 1.
		assertTrue(new SphereBoundingBox(350, 0, 20, 20).intersects(new BoundingBox(1, 1, 1, 1)));
	}
}
