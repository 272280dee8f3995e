/*
 * Draws multi-line tooltip text with an optional fill and border. setText stores a transformed
 * copy of the given text. render measures the text with the current font and positions the box
 * through adjustPosition so that its bottom sits at y. It then draws each line in turn.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.sdf.util.SDFStringTokenizer;
import com.galrodor.sdf.util.StringUtil;

public class TooltipComponentText extends TooltipComponentBase
{
  protected String		text      = null;
	protected int 			text_margin = 2;

  /**
   * Scratch box refilled by getBoundingBox on every render call.
   */
  protected BoundingBox text_bb = new BoundingBox();

  protected RenderFont  font;
  protected RenderColor text_color;
  protected RenderColor fill_color;
  protected RenderColor border_color;

	public TooltipComponentText(RenderFont font,RenderColor text_color,RenderColor fill_color,RenderColor border_color,int text_margin) {

		this.font 			 = font;		
		this.text_color  = text_color;
    this.fill_color  = fill_color;
    this.border_color = border_color;
		this.text_margin = text_margin;
	}

	public TooltipComponentText(String text,RenderFont font,RenderColor text_color,RenderColor fill_color,RenderColor border_color,int text_margin) {
    this(font,text_color,fill_color,border_color,text_margin);
    setText(text);
	}
  
  public void setText(String argText)
  {
  	text = StringUtil.transformSpecialCharacters(argText);
  }

  public void render(RenderContext gc,RenderEngine e,double x,double y)
  {
  	// Nothing is drawn while text is null.
  	if (text == null) return;

		e.setFont(font);

		// The font is set first because the box is measured with the engine's current font.
		e.getBoundingBox(text,text_margin,text_bb);

    // Subtracting the box height places the box above the point: y 200 with height 40 asks for top
    // 160, and adjustPosition may shift it further.
    DoublePoint pos = adjustPosition(x,y - text_bb.dy,text_bb.dx,text_bb.dy);

    if (fill_color != null)
    {
    	e.setColor(fill_color);
    	e.renderFilledRectangle(pos.x,pos.y,text_bb.dx,text_bb.dy);
    }

    if (border_color != null)
    {
      e.setColor(border_color);
      e.renderRectangle(pos.x,pos.y,text_bb.dx,text_bb.dy);
    }
   	
    // The measured box's x serves as the left inset and its y as the step between lines.
    int cur_xpos = (int)(pos.x + text_bb.x);
    int cur_ypos = (int)(pos.y + e.getFontAscent() + text_bb.x / 2.0);
    
  	e.setColor(text_color);    
  	
    SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
    // Both \n and \r split lines; the tokenizer obtained by allocate is handed back with recycle
    // after the loop.
    tokenizer.reset(text,"\n\r");
    while (tokenizer.hasMoreTokens())
    {    	
    	String line = tokenizer.nextToken();
    	
    	e.renderString(line,cur_xpos,cur_ypos);
    	
    	cur_ypos += (int)text_bb.y;
    }
    tokenizer.recycle();
  }
}
