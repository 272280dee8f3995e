/*
 * Holds an area's configured look, read from an SDF node by init, and turns it into pixel values
 * for one drawing transformation. getAreaStyle copies the colors, sizes the border and the shadow
 * offsets, and lets an optional symbol template complete the same style object. getClipExtension
 * estimates how far these decorations reach beyond the geometry. The resource methods only forward
 * to the symbol template.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.street.width.WidthFunction;
import com.galrodor.map.geomap.layout.street.width.WidthFunctionFactory;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class AreaStyleTemplate extends StyleTemplate {
public RenderColor		border_color = null;
public RenderColor		fill_color = null;
public WidthFunction	border_width = null;
public double			border_dash_dist = 0.0;
public RenderColor		shadow_color = null;
/**
 * Shadow offsets are stored in meters and become pixels when multiplied by the transformation's
 * pixel-per-meter factor.
 */
public double			shadow_offset_x = 0.0;
public double			shadow_offset_y = 0.0;
public boolean			shadow_shift_geo = false;

public SymbolStyleTemplate symbol_template = null;

public AreaStyleTemplate() {
}

public AreaStyleTemplate(SDFNode props, StreamLocator locator) throws Exception {
	init(props, locator);
}

public void init(SDFNode props, StreamLocator locator) throws Exception {
	fill_color = SDFUtil.getColor(props, "fillColor", null);
	border_color = SDFUtil.getColor(props, "borderColor", null);
	shadow_color = SDFUtil.getColor(props, "shadowColor", null);
	// Border width and dash distance are read only when a border color exists; otherwise they keep
	// their defaults.
	if(border_color != null) {
		String width_str = props.getString("borderWidth", null);
		if(width_str == null) width_str = props.getString("borderWidthFunction", null);
		if(width_str != null) {
			border_width = WidthFunctionFactory.getWidthFunction(width_str);
		}
		border_dash_dist = props.getDouble("borderDashDistance", 0.0);
	}
	if(shadow_color != null) {
		// With a shadow color set, each offset defaults to one meter.
		shadow_offset_x = props.getDouble("shadowOffsetX", 1.0);
		shadow_offset_y = props.getDouble("shadowOffsetY", 1.0);
		shadow_shift_geo = props.getBoolean("shadowShiftGeometry", false);
	}
	// load symbol if defined
	SDFNode symbol_props = props.getSDFNode("symbol", null);
	if(symbol_props != null) {
		symbol_template = new SymbolStyleTemplate(symbol_props, locator);
	} else {
		symbol_template = null;
	}
}

public void getAreaStyle(DrawPointTransformation transform, AreaStyle style) {
	style.border_color = border_color;
	style.fill_color = fill_color;
	if(border_width != null) {
		style.border_width = border_width.getWidth(transform.mag_ppu);
	} else {
		style.border_width = transform.perspMagnification; // 1 pixel
	}
	if(shadow_color != null) {
		double ppm = transform.getPixelPerMeter();
		style.shadow_color = shadow_color;
		style.shadow_offset_x = shadow_offset_x * ppm;
		style.shadow_offset_y = shadow_offset_y * ppm;
		style.shadow_shift_geo = shadow_shift_geo;
		// scale shadow offsets shorter than one pixel up to unit length
		double dist = Math.sqrt(style.shadow_offset_x * style.shadow_offset_x + style.shadow_offset_y * style.shadow_offset_y);
		// Example: offsets of 0.3 and 0.4 pixels give dist 0.5 and become 0.6 and 0.8, a length of
		// one pixel; a zero offset is skipped, which avoids dividing by zero.
		if(dist > 0.0 && dist < 1.0) {
			style.shadow_offset_x /= dist;
			style.shadow_offset_y /= dist;
		}
	} else {
		// no shadow
		style.shadow_color = null;
		style.shadow_offset_x = 0.0;
		style.shadow_offset_y = 0.0;
		style.shadow_shift_geo = false;
	}
	style.border_dash_dist = border_dash_dist;
	// get symbol if defined
	if(symbol_template != null) {
		symbol_template.getSymbolStyle(transform, style);
	} else {
		// no symbol
		style.symbol_painter = null;
	}
}

/**
 * Without a symbol template there is nothing to load, so this method and loadResources do nothing.
 */
public void setResourcesLoadedListener(ResourcesLoadedListener listener) {
	if(symbol_template != null) symbol_template.setResourcesLoadedListener(listener);
}
public void loadResources() {
	if(symbol_template != null) symbol_template.loadResources();
}
public double getClipExtension(DrawPointTransformation transform) {
	// take border width and possible shadow into account
	double ext = 0.0;
	// As in getAreaStyle, the border width here is not multiplied by the perspective
	// magnification.
	if(border_width != null) ext = border_width.getWidth(transform.mag_ppu);
	if(shadow_color != null) {
		double ppm = transform.getPixelPerMeter();
		double offset;
		offset = shadow_offset_x * ppm;
		// The result is the largest of the border width and the two offsets, plus one pixel; e.g.
		// a border of 2 and offsets of 3 and 1 pixels give 4.
		if(offset > ext) ext = offset;
		offset = shadow_offset_y * ppm;
		if(offset > ext) ext = offset;
	}
	return(1.0 + ext);
}

}
