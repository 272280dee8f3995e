/*
 * Draws a fixed block of text, possibly several lines, at a configured pixel position with an
 * optional filled box and outline behind it. init reads the text, font, colours, margin, position
 * and a separate free rectangle. paintTop measures the text into the shared text_bb and uses that
 * one box for both the background and the line placement. addLabelConstraints reserves only the
 * configured free rectangle, not the measured text box, so labels avoid just that area.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.geo.BoundingBox;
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
import com.galrodor.sdf.util.SDFStringTokenizer;
import com.galrodor.sdf.util.StringUtil;

public class TextLayer extends MapLayer {
	String text = null;
	RenderFont font = null;
	RenderColor text_color = RenderColor.BLACK;
	RenderColor text_border_color = RenderColor.WHITE;
	RenderColor text_shadow_color = null;
	int text_shadow_xoff = 1;
	int text_shadow_yoff = 1;

	RenderColor fill_color = null;
	RenderColor border_color = null;

	int text_margin = 0;
	
	double xpos = 0;
	double ypos = 0;
	
	double free_x = 0;
	double free_y = 0;
	double free_dx = 0;
	double free_dy = 0;

	/**
	 * Reused by every paintTop call; engine.getBoundingBox fills it, and paintTop reads dx and dy
	 * as the box size, x as the horizontal offset and y as the line step.
	 */
	BoundingBox text_bb = new BoundingBox();

	@Override
  public void init(SDFNode props, StreamLocator locator) throws Exception {
		super.init(props, locator);
		
		text = StringUtil.transformSpecialCharacters(props.getString("text"));
		font = SDFUtil.getFont(props, "font");
		text_color = SDFUtil.getColor(props, "textColor", RenderColor.BLACK);
		text_border_color = SDFUtil.getColor(props, "textBorderColor", RenderColor.WHITE);
		text_shadow_color = SDFUtil.getColor(props, "textShadowColor", null);

		text_shadow_xoff = props.getInteger("textShadowXOffset", 1);
		text_shadow_yoff = props.getInteger("textShadowYOffset", 1);
		
		fill_color = SDFUtil.getColor(props, "fillColor", null);
		border_color = SDFUtil.getColor(props, "borderColor", null);

		text_margin = props.getInteger("textMargin", 5);
		
		xpos = props.getDouble("posX", 0);
		ypos = props.getDouble("posY", 0);
		free_x = props.getDouble("freeX", 0);
		free_y = props.getDouble("freeY", 0);
		// When the free properties are unset they stay 0, so the constraint has zero area.
		free_dx = props.getDouble("freeDX", 0);
		free_dy = props.getDouble("freeDY", 0);
	}
	
	@Override
  public void paintTop(RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
		engine.setFont(font);
		// The font is set before measuring, so text_bb reflects the configured font and margin.
		engine.getBoundingBox(text, text_margin, text_bb);
		
  	if(fill_color != null) {
  		engine.setColor(fill_color);
  		engine.renderFilledRectangle(xpos,ypos, text_bb.dx,text_bb.dy);
  	}
  	if(border_color != null) {
  		engine.setColor(border_color);
  		engine.renderRectangle(xpos,ypos, text_bb.dx,text_bb.dy);
  	}
  	
  	// The first baseline starts text_bb.x in from xpos and sits the font ascent plus half of
  	// text_bb.x below ypos.
  	double cur_xpos = xpos+text_bb.x;
  	double cur_ypos = ypos+engine.getFontAscent()+text_bb.x/2;
  	
  	// Lines split on \n or \r; the tokenizer comes from allocate and is handed back with recycle
  	// after the loop.
  	SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
  	tokenizer.reset(text, "\n\r");
  	while(tokenizer.hasMoreTokens()) {
  		String cur_text = tokenizer.nextToken();
  		
  		// Halo, then shadow, then the main colour, so the main text is drawn last on each line.
  		if(text_border_color != null) {
    		engine.setColor(text_border_color);
    		engine.renderStringBorder(cur_text, cur_xpos,cur_ypos);
  		}
    	if(text_shadow_color != null) {
    		engine.setColor(text_shadow_color);
    		engine.renderString(cur_text, cur_xpos+text_shadow_xoff, cur_ypos+text_shadow_yoff);
    	}
  		engine.setColor(text_color);
  		engine.renderString(cur_text, cur_xpos,cur_ypos);
  		
  		// Each following line moves down by text_bb.y.
  		cur_ypos += text_bb.y;
  	}
  	tokenizer.recycle();
  }
	
	@Override
  public void addLabelConstraints(RenderContext context, RenderEngine engine, DrawPointTransformation transform, LabelMatcher label_matcher) {
		// The constraint uses freeX, freeY, freeDX and freeDY exactly as given and does not depend
		// on the text or the engine.
		LabelConstraint free_bb = LabelConstraint.allocate();
		free_bb.setBB(free_x,free_y,free_dx,free_dy);
		label_matcher.addLabelConstraint(free_bb);
	}
}
