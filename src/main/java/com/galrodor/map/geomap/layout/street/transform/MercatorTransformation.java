/*
 * Projects latitude with Mercator and longitude linearly, sharing scale and rotation with the
 * other projections. updateTransform stores the projected centre and a pixel scale that transform
 * and inverseTransform both use.
 */
package com.galrodor.map.geomap.layout.street.transform;

import com.galrodor.map.geomap.geo.DoublePoint;

/**
 * Mercator projection: x = lon, y = ln(tan(pi/4 + lat/2)) (in degrees), latitudes limited to
 * +-85.0511. The scale is chosen so that at the centre one degree of latitude is ppu pixels, as
 * for the linear transformation: size degrees fill the smaller side of the target box.
 */
public class MercatorTransformation extends ProjectionTransformation
{
	/**
	 * At this latitude mercatorY returns 180, so the clamped world maps to a square.
	 */
	static final double MAX_LAT = 85.0511287798;

	/** pixels per projected degree, projected centre y */
	protected double scale = 0, center_y = 0;

	static double mercatorY(double lat)
	{
		// Clamping keeps the logarithm finite at the poles, where tan reaches infinity.
		lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
	}

	static double mercatorLat(double y)
	{
		return Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(y))) - Math.PI / 2);
	}

	protected void updateTransform()
	{
		updateScale();
		center_y = mercatorY(position.y);
		// mercatorLat(center_y) is the clamped centre latitude; Mercator stretches by 1 /
		// cos(lat), so the cosine cancels it at the centre, e.g. ppu * 0.5 at latitude 60.
		scale = ppu * Math.cos(Math.toRadians(mercatorLat(center_y)));
		super.updateTransform();
	}

	public boolean transform(DoublePoint p)
	{
		toTarget(p, (p.x - position.x) * scale, (mercatorY(p.y) - center_y) * scale);
		return true;
	}

	public boolean inverseTransform(DoublePoint p)
	{
		// scale is 0 while ppu is 0, when inverting would divide by zero.
		if (scale <= 0) return false;
		toPlane(p);
		p.x = position.x + p.x / scale;
		p.y = mercatorLat(center_y + p.y / scale);
		return true;
	}
}
