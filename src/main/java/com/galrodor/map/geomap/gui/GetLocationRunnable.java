/*
 * Starts a location lookup and relays its end: this object is the loader's task listener, and
 * finished posts the outcome to the caller's listener through mapComponent.asyncExec.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.navigation.LocationTask;
import com.galrodor.map.geomap.feature.navigation.LocationTaskListener;
import com.galrodor.map.geomap.feature.navigation.NavigationFeatureLoader;

/**
 * Asks the first navigation loader of the map to fill the task with the matched location. The
 * listener hears the result through mapComponent.asyncExec, false when no loader can tell.
 */
class GetLocationRunnable implements Runnable, LocationTaskListener
{
  private MapComponent mapComponent;
  private LocationTask task;
  private LocationTaskListener listener;

  public GetLocationRunnable(MapComponent mapComponent, LocationTask task, LocationTaskListener listener)
  {
    this.mapComponent = mapComponent;
    this.task = task;
    this.listener = listener;
  }

  public void run()
  {
    NavigationFeatureLoader loader = mapComponent.getFeatureDatabase().getNavigationFeatureLoader();
    // The loader calls finished on this object when it is done.
    if (loader != null)
      loader.getLocation(task, this);
    else
      finished(false);
  }

  public void finished(final boolean success)
  {
    // Without a listener nothing is posted.
    if (listener != null)
    {
      mapComponent.asyncExec(new Runnable() {
        public void run() { listener.finished(success); }
      });
    }
  }
}
