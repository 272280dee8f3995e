/*
 * Image tooltip that fills a URL template with the feature's properties and loads the resulting
 * image through the locator given to init.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.StringTemplate;
import com.galrodor.map.geomap.util.locator.ImageLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class FeatureTooltipFactoryImageURL extends FeatureTooltipFactoryImage 
{
  StreamLocator  locator       = null;
  StringTemplate url_template = null;
  RenderImage    image         = null;
  
  public FeatureTooltipFactoryImageURL() {
  }

  public void init(SDFNode props,StreamLocator locator) throws Exception 
  {
    super.init(props,locator);
    
    this.locator = locator;
    // The "url" property is read without a default.
    this.url_template = new StringTemplate(props.getString("url"));
  }

  protected RenderImage resolveImage(MapComponent comp,Feature feat) throws Exception
  {
    String url_str = url_template.apply(feat.properties);
    
    // A null from the template means no image. The locator passed to init must be an ImageLocator,
    // or the cast throws ClassCastException, which the base class prints.
    return (url_str == null) ? null : ((ImageLocator)locator).getImage(url_str);
  }
}
