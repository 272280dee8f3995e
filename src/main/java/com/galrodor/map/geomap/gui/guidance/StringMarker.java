/*
 * Sizes the label box from the text measured in FONT and centres it over the point, above the pin.
 * render goes through the same getArea, so hit tests and drawing match.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;

/**
 * A text label in a box of the marker's colour, standing on a short pin over its place.
 */
public class StringMarker extends Marker
{
  static final RenderFont FONT = new RenderFont("Arial", 1, 12);
  /** pin length and box margin in pixels */
  static final double PIN = 8, MARGIN = 3;

  protected String text;
  protected RenderColor color;

  public StringMarker(double lon, double lat, String text, RenderColor color)
  {
    this.lon = lon;
    this.lat = lat;
    this.text = text;
    this.color = color;
  }

  public String getText()
  { return text; }

  public void setColor(RenderColor color)
  { this.color = color; }

  public void getArea(RenderEngine engine, double x, double y, BoundingBox bb)
  {
    // Sets FONT on the engine; render relies on this for the text it draws after this call.
    engine.setFont(FONT);
    bb.dx = engine.getFontWidth(text) + 2*MARGIN;
    bb.dy = engine.getFontAscent() + engine.getFontDescent() + 2*MARGIN;
    // Example: text 40 wide, ascent 10, descent 3 at 100, 200 gives a 46 by 19 box at 77, 173,
    // with its bottom 8 above the point.
    bb.x = x - bb.dx/2;
    bb.y = y - PIN - bb.dy;
  }

  public void render(RenderEngine engine, double x, double y)
  {
    BoundingBox bb = new BoundingBox();
    getArea(engine, x, y, bb);
    engine.setColor(RenderColor.BLACK);
    engine.renderLine(x, y, x, y - PIN);
    engine.setColor(color);
    engine.renderFilledRectangle(bb.x, bb.y, bb.dx, bb.dy);
    engine.setColor(RenderColor.BLACK);
    engine.renderRectangle(bb.x, bb.y, bb.dx, bb.dy);
    engine.renderString(text, bb.x + MARGIN, bb.y + MARGIN + engine.getFontAscent());
  }
}
