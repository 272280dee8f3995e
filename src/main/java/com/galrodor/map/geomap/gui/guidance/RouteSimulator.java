/*
 * Each run finds the point lying distance along the route line and sends it to the listeners.
 * Unless the line's end is reached, it advances distance by one step and schedules itself again.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.gui.MapComponent;

/**
 * Drives along the line of a route at SPEED, one location every INTERVAL ms on the map component's
 * thread (asyncExec), from the first listener until the route's end or dispose.
 */
public class RouteSimulator extends LocationSimulator
{
  /** m/s */
  static final double SPEED = 13.9;
  static final int INTERVAL = 1000;

  protected DoubleGeometry line = new DoubleGeometry();
  protected double distance = 0;
  protected boolean disposed = false;

  public RouteSimulator(MapComponent map_component, RouteFeature route)
  {
    super(map_component);
    route.shape.getGeometry(line);
  }

  public synchronized void dispose()
  {
    disposed = true;
    listener = null;
  }

  public void run()
  {
    Location l = new Location();
    LocationListener current;
    synchronized (this)
    {
      // A pending run after dispose ends here without sending anything, and an empty line never
      // sends.
      if (disposed || line.size == 0)
        return;
      // the segment where the driven distance ends
      double rest = distance;
      int i = 0;
      double seg = 0;
      for (; i < line.size - 1; i++)
      {
        seg = GeometryUtils.sphereDistanceDeg(line.x[i], line.y[i], line.x[i+1], line.y[i+1]) * GeometryUtils.EARTH_RADIUS;
        if (rest <= seg)
          break;
        rest -= seg;
      }
      // Running off the last segment, or a one-point line, gives the end point with no speed or
      // direction set and no further run, so the simulation stops.
      if (i >= line.size - 1)
      {
        l.posX = line.x[line.size - 1];
        l.posY = line.y[line.size - 1];
      }
      else
      {
        // Example: segments of 10 and 20 with distance 13.9 leave rest 3.9 on the second segment,
        // so f is 0.195; a zero-length segment gives f 0.
        double f = seg > 0 ? rest/seg : 0;
        double dx = line.x[i+1] - line.x[i], dy = line.y[i+1] - line.y[i];
        l.posX = line.x[i] + f*dx;
        l.posY = line.y[i] + f*dy;
        setDirection(l, dx, dy);
        l.speed = SPEED;
        distance += SPEED*INTERVAL/1000.0;
        map_component.asyncExec(this, INTERVAL);
      }
      l.timeStamp = System.currentTimeMillis();
      current = listener;
    }
    // The listener is called after leaving the lock, so threads adding listeners or disposing are
    // not held up by its work.
    if (current != null)
      current.onLocationChanged(l);
  }
}
