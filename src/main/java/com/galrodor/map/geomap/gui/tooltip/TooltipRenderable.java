/*
 * Holds one tooltip and its anchor point. render hands it the engine's current render bounds and
 * draws it, and draws nothing while the component is null.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.Renderable;

/**
 * The overlay that draws the current tooltip, if any, inside the render bounds.
 */
public class TooltipRenderable extends Renderable
{
  protected TooltipComponent component = null;
  protected double x, y;

  /**
   * Both methods share the object lock, so render never pairs a new component with an old point.
   */
  public synchronized void setTooltipComponent(TooltipComponent component, double x, double y)
  {
    this.component = component;
    this.x = x;
    this.y = y;
  }

  protected synchronized void render(RenderContext context, RenderEngine engine)
  {
    if (component != null)
    {
      component.setBounds(engine.getRenderBounds());
      component.render(context, engine, x, y);
    }
  }
}
