/*
 * Output record for one line's drawing parameters, filled by LineStyleTemplate.getLineStyle:
 * widths and arrow sizes are in pixels, and a null border, center or arrow color means that part
 * is not drawn.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.render.RenderColor;

/**
 * style description for a line
 */
public class LineStyle {
public RenderColor fill_color = null;
public double width = 1.0;
public double fill_dash_distance = 0.0;

public RenderColor border_color = null;
public double border_width = 0.0;
public double border_dash_distance = 0.0;

public RenderColor center_color = null;
public double center_width = 0.0;
public double center_dash_distance = 0.0;

public RenderColor arrow_color = null;
public double arrow_width = 0.0;
public double arrow_length = 0.0;
public double arrow_dist = 0.0;
public double arrow_shaft_length = 0.0;
public double arrow_shaft_width = 0.0;

}
