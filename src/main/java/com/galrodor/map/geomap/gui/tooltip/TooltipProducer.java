package com.galrodor.map.geomap.gui.tooltip;

/**
 * A renderable that has its own tooltips; MapComponent asks its overlays before the map.
 */
public interface TooltipProducer
{
  /** The tooltip for the point x, y or null. */
  public TooltipComponent getTooltipComponent(double x, double y);
}
