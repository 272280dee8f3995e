/*
 * Holds the controller and the press and release command strings of one key mapping; dispose lets
 * go of the controller.
 */
package com.galrodor.map.geomap.gui.control;

/**
 * The controller commands run when a key is pressed and released; either may be null.
 */
class KeyMapping
{
  MapControllerInteraction controller;
  String on_press;
  String on_release;

  KeyMapping(MapControllerInteraction controller, int key_code, String on_press, String on_release)
  {
    this.controller = controller;
    this.on_press = on_press;
    this.on_release = on_release;
  }

  void dispose()
  { controller = null; }
}
