/*
 * Adds a cached bounding box to a double-coordinate geometry, where a negative bb_dx marks the
 * cache as stale. getBoundingBox answers from the cache, or, when stale, clears the caller's box,
 * accumulates this geometry into it and stores the outcome. resetBoundingBox marks it stale again,
 * and setBoundingBox stores a box supplied from outside.
 */
package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;

public class DoubleGeometryShape extends DoubleGeometry implements Shape
{
  protected double bb_x = 0.0;
  protected double bb_y = 0.0;
  /**
   * Starting at -1 leaves the cache stale, so the first getBoundingBox call computes the box.
   */
  protected double bb_dx = -1.0;
  protected double bb_dy = -1.0;

  public
  DoubleGeometryShape()
  {
  }

  /**
   * allocate a DoubleGeometry with the given specified capacity for shape elements.
   */

  public
  DoubleGeometryShape(int size)
  {
    super(size);
  }

  public
  DoubleGeometryShape(DoubleGeometryShape geo)
  {
    super(geo);
    this.bb_x = geo.bb_x;
    this.bb_y = geo.bb_y;
    this.bb_dx = geo.bb_dx;
    this.bb_dy = geo.bb_dy;
  }

  public void
  resetBoundingBox()
  {
    // Only dx is reset because getBoundingBox tests dx alone to decide whether to recompute.
    bb_dx = -1.0;
  }

  public void
  setBoundingBox(double x, double y, double dx, double dy)
  {
    bb_x = x;
    bb_y = y;
    bb_dx = dx;
    bb_dy = dy;
  }

  public void
  getBoundingBox(BoundingBox bb)
  {
    if(bb_dx < 0.0)
    {
      bb.clear();
      addToBoundingBox(bb);
      bb_x = bb.x;
      bb_y = bb.y;
      bb_dx = bb.dx;
      bb_dy = bb.dy;
    }
    else
    {
      bb.x = bb_x;
      bb.y = bb_y;
      bb.dx = bb_dx;
      bb.dy = bb_dy;
    }
  }

  public void
  getGeometry(DoubleGeometry result)
  {
    result.copyFrom(this);
  }
}
