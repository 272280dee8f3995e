/*
 * Stores the bounds from setBounds and offers subclasses one helper that clamps a box into them;
 * with no bounds set, the position is left as given.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;

/**
 * Keeps tooltips inside the bounds they are rendered in.
 */
public abstract class TooltipComponentBase implements TooltipComponent
{
  protected BoundingBox bounds = null;

  public void setBounds(BoundingBox bounds)
  { this.bounds = bounds; }

  /**
   * Moves a box of the given size at x, y inside the bounds: the right and bottom edges first, then
   * the left and top, so a box larger than the bounds sticks to their left and top.
   */
  protected DoublePoint adjustPosition(double x, double y, double width, double height)
  {
    if (bounds != null)
    {
      // Example with bounds at x 0, width 100: a 30 wide box at 90 moves to 70, and a 150 wide box
      // goes to -50 and then back to 0.
      if (x + width > bounds.x + bounds.dx)
        x = bounds.x + bounds.dx - width;
      if (y + height > bounds.y + bounds.dy)
        y = bounds.y + bounds.dy - height;
      if (x < bounds.x)
        x = bounds.x;
      if (y < bounds.y)
        y = bounds.y;
    }
    return new DoublePoint(x, y);
  }
}
