/*
 * Maps degrees linearly to pixels through the shared scale and rotation, and can optionally shrink
 * x by the cosine of the centre latitude. updateTransform recomputes ppu first and then x_fac, so
 * both are current before transform, inverseTransform or getCenterPointMatrix use them.
 */
package com.galrodor.map.geomap.layout.street.transform;

import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.DoublePoint;

/**
 * Equirectangular projection: longitude and latitude map linearly to the screen, north up before
 * rotation. size degrees of latitude fill the smaller side of the target box. With minimized
 * vertical stretch, x is scaled by the cosine of the centre latitude (standard parallel there).
 */
public class LinearPointTransformation extends ProjectionTransformation
{
	protected boolean minimize_vertical_stretch = false;

	/** x scale factor */
	protected double x_fac = 1;

	public void enableMinimizeVerticalStretch(boolean value)
	{
		minimize_vertical_stretch = value;
		updateTransform();
	}

	protected void updateTransform()
	{
		updateScale();
		// At latitude 60 x_fac is 0.5, so a degree of longitude gets half the pixels of a degree
		// of latitude.
		x_fac = minimize_vertical_stretch ? Math.cos(Math.toRadians(position.y)) : 1;
		super.updateTransform();
	}

	public boolean transform(DoublePoint p)
	{
		toTarget(p, (p.x - position.x) * x_fac * ppu, (p.y - position.y) * ppu);
		return true;
	}

	public boolean inverseTransform(DoublePoint p)
	{
		// ppu is 0 when size or the target box is empty; inverting then would divide by zero.
		if (ppu <= 0) return false;
		toPlane(p);
		p.x = position.x + p.x / (x_fac * ppu);
		p.y = position.y + p.y / ppu;
		return true;
	}

	/**
	 * The whole transformation as one matrix from map to target coordinates.
	 */
	public void getCenterPointMatrix(AffineMatrix target)
	{
		target.setToIdentity();
		target.translate(center_point.x, center_point.y);
		// Flipping y turns the north-up plane into screen coordinates with y down, as the minus
		// signs in toTarget do.
		target.scale(1, -1);
		target.rotate(rotation);
		target.scale(x_fac * ppu, ppu);
		target.translate(-position.x, -position.y);
	}

	protected void copyFrom(DrawPointTransformation tt)
	{
		// The flag is copied before super.copyFrom, because that call runs updateTransform, which
		// reads the flag to set x_fac.
		if (tt instanceof LinearPointTransformation)
			minimize_vertical_stretch = ((LinearPointTransformation)tt).minimize_vertical_stretch;
		super.copyFrom(tt);
	}
}
