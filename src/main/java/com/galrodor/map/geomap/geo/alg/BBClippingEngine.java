/*
 * Clips a DoubleGeometry to an axis-aligned box held in fields set by setClippingRect. clip walks
 * the source primitives with nextPrimitive and hands each one to a copy, to clipLine or to
 * clipRing, tracking whether the current area has written a ring yet. clipLine shares t0 and t1
 * with clipT, and clipRing reuses the ring and ring2 buffers, so one engine runs one clip at a
 * time.
 */
package com.galrodor.map.geomap.geo.alg;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointBuffer;

/**
 * Clips geometries against a box (edges inside). Points outside are dropped, lines are cut into
 * the pieces inside (Liang-Barsky), and the rings of areas are clipped to the box
 * (Sutherland-Hodgman), which can leave edges along the box border. Primitives that lie wholly
 * inside are copied unchanged, curves included; crossing primitives are clipped as polylines
 * through all their points.
 */
public class BBClippingEngine
{
	/**
	 * The defaults form an empty box with max below min, so nothing counts as inside before
	 * setClippingRect.
	 */
	protected double min_x = 0.0, min_y = 0.0, max_x = -1.0, max_y = -1.0;
	protected double t0, t1;
	protected DoublePointBuffer ring = new DoublePointBuffer();
	protected DoublePointBuffer ring2 = new DoublePointBuffer();

	public void setClippingRect(BoundingBox bb)
	{
		min_x = bb.x;
		min_y = bb.y;
		max_x = bb.x + bb.dx;
		max_y = bb.y + bb.dy;
	}

	public void clip(DoubleGeometry source, DoubleGeometry target)
	{
		clip(source, target, false);
	}

	/**
	 * Replaces target with the parts of source inside the box; source and target must differ.
	 * With keepAllPrimitives, a primitive with nothing inside still leaves its first entry, moved
	 * onto the box, so no primitive disappears.
	 */
	public void clip(DoubleGeometry source, DoubleGeometry target, boolean keepAllPrimitives)
	{
		target.clear();
		boolean area_open = false;
		for (int s = 0, e; s < source.size; s = e)
		{
			e = source.nextPrimitive(s + 1);
			byte type = source.types[s];
			int old_size = target.size;
			// area_open tells whether the current area has written a ring; if its outer ring is
			// clipped away, the next ring that is written becomes AREA.
			if (type == DoubleGeometry.AREA) area_open = false;
			if (inside(source, s, e))
			{
				// an area part keeps its role only after a ring of its area
				target.copyFrom(source, s, e - s);
				if (type == DoubleGeometry.AREA_PART && !area_open) target.types[old_size] = DoubleGeometry.AREA;
			}
			else if (type == DoubleGeometry.AREA || type == DoubleGeometry.AREA_PART)
				clipRing(source, s, e, target, area_open ? DoubleGeometry.AREA_PART : DoubleGeometry.AREA);
			else if (type != DoubleGeometry.POINT)
				clipLine(source, s, e, target, type);
			// Nothing was written: points outside and fully clipped primitives vanish unless
			// keepAllPrimitives clamps their first entry onto the box.
			if (target.size == old_size)
			{
				if (keepAllPrimitives)
					target.addPoint(type, Math.max(min_x, Math.min(max_x, source.x[s])), Math.max(min_y, Math.min(max_y, source.y[s])));
			}
			else if (type == DoubleGeometry.AREA || type == DoubleGeometry.AREA_PART) area_open = true;
		}
	}

	protected boolean inside(DoubleGeometry geo, int start, int end)
	{
		for (int i = start; i < end; i++)
			if (geo.x[i] < min_x || geo.x[i] > max_x || geo.y[i] < min_y || geo.y[i] > max_y) return false;
		return true;
	}

	protected void clipLine(DoubleGeometry source, int start, int end, DoubleGeometry target, byte type)
	{
		boolean open = false;
		for (int i = start; i + 1 < end; i++)
		{
			double x0 = source.x[i], y0 = source.y[i], dx = source.x[i + 1] - x0, dy = source.y[i + 1] - y0;
			// Liang-Barsky: the part t0..t1 of the segment lies inside
			t0 = 0.0;
			t1 = 1.0;
			// Example: the segment (-1,0) to (1,0) in the box 0..2 by -1..1 gets t0 = 0.5 from the
			// left edge and t1 = 1, so the piece (0,0) to (1,0) is written.
			if (!(clipT(-dx, x0 - min_x) && clipT(dx, max_x - x0) && clipT(-dy, y0 - min_y) && clipT(dy, max_y - y0)))
			{
				open = false;
				continue;
			}
			// A new piece starts when the previous segment ended outside or this one enters late;
			// its first point carries the primitive's type and later points carry LINEAR.
			if (!open || t0 > 0.0)
				target.addPoint(type, x0 + t0 * dx, y0 + t0 * dy);
			target.addPoint(DoubleGeometry.LINEAR, x0 + t1 * dx, y0 + t1 * dy);
			open = t1 == 1.0;
		}
	}

	/**
	 * Narrows t0..t1 to the part of the segment with p*t <= q; false when nothing is left.
	 */
	protected boolean clipT(double p, double q)
	{
		// p < 0 means the segment enters the half-plane, which raises t0; p > 0 means it leaves,
		// which lowers t1; p = 0 is parallel and inside exactly when q >= 0.
		if (p == 0.0) return q >= 0.0;
		double r = q / p;
		if (p < 0.0)
		{
			if (r > t1) return false;
			if (r > t0) t0 = r;
		}
		else
		{
			if (r < t0) return false;
			if (r < t1) t1 = r;
		}
		return true;
	}

	protected void clipRing(DoubleGeometry source, int start, int end, DoubleGeometry target, byte type)
	{
		ring.clear();
		for (int i = start; i < end; i++)
			ring.addPoint(source.x[i], source.y[i]);
		for (int edge = 0; edge < 4 && ring.size > 0; edge++)
		{
			DoublePointBuffer in = ring;
			ring2.clear();
			// Sutherland-Hodgman clips against one edge per pass: each edge j-i adds its crossing
			// when its ends lie on different sides, then adds i if i is inside.
			for (int i = 0, j = in.size - 1; i < in.size; j = i++)
			{
				double di = side(edge, in.x[i], in.y[i]), dj = side(edge, in.x[j], in.y[j]);
				if ((di >= 0.0) != (dj >= 0.0))
				{
					// di and dj differ in sign here, so dj - di is never zero.
					double t = dj / (dj - di);
					ring2.addPoint(in.x[j] + t * (in.x[i] - in.x[j]), in.y[j] + t * (in.y[i] - in.y[j]));
				}
				if (di >= 0.0) ring2.addPoint(in.x[i], in.y[i]);
			}
			// Swapping the two buffers reuses them instead of allocating for each edge.
			ring = ring2;
			ring2 = in;
		}
		// Fewer than three points enclose nothing, so the ring is dropped.
		if (ring.size < 3) return;
		target.addPoint(type, ring.x[0], ring.y[0]);
		for (int i = 1; i < ring.size; i++)
			target.addPoint(DoubleGeometry.LINEAR, ring.x[i], ring.y[i]);
	}

	/**
	 * How far a point lies on the inner side of a box edge (negative outside).
	 */
	protected double side(int edge, double x, double y)
	{
		switch (edge)
		{
			case 0: return x - min_x;
			case 1: return max_x - x;
			case 2: return y - min_y;
			default: return max_y - y;
		}
	}
}
