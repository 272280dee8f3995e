/*
 * Draws a map scale bar in screen space: a four-segment bar whose length in metres, yards, feet or
 * miles is picked from the current pixels-per-metre, labelled with that length and anchored to a
 * side, corner or centre of the render bounds. init reads size, colours, font, anchors and units
 * from the layer properties. paintTop and addLabelConstraints derive the same anchored position
 * from these shared fields and getUsedWidth, so the label matcher can keep map labels off the bar
 * and its text. paintTop clears the engine matrix so it draws in pixels, and sets the previous
 * matrix back at the end of a full draw.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.MathUtils;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.labeling.LabelConstraint;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class ScaleBarLayer extends MapLayer {
	/**
	 * Unit codes held in units; init maps the units property onto them and setUnits takes one
	 * directly. Any other value falls into paintTop's final else branch and is drawn as metric.
	 */
	public static final int UNITS_METRIC = 0;
	public static final int UNITS_IMPERIAL_YARD = 1;
	public static final int UNITS_IMPERIAL_FOOT = 2;

	/**
	 * Anchors use -1 for left/top, 0 for centre and 1 for right/bottom; the defaults put the bar
	 * at the bottom left. Unrecognised property strings leave these values as they are.
	 */
	int anchor_x = -1, anchor_y = 1;

	/**
	 * Pixel gap between the bar and the anchored edge of the render bounds; centred anchors ignore
	 * it.
	 */
	double inset_x = 10, inset_y = 10;

	double height=6, width=200, used_width=0;
	/**
	 * Upper limit on the ruler width as a percentage of the target width, applied in getUsedWidth.
	 */
	double maxHorizontalRatio = 100;

	RenderColor scale_border_color;
	RenderColor scale_fill_color;

	RenderColor text_color = RenderColor.BLACK;
	RenderColor text_border_color = RenderColor.WHITE;
	RenderColor text_shadow_color = null;
	int text_shadow_xoff = 1;
	int text_shadow_yoff = 1;

	RenderFont font = new RenderFont("Arial", 0, 10);

	int units = UNITS_METRIC;

	@Override
  public void init(SDFNode props, StreamLocator locator) throws Exception {
		super.init(props, locator);
		height = props.getDouble("height");
		width = props.getDouble("width");
		font = SDFUtil.getFont(props, "font");
		maxHorizontalRatio = props.getDouble("maxHorizontalRatio", 100);
		text_color = SDFUtil.getColor(props, "textColor", RenderColor.BLACK);
		// Unlike the field initialiser, a missing textBorderColor yields null here, so no text
		// halo is drawn unless one is configured.
		text_border_color = SDFUtil.getColor(props, "textBorderColor", null);
		text_shadow_color = SDFUtil.getColor(props, "textShadowColor", null);

		scale_border_color = SDFUtil.getColor(props, "scaleBorderColor", RenderColor.BLACK);
		scale_fill_color = SDFUtil.getColor(props, "scaleFillColor", RenderColor.WHITE);

		text_shadow_xoff = props.getInteger("textShadowXOffset", 1);
		text_shadow_yoff = props.getInteger("textShadowYOffset", 1);

		String s_anchor_x = props.getString("horizontalAnchor", null);
		if(s_anchor_x != null) {
			if(s_anchor_x.equals("left")) anchor_x = -1;
			else if(s_anchor_x.equals("center")) anchor_x = 0;
			else if(s_anchor_x.equals("right")) anchor_x = 1;
		}
		String s_anchor_y = props.getString("verticalAnchor", null);
		if(s_anchor_y != null) {
			if(s_anchor_y.equals("top")) anchor_y = -1;
			else if(s_anchor_y.equals("center")) anchor_y = 0;
			else if(s_anchor_y.equals("bottom")) anchor_y = 1;
		}
		String s_units = props.getString("units", null);
		if(s_units != null) {
			// Both spellings select yards for short bars; any other string keeps metric.
			if(s_units.equals("imperial") || s_units.equals("imperial-yard")) units = UNITS_IMPERIAL_YARD;
			else if(s_units.equals("imperial-foot")) units = UNITS_IMPERIAL_FOOT;
		}
	}
  public void setUnits(int _units) {
  	units = _units;
  }

	@Override
  public void paintTop(RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
		setupRenderEngine(context, engine, transform);

		BoundingBox bb = engine.getRenderBounds();
		PerspectiveMatrix old_matrix = engine.getMatrix();
		engine.setMatrix(null);

		// Without a pixels-per-metre value no length can be derived, so nothing is drawn.
		double ppm = transform.getPixelPerMeter();
		if(ppm != 0) {
  		double scalebar_start_x;
  		double scalebar_start_y;
  		double scalebar_width;

  		// ruler_width is the pixel length allowed for the bar; divided by ppm it gives the length
  		// in metres that the bar may show at most.
  		double ruler_width = getUsedWidth(transform);
  		double ruler_length_meter = ruler_width/ppm;

  		String scale_text;

  		// Determine the length of the scale bar in m
  		double scale_length_meter;
  		// Bars under 0.1 mile are labelled in whole yards and longer ones in miles. A 100 m ruler
  		// is about 0.062 mi, so it takes the yard branch with about 109 yd before floor125; a 500
  		// m ruler is about 0.31 mi and is labelled in miles. Both branches recompute
  		// scale_length_meter from the rounded value, so the drawn bar matches its text.
  		if(units == UNITS_IMPERIAL_YARD) {
    		double scale_length_mile = ruler_length_meter/1609.344;
    		double scale_length_yard = 1760*scale_length_mile;
    		if(scale_length_mile<0.1) {
    			scale_length_yard = MathUtils.floor125(scale_length_yard);

    			scale_text = Integer.toString((int)scale_length_yard);
      		scale_text += "yd";
      		scale_length_meter = scale_length_yard/1760*1609.344;
    		}
    		else {
      		scale_length_mile = MathUtils.floor125(scale_length_mile);
      		scale_length_meter = scale_length_mile*1609.344;

      		// Below one mile the fraction is kept, e.g. Double.toString(0.5) gives "0.5mi"; from
      		// one mile up the value is truncated to an int.
      		if(scale_length_mile < 1) scale_text = Double.toString(scale_length_mile);
      		else scale_text = Integer.toString((int)scale_length_mile);
      		scale_text += "mi";
    		}
  		}
  		else if(units == UNITS_IMPERIAL_FOOT) {
    		// Same rule as the yard branch, with 5280 feet per mile, so short bars read in whole
    		// feet.
    		double scale_length_mile = ruler_length_meter/1609.344;
    		double scale_length_feet = 5280*scale_length_mile;
    		if(scale_length_mile<0.1) {
      		scale_length_feet = MathUtils.floor125(scale_length_feet);
      		scale_text = Integer.toString((int)scale_length_feet);
      		scale_text += "ft";
      		scale_length_meter = scale_length_feet/5280*1609.344;
    		}
    		else {
      		scale_length_mile = MathUtils.floor125(scale_length_mile);
      		scale_length_meter = scale_length_mile*1609.344;

      		if(scale_length_mile < 1) scale_text = Double.toString(scale_length_mile);
      		else scale_text = Integer.toString((int)scale_length_mile);
      		scale_text += "mi";
    		}
  		}
  		else {
    		// Metric picks the largest unit the rounded length reaches: 2000 gives "2km", 500
    		// gives "500m", 0.05 gives "5cm", 0.002 gives "2mm". Below a millimetre the method
    		// returns without drawing.
    		scale_length_meter = MathUtils.floor125(ruler_length_meter);
    		if(scale_length_meter >= 1000) {
    			scale_text = (int)(scale_length_meter/1000)+"km";
    		}
    		else if(scale_length_meter >= 1) {
    			scale_text = (int)(scale_length_meter)+"m";
    		}
    		else if(scale_length_meter >= 0.01) {
      		scale_text = (int)(100*scale_length_meter)+"cm";
    		}
    		else if(scale_length_meter >= 0.001) {
      		scale_text = (int)(1000*scale_length_meter)+"mm";
    		}
    		else
    			return;
  		}

  		// Compute horizontal position
  		if(anchor_x == -1) scalebar_start_x = bb.x+inset_x;
  		else if(anchor_x == 0) scalebar_start_x = bb.x+(bb.dx - ruler_width)/2;
  		else scalebar_start_x = bb.x+bb.dx-ruler_width-inset_x;

  		// Compute vertical position
  		if(anchor_y == -1) scalebar_start_y = bb.y+inset_y+engine.getFontAscent();
  		else if(anchor_y == 0) scalebar_start_y = bb.y+bb.dy/2;
  		else scalebar_start_y = bb.y+bb.dy-(inset_y+height);

  		// Compute sub scale_length and the scale_length. The segment sequence is:
  		// border-color, fill-color, border-color, fill-color
  		scalebar_width = (int)(ppm*scale_length_meter/4);
  		// Each quarter was truncated to whole pixels, so the ruler is rebuilt as four quarters; an
  		// exact 150 px gives quarters of 37 and a 148 px ruler. The start position above was
  		// computed from the getUsedWidth value, not from this drawn width.
  		ruler_width = scalebar_width*4;
  		double x = scalebar_start_x;
  		double y = scalebar_start_y;
  		double dx = scalebar_width;
  		double dy = height;

  		// Draw border rectangle
  		engine.setColor(scale_border_color);
  		engine.setPolylineWidth(1);
  		// This rectangle is two pixels wider than the ruler and the segments below are inset by
  		// one pixel and are dy-2 high, which leaves a one-pixel frame in the border colour on
  		// every side.
  		engine.renderFilledRectangle(x,y, ruler_width+2, dy);

  		// Draw the rectangles
  		engine.setColor(scale_border_color);
  		// Segments alternate border and fill colours, and x advances one quarter after each.
  		engine.renderFilledRectangle(x+1,y+1, dx,dy-2);
  		x += scalebar_width;

  		engine.setColor(scale_fill_color);
  		engine.renderFilledRectangle(x+1,y+1, dx,dy-2);
  		x += scalebar_width;

  		engine.setColor(scale_border_color);
  		engine.renderFilledRectangle(x+1,y+1, dx,dy-2);
  		x += scalebar_width;

  		engine.setColor(scale_fill_color);
  		engine.renderFilledRectangle(x+1,y+1, dx,dy-2);

  		// Draw the vertical scale marks
  		engine.setColor(scale_border_color);
  		// End ticks rise from the bar's top edge by the bar height, toward the label.
  		engine.renderLine(scalebar_start_x+1, y, scalebar_start_x+1, y-dy);
  		engine.renderLine(scalebar_start_x+ruler_width+1, y, scalebar_start_x+ruler_width+1, y-dy);

  		// Draw the scale factors
  		double scale_x = engine.getFontWidth(scale_text);
  		// The label is centred over the drawn ruler width.
  		scale_x = scalebar_start_x + (ruler_width-scale_x)/2;
  		double scale_y = scalebar_start_y;

  		engine.setFont(font);
  		// The baseline sits 2 px above the bar's top edge, so the text stands on the bar.
  		scale_y -= 2;
  		// Halo first, then shadow, then the main colour, so the main text ends up on top.
  		if(text_border_color != null) {
    		engine.setColor(text_border_color);
    		engine.renderStringBorder(scale_text, scale_x,scale_y);
  		}
    	if(text_shadow_color != null) {
    		engine.setColor(text_shadow_color);
    		engine.renderString(scale_text, scale_x+text_shadow_xoff,scale_y+text_shadow_yoff);
    	}
  		engine.setColor(text_color);
  		engine.renderString(scale_text, scale_x,scale_y);

  		engine.setMatrix(old_matrix);
		}
	}

	/**
	 * Reserves two boxes with the label matcher: one over the bar at its anchored position, and
	 * one as tall as the font ascent sitting 3 px above the bar for the text. It uses the same
	 * anchor rules as paintTop, but sets this layer's font before reading the ascent and uses the
	 * getUsedWidth value rather than the drawn width.
	 */
	@Override
  public void addLabelConstraints(RenderContext context, RenderEngine engine, DrawPointTransformation transform, LabelMatcher label_matcher) {
		BoundingBox render_bb = engine.getRenderBounds();

		engine.setFont(font);
		double scale_ypos = engine.getFontAscent();
		double ruler_width = getUsedWidth(transform);

		// Compute horizontal position
		double scalebar_start_x;
		if(anchor_x == -1) scalebar_start_x = render_bb.x+inset_x;
		else if(anchor_x == 0) scalebar_start_x = render_bb.x+(render_bb.dx - ruler_width)/2;
		else scalebar_start_x = render_bb.x+render_bb.dx-ruler_width-inset_x;

		// Compute vertical position
		double scalebar_start_y;
		if(anchor_y == -1) scalebar_start_y = render_bb.y+inset_y+scale_ypos;
		else if(anchor_y == 0) scalebar_start_y = render_bb.y+render_bb.dy/2;
		else scalebar_start_y = render_bb.y+render_bb.dy-(inset_y+height);

		double x = scalebar_start_x;
		double y = scalebar_start_y;
		double dx = ruler_width;
		double dy = height;
		LabelConstraint free_bb = LabelConstraint.allocate();
		free_bb.setBB(x,y,dx,dy);
		label_matcher.addLabelConstraint(free_bb);

		x = scalebar_start_x;
		y = scalebar_start_y;
		y -= 3+scale_ypos;
		dy = scale_ypos;
		free_bb = LabelConstraint.allocate();
		free_bb.setBB(x,y,dx,dy);
		label_matcher.addLabelConstraint(free_bb);
	}

	/**
	 * Returns width unless it exceeds maxHorizontalRatio percent of the target width, in which
	 * case that percentage of the target is used. Width 200 on a 1000 px target is 20%, so 200 is
	 * kept; on a 150 px target it is about 133%, above 100, giving 150. The target width is
	 * truncated to an int first, and a zero width makes ratio infinite and the result 0.
	 */
	private double getUsedWidth(DrawPointTransformation transform) {
  	int out_size_x = (int)transform.getTargetBoundingBox().dx;
  	
  	double ratio = width*100/(double)out_size_x;
  	double used_width;
  	if(ratio > maxHorizontalRatio) {
  		used_width = maxHorizontalRatio*out_size_x/100;
  	}
  	else
  		used_width = width;
  	
  	return used_width;
  }
}
