/*
 * Keeps a list of markers and converts each marker's lon, lat to a screen point through the map
 * component, both for drawing and for hit tests. Nothing is drawn or hit before setMapComponent.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.Renderable;

import java.util.Vector;

/**
 * Draws markers at their places of the map component's view, in the order they were added, so the
 * last added is on top.
 */
public class MarkerOverlay extends Renderable
{
  protected MapComponent map_component = null;
  protected Vector markers = new Vector();

  public void setMapComponent(MapComponent map_component)
  { this.map_component = map_component; }

  public void addMarker(Marker marker)
  {
    // indexOf compares with equals, so adding a marker that is already present keeps its old place
    // in the drawing order; rendering is requested either way.
    if (markers.indexOf(marker) < 0)
      markers.addElement(marker);
    requestRendering();
  }

  public void removeMarker(Marker marker)
  {
    markers.removeElement(marker);
    requestRendering();
  }

  /** The topmost marker covering the screen point x, y, or null. */
  public Marker getMarkerAt(RenderEngine engine, double x, double y)
  {
    BoundingBox bb = new BoundingBox();
    DoublePoint p = new DoublePoint();
    // Works on a copy of the list, so markers added or removed meanwhile do not disturb the loop.
    // Walking backwards meets the last drawn, topmost marker first.
    Object[] list = markers.toArray();
    for (int i = list.length - 1; i >= 0; i--)
    {
      Marker marker = (Marker)list[i];
      p.x = marker.lon;
      p.y = marker.lat;
      // p goes in as lon, lat and is read as screen coordinates afterwards; markers for which
      // mapToScreen returns false are skipped.
      if (map_component != null && map_component.mapToScreen(p))
      {
        marker.getArea(engine, p.x, p.y, bb);
        if (bb.contains(x, y))
          return marker;
      }
    }
    return null;
  }

  protected void render(RenderContext context, RenderEngine engine)
  {
    if (map_component == null)
      return;
    DoublePoint p = new DoublePoint();
    Object[] list = markers.toArray();
    for (int i = 0; i < list.length; i++)
    {
      Marker marker = (Marker)list[i];
      p.x = marker.lon;
      p.y = marker.lat;
      if (map_component.mapToScreen(p))
        marker.render(engine, p.x, p.y);
    }
  }
}
