/*
 * Holds the six coefficients of a 2D affine map, builds it up by composing simple steps, and
 * applies it to single points or point buffers.
 */
package com.galrodor.map.geomap.geo;

/**
 * A 2D affine transformation: x' = xx*x + xy*y + tx, y' = yx*x + yy*y + ty. scale, translate,
 * rotate and multiply append their operation on the right, so the operation added last is the
 * first one applied to a point (as in SVG transform lists).
 */
public class AffineMatrix
{
	public double xx, xy, tx;
	public double yx, yy, ty;

	public AffineMatrix()
	{
		setToIdentity();
	}

	public AffineMatrix(double xx, double xy, double tx, double yx, double yy, double ty)
	{
		set(xx, xy, tx, yx, yy, ty);
	}

	protected void set(double xx, double xy, double tx, double yx, double yy, double ty)
	{
		this.xx = xx;
		this.xy = xy;
		this.tx = tx;
		this.yx = yx;
		this.yy = yy;
		this.ty = ty;
	}

	public void setToIdentity()
	{
		set(1.0, 0.0, 0.0, 0.0, 1.0, 0.0);
	}

	/**
	 * this = this * m
	 */
	public void multiply(AffineMatrix m)
	{
		set(xx * m.xx + xy * m.yx, xx * m.xy + xy * m.yy, xx * m.tx + xy * m.ty + tx,
			yx * m.xx + yy * m.yx, yx * m.xy + yy * m.yy, yx * m.tx + yy * m.ty + ty);
	}

	public void translate(double dx, double dy)
	{
		// For example, translate(10, 0) followed by scale(2, 2) maps (1, 0) first to (2, 0) and
		// then to (12, 0).
		multiply(new AffineMatrix(1.0, 0.0, dx, 0.0, 1.0, dy));
	}

	public void scale(double sx, double sy)
	{
		multiply(new AffineMatrix(sx, 0.0, 0.0, 0.0, sy, 0.0));
	}

	/**
	 * Rotates by angle radians, from the x axis towards the y axis.
	 */
	public void rotate(double angle)
	{
		double cos = Math.cos(angle), sin = Math.sin(angle);
		multiply(new AffineMatrix(cos, -sin, 0.0, sin, cos, 0.0));
	}

	/**
	 * Returns the inverse as a new matrix; this one is not changed.
	 */
	public AffineMatrix invert()
	{
		// A zero determinant, as after scale(0, 1), gives infinite or NaN coefficients without an
		// exception.
		double det = xx * yy - xy * yx;
		return new AffineMatrix(yy / det, -xy / det, (xy * ty - yy * tx) / det,
			-yx / det, xx / det, (yx * tx - xx * ty) / det);
	}

	/**
	 * The factor by which lengths grow on average: the square root of the area scale.
	 */
	public double getScale()
	{
		// For example, scale(2, 3) gives sqrt(6), about 2.449, and a rotation leaves the value at
		// 1.
		return Math.sqrt(Math.abs(xx * yy - xy * yx));
	}

	public void apply(DoublePoint p)
	{
		// The old x is kept because p.x is overwritten before y is computed from it.
		double px = p.x;
		p.x = xx * px + xy * p.y + tx;
		p.y = yx * px + yy * p.y + ty;
	}

	public void apply(DoublePointBuffer points)
	{
		double[] x = points.x, y = points.y;
		for (int i = 0; i < points.size; i++)
		{
			// The old x is needed for y after x[i] has been replaced.
			double px = x[i];
			x[i] = xx * px + xy * y[i] + tx;
			y[i] = yx * px + yy * y[i] + ty;
		}
	}

}
