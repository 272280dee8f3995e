/*
 * Base for symbol painters: subclasses supply the draw area and the painting, while this class
 * keeps the resources listener and builds hit testing on top of getDrawArea.
 */
package com.galrodor.map.geomap.layout.street.symbol;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;
import com.galrodor.map.geomap.util.sdf.Initializable;

/**
 * Paints a symbol at a screen point. scale is the symbol size in pixels, rotation is in radians.
 */
public abstract class SymbolPainter implements Initializable
{
	protected ResourcesLoadedListener resources_listener = null;

	/**
	 * Scratch box reused by every isInside call on this painter, so such calls must not overlap
	 * across threads.
	 */
	private BoundingBox tmp_bb = new BoundingBox();

	public void setResourcesLoadedListener(ResourcesLoadedListener listener)
	{
		resources_listener = listener;
	}

	/**
	 * Loads what the painter needs; the listener is told when something was loaded.
	 */
	public void loadResources()
	{
	}

	/**
	 * Writes the screen box the symbol covers into bb.
	 */
	public abstract void getDrawArea(double x, double y, double scale, double rotation, BoundingBox bb);

	public abstract void paint(RenderEngine engine, double x, double y, double scale, double rotation);

	/**
	 * True if (px, py) lies in the draw area widened by tolerance on every side.
	 */
	public boolean isInside(double x, double y, double scale, double rotation, double px, double py, double tolerance)
	{
		getDrawArea(x, y, scale, rotation, tmp_bb);
		// Edges count as inside. Example: an area at x 10 with width 20 and tolerance 2 accepts px
		// from 8 to 32.
		return px >= tmp_bb.x - tolerance && px <= tmp_bb.x + tmp_bb.dx + tolerance
			&& py >= tmp_bb.y - tolerance && py <= tmp_bb.y + tmp_bb.dy + tolerance;
	}
}
