/*
 * Subscribes to the module's current location producer only between start and stop, and only while
 * running. update compares the wanted producer with the one held and moves the subscription when
 * they differ. Each location goes to the position display and, with rotation tracking on, turns
 * the map navigator's transformation.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

/**
 * Shows the locations of the guidance module's producer without guidance: the location overlay
 * follows them, the map is recentred when they near its edge (position tracking) and turned to the
 * heading (rotation tracking). Locations are only taken while the module is running.
 */
class SimpleTracking implements LocationListener
{
  GuidanceModule module;
  ShowPositionLocationListener show_position;
  boolean track_rotation = false;
  boolean started = false, running = false;
  /** the producer this listens to, or null */
  LocationProducer producer = null;

  SimpleTracking(GuidanceModule module)
  {
    this.module = module;
    this.show_position = new ShowPositionLocationListener(module);
  }

  void start(boolean track_position, boolean track_rotation)
  {
    module.enableTrackPosition(track_position);
    this.track_rotation = track_rotation;
    started = true;
    module.enableLocationOverlay(true);
    update();
  }

  void setRunning(boolean value)
  {
    running = value;
    update();
  }

  void stop()
  {
    started = false;
    update();
    module.enableLocationOverlay(false);
  }

  /** Listens to the module's producer exactly while started and running. */
  void update()
  {
    // Calling update repeatedly is harmless: the listener is only removed and re-added when the
    // wanted producer changes, which also picks up a producer the module swapped.
    LocationProducer wanted = started && running ? module.locationProducer : null;
    if (wanted != producer)
    {
      if (producer != null)
        producer.removeLocationListener(this);
      producer = wanted;
      if (producer != null)
        producer.addLocationListener(this, 1);
    }
  }

  public void onLocationChanged(Location location)
  {
    show_position.onLocationChanged(location);
    // A location with a zero direction leaves the current rotation, so the map is not turned to an
    // undefined heading.
    if (track_rotation && (location.dirX != 0 || location.dirY != 0))
    {
      MapNavigator navigator = module.mapComponent.getMapNavigator();
      DrawPointTransformation t = navigator.getTransformation();
      t.setRotation(location.dirX, location.dirY);
      navigator.setTransformation(t);
    }
  }
}
