package com.galrodor.map.geomap.layout.street.transform;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;

/**
 * Mercator projection: x = lon, y = ln(tan(pi/4 + lat/2)) (in degrees), latitudes limited to
 * +-85.0511. The scale is chosen so that at the centre one degree of latitude is ppu pixels, as
 * for the linear transformation: size degrees fill the smaller side of the target box.
 */
public class MercatorTransformation extends DrawPointTransformation
{
	static final double MAX_LAT = 85.0511287798;

	/** pixels per projected degree, projected centre y, rotation */
	protected double ppu = 0, scale = 0, center_y = 0, cos_rot = 1, sin_rot = 0;

	static double mercatorY(double lat)
	{
		lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
	}

	static double mercatorLat(double y)
	{
		return Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(y))) - Math.PI / 2);
	}

	protected void updateTransform()
	{
		double dim = Math.min(target_bounding_box.dx, target_bounding_box.dy);
		ppu = (size > 0 && dim > 0) ? dim / size : 0;
		center_y = mercatorY(position.y);
		scale = ppu * Math.cos(Math.toRadians(mercatorLat(center_y)));
		cos_rot = Math.cos(rotation);
		sin_rot = Math.sin(rotation);
		super.updateTransform();
	}

	protected double calcPixelPerUnit()
	{
		return ppu;
	}

	public boolean transform(DoublePoint p)
	{
		double a = (p.x - position.x) * scale;
		double b = (mercatorY(p.y) - center_y) * scale;
		p.x = center_point.x + a * cos_rot - b * sin_rot;
		p.y = center_point.y - a * sin_rot - b * cos_rot;
		return true;
	}

	public boolean inverseTransform(DoublePoint p)
	{
		if (scale <= 0) return false;
		double a = p.x - center_point.x;
		double b = center_point.y - p.y;
		p.x = position.x + (a * cos_rot + b * sin_rot) / scale;
		p.y = mercatorLat(center_y + (b * cos_rot - a * sin_rot) / scale);
		return true;
	}

	public boolean transformPoints(DoublePointBuffer points)
	{
		DoublePoint p = new DoublePoint();
		for (int i = 0; i < points.size; i++)
		{
			p.x = points.x[i];
			p.y = points.y[i];
			transform(p);
			points.x[i] = p.x;
			points.y[i] = p.y;
		}
		return true;
	}

	public void inverseTransformPoints(DoublePointBuffer points)
	{
		DoublePoint p = new DoublePoint();
		for (int i = 0; i < points.size; i++)
		{
			p.x = points.x[i];
			p.y = points.y[i];
			inverseTransform(p);
			points.x[i] = p.x;
			points.y[i] = p.y;
		}
	}

	/**
	 * Moves the view by px, py times the smaller side of the target box (py up).
	 */
	public void moveRelative(double px, double py)
	{
		double dim = Math.min(target_bounding_box.dx, target_bounding_box.dy);
		DoublePoint p = new DoublePoint(center_point.x + px * dim, center_point.y - py * dim);
		if (inverseTransform(p)) setPosition(p.x, p.y);
	}

	protected void copyFrom(DrawPointTransformation tt)
	{
		super.copyFrom(tt);
		updateTransform();
	}
}
