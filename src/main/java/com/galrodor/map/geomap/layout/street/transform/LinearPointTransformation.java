package com.galrodor.map.geomap.layout.street.transform;

import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;

/**
 * Equirectangular projection: longitude and latitude map linearly to the screen, north up before
 * rotation. size degrees of latitude fill the smaller side of the target box. With minimized
 * vertical stretch, x is scaled by the cosine of the centre latitude (standard parallel there).
 */
public class LinearPointTransformation extends DrawPointTransformation
{
	protected boolean minimize_vertical_stretch = false;

	/** pixels per degree of latitude, x scale factor, rotation */
	protected double ppu = 0, x_fac = 1, cos_rot = 1, sin_rot = 0;

	public void enableMinimizeVerticalStretch(boolean value)
	{
		minimize_vertical_stretch = value;
		updateTransform();
	}

	protected void updateTransform()
	{
		double dim = Math.min(target_bounding_box.dx, target_bounding_box.dy);
		ppu = (size > 0 && dim > 0) ? dim / size : 0;
		x_fac = minimize_vertical_stretch ? Math.cos(Math.toRadians(position.y)) : 1;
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
		double a = (p.x - position.x) * x_fac * ppu;
		double b = (p.y - position.y) * ppu;
		p.x = center_point.x + a * cos_rot - b * sin_rot;
		p.y = center_point.y - a * sin_rot - b * cos_rot;
		return true;
	}

	public boolean inverseTransform(DoublePoint p)
	{
		if (ppu <= 0) return false;
		double a = p.x - center_point.x;
		double b = center_point.y - p.y;
		p.x = position.x + (a * cos_rot + b * sin_rot) / (x_fac * ppu);
		p.y = position.y + (b * cos_rot - a * sin_rot) / ppu;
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

	/**
	 * The whole transformation as one matrix from map to target coordinates.
	 */
	public void getCenterPointMatrix(AffineMatrix target)
	{
		target.setToIdentity();
		target.translate(center_point.x, center_point.y);
		target.scale(1, -1);
		target.rotate(rotation);
		target.scale(x_fac * ppu, ppu);
		target.translate(-position.x, -position.y);
	}

	protected void copyFrom(DrawPointTransformation tt)
	{
		if (tt instanceof LinearPointTransformation)
			minimize_vertical_stretch = ((LinearPointTransformation)tt).minimize_vertical_stretch;
		super.copyFrom(tt);
		updateTransform();
	}
}
