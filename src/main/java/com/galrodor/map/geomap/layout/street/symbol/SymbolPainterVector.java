/*
 * Paints and measures a VectorImage through one affine matrix, rebuilt on each call from the
 * point, scale, rotation and anchor. loadResources reads the image box once per image set and then
 * tells the listener.
 */
package com.galrodor.map.geomap.layout.street.symbol;

import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.svg.VectorImage;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

/**
 * Paints a VectorImage so that its larger side is scale pixels long and its anchor lies on the
 * point. The anchor is given relative to the image box origin, in units of its larger side:
 * (0.5, 0.5) is the middle of a square image.
 */
public class SymbolPainterVector extends SymbolPainter
{
	protected VectorImage image = null;
	protected double anchor_x = 0.5;
	protected double anchor_y = 0.5;
	protected AffineMatrix matrix = new AffineMatrix();
	boolean loaded = false;
	private DoublePoint tmp_p = new DoublePoint();

	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		image = null;
		loaded = false;
		setAnchor(0.5, 0.5);
	}

	public void setVectorImage(VectorImage image)
	{
		this.image = image;
		// A new image clears loaded, so the listener hears again once the new image is read.
		loaded = false;
	}

	public void setAnchor(double x, double y)
	{
		anchor_x = x;
		anchor_y = y;
	}

	/**
	 * Reading the box makes a lazily loaded image load; the listener hears of it once.
	 */
	public void loadResources()
	{
		if (!loaded && image != null)
		{
			image.getBoundingBox();
			loaded = true;
			if (resources_listener != null) resources_listener.resourcesLoaded();
		}
	}

	protected void initTransformMatrix(double x, double y, double scale, double rotation)
	{
		BoundingBox bb = image.getBoundingBox();
		double maxd = bb.getMaxExtension();
		// An image box with no extent uses 1, which keeps the scale division finite.
		if (maxd <= 0) maxd = 1;
		matrix.setToIdentity();
		// Example: a 20 by 10 box at 0, 0 with anchor 0.5, 0.5 has maxd 20, so scale 40 doubles it
		// and the image point 10, 10 lands on x, y.
		matrix.translate(x, y);
		matrix.rotate(rotation);
		matrix.scale(scale / maxd, scale / maxd);
		matrix.translate(-bb.x - anchor_x * maxd, -bb.y - anchor_y * maxd);
	}

	public void paint(RenderEngine engine, double x, double y, double scale, double rotation)
	{
		if (image == null) return;
		initTransformMatrix(x, y, scale, rotation);
		image.paint(engine, matrix);
	}

	/**
	 * The box around the four transformed corners of the image box.
	 */
	public void getDrawArea(double x, double y, double scale, double rotation, BoundingBox bb)
	{
		bb.x = x;
		bb.y = y;
		bb.dx = 0;
		bb.dy = 0;
		// Without an image the area is an empty box at the point.
		if (image == null) return;
		// Overwrites the shared matrix, as paint does.
		initTransformMatrix(x, y, scale, rotation);
		BoundingBox ib = image.getBoundingBox();
		double min_x = Double.MAX_VALUE, min_y = Double.MAX_VALUE, max_x = -Double.MAX_VALUE, max_y = -Double.MAX_VALUE;
		for (int i = 0; i < 4; i++)
		{
			// Bits 0 and 1 of i pick the corner: 0 is the box origin, 1 adds dx, 2 adds dy, 3 adds
			// both.
			tmp_p.x = ib.x + ((i & 1) == 0 ? 0 : ib.dx);
			tmp_p.y = ib.y + ((i & 2) == 0 ? 0 : ib.dy);
			// With rotation the result is the axis-aligned box around the turned corners, so it
			// can be larger than the image itself.
			matrix.apply(tmp_p);
			min_x = Math.min(min_x, tmp_p.x);
			min_y = Math.min(min_y, tmp_p.y);
			max_x = Math.max(max_x, tmp_p.x);
			max_y = Math.max(max_y, tmp_p.y);
		}
		bb.x = min_x;
		bb.y = min_y;
		bb.dx = max_x - min_x;
		bb.dy = max_y - min_y;
	}
}
