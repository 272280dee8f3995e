package com.galrodor.map.geomap.render;

/**
 * Implemented by engines that draw in 3D.
 */
public interface RenderEngineExt3D
{
	/**
	 * Height above the map plane, in pixels, for what is drawn next; 0 is the plane.
	 */
	public void setZLevel(double z_level);

	/**
	 * Draws the following calls into a front-facing box at (x, y) on the map, with coordinates
	 * relative to the box corner.
	 */
	public void setRenderTargetFront(double x, double y, double width, double height);

	/**
	 * Returns to drawing onto the map.
	 */
	public void setRenderTargetMap();
}
