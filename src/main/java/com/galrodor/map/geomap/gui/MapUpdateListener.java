/*
 * Declares the two calls made before and after a map paint.
 */
package com.galrodor.map.geomap.gui;

/**
 * Called around the next paint of the map, once; see MapComponent.requestMapUpdate(listener).
 */
public interface MapUpdateListener
{
  public void beforeMapUpdate();

  public void afterMapUpdate();
}
