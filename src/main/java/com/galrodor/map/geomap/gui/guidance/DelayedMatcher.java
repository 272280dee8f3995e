/*
 * Remembers the animation task that was current when it was created, so the run can check whether
 * it still is.
 */
package com.galrodor.map.geomap.gui.guidance;

/**
 * Runs the next map matching step of a guidance animation, unless the guidance has ended or moved
 * on to another animation task.
 */
class DelayedMatcher implements Runnable
{
  GuidanceModule module;
  GuidanceAnimationTask task;

  DelayedMatcher(GuidanceModule module, GuidanceAnimationTask task)
  {
    this.module = module;
    this.task = task;
  }

  public void run()
  {
    // Identity check: if the task has been replaced or cleared, the run does nothing.
    if (module.animationTask == task)
      task.matchMicroMap();
  }
}
