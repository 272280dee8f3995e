/*
 * Draws the image with its bottom edge on the point, clamped into the bounds. The frame is drawn
 * afterwards, so it lies on top of the image's border pixels.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderImage;

/**
 * An image with a black frame, above the point.
 */
public class TooltipComponentImage extends TooltipComponentBase
{
  protected RenderImage image;

  public TooltipComponentImage(FeatureTooltipFactoryImage factory, RenderImage image)
  { this.image = image; }

  public void render(RenderContext context, RenderEngine engine, double x, double y)
  {
    // width and height come from the image itself, so the tooltip is always drawn at the image's
    // own size.
    double width = image.getWidth(), height = image.getHeight();
    DoublePoint pos = adjustPosition(x, y - height, width, height);
    engine.renderImage(image, pos.x, pos.y);
    engine.setColor(RenderColor.BLACK);
    engine.renderRectangle(pos.x, pos.y, width, height);
  }
}
