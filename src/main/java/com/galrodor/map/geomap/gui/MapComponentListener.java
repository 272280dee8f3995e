/*
 * Declares the callback that receives the map component's own events.
 */
package com.galrodor.map.geomap.gui;

public interface MapComponentListener
{
  public void handleMapComponentEvent(MapComponentEvent event);
}
