/*
 * Base for image tooltips. Subclasses fetch the image; this class caches it on the feature under a
 * reserved property, scales it down to maxSize, and wraps it in an image tooltip component. A
 * failed lookup is cached as a marker, so later calls skip the fetch.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.props.EmptyPropertySet;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public abstract class FeatureTooltipFactoryImage implements FeatureTooltipFactory 
{
  /**
   * Reserved property key holding either the cached RenderImage or the NO_IMAGE marker.
   */
  static final String  IMAGE_PROP_NAME = "#tooltip_img#";
  /**
   * The marker is compared by reference, so only this constant instance counts as "no image".
   */
  static final String  NO_IMAGE        = "<invalid>";
          
  RenderFont  font      = null;
  /**
   * The default of Integer.MAX_VALUE means images are never scaled.
   */
  int         max_size   = Integer.MAX_VALUE;
  
  public void init(SDFNode props,StreamLocator locator) throws Exception 
  {
    max_size = props.getInteger("maxSize",Integer.MAX_VALUE);
  }

  public TooltipComponent createTooltipComponent(MapComponent comp, Feature feat)
  {
    Object image_obj = feat.properties.getProperty(IMAGE_PROP_NAME);
    
    RenderImage image;
    if (image_obj == null)
    {
      image = null;
      try {
        image = resolveImage(comp,feat);
      } catch(Exception e) {
        // Resolution errors are printed and then handled like a missing image.
        e.printStackTrace();
      }
      
      if (image == null)
      {
        // The shared empty property set is never written, so features using it retry the fetch on
        // every call.
        if (feat.properties != EmptyPropertySet.INSTANCE) {
          feat.properties.setProperty(IMAGE_PROP_NAME,NO_IMAGE);
        }
        return null;
      }
      
      int width = image.getWidth();
      int height = image.getHeight();
      if (width > max_size || height > max_size)
      {
        // The tighter axis sets the scale and keeps the aspect ratio: a 400x200 image with maxSize
        // 100 gets scale 0.25 and becomes 100x50.
        double scale = Math.min((double)max_size/(double)width,(double)max_size/(double)height);
        image = image.getScaledImage((int)(width * scale),(int)(height * scale));
      }
      feat.properties.setProperty(IMAGE_PROP_NAME,image);
      
      return new TooltipComponentImage(this,image);
    } 
    else
    {
      return (image_obj != NO_IMAGE) ? new TooltipComponentImage(this,(RenderImage)image_obj) : null;
    } 
  }
  
  protected abstract RenderImage resolveImage(MapComponent comp,Feature feat) throws Exception;
}
