/*
 * Stores a line's colors, width functions, visibility thresholds and arrow proportions, read from
 * an SDF node by init, and converts them into pixel values in a LineStyle for a given
 * transformation. Each optional part is drawn only when its color exists and the transformation's
 * detail_ppu exceeds that part's threshold. getWidth and getClipExtension repeat the width and
 * border rules to measure the total drawn width. init must run before the other methods, because
 * they dereference width.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.street.width.WidthFunction;
import com.galrodor.map.geomap.layout.street.width.WidthFunctionFactory;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class LineStyleTemplate extends StyleTemplate {
public RenderColor		border_color = null;
public double			border_dash_distance = 0.0;

public RenderColor		fill_color = null;
public RenderColor		no_border_fill_color = null;
public WidthFunction	width = null;
public WidthFunction	border_width = null;
public WidthFunction	center_width = null;
public double			border_threshold = 0.0;
public double			center_threshold = 0.0;
/**
 * Arrow sizes and spacing are factors of the drawn line width, not pixel values.
 */
public double			arrow_width = 0.0;
public double			arrow_length = 0.0;
public double			arrow_dist = 0.0;
public double			arrow_threshold = 0.0;
public double			arrow_shaft_width = 0.0;
public double			arrow_shaft_length = 0.0;

public double			dash_dist = 0.0;
public RenderColor arrow_color = null;
public RenderColor center_color = null;
public double center_dash_distance = 0.0;

public void init(SDFNode props, StreamLocator locator) throws Exception {
	fill_color = SDFUtil.getColor(props, "fillColor", null);
	no_border_fill_color = SDFUtil.getColor(props, "noBorderFillColor", null);
	dash_dist = props.getDouble("dashDistance", 0.0);

	String width_str = props.getString("widthFunction", null);
	// The default string "1.0" is used when neither key is present, so width is always non-null
	// after init.
	if(width_str == null) width_str = props.getString("width", "1.0");
	width = WidthFunctionFactory.getWidthFunction(width_str);

	border_color = SDFUtil.getColor(props, "borderColor", null);
	if(border_color != null) {
		width_str = props.getString("borderWidth", null);
		if(width_str == null) width_str = props.getString("borderWidthFunction", null);
		if(width_str != null) border_width = WidthFunctionFactory.getWidthFunction(width_str);
		border_threshold = props.getDouble("borderThreshold", 0.0);
		border_dash_distance = props.getDouble("borderDashDistance", 0.0);
	}

	center_color = SDFUtil.getColor(props, "centerColor", null);
	if(center_color != null) {
		width_str = props.getString("centerWidth", null);
		if(width_str != null) center_width = WidthFunctionFactory.getWidthFunction(width_str);
		center_threshold = props.getDouble("centerThreshold", 0.0);
		center_dash_distance = props.getDouble("centerDashDistance", 0.0);
	}

	arrow_color = SDFUtil.getColor(props, "arrowColor", null);
	if(arrow_color != null) {
		arrow_threshold = props.getDouble("arrowThreshold", 0.0);
		arrow_width = props.getDouble("arrowWidth", 0.4);
		// The arrow length defaults to the arrow width read on the previous line, so these two
		// reads must stay in this order.
		arrow_length = props.getDouble("arrowLength", arrow_width);
		arrow_dist = props.getDouble("arrowDist", 5.0);
		arrow_shaft_length = props.getDouble("arrowShaftLength", 0.0);
		arrow_shaft_width = props.getDouble("arrowShaftWidth", 0.1);
	}
	if(center_color == null) {
		// fall back to the alternate color settings for the center line
		center_color = SDFUtil.getColor(props, "alternateColor", null);
		if(center_color != null) {
			center_dash_distance = props.getDouble("alternateDistance", 5.0);
			center_threshold = props.getDouble("alternateThreshold", 0.0);
			// The alternate color becomes a center line as wide as the line itself, dashed every
			// alternateDistance (default 5.0).
			center_width = width;	// set the inside line width to the line width
		}
	}
}
public void getLineStyle(DrawPointTransformation transform, LineStyle style) {
	double ppu = transform.detail_ppu;
	style.fill_color = fill_color;
	style.width = transform.perspMagnification * width.getWidth(transform.mag_ppu);
	style.fill_dash_distance = dash_dist;
	// Thresholds compare strictly, so with the default of 0.0 a part appears at any positive
	// detail_ppu.
	if(ppu > border_threshold && border_color != null) {
		style.border_color = border_color;
		if(border_width != null)
			style.border_width = transform.perspMagnification * border_width.getWidth(transform.mag_ppu);
		else {
			// The default border is a fifth of the line width but at least perspMagnification;
			// e.g. a 3 pixel line at magnification 1 gives 0.6, which is raised to 1.
			style.border_width = style.width * 0.2;
			if(style.border_width < transform.perspMagnification) style.border_width = transform.perspMagnification;
		}
		style.border_dash_distance = border_dash_distance;
	} else {
		// no border edge color
		style.border_color = null;
		// When no border is drawn, noBorderFillColor, if set, replaces the fill color.
		if(no_border_fill_color != null) {
			style.fill_color = no_border_fill_color;
		}
	}
	if(ppu > center_threshold && center_color != null) {
		style.center_color = center_color;
		// Without a center width function, the center line is a fifth of the line width, with no
		// lower bound.
		style.center_width = (center_width!=null)?(transform.perspMagnification * center_width.getWidth(transform.mag_ppu)):(style.width * 0.2);
		style.center_dash_distance = center_dash_distance;
	} else {
		// no center color
		style.center_color = null;
	}

	if(ppu > arrow_threshold && arrow_color != null) {
		style.arrow_color = arrow_color;
		// Example: a 10 pixel line with the default factors gives an arrow 4 pixels wide and 4
		// long, repeated every 50 pixels.
		style.arrow_width = arrow_width * style.width;
		style.arrow_length = arrow_length * style.width;
		style.arrow_dist = arrow_dist * style.width;
		style.arrow_shaft_width = arrow_shaft_width * style.width;
		style.arrow_shaft_length = arrow_shaft_length * style.width;
	} else {
		// no arrow
		style.arrow_color = null;
	}
}
public double getWidth(DrawPointTransformation transform) {
	double w = transform.perspMagnification * width.getWidth(transform.mag_ppu);
	if(border_color != null && transform.detail_ppu > border_threshold) {
		// The total counts the border on both sides; e.g. a width of 10 with no border function
		// adds 2 on each side, giving 14.
		double border = (border_width != null)?(transform.perspMagnification * border_width.getWidth(transform.mag_ppu)):(0.2 * w);
		w += 2.0 * border;
	}
	return(w);
}
public double getClipExtension(DrawPointTransformation transform) {
	// This is half the total width plus one pixel, so the 14 pixel example extends the clip by 8.
	return(getWidth(transform)/2.0 + 1.0);
}

}
