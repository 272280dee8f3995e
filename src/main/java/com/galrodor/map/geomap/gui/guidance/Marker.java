/*
 * Base for map markers: subclasses report their screen area for hit tests and draw themselves,
 * both at the screen point the overlay computed from lon, lat.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.render.RenderEngine;

/**
 * Something shown at a place (lon, lat) of the map by a MarkerOverlay.
 */
public abstract class Marker
{
  public double lon, lat;

  /** Sets bb to the screen area the marker covers when drawn at the screen point x, y. */
  public abstract void getArea(RenderEngine engine, double x, double y, BoundingBox bb);

  public abstract void render(RenderEngine engine, double x, double y);
}
