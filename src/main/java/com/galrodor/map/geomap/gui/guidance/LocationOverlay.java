/*
 * A Renderable whose state is set through setters that each call requestRendering. updateLocation
 * replaces the current location, addGPSLocation appends to a bounded trail, and setIcon and the
 * enable methods change how it is drawn. render may run on another thread, so it copies the
 * location reference and takes a snapshot of the trail. It maps positions to the screen through
 * the map component, which must be set first.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.svg.VectorImage;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.Renderable;

import java.util.Vector;

/**
 * Draws the current location of the map component's view: the icon (or a blue dot with a heading
 * line when no icon is set), optionally the accuracy circle and the trail of the last GPS fixes.
 */
public class LocationOverlay extends Renderable
{
  /** number of GPS fixes kept for the trail */
  static final int GPS_LOCATIONS = 100;
  static final RenderColor DOT_COLOR = new RenderColor(0, 0, 255);
  static final RenderColor ACCURACY_COLOR = new RenderColor(0, 0, 255, 60);
  static final RenderColor GPS_COLOR = new RenderColor(255, 0, 0, 160);

  protected MapComponent map_component = null;
  /**
   * Replaced by a fresh copy rather than changed, so render's single read at its start sees one
   * consistent location.
   */
  protected Location location = null;
  protected Vector gps_locations = new Vector();
  protected boolean show_gps = false, show_accuracy = false;

  protected VectorImage icon = null, shadow = null;
  protected double icon_scale = 1.0;
  protected boolean perspective = false, rotate = true;

  public void setMapComponent(MapComponent map_component)
  { this.map_component = map_component; }

  public void updateLocation(Location l)
  {
    location = new Location(l);
    requestRendering();
  }

  public void addGPSLocation(Location l)
  {
    synchronized (gps_locations)
    {
      gps_locations.addElement(new Location(l));
      // The 101st fix pushes out the oldest, so at most GPS_LOCATIONS are kept.
      if (gps_locations.size() > GPS_LOCATIONS)
        gps_locations.removeElementAt(0);
    }
    // When the trail is hidden, there is nothing to redraw.
    if (show_gps)
      requestRendering();
  }

  public void enableShowGPSLocations(boolean value)
  {
    show_gps = value;
    requestRendering();
  }

  public void enableShowAccuracy(boolean value)
  {
    show_accuracy = value;
    requestRendering();
  }

  public void setIcon(VectorImage image, double scale)
  { setIcon(image, null, scale, false, true); }

  /**
   * The shadow is drawn first; with perspective the icons are distorted like the map; with rotate
   * they turn with the heading.
   */
  public void setIcon(VectorImage image, VectorImage shadow, double scale, boolean perspective, boolean rotate)
  {
    this.icon = image;
    this.shadow = shadow;
    this.icon_scale = scale;
    this.perspective = perspective;
    this.rotate = rotate;
    requestRendering();
  }

  protected void render(RenderContext context, RenderEngine engine)
  {
    Location l = location;
    // Nothing is drawn until setMapComponent has been called.
    if (map_component == null)
      return;
    DoublePoint p = new DoublePoint();

    if (show_gps)
    {
      engine.setColor(GPS_COLOR);
      // toArray gives a snapshot, so fixes added in the meantime do not disturb the loop.
      Object[] list = gps_locations.toArray();
      for (int i = 0; i < list.length; i++)
      {
        p.x = ((Location)list[i]).posX;
        p.y = ((Location)list[i]).posY;
        // Fixes that mapToScreen rejects are skipped; the others get a 4-pixel dot centred on
        // them.
        if (map_component.mapToScreen(p))
          engine.renderFilledEllipse(p.x - 2, p.y - 2, 4, 4);
      }
    }
    // The trail is drawn even before any current location exists.
    if (l == null)
      return;

    // the position and a point ahead give the heading on the screen
    DrawPointTransformation transform = map_component.getMapRenderable().getTransformation();
    // Perspective icons are possible only when the component has a matrix; otherwise the flat
    // mapping is used.
    boolean distort = perspective && map_component.getMatrix() != null;
    p.x = l.posX;
    p.y = l.posY;
    boolean heading = l.dirX != 0 || l.dirY != 0;
    // The direction is normalised so the look-ahead point is always 1e-4 away in location
    // coordinates: dir (3, 4) has length 5 and gives an offset of (0.6e-4, 0.8e-4). Without a
    // heading, len is 1 and the offset is zero.
    double len = heading ? Math.sqrt(l.dirX*l.dirX + l.dirY*l.dirY) : 1;
    DoublePoint ahead = new DoublePoint(l.posX + l.dirX/len*1e-4, l.posY + l.dirY/len*1e-4);
    // In perspective only the transformation is applied here, because the engine matrix set below
    // distorts the drawing. If either point cannot be mapped, nothing more is drawn.
    if (distort ? !(transform.transform(p) && transform.transform(ahead))
                : !(map_component.mapToScreen(p) && map_component.mapToScreen(ahead)))
      return;
    // Measured after mapping, so the angle is the heading as drawn on the screen.
    double angle = Math.atan2(ahead.y - p.y, ahead.x - p.x);

    if (show_accuracy && l.accuracy > 0)
    {
      // Converts metres to pixels: 20 m accuracy at 0.5 pixels per metre gives a 10-pixel radius.
      double r = l.accuracy*transform.getPixelPerMeter();
      engine.setColor(ACCURACY_COLOR);
      engine.renderFilledEllipse(p.x - r, p.y - r, 2*r, 2*r);
    }

    // The matrix is set after the accuracy circle, so only the icon or dot is distorted.
    if (distort)
      engine.setMatrix(map_component.getMatrix());
    if (icon != null)
    {
      // icons point upwards, screen angle -PI/2
      double rotation = rotate && heading ? angle + Math.PI/2 : 0;
      // The shadow is painted beneath the icon with the same position, scale and rotation.
      if (shadow != null)
        shadow.paint(engine, p.x, p.y, icon_scale, rotation);
      icon.paint(engine, p.x, p.y, icon_scale, rotation);
    }
    else
    {
      // The fallback is a 12-pixel dot centred on the position and, when there is a heading, a
      // 14-pixel line along it.
      engine.setColor(DOT_COLOR);
      engine.renderFilledEllipse(p.x - 6, p.y - 6, 12, 12);
      if (heading)
        engine.renderLine(p.x, p.y, p.x + 14*Math.cos(angle), p.y + 14*Math.sin(angle));
    }
    // Reset so that later renderables draw without the perspective.
    if (distort)
      engine.setMatrix(null);
  }
}
