/*
 * One instance exists per routing task and is compared by identity with module.routingTask, so
 * progress and results are passed on only while that task is still the module's current one.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.RoutingTaskListener;

/**
 * Hands the result of the guidance module's route calculation to the module and its listener.
 * Results of a task the module has replaced by a newer one are dropped.
 */
class GuidanceRoutingTaskListener implements RoutingTaskListener
{
  GuidanceModule module;
  RoutingTask task;

  GuidanceRoutingTaskListener(GuidanceModule module, RoutingTask task)
  {
    this.module = module;
    this.task = task;
  }

  public void progress(float progress)
  {
    if (module.routingTask == task && module.listener != null)
      module.listener.onRouteCalcProgress(progress);
  }

  public void finished(RouteFeature route)
  {
    if (module.routingTask != task)
      return;
    // Cleared before any callback, so a new calculation started from a callback is not wiped out
    // afterwards.
    module.routingTask = null;
    // An aborted task reports an abort even when a route came back; a null route means the
    // calculation failed.
    if (task.isAborted())
    {
      if (module.listener != null)
        module.listener.onRouteCalcAbort();
    }
    else if (route == null)
    {
      if (module.listener != null)
        module.listener.onRouteCalcFail();
    }
    else
    {
      // The route is stored before the animation and the map are updated, and the listener hears
      // of it last.
      module.setRoute(route);
      if (module.animationTask != null)
        module.animationTask.updateRoute();
      module.mapComponent.requestMapUpdate();
      if (module.listener != null)
        module.listener.onRouteCalcDone();
    }
  }
}
