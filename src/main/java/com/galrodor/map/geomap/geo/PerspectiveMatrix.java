/*
 * Holds a 3x3 projective transform as nine public fields and composes it, inverts it and applies
 * it to points, buffers and boxes. multiply and preMultiply build on setProduct, which writes
 * through set. The mapping builders derive matrices from point pairs: mapPoints solves an affine
 * map from three pairs, and mapQuadrilaterals chains setSquareToQuad for the target with the
 * inverted one for the source. Affine matrices carry the last row (0, 0, 1).
 */
package com.galrodor.map.geomap.geo;

/**
 * A projective 2D transformation (3x3 matrix):
 * x' = (xx*x + xy*y + tx) / w, y' = (yx*x + yy*y + ty) / w with w = p0*x + p1*y + p2.
 * multiply appends on the right (applied first to points), preMultiply on the left.
 */
public class PerspectiveMatrix
{
	/**
	 * The three rows of the matrix; the defaults form the identity.
	 */
	public double xx = 1.0, xy = 0.0, tx = 0.0;
	public double yx = 0.0, yy = 1.0, ty = 0.0;
	public double p0 = 0.0, p1 = 0.0, p2 = 1.0;

	public PerspectiveMatrix()
	{
	}

	public PerspectiveMatrix(PerspectiveMatrix m)
	{
		setTo(m);
	}

	protected void set(double xx, double xy, double tx, double yx, double yy, double ty, double p0, double p1, double p2)
	{
		this.xx = xx; this.xy = xy; this.tx = tx;
		this.yx = yx; this.yy = yy; this.ty = ty;
		this.p0 = p0; this.p1 = p1; this.p2 = p2;
	}

	public void setTo(PerspectiveMatrix m)
	{
		set(m.xx, m.xy, m.tx, m.yx, m.yy, m.ty, m.p0, m.p1, m.p2);
	}

	public void setTo(AffineMatrix m)
	{
		set(m.xx, m.xy, m.tx, m.yx, m.yy, m.ty, 0.0, 0.0, 1.0);
	}

	/**
	 * Matrices with the same nine fields are equal, as RenderEngine.setMatrix compares them.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof PerspectiveMatrix)) return false;
		PerspectiveMatrix m = (PerspectiveMatrix)o;
		return xx == m.xx && xy == m.xy && tx == m.tx && yx == m.yx && yy == m.yy && ty == m.ty
			&& p0 == m.p0 && p1 == m.p1 && p2 == m.p2;
	}

	public int hashCode()
	{
		return java.util.Arrays.hashCode(new double[] { xx, xy, tx, yx, yy, ty, p0, p1, p2 });
	}

	/**
	 * True when the last row is (0, 0, 1), so the fields xx..ty alone describe the mapping.
	 */
	public boolean isAffine()
	{
		return p0 == 0.0 && p1 == 0.0 && p2 == 1.0;
	}

	/**
	 * this = a * b
	 */
	protected void setProduct(PerspectiveMatrix a, PerspectiveMatrix b)
	{
		set(a.xx * b.xx + a.xy * b.yx + a.tx * b.p0, a.xx * b.xy + a.xy * b.yy + a.tx * b.p1, a.xx * b.tx + a.xy * b.ty + a.tx * b.p2,
			a.yx * b.xx + a.yy * b.yx + a.ty * b.p0, a.yx * b.xy + a.yy * b.yy + a.ty * b.p1, a.yx * b.tx + a.yy * b.ty + a.ty * b.p2,
			a.p0 * b.xx + a.p1 * b.yx + a.p2 * b.p0, a.p0 * b.xy + a.p1 * b.yy + a.p2 * b.p1, a.p0 * b.tx + a.p1 * b.ty + a.p2 * b.p2);
	}

	/**
	 * this = this * m
	 */
	public void multiply(PerspectiveMatrix m)
	{
		setProduct(new PerspectiveMatrix(this), m);
	}

	public void multiply(AffineMatrix m)
	{
		PerspectiveMatrix pm = new PerspectiveMatrix();
		pm.setTo(m);
		multiply(pm);
	}

	/**
	 * this = m * this
	 */
	public void preMultiply(PerspectiveMatrix m)
	{
		setProduct(m, new PerspectiveMatrix(this));
	}

	/**
	 * Inverts this matrix in place; the result is scaled so that p2 is 1 when possible.
	 */
	public void invert()
	{
		// a, b and c are the cofactors of the first column; the inverse is the adjugate divided by
		// det, and det 0 gives infinite or NaN fields.
		double a = yy * p2 - ty * p1, b = ty * p0 - yx * p2, c = yx * p1 - yy * p0;
		double det = xx * a + xy * b + tx * c;
		set(a / det, (tx * p1 - xy * p2) / det, (xy * ty - tx * yy) / det,
			b / det, (xx * p2 - tx * p0) / det, (tx * yx - xx * ty) / det,
			c / det, (xy * p0 - xx * p1) / det, (xx * yy - xy * yx) / det);
		// Matrices that differ only by a common factor map points alike, so dividing by p2 keeps
		// the mapping; an affine input already yields p2 = (xx*yy - xy*yx) / det = 1.
		if (p2 != 0.0 && p2 != 1.0)
			set(xx / p2, xy / p2, tx / p2, yx / p2, yy / p2, ty / p2, p0 / p2, p1 / p2, 1.0);
	}

	public void apply(DoublePoint p)
	{
		double w = p0 * p.x + p1 * p.y + p2;
		// px is held apart because p.y still needs the old p.x; w = 0 gives infinite coordinates.
		double px = (xx * p.x + xy * p.y + tx) / w;
		p.y = (yx * p.x + yy * p.y + ty) / w;
		p.x = px;
	}

	public void apply(DoublePointBuffer points)
	{
		double[] x = points.x, y = points.y;
		for (int i = 0; i < points.size; i++)
		{
			double w = p0 * x[i] + p1 * y[i] + p2;
			double px = (xx * x[i] + xy * y[i] + tx) / w;
			y[i] = (yx * x[i] + yy * y[i] + ty) / w;
			x[i] = px;
		}
	}

	/**
	 * Replaces the box by the box around its four transformed corners.
	 */
	public void apply(BoundingBox bb)
	{
		// A projective map can turn the box into any quadrilateral, so the new box is rebuilt from
		// the four transformed corners.
		DoublePointBuffer corners = new DoublePointBuffer();
		corners.addPoint(bb.x, bb.y);
		corners.addPoint(bb.x + bb.dx, bb.y);
		corners.addPoint(bb.x, bb.y + bb.dy);
		corners.addPoint(bb.x + bb.dx, bb.y + bb.dy);
		apply(corners);
		bb.clear();
		corners.addToBoundingBox(bb);
	}

	/**
	 * Sets this to the affine mapping that takes s1, s2 and s3 to d1, d2 and d3. Returns false,
	 * leaving the matrix as it was, when the source points lie on one line.
	 */
	public boolean mapPoints(DoublePoint s1, DoublePoint d1, DoublePoint s2, DoublePoint d2, DoublePoint s3, DoublePoint d3)
	{
		// Example: (0,0), (1,0), (0,1) to (5,5), (7,5), (5,8) gives det 1, mxx 2, myy 3, mxy = myx
		// = 0 and translation (5,5), so (x, y) maps to (2x + 5, 3y + 5).
		double ax = s2.x - s1.x, ay = s2.y - s1.y, bx = s3.x - s1.x, by = s3.y - s1.y;
		double det = ax * by - ay * bx;
		// Collinear or coinciding sources give det 0 and no unique map.
		if (det == 0.0) return false;
		double dax = d2.x - d1.x, day = d2.y - d1.y, dbx = d3.x - d1.x, dby = d3.y - d1.y;
		// solves M * (a b) = (da db) for the linear part
		double mxx = (dax * by - dbx * ay) / det, mxy = (dbx * ax - dax * bx) / det;
		double myx = (day * by - dby * ay) / det, myy = (dby * ax - day * bx) / det;
		set(mxx, mxy, d1.x - mxx * s1.x - mxy * s1.y, myx, myy, d1.y - myx * s1.x - myy * s1.y, 0.0, 0.0, 1.0);
		return true;
	}

	/**
	 * Sets this to the projective mapping that takes the four corners of source to the four
	 * corners of target, in order.
	 */
	public void mapQuadrilaterals(DoublePointBuffer source, DoublePointBuffer target)
	{
		// The source quad goes back to the unit square, then the square goes to the target;
		// multiply puts inv_source on the right so it acts first. Both buffers need at least four
		// points.
		PerspectiveMatrix inv_source = new PerspectiveMatrix();
		inv_source.setSquareToQuad(source);
		inv_source.invert();
		setSquareToQuad(target);
		multiply(inv_source);
	}

	/**
	 * Sets this to the mapping of the unit square corners (0,0), (1,0), (1,1), (0,1) onto the
	 * first four points of q (P. Heckbert, Fundamentals of Texture Mapping, 1989).
	 */
	protected void setSquareToQuad(DoublePointBuffer q)
	{
		double[] x = q.x, y = q.y;
		double sx = x[0] - x[1] + x[2] - x[3], sy = y[0] - y[1] + y[2] - y[3];
		// sx and sy vanish for a parallelogram, whose map is affine: (0,0), (1,0) and (1,1) go to
		// points 0, 1 and 2.
		if (sx == 0.0 && sy == 0.0)
		{
			set(x[1] - x[0], x[2] - x[1], x[0], y[1] - y[0], y[2] - y[1], y[0], 0.0, 0.0, 1.0);
			return;
		}
		double dx1 = x[1] - x[2], dx2 = x[3] - x[2], dy1 = y[1] - y[2], dy2 = y[3] - y[2];
		// g and h, the projective terms, solve a 2x2 system by Cramer's rule; den is 0 when points
		// 1, 2 and 3 lie on one line.
		double den = dx1 * dy2 - dx2 * dy1;
		double g = (sx * dy2 - dx2 * sy) / den, h = (dx1 * sy - sx * dy1) / den;
		set(x[1] - x[0] + g * x[1], x[3] - x[0] + h * x[3], x[0],
			y[1] - y[0] + g * y[1], y[3] - y[0] + h * y[3], y[0], g, h, 1.0);
	}
}
