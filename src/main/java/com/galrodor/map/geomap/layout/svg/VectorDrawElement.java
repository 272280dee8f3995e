/*
 * A geometry that carries its own stroke width, fill rule and stroke and fill colours, with both
 * colours null by default.
 */
package com.galrodor.map.geomap.layout.svg;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.render.RenderColor;

public class VectorDrawElement extends DoubleGeometry
{
	public double stroke_width		= 1.0;
	/**
	 * 0 equals RenderEngine.FILL_EVEN_ODD.
	 */
	public int fill_rule			= 0;

	public RenderColor stroke_color		= null;
	public RenderColor fill_color		= null;

	public VectorDrawElement()
	{
		fill_rule = 0;
	}
}
