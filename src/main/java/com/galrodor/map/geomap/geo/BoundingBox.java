/*
 * Stores a box as corner and size, grows it point by point, and tests it against points and other
 * boxes.
 */
package com.galrodor.map.geomap.geo;

/**
 * An axis-parallel box from (x, y) to (x+dx, y+dy). A negative dx or dy marks an empty box; a
 * single point is a box of size 0, which is not empty. Edges count as inside.
 */
public class BoundingBox
{
	public double x;
	public double y;
	public double dx;
	public double dy;

	/**
	 * Creates an empty box.
	 */
	public BoundingBox()
	{
		clear();
	}

	public BoundingBox(double x, double y, double dx, double dy)
	{
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
	}

	public BoundingBox(BoundingBox bb)
	{
		setTo(bb);
	}

	public void setTo(BoundingBox bb)
	{
		x = bb.x;
		y = bb.y;
		dx = bb.dx;
		dy = bb.dy;
	}

	public void clear()
	{
		x = 0.0;
		y = 0.0;
		// Negative sizes make the box empty, so the next addPoint takes over the point as the
		// whole box.
		dx = -1.0;
		dy = -1.0;
	}

	public boolean isEmpty()
	{
		return dx < 0.0 || dy < 0.0;
	}

	public void addPoint(double px, double py)
	{
		if (isEmpty())
		{
			x = px;
			y = py;
			dx = 0.0;
			dy = 0.0;
			return;
		}
		// For example, with x 0 and dx 2, px -1 gives x -1 and dx 3; then px 5 gives dx 6.
		if (px < x) { dx += x - px; x = px; }
		else if (px > x + dx) dx = px - x;
		if (py < y) { dy += y - py; y = py; }
		else if (py > y + dy) dy = py - y;
	}

	/**
	 * Grows this box to the union with bb; an empty bb changes nothing.
	 */
	public void addBoundingBox(BoundingBox bb)
	{
		if (bb.isEmpty()) return;
		addPoint(bb.x, bb.y);
		addPoint(bb.x + bb.dx, bb.y + bb.dy);
	}

	/**
	 * Moves every edge outwards by d.
	 */
	public void extend(double d)
	{
		// A negative d shrinks the box, which turns empty once -d exceeds half of dx or dy.
		x -= d;
		y -= d;
		dx += 2.0 * d;
		dy += 2.0 * d;
	}

	public double getMaxExtension()
	{
		// On an empty box this is negative.
		return Math.max(dx, dy);
	}

	public boolean contains(double px, double py)
	{
		return !isEmpty() && px >= x && py >= y && px <= x + dx && py <= y + dy;
	}

	public boolean contains(DoublePoint p)
	{
		return contains(p.x, p.y);
	}

	public boolean contains(BoundingBox bb)
	{
		// Both corners inside is enough, since every other point of an axis-parallel box lies
		// between them.
		return !bb.isEmpty() && contains(bb.x, bb.y) && contains(bb.x + bb.dx, bb.y + bb.dy);
	}

	public boolean intersects(BoundingBox bb)
	{
		// Boxes that only share an edge or a corner count as intersecting.
		return !isEmpty() && !bb.isEmpty() && bb.x <= x + dx && x <= bb.x + bb.dx
			&& bb.y <= y + dy && y <= bb.y + bb.dy;
	}

	public String toString()
	{
		return "[" + x + ", " + y + ", " + dx + ", " + dy + "]";
	}
}
