/*
 * Starts a route calculation and relays its callbacks. This object is passed to the loader as the
 * task listener, and progress and finished each wrap the callback in a Runnable handed to
 * mapComponent.asyncExec, so the caller's listener is reached through that and not directly from
 * the calculating code.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.navigation.NavigationFeatureLoader;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.RoutingTaskListener;

/**
 * Calculates a route with the first navigation loader of the map. Progress and the result reach
 * the listener through mapComponent.asyncExec; the result is null when no route was found, the
 * task was aborted or the map has no navigation loader.
 */
class CalculateRoutingRunnable implements Runnable, RoutingTaskListener
{
  private MapComponent mapComponent;
  private RoutingTask task;
  private RoutingTaskListener listener;

  public CalculateRoutingRunnable(MapComponent mapComponent, RoutingTask task, RoutingTaskListener listener)
  {
    this.mapComponent = mapComponent;
    this.task = task;
    this.listener = listener;
  }

  public void run()
  {
    NavigationFeatureLoader loader = mapComponent.getFeatureDatabase().getNavigationFeatureLoader();
    if (loader != null)
    {
      try
      {
        // true means the loader has taken the task and will report through progress and finished
        // on this object.
        if (loader.calculateRoute(task, this))
          return;
      }
      catch (Exception e)
      { e.printStackTrace(); }
    }
    // Reached when there is no loader, after a false return, or after an exception.
    finished(null);
  }

  public void progress(final float progress)
  {
    mapComponent.asyncExec(new Runnable() {
      public void run() { listener.progress(progress); }
    });
  }

  public void finished(final RouteFeature route)
  {
    mapComponent.asyncExec(new Runnable() {
      public void run() { listener.finished(route); }
    });
  }
}
