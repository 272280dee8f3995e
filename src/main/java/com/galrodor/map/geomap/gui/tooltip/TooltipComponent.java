/*
 * TooltipRenderable calls setBounds with the engine's render bounds right before each render, so
 * implementations can fit themselves into the visible area.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;

/**
 * Something shown as a tooltip next to the point x, y.
 */
public interface TooltipComponent
{
  /** The area the tooltip has to stay inside, set before each render. */
  public void setBounds(BoundingBox bounds);

  public void render(RenderContext context, RenderEngine engine, double x, double y);
}
