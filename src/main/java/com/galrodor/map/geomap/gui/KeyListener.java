/*
 * Declares the callback through which key events are offered to a listener.
 */
package com.galrodor.map.geomap.gui;

public interface KeyListener
{
  /** Returns true to consume the event, so later listeners do not see it. */
  public boolean handleKeyEvent(KeyEvent event);
}
