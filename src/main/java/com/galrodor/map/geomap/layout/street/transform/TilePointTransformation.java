/*
 * Chains a base DrawPointTransformation with a tile mapping. Points first go through the base,
 * then the tile rectangle tile_target_bb, which is a sub-rectangle of the base's target area, is
 * stretched onto this object's own target bounding box. setTile fixes that rectangle relative to
 * the base target's origin and then runs updateTransform, which copies the base's pixel-per-unit
 * values and recomputes the source boxes from the target boxes. The inverse methods undo the tile
 * mapping before handing points back to the base, while panning and display-area calls go straight
 * to the base.
 */
package com.galrodor.map.geomap.layout.street.transform;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;

public class TilePointTransformation extends DrawPointTransformation
{
	/**
	 * Null after the no-argument constructor, and most methods dereference it, so setBaseTransform
	 * must be called before the transformation is used.
	 */
	DrawPointTransformation		base_transform		= null;

	/**
	 * Tile offset and size exactly as passed to setTile, relative to the base target's origin; the
	 * point mappings read tile_target_bb instead of these.
	 */
	double						tile_pos_x			= 0;

	double						tile_pos_y			= 0;

	double						tile_width			= 0;

	double						tile_height			= 0;

	/**
	 * Tile rectangle in the base's target coordinates; its dx and dy are divisors in every forward
	 * mapping, so they must be nonzero before points are mapped.
	 */
	BoundingBox					tile_target_bb		= new BoundingBox();

	public TilePointTransformation()
	{

	}

	public TilePointTransformation(DrawPointTransformation base)
	{
		base_transform = base;
	}

	@Override
	protected void updateTransform()
	{
		// The base is refreshed first so the three ppu values copied below are current; the tile
		// step leaves pixel density to the base.
		base_transform.updatePPU();

		readonly_ppu = base_transform.readonly_ppu;
		quality_ppu = base_transform.quality_ppu;
		detail_ppu = base_transform.detail_ppu;

		// The source boxes are derived from the targets through the inverse path, which runs
		// through tile_target_bb, so they must be rebuilt after every setTile.
		inverseTransformBoundingBox(target_bounding_box, source_bounding_boxes);
		inverseTransformBoundingBox(_ext_target_bounding_box, _ext_source_bounding_boxes);
	}

	@Override
	public boolean isValid()
	{
		// The tile's own target box must be non-empty, and the base is asked only when it is.
		return !target_bounding_box.isEmpty() && base_transform.isValid();
	}

	public DrawPointTransformation getBaseTransform()
	{
		return base_transform;
	}

	public void setBaseTransform(DrawPointTransformation base_transform)
	{
		this.base_transform = base_transform;
	}

	@Override
	public synchronized void setTargetBoundingBox(double x, double y, double dx, double dy)
	{
		super.setTargetBoundingBox(x, y, dx, dy);
	}

	/**
	 * The base target box is read at call time, so tile_target_bb keeps that origin until setTile
	 * runs again; for example, a base target x=100 with x=256 and dx=256 gives tile_target_bb
	 * x=356 and dx=256.
	 */
	public void setTile(double x, double y, double dx, double dy)
	{
		tile_pos_x = x;
		tile_pos_y = y;
		tile_width = dx;
		tile_height = dy;

		BoundingBox base_target_bb = base_transform.getTargetBoundingBox();

		tile_target_bb.x = base_target_bb.x + tile_pos_x;
		tile_target_bb.dx = tile_width;

		tile_target_bb.y = base_target_bb.y + tile_pos_y;
		tile_target_bb.dy = tile_height;

		// note that target_bounding_box defines the region on the DrawPane !!!
		// (i.e. the tile's position and size)
		updateTransform();
	}

	/**
	 * Pixel density comes unchanged from the base, matching the ppu values copied in
	 * updateTransform.
	 */
	protected double calcPixelPerUnit()
	{
		return base_transform.calcPixelPerUnit();
	}

	public boolean transform(DoublePoint p)
	{
		// If the base transform fails, the method returns false and the tile step is skipped.
		if (!base_transform.transform(p)) return false;

		// relative position of point within base-target-bounding-box
		double x_fac = (p.x - tile_target_bb.x) / tile_target_bb.dx;
		double y_fac = (p.y - tile_target_bb.y) / tile_target_bb.dy;

		// convert into target-coordinates
		p.x = target_bounding_box.x + target_bounding_box.dx * x_fac;
		// For example, with tile_target_bb x=356, dx=256 and a target x=0, dx=512, a base result
		// of 484 gives x_fac 0.5 and p.x 256.
		p.y = target_bounding_box.y + target_bounding_box.dy * y_fac;

		return true;
	}

	public boolean inverseTransform(DoublePoint p)
	{
		// Steps run in the reverse order of transform: the tile stretch is undone first, then the
		// base inverts and its result is returned.
		double x_fac = (p.x - target_bounding_box.x) / target_bounding_box.dx;
		double y_fac = (p.y - target_bounding_box.y) / target_bounding_box.dy;

		p.x = tile_target_bb.x + tile_target_bb.dx * x_fac;
		p.y = tile_target_bb.y + tile_target_bb.dy * y_fac;

		return base_transform.inverseTransform(p);
	}

	public boolean transformPoints(DoublePointBuffer points)
	{
		// Uses the same mapping as transform, but the scale factors are computed once for the
		// whole buffer; only the first points.size entries are changed.
		if (!base_transform.transformPoints(points)) return false;

		int array_size = points.size;
		double[] x = points.x;
		double[] y = points.y;

		double x_fac = target_bounding_box.dx / tile_target_bb.dx;
		double y_fac = target_bounding_box.dy / tile_target_bb.dy;

		for (int i = 0; i < array_size; i++)
		{
			x[i] = target_bounding_box.x + (x[i] - tile_target_bb.x) * x_fac;
			y[i] = target_bounding_box.y + (y[i] - tile_target_bb.y) * y_fac;
		}
		return true;
	}

	public void inverseTransformPoints(DoublePointBuffer points)
	{
		int array_size = points.size;
		double[] x = points.x;
		double[] y = points.y;

		// These are the reciprocal factors of transformPoints; the base inverse runs after the
		// loop, and its outcome is not reported because the method returns nothing.
		double x_fac = tile_target_bb.dx / target_bounding_box.dx;
		double y_fac = tile_target_bb.dy / target_bounding_box.dy;

		for (int i = 0; i < array_size; i++)
		{
			x[i] = tile_target_bb.x + (x[i] - target_bounding_box.x) * x_fac;
			y[i] = tile_target_bb.y + (y[i] - target_bounding_box.y) * y_fac;
		}

		base_transform.inverseTransformPoints(points);
	}

	/**
	 * Forwarded to the base; this object's tile fields are not touched here.
	 */
	public void moveRelative(double dx, double dy)
	{
		base_transform.moveRelative(dx, dy);
	}

	public void setDisplayArea(BoundingBox bb)
	{
		base_transform.setDisplayArea(bb);
	}

	protected void copyFrom(DrawPointTransformation t)
	{
		// The cast throws ClassCastException unless t is a TilePointTransformation.
		TilePointTransformation transform = (TilePointTransformation) t;

		// The base is set to the result of the source base's cloneTransform rather than to the
		// same reference.
		base_transform = transform.base_transform.cloneTransform();

		tile_pos_x = transform.tile_pos_x;
		tile_pos_y = transform.tile_pos_y;
		tile_width = transform.tile_width;
		tile_height = transform.tile_height;

		// setTo writes into this object's existing box, so the tile_target_bb reference itself
		// stays the same.
		tile_target_bb.setTo(transform.tile_target_bb);

		super.copyFrom(transform);
	}

	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer();

		result.append("tile transform:\n");
		result.append(super.toString());

		result.append("tile_pos (");
		result.append(tile_pos_x);
		result.append(",");
		result.append(tile_pos_y);
		result.append(") ");

		result.append("tile_size (");
		result.append(tile_width);
		result.append(",");
		result.append(tile_height);
		result.append(")\n");

		result.append("base transform:\n");
		result.append(base_transform.toString());

		return result.toString();
	}

	@Override
	public void getTargetGeometry(DoubleGeometry geometry)
	{
		DoubleGeometry target;

		// With a clipping engine, the base writes into cached_geometry and only the clipped result
		// reaches the caller's geometry; without one, the caller's geometry is mapped in place.
		if (clipping_engine != null)
		{
			target = cached_geometry;
		}
		else
		{
			target = geometry;
		}

		base_transform.getTargetGeometry(target);

		int array_size = target.size;
		double[] x = target.x;
		double[] y = target.y;

		// Uses the same tile mapping as transformPoints, applied to the base's output.
		double x_fac = target_bounding_box.dx / tile_target_bb.dx;
		double y_fac = target_bounding_box.dy / tile_target_bb.dy;

		for (int i = 0; i < array_size; i++)
		{
			x[i] = target_bounding_box.x + (x[i] - tile_target_bb.x) * x_fac;
			y[i] = target_bounding_box.y + (y[i] - tile_target_bb.y) * y_fac;
		}

		if (clipping_engine != null)
		{
			clipping_engine.clip(target, geometry, false);
		}
	}
}
