/*
 * Callback taking the marker as its only argument and returning nothing.
 */
package com.galrodor.map.geomap.gui.guidance;

/**
 * Told when a marker the guidance module made in the background is on the map.
 */
public interface OnMarkerListener
{
  public void onMarker(Marker marker);
}
