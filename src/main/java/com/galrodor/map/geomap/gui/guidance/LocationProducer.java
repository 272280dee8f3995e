/*
 * Lets listeners sign up for locations from some source. The two-argument add falls back to the
 * plain one, dropping the interval, unless a producer overrides it.
 */
package com.galrodor.map.geomap.gui.guidance;

/**
 * A source of locations, such as a GPS receiver or a simulator.
 */
public interface LocationProducer
{
  public void addLocationListener(LocationListener listener);

  /**
   * interval is the wanted time between locations in seconds; producers that cannot choose it
   * ignore it.
   */
  public default void addLocationListener(LocationListener listener, int interval)
  { addLocationListener(listener); }

  public void removeLocationListener(LocationListener listener);

  public void dispose();
}
