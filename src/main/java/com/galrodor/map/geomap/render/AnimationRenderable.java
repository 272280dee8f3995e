/*
 * Runs at most one animation task around each rendering pass, and requests the next pass while a
 * task remains.
 */
package com.galrodor.map.geomap.render;

/**
 * A renderable that runs a TimedAnimationTask: each rendering first prepares the task's next frame,
 * and rendering is requested again until the task is done.
 */
public abstract class AnimationRenderable extends Renderable
{
	protected TimedAnimationTask	animation_task	= null;

	/**
	 * Replaces the running task; null stops the animation.
	 */
	public void setAnimationTask(TimedAnimationTask task)
	{
		animation_task = task;
		if (task != null) requestRendering();
	}

	public void performRendering(RenderContext context, RenderEngine engine)
	{
		// Held locally, since nextFrame may replace animation_task through setAnimationTask.
		TimedAnimationTask task = animation_task;

		if (task != null)
		{
			task.nextFrame(context, engine);
			// Cleared only if it is still the same task, so a task set during the frame keeps
			// running.
			if (task.done && animation_task == task) animation_task = null;
		}

		super.performRendering(context, engine);

		// Requested after drawing, because performRendering in Renderable clears the request at
		// its start.
		if (animation_task != null) requestRendering();
	}

	public void dispose()
	{
		animation_task = null;
		super.dispose();
	}
}
