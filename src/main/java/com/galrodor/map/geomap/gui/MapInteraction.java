/*
 * Links an interaction to its map component: enable stores the component in map_component, dispose
 * clears it again, and disable does nothing here, leaving the link in place.
 */
package com.galrodor.map.geomap.gui;

/**
 * A way of interacting with a map component. MapComponent.addMapInteraction registers it as mouse,
 * key or component listener, as far as it implements those, and enables it.
 */
public abstract class MapInteraction
{
  protected MapComponent map_component = null;

  public void enable(MapComponent map_component)
  { this.map_component = map_component; }

  public void disable()
  {}

  public void dispose()
  { this.map_component = null; }
}
