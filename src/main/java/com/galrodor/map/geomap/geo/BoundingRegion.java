/*
 * Keeps a list of boxes in a growing array and answers each test by checking the boxes in turn.
 * clip replaces the list with the overlaps of every pair of boxes from the two regions.
 */
package com.galrodor.map.geomap.geo;

/**
 * A region made of several boxes, for example the parts of the map that a rotated or projected
 * view shows. A point or box belongs to the region when it touches any of the boxes.
 */
public class BoundingRegion
{
	/**
	 * Slots past num keep their BoundingBox objects after clear, so adding again reuses them
	 * instead of allocating.
	 */
	protected BoundingBox[] boxes = new BoundingBox[4];
	protected int num = 0;

	public BoundingRegion()
	{
	}

	public BoundingRegion(double x, double y, double dx, double dy)
	{
		addBoundingBox(x, y, dx, dy);
	}

	public BoundingRegion(BoundingBox bb)
	{
		addBoundingBox(bb.x, bb.y, bb.dx, bb.dy);
	}

	public void clear()
	{
		num = 0;
	}

	public void addBoundingBox(double x, double y, double dx, double dy)
	{
		if (num == boxes.length)
		{
			// The array doubles when full, for example from 4 to 8 slots.
			BoundingBox[] nb = new BoundingBox[2 * num];
			System.arraycopy(boxes, 0, nb, 0, num);
			boxes = nb;
		}
		if (boxes[num] == null) boxes[num] = new BoundingBox();
		BoundingBox bb = boxes[num++];
		bb.x = x;
		bb.y = y;
		bb.dx = dx;
		bb.dy = dy;
	}

	public int getBoundingBoxNum()
	{
		return num;
	}

	public BoundingBox getBoundingBoxAt(int index)
	{
		// The stored object itself is returned, so a later clear and addBoundingBox overwrite it
		// in place.
		return boxes[index];
	}

	/**
	 * Sets bb to the box around all boxes of the region (empty for an empty region).
	 */
	public void getBoundingBox(BoundingBox bb)
	{
		bb.clear();
		for (int i = 0; i < num; i++)
			bb.addBoundingBox(boxes[i]);
	}

	public void setTo(BoundingRegion region)
	{
		clear();
		for (int i = 0; i < region.num; i++)
		{
			BoundingBox bb = region.boxes[i];
			addBoundingBox(bb.x, bb.y, bb.dx, bb.dy);
		}
	}

	public boolean intersects(BoundingBox bb)
	{
		for (int i = 0; i < num; i++)
			if (boxes[i].intersects(bb)) return true;
		return false;
	}

	/**
	 * Tells whether any point of the buffer lies in the region.
	 */
	public boolean containsPoint(DoublePointBuffer points)
	{
		for (int j = 0; j < points.size; j++)
			for (int i = 0; i < num; i++)
				if (boxes[i].contains(points.x[j], points.y[j])) return true;
		return false;
	}

	/**
	 * Reduces this region to its intersection with region.
	 */
	public void clip(BoundingRegion region)
	{
		BoundingBox[] old = boxes;
		int old_num = num;
		// There is room for every pair, and at least 4, so addBoundingBox never grows the array
		// during the loop; the old boxes stay with the old array.
		boxes = new BoundingBox[Math.max(4, old_num * region.num)];
		num = 0;
		for (int i = 0; i < old_num; i++)
		{
			for (int j = 0; j < region.num; j++)
			{
				BoundingBox a = old[i], b = region.boxes[j];
				// Only overlapping pairs add a box, and boxes that merely touch give a size of 0
				// on that axis; clipping with an empty region leaves this one empty.
				if (!a.intersects(b)) continue;
				double x = Math.max(a.x, b.x), y = Math.max(a.y, b.y);
				addBoundingBox(x, y, Math.min(a.x + a.dx, b.x + b.dx) - x, Math.min(a.y + a.dy, b.y + b.dy) - y);
			}
		}
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < num; i++)
			buf.append(boxes[i]);
		return buf.toString();
	}
}
