/*
 * Holds an ordered list of draw elements with a box and an anchor, and paints them through an
 * affine matrix. The position form of paint builds that matrix from the anchor, scale and
 * rotation, then hands off to the matrix form. That form transforms a copy of each element's
 * geometry, then fills and strokes it in the element's colours.
 */
package com.galrodor.map.geomap.layout.svg;

import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.Vector;

/**
 * A picture made of VectorDrawElements, with a bounding box and an anchor point in image
 * coordinates.
 */
public class VectorImage
{
	/**
	 * VectorDrawElements, painted in the order they were added, so later elements cover earlier
	 * ones.
	 */
	protected Vector draw_elements = new Vector();
	protected BoundingBox bounding_box = new BoundingBox(0, 0, 1, 1);
	protected DoublePoint anchor = new DoublePoint(0.5, 0.5);

	/**
	 * Starts a new, empty image.
	 */
	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		// Clearing here keeps repeated init calls from stacking elements.
		draw_elements.removeAllElements();
		setBoundingBox(0, 0, 1, 1);
		setAnchor(0.5, 0.5);
	}

	public void addDrawElement(VectorDrawElement element)
	{
		draw_elements.addElement(element);
	}

	public BoundingBox getBoundingBox()
	{
		return bounding_box;
	}

	public void setBoundingBox(double x, double y, double dx, double dy)
	{
		// A new box is made each time, so a box returned earlier by getBoundingBox keeps its old
		// values.
		bounding_box = new BoundingBox(x, y, dx, dy);
	}

	public DoublePoint getAnchor()
	{
		return anchor;
	}

	public void setAnchor(double x, double y)
	{
		anchor = new DoublePoint(x, y);
	}

	/**
	 * Paints every element through m: filled in its fill color (lines are never filled), then
	 * stroked in its stroke color with the stroke width scaled by m.
	 */
	public void paint(RenderEngine engine, AffineMatrix m)
	{
		// One pooled geometry serves all elements and is handed back by recycle at the end.
		DoubleGeometry geometry = DoubleGeometry.allocate();
		double scale = m.getScale();
		for (int i = 0; i < draw_elements.size(); i++)
		{
			VectorDrawElement element = (VectorDrawElement)draw_elements.elementAt(i);
			// Empty elements are skipped, which also keeps types[0] below from reading a missing
			// entry.
			if (element.size == 0) continue;
			// The copy is transformed, so the element's own coordinates stay in image units.
			geometry.copyFrom(element);
			m.apply(geometry);
			// Only the first segment type decides whether the element counts as a line.
			if (element.fill_color != null && element.types[0] != DoubleGeometry.LINE)
			{
				engine.setFillRule(element.fill_rule);
				engine.setColor(element.fill_color);
				engine.renderGeometry(geometry);
			}
			if (element.stroke_color != null)
			{
				// The width is in image units, so it grows with the matrix scale, e.g. width 2 at
				// scale 10 is 20 pixels.
				engine.setPolylineWidth(element.stroke_width * scale);
				engine.setColor(element.stroke_color);
				engine.renderGeometryOutline(geometry);
			}
		}
		geometry.recycle();
	}

	/**
	 * Paints the image with its anchor at (x, y), scaled by scale and turned by rotation
	 * (radians).
	 */
	public void paint(RenderEngine engine, double x, double y, double scale, double rotation)
	{
		AffineMatrix m = new AffineMatrix();
		m.translate(x, y);
		m.rotate(rotation);
		m.scale(scale, scale);
		// The anchor is moved to the origin, so with rotation 0 and scale 20 the anchor lands at
		// (x, y) and image point anchor.x + 1 lands 20 pixels to the right.
		m.translate(-anchor.x, -anchor.y);
		paint(engine, m);
	}
}
