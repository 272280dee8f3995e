/*
 * Carries one key event as a public type and code pair, set at construction.
 */
package com.galrodor.map.geomap.gui;

/**
 * A key event: type 1 pressed, 2 released; code is the key code (java.awt.event.KeyEvent VK_ codes
 * on the desktop).
 */
public class KeyEvent
{
  public int type;
  public int code;

  public KeyEvent(int type, int code)
  {
    this.type = type;
    this.code = code;
  }
}
