/*
 * A StringMarker that also carries a public integer id, set after the position, text and colour
 * are passed to the superclass.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.render.RenderColor;

/**
 * The marker of a stored bookmark; id is the bookmark's.
 */
public class BookmarkMarker extends StringMarker
{
  public int id;

  public BookmarkMarker(int id, double lon, double lat, String text, RenderColor color)
  {
    super(lon, lat, text, color);
    this.id = id;
  }
}
