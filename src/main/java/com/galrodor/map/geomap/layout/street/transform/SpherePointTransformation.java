/*
 * Projects the globe orthographically onto a disc of radius pixels around center_point, then
 * applies the shared rotation. updateTransform sets the radius and the centre latitude terms that
 * project and inverseTransform use. The buffer methods differ from the single-point ones: forward
 * points on the far side go onto the rim, and inverse points off the disc become NaN.
 * inverseTransformBoundingBox samples the screen box, because its corners alone may miss the
 * globe.
 */
package com.galrodor.map.geomap.layout.street.transform;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoublePoint;

/**
 * Orthographic projection of the globe seen from above the centre position:
 * x = R cos(lat) sin(lon-lon0), y = R (cos(lat0) sin(lat) - sin(lat0) cos(lat) cos(lon-lon0)),
 * with R chosen so that one degree at the centre is ppu pixels (size degrees fill the smaller
 * side of the target box). Points on the far side do not transform; in geometries they are
 * moved onto the rim.
 */
public class SpherePointTransformation extends ProjectionTransformation
{
	/** globe radius in pixels, centre latitude */
	protected double radius = 0, sin_lat0 = 0, cos_lat0 = 1;

	protected void updateTransform()
	{
		updateScale();
		// toDegrees(ppu) is ppu * 180 / pi, the pixels of one radian at the centre, e.g. ppu 10
		// gives radius 573.
		radius = Math.toDegrees(ppu);
		sin_lat0 = Math.sin(Math.toRadians(position.y));
		cos_lat0 = Math.cos(Math.toRadians(position.y));
		super.updateTransform();
	}

	/**
	 * Projects p; false for the far side, where rim is set to move the point onto the rim.
	 */
	private boolean project(DoublePoint p, boolean rim)
	{
		double lat = Math.toRadians(p.y), dlon = Math.toRadians(p.x - position.x);
		double cos_lat = Math.cos(lat);
		double a = radius * cos_lat * Math.sin(dlon);
		double b = radius * (cos_lat0 * Math.sin(lat) - sin_lat0 * cos_lat * Math.cos(dlon));
		// The cosine of the angular distance from the centre; it is negative beyond 90 degrees,
		// which is the far side.
		boolean visible = sin_lat0 * Math.sin(lat) + cos_lat0 * cos_lat * Math.cos(dlon) >= 0;
		if (!visible)
		{
			if (!rim) return false;
			// Scaling (a, b) to length radius puts the point on the rim in the same direction; at
			// the exact antipode a and b are both 0, and the point stays at the centre.
			double len = Math.sqrt(a * a + b * b);
			if (len > 0)
			{
				a *= radius / len;
				b *= radius / len;
			}
		}
		toTarget(p, a, b);
		return visible;
	}

	public boolean transform(DoublePoint p)
	{
		return project(p, false);
	}

	public boolean inverseTransform(DoublePoint p)
	{
		if (radius <= 0) return false;
		// The same rotation as toPlane, done on locals so that p is unchanged when the point is
		// rejected.
		double sa = p.x - center_point.x, sb = center_point.y - p.y;
		double a = sa * cos_rot + sb * sin_rot;
		double b = sb * cos_rot - sa * sin_rot;
		double rho = Math.sqrt(a * a + b * b);
		// Points outside the disc are off the globe.
		if (rho > radius) return false;
		// The centre point itself is handled apart, since the formulas below divide by rho.
		if (rho == 0)
		{
			p.x = position.x;
			p.y = position.y;
			return true;
		}
		// c is the angular distance from the centre, recovered from the distance on the disc.
		double c = Math.asin(rho / radius), sin_c = Math.sin(c), cos_c = Math.cos(c);
		p.y = Math.toDegrees(Math.asin(cos_c * sin_lat0 + b * sin_c * cos_lat0 / rho));
		double lon = position.x + Math.toDegrees(Math.atan2(a * sin_c, rho * cos_lat0 * cos_c - b * sin_lat0 * sin_c));
		// One step of 360 brings the longitude back into -180 to 180.
		p.x = lon > 180 ? lon - 360 : (lon < -180 ? lon + 360 : lon);
		return true;
	}

	/**
	 * In a buffer, points on the far side go onto the rim and points off the globe get NaN.
	 */
	protected void transformPoint(DoublePoint p, boolean inverse)
	{
		if (!inverse) project(p, true);
		else if (!inverseTransform(p)) p.x = p.y = Double.NaN;
	}

	/**
	 * The corners of a screen box may lie off the globe, so the map box is taken from a grid of
	 * points in the box, the rim inside it, and the poles when they are seen.
	 */
	public boolean inverseTransformBoundingBox(BoundingBox box, BoundingRegion buffer)
	{
		buffer.clear();
		// A box with negative width gives an empty region.
		if (box.dx < 0) return true;
		BoundingBox bb = new BoundingBox();
		DoublePoint p = new DoublePoint();
		for (int i = 0; i <= 16; i++)
		{
			for (int j = 0; j <= 16; j++)
			{
				p.x = box.x + box.dx * i / 16;
				p.y = box.y + box.dy * j / 16;
				// A 17 by 17 grid, 289 points, spans the box edge to edge.
				if (inverseTransform(p)) bb.addPoint(p.x, p.y);
			}
			for (int j = 0; j < 4; j++)
			{
				// 17 * 4 = 68 angles in steps of pi / 34 go once round the rim.
				double angle = (i * 4 + j) * Math.PI / 34;
				// Shrinking by 1e-9 keeps rim points just inside, so inverseTransform, which
				// rejects rho > radius, accepts them.
				p.x = center_point.x + (1 - 1e-9) * radius * Math.cos(angle);
				p.y = center_point.y + (1 - 1e-9) * radius * Math.sin(angle);
				if (box.contains(p) && inverseTransform(p)) bb.addPoint(p.x, p.y);
			}
		}
		for (int pole = -90; pole <= 90; pole += 180)
		{
			p.x = position.x;
			p.y = pole;
			// All longitudes meet at a pole, so a pole visible inside the box widens the box to
			// the full range -180 to 180.
			if (transform(p) && box.contains(p))
			{
				bb.addPoint(-180, pole);
				bb.addPoint(180, pole);
			}
		}
		if (!bb.isEmpty()) buffer.addBoundingBox(bb.x, bb.y, bb.dx, bb.dy);
		return true;
	}

	/**
	 * Measured at the centre, where one degree is ppu pixels.
	 */
	public double getPixelPerMeter()
	{
		// One degree is pi * 6371009 / 180 metres, about 111195; ppu 100 gives about 0.0009 pixels
		// per metre.
		return ppu * 180 / (Math.PI * 6371009d);
	}
}
