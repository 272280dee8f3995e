/*
 * Carries the type of one event of the map component.
 */
package com.galrodor.map.geomap.gui;

/**
 * An event of the map component itself. Type 1: the component was resized.
 */
public class MapComponentEvent
{
  public int type;

  public MapComponentEvent(int type)
  { this.type = type; }
}
