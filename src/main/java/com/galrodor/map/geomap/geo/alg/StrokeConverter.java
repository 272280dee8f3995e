/*
 * Builds a fillable outline of a stroked primitive. convert first flattens the primitive into the
 * reused points buffer, then appends one counter-clockwise part per segment quad, per join and per
 * round cap. addPart opens the area with the first part and adds every later part to it, tracked
 * by first_part, which convert resets, so each call yields one area. The setters only store
 * values, which take effect on the next convert.
 */
package com.galrodor.map.geomap.geo.alg;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointBuffer;

/**
 * Turns the stroke of a line or ring into an area, so that it can be transformed and filled where
 * a renderer cannot stroke (perspective drawing). Join and cap styles take the values of the
 * RenderEngine constants: JOIN_BEVEL 0, JOIN_ROUND 1, CAP_BUTT 0, CAP_ROUND 1.
 */
public class StrokeConverter
{
	protected static final int JOIN_BEVEL = 0;
	protected static final int JOIN_ROUND = 1;
	protected static final int CAP_BUTT = 0;
	protected static final int CAP_ROUND = 1;

	/**
	 * Corners per full circle for round joins and caps.
	 */
	protected static final int CIRCLE_STEPS = 16;

	/**
	 * Full stroke width; the parts reach half of it to each side of the path.
	 */
	protected double width = 1.0;
	protected int join_style = JOIN_BEVEL;
	protected int cap_style = CAP_BUTT;
	/**
	 * Scratch buffer, refilled by flatten on every convert call.
	 */
	protected DoublePointBuffer points = new DoublePointBuffer();
	/**
	 * True until the first part of the current convert has been written.
	 */
	protected boolean first_part;

	public void setStrokeWidth(double width)
	{
		this.width = width;
	}

	public void setJoinStyle(int style)
	{
		join_style = style;
	}

	public void setCapStyle(int style)
	{
		cap_style = style;
	}

	/**
	 * Appends to target the outline of the stroke along the primitive geo[start..end) as one area
	 * of counter-clockwise parts (y axis up): a quad per segment, a disc or bevel triangle per
	 * join and a disc per round cap. Filled with the non-zero rule the parts give the stroke.
	 * Rings (types 3 and 4) are closed and get joins instead of caps; curves are flattened.
	 */
	public void convert(DoubleGeometry geo, int start, int end, DoubleGeometry target)
	{
		flatten(geo, start, end);
		boolean closed = geo.types[start] == DoubleGeometry.AREA || geo.types[start] == DoubleGeometry.AREA_PART;
		double[] x = points.x, y = points.y;
		int n = points.size;
		// A ring stored with its first point repeated at the end is trimmed, so the wrap-around
		// segment is not doubled: (0,0), (1,0), (1,1), (0,0) gives n = 3.
		if (closed && n > 1 && x[0] == x[n - 1] && y[0] == y[n - 1]) n--;
		double half = width / 2.0;
		first_part = true;
		// A single point has no direction: rings and round caps give a disc, and butt caps give
		// nothing.
		if (n == 1)
		{
			if (closed || cap_style == CAP_ROUND) addDisc(target, x[0], y[0], half);
			return;
		}
		// A ring also has the segment from its last point back to its first.
		int segments = closed ? n : n - 1;
		for (int i = 0; i < segments; i++)
		{
			int j = (i + 1) % n;
			double dx = x[j] - x[i], dy = y[j] - y[i], length = Math.sqrt(dx * dx + dy * dy);
			// addFlat drops repeated points and the closing copy was trimmed above, so length is
			// not zero here; (nx, ny) is the left normal scaled to half the width.
			double nx = -dy / length * half, ny = dx / length * half;
			// The order left start, right start, right end, left end runs counter-clockwise with y
			// up: for direction (1, 0) it gives (0, h), (0, -h), (L, -h), (L, h).
			addPart(target, x[i] + nx, y[i] + ny);
			target.addLinearCurve(x[i] - nx, y[i] - ny);
			target.addLinearCurve(x[j] - nx, y[j] - ny);
			target.addLinearCurve(x[j] + nx, y[j] + ny);
		}
		// Open lines get joins at their inner points only; their ends belong to the caps.
		for (int i = closed ? 0 : 1; i < (closed ? n : n - 1); i++)
		{
			if (join_style == JOIN_ROUND)
				addDisc(target, x[i], y[i], half);
			else
				addBevel(target, x[(i + n - 1) % n], y[(i + n - 1) % n], x[i], y[i], x[(i + 1) % n], y[(i + 1) % n], half);
		}
		// Butt caps add nothing, since the segment quads already end flat at the end points.
		if (!closed && cap_style == CAP_ROUND)
		{
			addDisc(target, x[0], y[0], half);
			addDisc(target, x[n - 1], y[n - 1], half);
		}
	}

	/**
	 * Collects the points of the primitive without repeated points; curves become 8 straight
	 * pieces each.
	 */
	protected void flatten(DoubleGeometry geo, int start, int end)
	{
		points.clear();
		double[] x = geo.x, y = geo.y;
		for (int i = start; i < end; i++)
		{
			// A control point after the first point starts a curve from the point before it: one
			// control point makes a quadratic and two a cubic Bezier curve.
			if (geo.types[i] == DoubleGeometry.CONTROL && i > start)
			{
				int last = i + 1 < end && geo.types[i + 1] == DoubleGeometry.CONTROL ? i + 2 : i + 1;
				if (last >= end) last = end - 1;
				// t runs from 1/8 to 8/8, so the curve's end point is added at k = 8, while its
				// start was already added.
				for (int k = 1; k <= 8; k++)
				{
					double t = k / 8.0, u = 1.0 - t;
					if (last == i + 1)
						addFlat(u * u * x[i - 1] + 2 * u * t * x[i] + t * t * x[last], u * u * y[i - 1] + 2 * u * t * y[i] + t * t * y[last]);
					else
						addFlat(u * u * u * x[i - 1] + 3 * u * u * t * x[i] + 3 * u * t * t * x[i + 1] + t * t * t * x[last],
							u * u * u * y[i - 1] + 3 * u * u * t * y[i] + 3 * u * t * t * y[i + 1] + t * t * t * y[last]);
				}
				// Skips past the end point, which the loop above has already added.
				i = last;
			}
			else addFlat(x[i], y[i]);
		}
	}

	protected void addFlat(double x, double y)
	{
		int n = points.size;
		// Consecutive equal points are dropped, so no flattened segment has zero length.
		if (n == 0 || points.x[n - 1] != x || points.y[n - 1] != y) points.addPoint(x, y);
	}

	protected void addPart(DoubleGeometry target, double x, double y)
	{
		if (first_part) target.newArea(x, y);
		else target.newAreaPart(x, y);
		first_part = false;
	}

	protected void addDisc(DoubleGeometry target, double cx, double cy, double r)
	{
		// 16 corners from angle 0 upward, 22.5 degrees apart, counter-clockwise with y up.
		addPart(target, cx + r, cy);
		for (int k = 1; k < CIRCLE_STEPS; k++)
		{
			double a = 2.0 * Math.PI * k / CIRCLE_STEPS;
			target.addLinearCurve(cx + r * Math.cos(a), cy + r * Math.sin(a));
		}
	}

	/**
	 * Fills the gap on the outer side of the corner at (x1, y1) between the ends of its two
	 * segment quads.
	 */
	protected void addBevel(DoubleGeometry target, double x0, double y0, double x1, double y1, double x2, double y2, double half)
	{
		double dx0 = x1 - x0, dy0 = y1 - y0, l0 = Math.sqrt(dx0 * dx0 + dy0 * dy0);
		double dx1 = x2 - x1, dy1 = y2 - y1, l1 = Math.sqrt(dx1 * dx1 + dy1 * dy1);
		// Cross product of the two directions: positive for a left turn with y up, and zero for a
		// straight or reversed corner, which gets no bevel.
		double turn = dx0 * dy1 - dy0 * dx1;
		if (turn == 0.0) return;
		// the outer side is right of the path for a left turn
		double sign = turn > 0.0 ? -1.0 : 1.0;
		// a is the outer corner at the end of the incoming quad, and b the outer corner at the
		// start of the outgoing quad.
		double ax = x1 - dy0 / l0 * half * sign, ay = y1 + dx0 / l0 * half * sign;
		double bx = x1 - dy1 / l1 * half * sign, by = y1 + dx1 / l1 * half * sign;
		addPart(target, x1, y1);
		// The order keeps the triangle counter-clockwise: for (0, 0), (1, 0), (1, 1) the turn is
		// 1, a is (1, -h) and b is (1 + h, 0), and (1, 0), a, b runs counter-clockwise.
		if (turn > 0.0)
		{
			target.addLinearCurve(ax, ay);
			target.addLinearCurve(bx, by);
		}
		else
		{
			target.addLinearCurve(bx, by);
			target.addLinearCurve(ax, ay);
		}
	}
}
