/*
 * Receives the end of a location task. If its animation task is still the module's current one, it
 * stores the chosen match location in that task and asks it to repaint.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.LocationTask;
import com.galrodor.map.geomap.feature.navigation.LocationTaskListener;

/**
 * Takes the location the navigation loader matched onto the road network as the guidance's next
 * position. When the loader could not match (or there is none), the position is predicted from the
 * last GPS fixes instead, and failing that the last fix is used.
 */
class MicroMapMatchListener implements LocationTaskListener
{
  GuidanceModule module;
  GuidanceAnimationTask task;
  LocationTask locationTask;

  MicroMapMatchListener(GuidanceModule module, GuidanceAnimationTask task, LocationTask locationTask)
  {
    this.module = module;
    this.task = task;
    this.locationTask = locationTask;
  }

  public void finished(boolean success)
  {
    // A task the module has since replaced gets no update, so a late result cannot overwrite a
    // newer animation.
    if (module.animationTask != task)
      return;
    if (success || task.matchGPSRegression(locationTask))
      task.matchLocation = locationTask;
    else
      task.matchLocation = task.getLastLocation();
    task.triggerRepaint();
  }
}
