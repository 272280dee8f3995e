/*
 * Declares the callback through which pointer events are offered to a listener.
 */
package com.galrodor.map.geomap.gui;

public interface MouseListener
{
  /** Returns true to consume the event, so later listeners do not see it. */
  public boolean handleMouseEvent(MouseEvent event);
}
