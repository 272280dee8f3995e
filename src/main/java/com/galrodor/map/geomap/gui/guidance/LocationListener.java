/*
 * Callback for location updates; implementers need only onLocationChanged, because onSensorChanged
 * has an empty default.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.Location;

/**
 * Receives the locations of a LocationProducer.
 */
public interface LocationListener
{
  public void onLocationChanged(Location location);

  /** Sensor values besides the position; ignored unless a listener needs them. */
  public default void onSensorChanged(SensorData data)
  {}
}
