/*
 * Shared base of the projections: it derives ppu and the rotation terms from the target box, size
 * and rotation, and turns plane offsets into target points and back. Subclasses compute the plane
 * offset a, b of a map point and pass it through toTarget, or get it back from toPlane. The buffer
 * and move helpers are built only on transform and inverseTransform.
 */
package com.galrodor.map.geomap.layout.street.transform;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;

/**
 * What the projections share: size degrees fill the smaller side of the target box (ppu pixels
 * per degree at the centre), and the projected plane (a east, b north, in pixels from the centre
 * position) is turned by rotation about center_point.
 */
public abstract class ProjectionTransformation extends DrawPointTransformation
{
	/** pixels per degree at the centre, rotation */
	protected double ppu = 0, cos_rot = 1, sin_rot = 0;

	/**
	 * Sets ppu and the rotation; subclasses call it first in updateTransform.
	 */
	protected void updateScale()
	{
		double dim = Math.min(target_bounding_box.dx, target_bounding_box.dy);
		// A box of 800 by 600 with size 3 gives ppu 200; an empty box or size gives 0, which the
		// inverses treat as failure.
		ppu = (size > 0 && dim > 0) ? dim / size : 0;
		cos_rot = Math.cos(rotation);
		sin_rot = Math.sin(rotation);
	}

	protected double calcPixelPerUnit()
	{
		return ppu;
	}

	/**
	 * Sets p to the target point of the plane point a, b.
	 */
	protected void toTarget(DoublePoint p, double a, double b)
	{
		// Screen y grows downward, so b, which points north, is subtracted.
		p.x = center_point.x + a * cos_rot - b * sin_rot;
		p.y = center_point.y - a * sin_rot - b * cos_rot;
	}

	/**
	 * Sets p from a target point to its plane point a, b (as p.x, p.y).
	 */
	protected void toPlane(DoublePoint p)
	{
		double a = p.x - center_point.x;
		double b = center_point.y - p.y;
		// Applies the opposite rotation, so toPlane undoes toTarget.
		p.x = a * cos_rot + b * sin_rot;
		p.y = b * cos_rot - a * sin_rot;
	}

	public boolean transformPoints(DoublePointBuffer points)
	{
		transformPoints(points, false);
		return true;
	}

	public void inverseTransformPoints(DoublePointBuffer points)
	{
		transformPoints(points, true);
	}

	private void transformPoints(DoublePointBuffer points, boolean inverse)
	{
		// One scratch point per call, reused for every entry of the buffer.
		DoublePoint p = new DoublePoint();
		for (int i = 0; i < points.size; i++)
		{
			p.x = points.x[i];
			p.y = points.y[i];
			transformPoint(p, inverse);
			points.x[i] = p.x;
			points.y[i] = p.y;
		}
	}

	/**
	 * One point of a buffer; a point that does not transform is left as it is.
	 */
	protected void transformPoint(DoublePoint p, boolean inverse)
	{
		// The result is ignored, so the base class leaves a failed point as it is; subclasses can
		// override this.
		if (inverse) inverseTransform(p);
		else transform(p);
	}

	/**
	 * Moves the view by px, py times the smaller side of the target box (py up).
	 */
	public void moveRelative(double px, double py)
	{
		double dim = Math.min(target_bounding_box.dx, target_bounding_box.dy);
		DoublePoint p = new DoublePoint(center_point.x + px * dim, center_point.y - py * dim);
		// With px 0.5 and a smaller side of 600, the map point 300 pixels right of centre becomes
		// the new position; a point that does not map back leaves the view where it is.
		if (inverseTransform(p)) setPosition(p.x, p.y);
	}

	protected void copyFrom(DrawPointTransformation tt)
	{
		super.copyFrom(tt);
		// Recomputes ppu and the subclass terms from the fields just copied.
		updateTransform();
	}
}
