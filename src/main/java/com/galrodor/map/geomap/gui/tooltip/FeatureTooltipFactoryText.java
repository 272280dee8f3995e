/*
 * Tooltip factory that turns a feature into text through a configured pattern, with font, colors
 * and margin read from properties; each call creates a new text component.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureStringFactory;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class FeatureTooltipFactoryText implements FeatureTooltipFactory 
{
	FeatureStringFactory string_factory = null;
  RenderFont           font           = null;
  RenderColor          text_color     = RenderColor.BLACK;
  RenderColor          fill_color     = null;
  RenderColor          border_color   = null;
  int                  text_margin    = 0;	

	public FeatureTooltipFactoryText() {
	}

  public void init(SDFNode props,StreamLocator locator) throws Exception 
  {
    String pattern = props.getString("textPattern");
		try {
      string_factory = new FeatureStringFactory(pattern);
		} 
		catch(Exception e) {
      // An unparsable pattern is passed to props.throwException together with the pattern string.
      props.throwException("invalid text pattern '" + pattern + "'");
		}

    font = SDFUtil.getFont(props,"font",RenderFont.ARIAL10);
    
		text_color 	 = SDFUtil.getColor(props,"textColor",RenderColor.BLACK);
    // Fill and border default to null, and TooltipComponentText skips drawing any null color.
    fill_color   = SDFUtil.getColor(props,"fillColor",null);
		border_color = SDFUtil.getColor(props,"borderColor",null);	
    
		// The text margin defaults to 5.
		text_margin = props.getInteger("textMargin",5);
  }

  public TooltipComponent createTooltipComponent(MapComponent comp,Feature feat)
  {
    TooltipComponentText result = new TooltipComponentText(font,text_color,fill_color,border_color,text_margin);
    
    result.setText(string_factory.getString(feat));
    
    return result;
  }
}
