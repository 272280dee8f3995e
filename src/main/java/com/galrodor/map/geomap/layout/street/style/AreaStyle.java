/*
 * Extends SymbolStyle, so an area style also carries a symbol. By default fill, border and shadow
 * are all off, with a one-pixel border width and no shadow offset.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.render.RenderColor;

/**
 * Style of an area as written by AreaStyleTemplate.getAreaStyle; values are in pixels and a null
 * color switches that part off.
 */
public class AreaStyle extends SymbolStyle
{
	public RenderColor fill_color = null;
	public RenderColor border_color = null;
	public double border_width = 1.0;
	public double border_dash_dist = 0.0;
	public RenderColor shadow_color = null;
	public double shadow_offset_x = 0.0;
	public double shadow_offset_y = 0.0;
	public boolean shadow_shift_geo = false;
}
