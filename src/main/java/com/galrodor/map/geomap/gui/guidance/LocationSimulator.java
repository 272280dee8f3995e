/*
 * Base for simulators that keep every added listener in one combined listener and schedule their
 * own run on the map component once, when the first listener arrives.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.gui.MapComponent;

/**
 * A producer of made-up locations that runs on the map component's thread (asyncExec), started
 * by the first listener.
 */
public abstract class LocationSimulator implements LocationProducer, Runnable
{
  protected MapComponent map_component;
  protected LocationListener listener = null;
  /**
   * Set once and never cleared here, so later adds only join the chain; removing every listener
   * does not cancel runs already scheduled.
   */
  protected boolean started = false;

  protected LocationSimulator(MapComponent map_component)
  { this.map_component = map_component; }

  public synchronized void addLocationListener(LocationListener l)
  {
    listener = LocationListenerChain.concat(listener, l);
    if (!started)
    {
      started = true;
      map_component.asyncExec(this);
    }
  }

  public synchronized void removeLocationListener(LocationListener l)
  { listener = LocationListenerChain.remove(listener, l); }

  /** Sets the direction of l to the unit vector of dx, dy; a zero step leaves it. */
  protected static void setDirection(Location l, double dx, double dy)
  {
    // Example: dx 3, dy 4 give length 5 and direction 0.6, 0.8.
    double len = Math.sqrt(dx*dx + dy*dy);
    if (len > 0)
    {
      l.dirX = dx/len;
      l.dirY = dy/len;
    }
  }
}
